/*
 * Runs one table of a three- or four-seat card game. A phase machine is stepped once per frame by
 * update() and drawn by paint(), and it covers bidding, hand sorting, pattern detection from rank
 * counts, multiplier and score settlement, item use and saving of per-player tables to a record
 * store. setPhase only writes nextPhase, and update() commits it at the start of the next frame,
 * so a phase change takes effect one frame later. A round runs from PHASE_NONE (stories, items,
 * deal) through PHASE_DEAL, PHASE_BID, PHASE_MENU and PHASE_PLAY to PHASE_SCORE or PHASE_OVER.
 * Seats, deck and multiplier are static and shared with Seat, and all drawing is queued as
 * GameGraphics commands, each with a layer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * One instance drives the table, but seats, deck, multiplier, phase and the saved tables are
 * static, so a new instance starts from whatever the previous one left in them.
 */
public final class DoudizhuGame {
    MainCanvas mainCanvas;
    static Random random;
    /**
     * Seat objects indexed by seat number. Seat 0 is the local player that handleKey, handleTouch
     * and handleTap act for, and it never gets a speech bubble.
     */
    static Seat[] players;
    /**
     * Saved per-player rows for three seats, indexed by players[0].nameId. Column 1 is read as
     * opponentIndex, columns 2..7 hold item counts, columns 8..10 hold each seat's bonus and
     * column 11 holds the active flag.
     */
    static short[][] statsThreePlayer;
    /**
     * Four-seat counterpart of statsThreePlayer with one more bonus column: bonuses sit in columns
     * 8..11 and the active flag in column 12.
     */
    static short[][] statsFourPlayer;
    /**
     * Free-play record per player row. Column 1 holds seat 0's bonus, and columns 2..5 count
     * rounds won and lost while seat 0 held role 0, then rounds won and lost in another role (see
     * settleScore).
     */
    static short[][] winsThreePlayer;
    /**
     * Same layout as winsThreePlayer, for four seats.
     */
    static short[][] winsFourPlayer;
    /**
     * Held count of each of six items, copied from columns 2..7 of the stats row by loadRound;
     * buyBonus caps a count at 9.
     */
    static short[] bonusCards;
    /**
     * Uses of each item in the current round, cleared by restartGame; useItem limits most items to
     * one use per round and item 4 to five.
     */
    static short[] bonusUsed;
    /**
     * Read from the stats row by loadRound; 0 stops tryStoryDialog from showing any story.
     */
    static byte active;
    /**
     * Either 3 or 4. It sets the deck size (54 or 108), the bottom-card count (3 or 8), the row of
     * Seat.LAYOUT in use and which patterns detectPattern accepts.
     */
    static byte seatCount;
    public static final byte PHASE_NONE = -1;
    public static final byte PHASE_DEAL = 0;
    public static final byte PHASE_BID = 1;
    public static final byte PHASE_PLAY = 2;
    public static final byte PHASE_SCORE = 3;
    public static final byte PHASE_POPUP = 5;
    public static final byte PHASE_RESULT = 6;
    public static final byte PHASE_MENU = 7;
    public static final byte PHASE_OVER = 8;
    /**
     * phase is what update() and paint() run this frame. nextPhase is the pending value written by
     * setPhase, and prevPhase keeps the phase replaced at the last commit.
     */
    static byte phase;
    static byte nextPhase;
    static byte prevPhase;
    /**
     * Bids received this bidding round; bidding closes when it reaches seatCount or when bidLevel
     * reaches 3.
     */
    static byte readyCount;
    /**
     * Loaded from column 1 of the stats row.
     */
    static byte opponentIndex;
    /**
     * Highest bid so far, 0..3; it is also the base of every seat's score in settleScore.
     */
    static byte bidLevel;
    /**
     * Round factor applied to the bid in settleScore. Bombs, rockets, the spring checks, item 4
     * and a matching start rule multiply it.
     */
    static short multiplier;
    /**
     * Value shown on the status bar; it trails multiplier until the change animation in
     * drawMultiplierEffect finishes.
     */
    static short savedMultiplier;
    /**
     * Seat holding the highest bid; it becomes role 0 and takes the bottom cards.
     */
    static byte bidder;
    /**
     * Pattern codes returned in element 0 by the detect methods, also used as indexes into
     * patternNames and patternMultipliers. The codes are: 0 none, 1 detectRocket, 2 detectQuad, 3
     * single, 4 pair, 5 pair run, 6 triple, 7 triple with pair, 8 triple run, 9 airplane with
     * pairs, 10 triple with single, 11 airplane with singles, 12 straight, 13 quad with two
     * singles, 14 quad with two pairs.
     */
    public static final byte PATTERN_0 = 0;
    public static final byte PATTERN_1 = 1;
    public static final byte PATTERN_2 = 2;
    public static final byte PATTERN_3 = 3;
    public static final byte PATTERN_4 = 4;
    public static final byte PATTERN_5 = 5;
    public static final byte PATTERN_6 = 6;
    public static final byte PATTERN_7 = 7;
    public static final byte PATTERN_8 = 8;
    public static final byte PATTERN_9 = 9;
    public static final byte PATTERN_10 = 10;
    public static final byte PATTERN_11 = 11;
    public static final byte PATTERN_12 = 12;
    public static final byte PATTERN_13 = 13;
    public static final byte PATTERN_14 = 14;
    /**
     * Index of the next line of the running story; showStoryDialog rewinds it to 0 after the last
     * line.
     */
    byte dialogLine = 0;
    /**
     * Rows of story lines. Each row pairs with the same row of storySpeakers, and a row's length
     * decides when that story ends.
     */
    static String[][] storyDialogs;
    static byte[][] storySpeakers;
    /**
     * Shuffled card codes. Codes 0..51 have rank card / 4, while 52 and 53 draw from the joker
     * image. Four seats use two copies of every code.
     */
    static byte[] deck;
    /**
     * Screen points {x, y} indexed by a Seat.LAYOUT side value. y counts up from the bottom edge,
     * so users draw at 320 - y.
     */
    public static short[][] seatPositions;
    /**
     * Cards whose deal animation has run; dealToSeat reveals them round robin.
     */
    int dealCount = 0;
    int direction;
    /**
     * Random deal start set by shuffleDeck. Bidding opens at seat dealOffset % seatCount, and item
     * 0 sets it to 0 so that seat 0 bids first.
     */
    int dealOffset;
    /**
     * Bid buttons as {x, y, bid value}. updateBidButtons rebuilds them to list the zero bid plus
     * only the bids above bidLevel.
     */
    short[][] choiceButtons;
    /**
     * Shared counter with three uses: the highlighted bid button in PHASE_BID, the step of the
     * pre-deal sequence in PHASE_NONE, and the panel frame of the rule and task screens. setPhase
     * resets it to 0.
     */
    static byte choiceIndex;
    /**
     * Set on a confirm key press during bidding. handleKeyRelease places the bid on release and
     * clears it, and drawBidChoice shows the pressed cell in between.
     */
    static boolean choicePressed;
    /**
     * Set when leaving the score screen: true after the right soft key, false after confirm
     * outside free play.
     */
    boolean ended;
    public boolean showPopup = true;
    public static final String[] patternNames;
    /**
     * Score factor for each pattern code, parallel to patternNames; the rule screen shows the
     * factor for the chosen start rule.
     */
    public static final int[] patternMultipliers;
    /**
     * Source rectangles {x, y, w, h} in the skillbox image. The first three show on the first
     * three frames of a panel, after which the last one stays.
     */
    int[][] rulePanelRects;
    /**
     * Pattern code drawn at random for the round. If the final play's Seat.lastPattern equals it,
     * update() also applies Seat.multiplier and ends in PHASE_OVER.
     */
    public static int startRule;
    /**
     * When true, the next rule screen draws a new startRule; handleKey in PHASE_MENU sets it back
     * to true.
     */
    public static boolean ruleRandom;
    public static boolean popupRandom;
    /**
     * The rule text moves left by scrollStep pixels each frame, starting from scrollY 240, and
     * wraps back to 240 once it passes -240.
     */
    int scrollStep;
    int scrollY;
    /**
     * Frames painted so far; drawStatusBar advances it.
     */
    public static int frameCount;
    /**
     * Pass image anchors {x, y} per LAYOUT side; y counts up from the bottom edge.
     */
    static short[][] passPositions;
    /**
     * Tap rectangles {x, y, w, h}: entry 0 passes and entry 1 plays the raised cards, as handled
     * in handleTap.
     */
    public short[][] choiceArea;
    /**
     * Nine strip rectangles whose widths narrow from 18 to 14 px and widen back.
     */
    static short[][] cardIconsA;
    /**
     * Rectangles drawCardStack picks by frame; both entries name the same cell.
     */
    static short[][] cardIconsB;
    /**
     * Chooses how sortHand orders a hand: true for descending card code, false for groups by rank
     * count.
     */
    boolean sortOnDeal;
    /**
     * Seat whose turn it is; advanceTurn moves it up one seat and wraps at seatCount.
     */
    byte currentSeat;
    /**
     * Pattern that must be beaten, or null when a new lead is due; seat 0 may pass only while it
     * is set.
     */
    byte[] tablePattern;
    /**
     * When the turn reaches this seat with no hand empty, update() clears the table for a new
     * lead; -1 matches no seat.
     */
    byte controlSeat;
    /**
     * redrawPending runs a 9-frame multiplier animation counted by effectStep; markRedraw starts
     * it.
     */
    static boolean redrawPending;
    static byte effectStep;
    /**
     * Three fog sprite rectangles, drawn on steps 6, 7 and 8 of that animation.
     */
    static byte[][] effectOffsets;
    /**
     * Frames since the last action. At 10 the current seat acts in bidding or play, and input from
     * seat 0 resets it.
     */
    int idleTicks;
    /**
     * Becomes true once bids settle; the three-seat status bar then shows the bottom cards face
     * up.
     */
    boolean dealt;
    String[] ruleTexts;
    /**
     * Tip popup state for PHASE_POPUP: the text, its length, frames shown so far, and a card code
     * drawn under it (negative for none).
     */
    String tipText;
    int tipLength;
    int tipTicks;
    int tipIcon;
    /**
     * Running board effect: its type as set by startEffect, and the frame animateEffect draws
     * next.
     */
    int effectType;
    boolean effectRunning;
    byte effectFrame;
    static short[][] spriteRectsA;
    static short[][] spriteRectsB;
    static short[][] fontImage;
    static short[][] spriteRectsC;
    static short[][] spriteRectsD;
    static short[][] spriteRectsE;
    static short[][] spriteRectsF;
    /**
     * Banner frame counter and visibility flag; drawBanner runs for 11 frames and then hides the
     * banner.
     */
    public int bannerTicks;
    public boolean bannerShowing;
    String bannerText;
    // characters per line of a speech bubble
    static final byte BUBBLE_CHARS_PER_LINE = 5;
    // inner margin of a speech bubble
    static final byte BUBBLE_PADDING = 2;
    /**
     * Speech bubble for a non-local seat. It holds the text, its length, remaining frames, size,
     * line height, LAYOUT side and top-left corner, all filled by showPopupText.
     */
    static String popupText;
    static int popupLength;
    static int popupTicks;
    static int popupWidth;
    static int popupHeight;
    static int popupLineHeight;
    static int popupSide;
    static int popupX;
    static int popupY;
    /**
     * Scratch line shared by drawMessage and drawPopup while splitting text.
     */
    static String lineBuffer;
    /**
     * Tail sprite rectangles of the speech bubble, indexed by side - 1.
     */
    static byte[][] popupIcons;
    /**
     * Level lineup from buildLineup, kept so restoreRound can rebuild the same seats.
     */
    byte[] savedLineup;
    /**
     * Bonuses carried across restoreRound; four entries cover the largest table.
     */
    static int[] savedPoints;
    /**
     * Store named DDZ, opened by openRecords and closed after each save or load.
     */
    RecordStore recordStore;


    static {
        random = new Random();
        // Ten player rows each. The column counts are fixed by the save format, because saveStats
        // and loadStats walk every cell.
        statsThreePlayer = new short[10][12];
        statsFourPlayer = new short[10][13];
        winsThreePlayer = new short[10][6];
        winsFourPlayer = new short[10][6];
        bonusCards = new short[6];
        bonusUsed = new short[6];

        // Column 0 of each table's first row starts at 1; the loops below set the remaining
        // starting values.
        statsThreePlayer[0][0] = 1;
        statsFourPlayer[0][0] = 1;
        winsThreePlayer[0][0] = 1;
        winsFourPlayer[0][0] = 1;
        // Row 1 starts with column 1, the value read as opponentIndex, at 1.
        statsThreePlayer[1][1] = 1;

        statsFourPlayer[1][1] = 1;
        // Starting bonuses: column 8 gets 10, and column 10 gets 10 (20 in row 1). The last column
        // is the active flag, set to 1.
        for (int i1 = 0; i1 < statsThreePlayer.length; i1++) {
            statsThreePlayer[i1][8] = 10;
            statsThreePlayer[i1][10] = (short)(i1 == 1 ? 20 : 10);
            statsThreePlayer[i1][11] = 1;
        }
        for (int i1 = 0; i1 < statsFourPlayer.length; i1++) {
            statsFourPlayer[i1][8] = 10;
            statsFourPlayer[i1][10] = (short)(i1 == 1 ? 20 : 10);
            statsFourPlayer[i1][12] = 1;
        }
        // Column 0 of every wins row starts at 1.
        for (int i1 = 0; i1 < winsThreePlayer.length; i1++) {
            winsThreePlayer[i1][0] = 1;
        }
        for (int i1 = 0; i1 < winsFourPlayer.length; i1++) {
            winsFourPlayer[i1][0] = 1;
        }

        // Defaults before any load: stories enabled, four seats, no phase, no bid and multiplier
        // 1.
        active = 1;
        seatCount = 4;
        phase = PHASE_NONE;
        nextPhase = PHASE_NONE;
        prevPhase = PHASE_NONE;
        bidLevel = 0;
        multiplier = 1;
        savedMultiplier = 1;
        // Speaker ids per story line. Row i needs one entry for each line of storyDialogs[i]; for
        // example, row 4 holds two speakers.
        storySpeakers = (new byte[][] {
            {
                9, 6, 9, 6, 9
            },
            {
                4, 6, 4
            },
            {
                2, 5, 2, 5
            },
            {
                8, 4, 8
            },
            {
                2, 8
            },
            {
                1, 9
            },
            {
                8, 6
            },
            {
                6, 3
            }
        });
        seatPositions = (new short[][] {
            {
                109, 50
            },
            {
                77, 80
            },
            {
                109, 103
            },
            {
                141, 80
            },
            {
                109, 80
            }
        });
        choiceIndex = 0;
        // Display names per pattern code 0..14; the rule screen reads patternNames[startRule].
        patternNames = (new String[] {
            "\u65e0\u6548", "\u706b\u7bad", "\u70b8\u5f39", "\u5355\u724c", "\u5355\u5bf9",
            "\u53cc\u987a", "\u4e09\u5f20", "\u4e09\u5e26\u4e00\u624b", "\u4e09\u987a", "\u53cc\u98de(\u4e09\u5e26\u4e00\u624b)",
            "\u4e09\u5e26\u4e00", "\u53cc\u98de(\u4e09 \u5e26\u4e00)", "\u5355\u987a", "\u56db\u5e26\u4e8c(\u5355)", "\u56db\u5e26\u4e8c(\u53cc)"
        });
        // For example, code 4 (detectPair) gives 2 and code 1 (detectRocket) gives 8.
        patternMultipliers = (new int[] {
            1, 8, 8, 1, 2, 4, 4, 4, 6, 6, 
            4, 8, 2, 8, 8
        });
        startRule = 0;
        ruleRandom = true;
        popupRandom = true;
        frameCount = 0;
        passPositions = (new short[][] {
            {
                116, 45
            },
            {
                68, 82
            },
            {
                116, 123
            },
            {
                164, 82
            }
        });
        cardIconsA = (new short[][] {
            {
                0, 0, 18, 14
            },
            {
                18, 0, 17, 14
            },
            {
                35, 0, 16, 14
            },
            {
                51, 0, 15, 14
            },
            {
                66, 0, 14, 14
            },
            {
                80, 0, 15, 14
            },
            {
                95, 0, 16, 14
            },
            {
                111, 0, 17, 14
            },
            {
                128, 0, 18, 14
            }
        });
        cardIconsB = (new short[][] {
            {
                0, 0, 29, 20
            },
            {
                0, 0, 29, 20
            }
        });
        redrawPending = false;
        effectStep = 0;
        effectOffsets = (new byte[][] {
            {
                0, 0, 12, 11
            },
            {
                12, 0, 25, 19
            },
            {
                0, 19, 24, 19
            }
        });
        spriteRectsA = (new short[][] {
            {
                0, 0, 41, 38
            },
            {
                0, 39, 41, 43
            },
            {
                1, 87, 26, 27
            },
            {
                49, 83, 22, 23
            },
            {
                23, 112, 23, 22
            },
            {
                31, 84, 15, 16
            },
            {
                1, 117, 19, 17
            },
            {
                51, 110, 16, 15
            },
            {
                44, 7, 37, 
                36
            },
            {
                70, 39, 35, 34
            },
            {
                73, 104, 28, 29
            },
            {
                81, 3, 23, 26
            },
            {
                44, 50, 23, 
                23
            },
            {
                75, 78, 23, 16
            }
        });
        spriteRectsB = (new short[][] {
            {
                0, 0, 52, 55
            },
            {
                52, 0, 52, 55
            },
            {
                0, 55, 52, 54
            },
            {
                52, 55, 52, 54
            }
        });
        fontImage = (new short[][] {
            {
                0, 0, 40, 40
            },
            {
                54, 27, 36, 36
            },
            {
                41, 0, 24, 24
            },
            {
                66, 2, 24, 24
            },
            {
                82, 18, 8, 
                8
            },
            {
                0, 41, 22, 22
            },
            {
                23, 41, 16, 16
            },
            {
                40, 41, 8, 8
            }
        });
        spriteRectsC = (new short[][] {
            {
                0, 0, 68, 56
            },
            {
                68, 0, 60, 56
            },
            {
                18, 56, 99, 36
            }
        });
        spriteRectsD = (new short[][] {
            {
                0, 0, 80, 83
            },
            {
                81, 0, 121, 97
            },
            {
                0, 98, 158, 152
            },
            {
                162, 105, 73, 143
            },
            {
                202, 0, 35, 101
            }
        });
        spriteRectsE = (new short[][] {
            {
                0, 0, 14, 14
            },
            {
                14, 0, 18, 28
            },
            {
                32, 0, 42, 56
            },
            {
                74, 0, 71, 75
            },
            {
                0, 56, 71, 78
            },
            {
                74, 75, 71, 63
            }
        });
        spriteRectsF = (new short[][] {
            {
                0, 0, 119, 51
            },
            {
                119, 0, 28, 35
            }
        });
        popupIcons = (new byte[][] {
            {
                0, 0, 5, 5
            },
            {
                5, 0, 7, 5
            },
            {
                12, 0, 5, 5
            }
        });
        savedPoints = new int[4];
    }

    /**
     * Binds to MainCanvas.instance, which loadRound later needs for buildLineup, and sets
     * per-instance layouts. Static state stays as the last game left it.
     */
    public DoudizhuGame() {
        mainCanvas = MainCanvas.instance;
        idleTicks = 0;
        rulePanelRects = (new int[][] {
            {
                0, 0, 24, 62
            }, {
                25, 0, 92, 62
            }, {
                0, 62, 124, 62
            }, {
                0, 124, 240, 62
            }
        });
        scrollStep = 6;
        scrollY = 240;
        choiceArea = (new short[][] {
            {
                95, 159, 41, 21
            }, {
                145, 159, 41, 21
            }
        });
        sortOnDeal = true;
        ruleTexts = (new String[] {
            "\u83ab\u5c0f\u8d1d\uff1a\u522b\u770b\u6211\u5c0f\uff0c\u4f46\u4e5f\u4e0d\u662f\u597d\u6b3a\u8d1f\u7684\uff0c\u60f3\u51fa\u8d5b\u6b66\u6797\u5927\u4f1a\uff0c\u5148\u8fc7\u6211\u8fd9\u5173",
            "\u674e\u5927\u5634\uff1a\u6211\u5929\u751f\u5c31\u662f\u4e2a\u53a8\u5b50\uff0c\u66f4\u662f\u4e2a\u4f1a\u6253\u724c\u7684\u53a8\u5b50",
            "\u5415\u8f7b\u4faf\uff1a\u5b50\u66fe\u7ecf\u66f0\u8fc7\uff0c\u6253\u724c\u8fd9\u4e8b\u7edd\u5bf9\u662f\u8bfb\u4e66\u4eba\u7684\u5f3a\u9879",
            "\u90a2\u6355\u5934\uff1a\u6211\u770b\u597d\u4f60\u54e6\uff0c\u4f46\u662f\u6211\u66f4\u770b\u597d\u6211\u81ea\u5df1\uff0c\u60f3\u8d62\u6211\u662f\u975e\u5e38\u56f0\u96be\u7684",
            "\u71d5\u5c0f\u516d\uff1a\u6b66\u6797\u5927\u4f1a\u6211\u770b\u4f60\u8fd8\u662f\u522b\u53bb\u4e86\uff0c\u7167\u987e\u597d\u6211\u4e03\u8205\u59e5\u7237\uff0c\u6211\u4ee3\u4f60\u53bb\u62ff\u72b6\u5143",
            "\u90ed\u8299\u84c9\uff1a\u6392\u5c71\u5012\u6d77\uff0c\u6211\u6392\u6211\u6392\u6211\u6392\u6392\u6392\uff0c\u60f3\u8fc7\u59d1\u5976\u5976\u8fd9\u5173\uff0c\u7edd\u5bf9\u4e0d\u53ef\u80fd\u6ef4",
            "\u795d\u65e0\u53cc\uff1a\u54e6\uff0c\u5c31\u662f\u90a3\u4e2a\u90a3\u4e2a\u963f\uff0c\u4f60\u8d62\u4e0d\u4e86\u6211\u7684\u554a",
            "\u767d\u5c55\u5802\uff1a\u6211\u770b\u4f60\u662f\u627e\u70b9\u554a\uff0c\u542c\u8bf4\u8fc7\u6ca1\uff0c\u6709\u4e2a\u6253\u724c\u8d85\u5e05\u7684\u76d7\u5723\uff0c\u90a3\u5c31\u662f\u6211\u4e86",
            "\u4f5f\u6e58\u7389\uff1a\u989d\u6ef4\u795e\u554a \uff0c\u4e5f\u8bb8\u5f53\u521d\u6211\u5c31\u4e0d\u5e94\u8be5\u5ac1\u8fc7\u6765\uff0c\u4e0d\u5ac1\u8fc7\u6765\u6211\u5c31\u4e0d\u4f1a\u53bb\u53c2\u52a0\u4e0a\u5c4a\u7684\u6b66\u6797\u5927\u4f1a\uff0c\u4e0d\u53c2\u52a0\u4e0a\u5c4a\u7684\u6b66\u6797\u5927\u4f1a\u989d\u5c31\u4e0d\u4f1a\u62ff\u72b6\u5143\u4e86\uff0c\u4e0d\u62ff\u72b6\u5143\u4f60\u5c0f\u5b50\u5c31\u4e0d\u4f1a\u8fc7\u6765\u6311\u6218\u6211\u4e86",
            "\u6708\u91cd\u5f71\uff1a\u4e0d\u9519\uff0c\u4e0d\u9519\uff0c\u4f60\u80fd\u5230\u8fd9\u91cc\u8bf4\u660e\u4f60\u5df2\u7ecf\u6709\u6211\u4e00\u534a\u7684\u6c34\u5e73\u3002\u5982\u679c\u4f60\u8981\u662f\u5bb3\u6015\u73b0\u5728\u6295\u964d\u8fd8\u6765\u7684\u53ca"
        });
        bannerTicks = 0;
    }

    /**
     * Picks a story from the level of seat 0 and the level of seat 2, then shows its next line. It
     * returns true while lines remain, and false when no story applies or the last line was just
     * shown. update() calls it in step 0 of PHASE_NONE, so a story advances one line per call. For
     * example, levels 2 and 8 choose story 4, and so do levels 8 and 2.
     */
    public boolean tryStoryDialog() {
        // Free play and a zero active flag skip stories entirely, so step 0 moves on at once.
        if(MainCanvas.freePlay || active == 0) {
            return false;
        }
        switch(players[0].level) {
        case 0:
            return false;

        case 1:
            switch(players[2].level) {
            case 9:
                return showStoryDialog(5);

            default:
                return false;
            }

        case 2:
            switch(players[2].level) {
            case 5:
                return showStoryDialog(2);

            case 8:
                return showStoryDialog(4);

            default:
                return false;
            }

        case 3:
            switch(players[2].level) {
            case 6:
                return showStoryDialog(7);

            default:
                return false;
            }

        case 4:
            switch(players[2].level) {
            case 6:
                return showStoryDialog(1);

            case 8:
                return showStoryDialog(3);

            default:
                return false;
            }

        case 5:
            switch(players[2].level) {
            case 2:
                return showStoryDialog(2);

            default:
                return false;
            }

        case 6:
            switch(players[2].level) {
            case 4:
                return showStoryDialog(1);

            case 9:
                return showStoryDialog(0);

            case 3:
                return showStoryDialog(7);

            case 8:
                return showStoryDialog(6);

            default:
                return false;
            }

        case 7:
            return false;

        case 8:
            switch(players[2].level) {
            case 4:
                return showStoryDialog(3);

            case 2:
                return showStoryDialog(4);

            case 6:
                return showStoryDialog(6);

            default:
                return false;
            }

        case 9:
            switch(players[2].level) {
            case 6:
                return showStoryDialog(0);

            case 1:
                return showStoryDialog(5);

            default:
                return false;
            }
        }
        return false;
    }

    /**
     * Shows line dialogLine of the story with its speaker, then advances. After the last line it
     * rewinds to 0 and returns false, so a three-line story returns true, true, false.
     */
    public boolean showStoryDialog(int story) {
        MainCanvas.showDialog(storyDialogs[story][dialogLine], storySpeakers[story][dialogLine]);
        if(++dialogLine == storyDialogs[story].length) {
            dialogLine = 0;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Resets one saved row; seat is the row index here. With reset true it clears columns 1..5 of
     * the wins row and keeps column 0. Otherwise the stats row gets columns 1..7 cleared (column 1
     * of row 1 becomes 1) and its bonus columns set to 10, with 20 in column 10 for row 1. mode 3
     * picks the three-seat tables and any other value picks the four-seat ones.
     */
    public void resetSeatStats(boolean reset, int mode, int seat) {
        if(reset) {
            if(mode == 3) {
                for(int k = 1; k < winsThreePlayer[seat].length; k++) {
                    winsThreePlayer[seat][k] = 0;
                }

            } else {
                for(int k = 1; k < winsFourPlayer[seat].length; k++) {
                    winsFourPlayer[seat][k] = 0;
                }

            }
            return;
        }
        // Column 11, the three-seat active flag, is left as it is.
        if(mode == 3) {
            for(int k = 1; k < 8; k++) {
                if(seat == 1 && k == 1) {
                    statsThreePlayer[seat][k] = 1;
                    continue;
                }
                statsThreePlayer[seat][k] = 0;
            }

            statsThreePlayer[seat][8] = 10;
            statsThreePlayer[seat][9] = 10;
            if(seat == 1) {
                statsThreePlayer[seat][10] = 20;
                return;
            }
            statsThreePlayer[seat][10] = 10;
            return;
        }
        // The four-seat path also resets the fourth bonus in column 11; the active flag in column
        // 12 is left as it is.
        for(int k = 1; k < 8; k++) {
            if(seat == 1 && k == 1) {
                statsFourPlayer[seat][k] = 1;
                continue;
            }
            statsFourPlayer[seat][k] = 0;
        }

        statsFourPlayer[seat][8] = 10;
        statsFourPlayer[seat][9] = 10;
        if(seat == 1) {
            statsFourPlayer[seat][10] = 20;
        } else {
            statsFourPlayer[seat][10] = 10;
        }
        statsFourPlayer[seat][11] = 10;
    }

    /**
     * Builds seatCount new Seat objects from levels, which must hold at least seatCount entries,
     * and makes Seat.playerCount follow. Earlier Seat objects and their bonuses are dropped, which
     * is why restoreRound copies bonuses around this call.
     */
    public void createPlayers(byte levels[]) {
        players = new Seat[seatCount];
        for(int k = 0; k < players.length; k++) {
            players[k] = new Seat(this, k, levels[k]);
        }

        Seat.playerCount = seatCount;
    }

    /**
     * Resets everything a new deal needs while keeping the Seat objects, their bonuses and the
     * saved tables. It reshuffles at once, then sets both phase and nextPhase to PHASE_NONE with
     * choiceIndex 0, so update() reruns the story, item and deal steps.
     */
    public void restartGame() {
        System.gc();
        dialogLine = 0;
        dealt = false;
        popupTicks = 0;
        // Fresh per-rank count of played cards for Seat, one entry for each of the 15 ranks from
        // rankOf.
        Seat.playedCounts = new byte[15];
        allocateDeck();
        multiplier = 1;
        savedMultiplier = multiplier;
        tablePattern = null;
        setControlSeat(-1);
        for(int k = 0; k < players.length; k++) {
            players[k].setPosition();
            players[k].played = false;
            players[k].stunned = false;
            players[k].selectedCount = 0;
            players[k].actionCount = 0;
            players[k].roundScore = 0;
            players[k].dealtCount = 0;
            players[k].role = -1;
            // tries at 3 together with flags (1, 1) makes update() copy state into score and
            // rowSpan into colSpan on the next frame.
            players[k].tries = 3;
            setSeatFlags(k, 1, 1);
            players[k].energyGain = 1;
            players[k].energy = 0;
        }

        for(int k = 0; k < bonusUsed.length; k++) {
            bonusUsed[k] = 0;
        }

        phase = PHASE_NONE;
        nextPhase = PHASE_NONE;
        choiceIndex = 0;
        dealCount = 0;
        bannerShowing = false;
        bannerTicks = 0;
    }

    /**
     * Each hand gets 33 rows of {card code, raise flag}. 33 covers the largest hand: 25 dealt plus
     * 8 bottom cards at four seats.
     */
    public void allocateDeck() {
        deck = new byte[seatCount == 3 ? 54 : 108];
        for(int k = 0; k < players.length; k++) {
            players[k].hand = new byte[33][2];
            players[k].handSize = 0;
        }

        shuffleDeck();
    }

    public void shuffleDeck() {
        for(int k = 0; k < deck.length; k++) {
            // k % 54 writes each code once for 54 cards and twice for 108.
            deck[k] = (byte)(k % 54);
        }

        for(int k = 0; k < deck.length; k++) {
            // >>> 1 clears the sign bit so the modulus is never negative. Each slot swaps with a
            // random slot anywhere in the deck.
            int other = (random.nextInt() >>> 1) % deck.length;
            byte tmp = deck[k];
            deck[k] = deck[other];
            deck[other] = tmp;
        }

        // dealOffset falls in 10..39 for three seats and 25..74 for four.
        if(seatCount == 3) {
            dealOffset = (random.nextInt() >>> 1) % 30 + 10;
        } else {
            dealOffset = (random.nextInt() >>> 1) % 50 + 25;
        }
    }

    /**
     * Puts every card except the last cut into the hands at once: card k goes to seat k %
     * seatCount, slot k / seatCount. With three seats, 51 cards give 17 each and deck[51..53] stay
     * back; with four, 100 give 25 each and deck[100..107] stay back. For example, k = 7 at three
     * seats lands in seat 1, slot 2. dealToSeat only reveals these cards afterwards.
     */
    public void dealCards() {
        int cut = seatCount != 3 ? 8 : 3;
        for(int k = 0; k < deck.length - cut; k++) {
            players[k % seatCount].hand[k / seatCount][0] = deck[k];
            players[k % seatCount].handSize++;
        }

    }

    /**
     * paint() calls this once per frame in PHASE_DEAL with the total (51 or 100), and each call
     * reveals one more card for the next seat in turn. When dealCount reaches the total it calls
     * handleKey(0), whose PHASE_DEAL branch sorts every hand and opens bidding.
     */
    public void dealToSeat(int count) {
        short x = seatPositions[Seat.LAYOUT[seatCount - 3][dealCount % seatCount]][0];
        int y = 320 - seatPositions[Seat.LAYOUT[seatCount - 3][dealCount % seatCount]][1];
        players[dealCount % seatCount].dealtCount++;
        players[dealCount % seatCount].layoutHand(players[dealCount % seatCount].dealtCount);
        if(++dealCount >= count) {
            handleKey(0);
        }
    }

    /**
     * Opens bidding at seat dealOffset % seatCount with no bids, sets every seat's flags to (0, 0)
     * and builds the full button row. handleKey reaches it from PHASE_DEAL, so a key press ends
     * the deal animation early.
     */
    public void startBidding() {
        bidLevel = 0;
        bidder = (byte)(dealOffset % seatCount);
        currentSeat = bidder;
        readyCount = 0;
        setPhase(PHASE_BID);
        updateBidButtons();
        for(int k = 0; k < players.length; k++) {
            setSeatFlags(k, 0, 0);
        }

    }

    /**
     * update() checks this before each idle bidding turn. Once every seat has bid or a 3 is on the
     * table, it either redeals (when all bids were 0) or hands role 0 and the bottom cards to the
     * bidder and moves to the rule screen. It returns true in both of those cases and false while
     * bidding continues.
     */
    public boolean tryStartPlay() {
        if(readyCount == seatCount || bidLevel == 3) {
            if(bidLevel == 0) {
                restartGame();
                return true;
            }
            bidLevel = (byte)Math.max(1, bidLevel);
            // Roles are set before giveBottomCards adds cards, and the bidder's hand is then laid
            // out again for its larger size.
            assignSeatOrder(bidder);
            giveBottomCards(bidder);
            players[bidder].layoutHand(players[bidder].handSize);
            currentSeat = bidder;
            for(int k = 0; k < players.length; k++) {
                players[k].played = false;
                setSeatFlags(k, 0, 1);
            }

            // dealt makes the bottom cards show face up, and resetting scrollY restarts the rule
            // text from the right edge.
            dealt = true;
            scrollY = 240;
            setPhase(PHASE_MENU);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records one bid. Only a strictly higher level takes the lead, so on equal bids the earlier
     * seat keeps it; for example, bids 1, 1, 2 put the third bidder ahead with bidLevel 2.
     * advanceTurn holds the turn once bidding has closed, and the button row is rebuilt only when
     * seat 0 is up.
     */
    public void onBid(int seat, int level) {
        if(level > bidLevel) {
            bidder = (byte)seat;
            bidLevel = (byte)level;
        }
        players[seat].bid = level;
        players[seat].played = true;
        readyCount++;
        advanceTurn();
        setSeatFlags(seat, 1, 0);
        if(currentSeat == 0) {
            updateBidButtons();
        }
        // Other seats announce their bid in a bubble whose label is picked by level, which must
        // stay in 0..3.
        if(seat != 0) {
            showPopupText(new String[] {
                "\u4e0d\u53eb", "1\u5206", "2\u5206", "3\u5206\uff01"
            }[level], players[seat]);
        }
    }

    /**
     * Offers the zero bid plus every level above bidLevel: four buttons at 0, three at 1 and two
     * at 2. At 3 bidding is over and the previous row is kept.
     */
    public void updateBidButtons() {
        switch(bidLevel) {
        case 0:
            choiceButtons = (new short[][] {
                {
                    48, 230, 0
                },
                {
                    86, 230, 1
                },
                {
                    124, 230, 2
                },
                {
                    160, 230, 3
                }
            });
            break;

        case 1:
            choiceButtons = (new short[][] {
                {
                    67, 230, 0
                },
                {
                    105, 230, 2
                },
                {
                    143, 230, 3
                }
            });
            break;

        case 2:
            choiceButtons = (new short[][] {
                {
                    86, 230, 0
                },
                {
                    124, 230, 3
                }
            });
            break;
        }
    }

    /**
     * Numbers roles from the first seat onward, starting at 0. At three seats the last seat gets
     * role 3 instead of 2; for example, first = 1 gives seat 1 role 0, seat 2 role 1 and seat 0
     * role 3.
     */
    public void assignSeatOrder(int first) {
        for(int k = 0; k < seatCount; k++) {
            players[(first + k) % seatCount].role = (byte)k;
        }

        if(seatCount == 3) {
            players[(first + 2) % seatCount].role = 3;
        }
    }

    /**
     * Places a bid for seat 0 when a touch falls inside a button's 41 x 21 box.
     */
    public void handleTouch(int x, int y) {
        for(int k = 0; k < choiceButtons.length; k++) {
            if(GameGraphics.inRect(x, y, choiceButtons[k][0], choiceButtons[k][1], 41, 21)) {
                onBid(0, choiceButtons[k][2]);
                idleTicks = 0;
            }
        }
    }

    /**
     * Draws marks for every seat except 0. A role marker goes beside a role-0 opponent, or at the
     * bottom edge when seat 0 holds role 0. The count box shows the bid while colSpan is 0 and the
     * card count otherwise. With reveal, dealtCount is shown, so the count grows with the deal
     * animation.
     */
    public void drawPlayers(boolean reveal) {
        for(int k = 0; k < players.length; k++) {
            if(k != 0) {
                if(players[0].role != 0 && players[k].role == 0) {
                    GameGraphics.addImageCommand(GameGraphics.lordImageId, players[k].posX - (players[k].mirrored ? 20 : 7), players[k].posY + 85, GameGraphics.anchorBottomLeft, (byte)0, 30);
                } else
                if(players[0].role == 0) {
                    GameGraphics.addImageCommand(GameGraphics.lordImageId, 120, 320, GameGraphics.anchorBottomLeft, (byte)0, 30);
                }
                GameGraphics.addImageCommand(GameGraphics.numBoxImageId, players[k].mirrored ? 0 : 196, 105, GameGraphics.anchorTopLeft, (byte)0, 100);
                if(players[k].colSpan == 0) {
                    drawBidNumber((players[k].mirrored ? 0 : 196) + 8, 113, players[k].bid, 100);
                } else {
                    drawNumber(GameGraphics.numImageId, reveal ? players[k].dealtCount : players[k].handSize, (players[k].mirrored ? 0 : 196) + 8, 113, 1, 100, 20);
                }
                // tries moves one step per call toward 3 while score is 0 and toward 0 otherwise,
                // clamped to 0..3. update() reads it to decide when state and rowSpan are copied.
                players[k].tries += players[k].score == 0 ? 1 : -1;
                players[k].tries = Math.min(3, players[k].tries);
                players[k].tries = Math.max(0, players[k].tries);
            }
        }

    }

    /**
     * state and rowSpan are pending values; update() copies them into score and colSpan once tries
     * allows it, so the display lags behind this call.
     */
    public void setSeatFlags(int seat, int state, int rowSpan) {
        players[seat].state = state;
        players[seat].rowSpan = rowSpan;
    }

    /**
     * Cuts the cell for count from a strip 23 px wide per value and 9 px tall; for example, count
     * 2 reads source x 46.
     */
    public void drawBidNumber(int x, int y, int count, int layer) {
        GameGraphics.addImageRegionCommand(GameGraphics.callNumImageId, x, y, 23 * count, 0, 23, 9, GameGraphics.anchorTopLeft, (byte)0, layer);
    }

    public void drawBidChoices() {
        for(int k = 0; k < choiceButtons.length; k++) {
            drawBidChoice(choiceButtons[k][0], choiceButtons[k][1], choiceButtons[k][2], 40);
        }

    }

    /**
     * Routes a key by phase. dealToSeat also sends key 0 here to end the deal.
     */
    public void handleKey(int key) {
        switch(phase) {
        case PHASE_DEAL:
            // Lays out every full hand and sorts it before bidding, whether the deal animation ran
            // out or a key cut it short.
            for(int k = 0; k < players.length; k++) {
                players[k].layoutHand(players[k].handSize);
                sortHand(players[k]);
            }

            startBidding();
            break;

        case PHASE_BID:
            // Bid keys act only on seat 0's turn while bidding is open. Left and right clamp the
            // highlight to the current button row.
            if(currentSeat == 0 && readyCount != seatCount && bidLevel != 3) {
                switch(key) {
                case MainCanvas.keyLeftSoft:
                case MainCanvas.keyOk:
                case MainCanvas.key5:
                    choicePressed = true;
                    break;

                case MainCanvas.keyRight:
                case MainCanvas.key6:
                    choiceIndex = (byte)Math.min(choiceIndex + 1, choiceButtons.length - 1);
                    break;

                case MainCanvas.keyLeft:
                case MainCanvas.key4:
                    choiceIndex = (byte)Math.max(choiceIndex - 1, 0);
                    break;
                }
                idleTicks = 0;
            }
            break;

        case PHASE_PLAY:
            // Play keys reach seat 0 only while no hand is empty.
            if(currentSeat == 0 && findEmptySeat() == -1) {
                players[0].onKey(key);
                idleTicks = 0;
            }
            break;

        case PHASE_SCORE:
            switch(key) {
            case MainCanvas.keyRightSoft:
                MainCanvas.setState(MainCanvas.stateCurtainClose);
                ended = true;
                break;

            case MainCanvas.keyLeftSoft:
            case MainCanvas.keyOk:
            case MainCanvas.key5:
                // In free play the game keeps going: restoreRound rebuilds the seats with their
                // bonuses and restartGame deals again.
                if(MainCanvas.freePlay) {
                    restoreRound();
                    restartGame();
                } else {
                    MainCanvas.setState(MainCanvas.stateCurtainClose);
                    ended = false;
                }
                break;
            }
            break;

        case PHASE_POPUP:
            switch(key) {
            case MainCanvas.keyRightSoft:
            case MainCanvas.keyLeftSoft:
            case MainCanvas.keyOk:
            case MainCanvas.key5:
                setPhase(PHASE_PLAY);
                break;
            }
            break;

        case PHASE_RESULT:
            switch(key) {
            case MainCanvas.keyRightSoft:
                setPhase(PHASE_PLAY);
                break;
            }
            break;

        // Any key leaves the rule screen and re-arms both random picks for the next one.
        case PHASE_MENU:
            ruleRandom = true;
            popupRandom = true;
            setPhase(PHASE_PLAY);
            break;

        // Any key moves from the task screen to the score screen.
        case PHASE_OVER:
            setPhase(PHASE_SCORE);
            break;
        }
    }

    /**
     * Places seat 0's bid for the highlighted button when the confirm key is released, so the
     * pressed state is drawn while the key is held.
     */
    public void handleKeyRelease(int key) {
        if(phase == PHASE_BID && choicePressed) {
            onBid(0, choiceButtons[choiceIndex][2]);
            idleTicks = 0;
            choicePressed = false;
        }
    }

    /**
     * Lists opponents 1..n-1 at 25 px spacing; the row matching choiceIndex shifts 10 px left.
     */
    public void drawResultButtons() {
        int x = 80;
        int y = 135;
        for(int k = 0; k < players.length - 1; k++) {
            GameGraphics.addImageCommand(GameGraphics.selectFrameImageId, x - (choiceIndex == k ? 10 : 0), y + 25 * k, GameGraphics.anchorTopLeft, (byte)0, 100);
            GameGraphics.addText(GameGraphics.typeText, Seat.playerNames[players[k + 1].nameId], x - (choiceIndex == k ? 10 : 0) + 40, y + 25 * k + 4, GameGraphics.anchorTopCenter, 0xffffff, 100);
        }

        GameGraphics.addText(GameGraphics.typeText, "\u4f7f\u7528", 2, 318, GameGraphics.anchorBottomLeft, 0, 1);
        GameGraphics.addText(GameGraphics.typeText, "\u8fd4\u56de", 238, 318, 40, 0, 1);
    }

    /**
     * Queues one frame. The status bar, multiplier animation, bubble, board effect and banner are
     * drawn in every phase, then the phase picks which table parts follow. In PHASE_DEAL painting
     * also advances the deal by one card per frame.
     */
    public void paint() {
        drawStatusBar();
        drawMultiplierEffect(218, 16);
        if(showPopup) {
            drawPopup();
        }
        if(effectRunning) {
            animateEffect();
        }
        if(bannerShowing) {
            drawBanner(0, 160);
        }
        for(int k = 1; k < players.length; k++) {
            players[k].drawPortrait();
        }

        switch(phase) {
        case PHASE_DEAL:
            drawPlayers(true);
            drawTable(true);
            dealToSeat(seatCount == 3 ? 51 : 100);
            break;

        case PHASE_BID:
            drawPlayers(false);
            if(nextPhase != PHASE_DEAL) {
                drawTable(false);
            }
            // Bid buttons show only on seat 0's open turn, and not on a frame where a different
            // phase is pending.
            if(currentSeat == 0 && nextPhase == PHASE_BID && bidLevel != 3 && readyCount != seatCount) {
                drawBidChoices();
            }
            break;

        case PHASE_PLAY:
            drawPlayers(false);
            drawTable(false);
            drawPlayedCards();
            break;

        case PHASE_SCORE:
            drawPlayers(false);
            drawTable(false);
            drawPlayedCards();
            drawResultScreen(32, 80);
            break;

        case PHASE_POPUP:
            drawPlayers(false);
            drawTable(false);
            drawPlayedCards();
            drawMessage();
            break;

        case PHASE_RESULT:
            drawPlayers(false);
            drawTable(false);
            drawPlayedCards();
            drawResultScreen(32, 80);
            break;

        case PHASE_MENU:
            drawRuleScreen();
            break;

        case PHASE_OVER:
            drawTaskDone();
            break;
        }
    }

    /**
     * Grows the panel over three frames, then shows the full panel with scrolling text naming
     * patternNames[startRule] and its factor. startRule is drawn once per screen: (nextInt >>> 1)
     * % 14 gives 0..13 and the loop rejects 0 and 3, so code 14 is never picked. For example,
     * startRule 4 shows factor 2.
     */
    public void drawRuleScreen() {
        if(choiceIndex <= 2) {
            GameGraphics.addIntRegionCommand(GameGraphics.skillboxImageId, 120, 160, rulePanelRects[choiceIndex], GameGraphics.anchorTopCenter, (byte)0, 0);
        } else {
            if(ruleRandom) {
                for(startRule = 0; startRule == 0 || startRule == 3; startRule = (random.nextInt() >>> 1) % 14) {
                    ;
                }
                ruleRandom = false;
            }
            System.out.println("\u8d77\u59cb\u89c4\u5219\u4e3a:" + startRule);
            GameGraphics.addIntRegionCommand(GameGraphics.skillboxImageId, 120, 160, rulePanelRects[3], GameGraphics.anchorTopCenter, (byte)0, 0);
            GameGraphics.addImageRegionCommand(GameGraphics.skillboxImageId, 11, 160, 0, 124, 22, 62, GameGraphics.anchorTopCenter, (byte)0, 103);
            GameGraphics.addImageRegionCommand(GameGraphics.skillboxImageId, 229, 160, 0, 124, 22, 62, GameGraphics.anchorTopCenter, (byte)1, 103);
            GameGraphics.addText(GameGraphics.typeText, "\u7b2c\u4e00\u624b\u724c\u6253\u51fa" + patternNames[startRule] + ",\u5e95\u5206\u7ffb" + patternMultipliers[startRule] + "\u500d!", scrollY -= scrollStep, 180, GameGraphics.anchorTopLeft, 0xffffff, 100);
            if(scrollY < -240) {
                scrollY = 240;
            }
        }
        // choiceIndex counts frames and stops at 3, which keeps the full panel showing.
        if(++choiceIndex > 3) {
            choiceIndex = 3;
        }
    }

    /**
     * Opens the panel over three frames in the same way as the rule screen, then shows a fixed
     * message.
     */
    public void drawTaskDone() {
        if(choiceIndex <= 2) {
            GameGraphics.addIntRegionCommand(GameGraphics.skillboxImageId, 120, 160, rulePanelRects[choiceIndex], GameGraphics.anchorTopCenter, (byte)0, 0);
        } else {
            GameGraphics.addIntRegionCommand(GameGraphics.skillboxImageId, 120, 160, rulePanelRects[3], GameGraphics.anchorTopCenter, (byte)0, 0);
            GameGraphics.addText(GameGraphics.typeText, "\u4efb\u52a1\u5b8c\u6210!", 50, 180, GameGraphics.anchorTopLeft, 0xffffff, 100);
        }
        if(++choiceIndex > 3) {
            choiceIndex = 3;
        }
    }

    /**
     * Draws the background, desk, bid level and displayed multiplier each frame. Three-seat tables
     * also show deck[51..53]; before dealt is set they use the third 20 px cell of the joker strip
     * instead of the card faces.
     */
    public void drawStatusBar() {
        GameGraphics.addImageCommand(GameGraphics.bg0ImageId, 0, 0, GameGraphics.anchorTopLeft, (byte)0, 0);
        frameCount++;
        GameGraphics.addImageCommand(GameGraphics.deskImageId, 0, 320, GameGraphics.anchorBottomLeft, (byte)0, 0);
        GameGraphics.addImageCommand(GameGraphics.timeImageId, 120, 40, GameGraphics.anchorTopCenter, (byte)0, 100);
        drawNumber(GameGraphics.numImageId, bidLevel, 130, 43, 0, 100, 20);
        drawNumber(GameGraphics.numImageId, savedMultiplier, 130, 56, 0, 100, 20);
        if(seatCount == 3) {
            GameGraphics.addImageCommand(GameGraphics.holdBoxImageId, 120, 0, GameGraphics.anchorTopCenter, (byte)0, 100);
            for(int k = 0; k < 3; k++) {
                if(dealt) {
                    drawCardFace(89 + 21 * k, 1, deck[51 + k], 100, 20);
                    continue;
                }
                GameGraphics.addImageRegionCommand(GameGraphics.cardJokerImageId, 89 + 21 * k, 1, 40, 0, 20, 28, GameGraphics.anchorTopLeft, (byte)0, 100);
            }

        }
    }

    /**
     * Rank 0..14: card / 4 for codes 0..51, 13 for 52 and 14 for 53. For example, card 17 is rank
     * 4.
     */
    public static byte rankOf(int card) {
        switch(card) {
        case 52:
            return 13;

        case 53:
            return 14;
        }
        return (byte)(card / 4);
    }

    /**
     * Draws every hand. Seat 0 shows faces in two rows: cards 0..10 start at base, and the rest
     * start at extra one layer lower. A raise flag lifts a card by 5 px. Other seats show up to 17
     * backs (25 for seat 2) in a stack whose frame depends on their LAYOUT side.
     */
    public void drawTable(boolean reveal) {
        for(int k = 0; k < players.length; k++) {
            byte count = reveal ? players[k].dealtCount : players[k].handSize;
            byte shown = count;
            if(k != 0) {
                shown = (byte)Math.min(k != 2 ? 17 : 25, count);
            }
            for(int j = 0; j < shown; j++) {
                if(k == 0) {
                    int cx;
                    int cy;
                    int layer;
                    if(j >= 11) {
                        cx = players[k].extraX + players[k].stepX * (j - 11);
                        cy = (players[k].extraY + players[k].stepY * (j - 11)) - players[k].hand[j][1] * 5;
                        layer = 9 + (k != 0 ? 0 : 5);
                    } else {
                        cx = players[k].baseX + players[k].stepX * j;
                        cy = (players[k].baseY + players[k].stepY * j) - players[k].hand[j][1] * 5;
                        layer = 10 + (k != 0 ? 0 : 5);
                    }
                    drawCardFace(cx, cy, players[k].hand[j][0], layer, 36);
                    if(j == players[k].cursor) {
                        // The cursor mark bobs between 1 and 2 px, switching every two frames of
                        // GameMIDlet.frameCount.
                        GameGraphics.addImageCommand(GameGraphics.selectImageId, cx + 10 - 6, (cy - 28) - (
                            GameMIDlet.frameCount % 4 / 2 != 0 ? 2 : 1
                        ), GameGraphics.anchorBottomLeft, (byte)0, layer);
                    }
                } else {
                    byte frame = 0;
                    switch(Seat.LAYOUT[seatCount - 3][k]) {
                    case 1:
                        frame = 0;
                        break;

                    case 2:
                        frame = cardFanFrame(j, shown);
                        break;

                    case 3:
                        frame = 1;
                        break;
                    }
                    drawCardStack(players[k].baseX + 40, (players[k].baseY - 50) + players[k].stepY * j - 10, Seat.LAYOUT[seatCount - 3][k], frame, 10);
                }
            }

        }

    }

    // Picks a fan frame from the card's distance to the middle of the hand.
    public byte cardFanFrame(int index, int count) {
        // Frames come in bands of three around the middle card. For example, index 2 of 17 gives
        // offset 2 - 8 = -6 and frame 2, the middle card gives frame 4, and offsets beyond ±12
        // give -1.
        int offset = index - count / 2;
        if(offset >= -12 && offset <= -10) {
            return 0;
        }
        if(offset >= -9 && offset <= -7) {
            return 1;
        }
        if(offset >= -6 && offset <= -4) {
            return 2;
        }
        if(offset >= -3 && offset <= -1) {
            return 3;
        }
        if(offset == 0) {
            return 4;
        }
        if(offset >= 1 && offset <= 3) {
            return 5;
        }
        if(offset >= 4 && offset <= 6) {
            return 6;
        }
        if(offset >= 7 && offset <= 9) {
            return 7;
        }
        if(offset >= 10 && offset <= 12) {
            return 8;
        }
        return -1;
    }

    /**
     * Shows each seat's last action since the table was cleared. Played cards go seven per row,
     * with the rest on a second row at layer 21; a seat that played nothing gets the pass image.
     * icons gives the pass image's layer per LAYOUT side.
     */
    public void drawPlayedCards() {
        byte icons[] = {
            46, 42, 40, 44
        };
        for(int k = 0; k < players.length; k++) {
            if(!players[k].played) {
                continue;
            }
            byte icon = icons[Seat.LAYOUT[seatCount - 3][k]];
            if(players[k].selectedCount != 0) {
                for(int j = 0; j < players[k].selectedCount; j++) {
                    int cx;
                    int cy;
                    int layer;
                    if(j >= 7) {
                        cx = players[k].handX + players[k].handStep * (j - 7);
                        cy = players[k].handY + players[k].drawTop * (j - 7);
                        layer = 21;
                    } else {
                        cx = players[k].lastX + players[k].handStep * j;
                        cy = players[k].lastY + players[k].drawTop * j;
                        layer = 20;
                    }
                    drawCardFace(cx, cy, players[k].selected[j], layer, 36);
                }

                continue;
            }
            GameGraphics.addImageCommand(GameGraphics.passImageId, passPositions[Seat.LAYOUT[seatCount - 3][k]][0], 320 - passPositions[Seat.LAYOUT[seatCount - 3][k]][1], GameGraphics.anchorBottomLeft, (byte)0, icon);
        }

    }

    /**
     * Draws one bid button. The highlighted button gets the cursor, and while pressed it uses the
     * second 30 px cell.
     */
    public void drawBidChoice(int x, int y, int card, int layer) {
        short buttonValue = choiceButtons[choiceIndex][2];
        GameGraphics.addImageRegionCommand(GameGraphics.callImageId, x, y, 30 * (choicePressed && buttonValue == card ? 1 : 0), 0, 30, 19, GameGraphics.anchorTopLeft, (byte)0, layer);
        drawBidNumber(x + 5, y + 4, card, layer);
        if(buttonValue == card) {
            GameGraphics.addImageCommand(GameGraphics.cursorImageId, x, y + 10, GameGraphics.anchorTopLeft, (byte)0, layer);
        }
    }

    /**
     * Entry 0 passes for seat 0 only while a pattern is on the table: it marks the seat as played
     * with no cards, lowers raised cards and hands the turn on. Entry 1 plays the raised cards
     * through Seat.
     */
    public void handleTap(int x, int y) {
        for(int k = 0; k < choiceArea.length; k++) {
            if(GameGraphics.inRect(x, y, choiceArea[k][0], choiceArea[k][1], choiceArea[k][2], choiceArea[k][3])) {
                switch(k) {
                case 0:
                    if(tablePattern != null) {
                        players[0].played = true;
                        players[0].selectedCount = 0;
                        clearSelections(players[0]);
                        advanceTurn();
                    }
                    break;

                case 1:
                    players[0].playSelected();
                    break;
                }
                idleTicks = 0;
            }
        }

    }

    /**
     * Sides 1 and 3 draw from cardbg1 using the rectangle cardIconsB[frame].
     */
    public void drawCardStack(int x, int y, int side, int frame, int layer) {
        int image = 0;
        short rect[] = null;
        switch(side) {
        case 1:
        case 3:
            image = GameGraphics.cardbg1ImageId;
            rect = cardIconsB[frame];
            break;
        }
        GameGraphics.addShortRegionCommand(image, x, y, rect, GameGraphics.anchorBottomLeft, (byte)0, layer);
    }

    public void doNothing(int a, int b, int c) {
    }

    /**
     * Cuts a 20 x 28 cell at column card / 4 and row card % 4; for example, card 17 reads from
     * (80, 28). Card 53 uses the joker cell at x 0 and card 52 the cell at x 20.
     */
    public void drawCardFace(int x, int y, int card, int layer, int anchor) {
        switch(card) {
        case 52:
        case 53:
            GameGraphics.addImageRegionCommand(GameGraphics.cardJokerImageId, x, y, (53 - card) * 20, 0, 20, 28, anchor, (byte)0, layer);
            break;

        default:
            GameGraphics.addImageRegionCommand(GameGraphics.cardImageId, x, y, card / 4 * 20, card % 4 * 28, 20, 28, anchor, (byte)0, layer);
            break;
        }
    }

    public void clearSelections(Seat seat) {
        for(int k = 0; k < seat.handSize; k++) {
            seat.hand[k][1] = 0;
        }

    }

    /**
     * Appends the cards dealCards held back, starting at deck index start * seatCount (51 or 100),
     * into slots 17..19 or 25..32, then sorts the hand.
     */
    public void giveBottomCards(int seat) {
        int cut = seatCount == 3 ? 3 : 8;
        int start = seatCount == 3 ? 17 : 25;
        for(int k = 0; k < cut; k++) {
            players[seat].hand[start + k][0] = deck[start * seatCount + k];
            players[seat].handSize++;
        }

        sortHand(players[seat]);
    }

    /**
     * Reorders according to sortOnDeal, then lowers every card, because neither sort carries the
     * raise flags along with the cards.
     */
    public void sortHand(Seat seat) {
        if(sortOnDeal) {
            insertionSortHand(seat);
        } else {
            groupHand(seat);
        }
        clearSelections(seat);
    }

    /**
     * Sorts card codes from high to low. Rank is code / 4 and the jokers are 52 and 53, so higher
     * ranks come first. Only column 0 moves; for example, {3, 40, 52} becomes {52, 40, 3}.
     */
    public void insertionSortHand(Seat seat) {
        for(int k = 1; k < seat.handSize; k++) {
            // A card that is not above its left neighbour is already in place.
            if(seat.hand[k][0] <= seat.hand[k - 1][0]) {
                continue;
            }
            byte key = seat.hand[k][0];
            int j = k - 1;
            do {
                seat.hand[j + 1][0] = seat.hand[j][0];
            } while(--j >= 0 && key > seat.hand[j][0]);
            seat.hand[j + 1][0] = key;
        }

    }

    /**
     * Orders the hand by how many cards share a rank, largest group first, with ties broken by
     * higher rank, and keeps each group together. For example, two cards of rank 9 and three of
     * rank 2 put the three rank-2 cards first. The result is a new 33-row array with zero raise
     * flags.
     */
    public void groupHand(Seat seat) {
        byte counts[][] = new byte[15][2];
        for(int k = 0; k < seat.handSize; k++) {
            byte rank = rankOf(seat.hand[k][0]);
            counts[rank][0] = rank;
            counts[rank][1]++;
        }

        // Insertion sort of the 15 rank rows by count, then by rank, both descending. Empty rows
        // sink to the end and are skipped when the cards are emitted.
        for(int k = 1; k < counts.length; k++) {
            if(counts[k][1] > counts[k - 1][1] || counts[k][1] == counts[k - 1][1] && counts[k][0] > counts[k - 1][0]) {
                byte counts_[] = counts[k];
                int j = k - 1;
                do {
                    counts[j + 1] = counts[j];
                } while(--j >= 0 && (counts_[1] > counts[j][1] || counts_[1] == counts[j][1] && counts_[0] > counts[j][0]));
                counts[j + 1] = counts_;
            }
        }

        byte grouped[][] = new byte[33][2];
        byte out = 0;
        for(int k = 0; k < counts.length; k++) {
            if(counts[k][1] > 0) {
                for(int j = 0; j < seat.handSize; j++) {
                    if(rankOf(seat.hand[j][0]) != counts[k][0]) {
                        continue;
                    }
                    grouped[out][0] = seat.hand[j][0];
                    out++;
                }

            }
        }

        seat.hand = grouped;
    }

    /**
     * Same grouping as groupHand, for a plain card array. Returns a new 33-entry array whose first
     * count entries hold the reordered cards, with the rest left at 0.
     */
    public static byte[] sortBytesByRank(byte cards[], int count) {
        byte counts[][] = new byte[15][2];
        for(int k = 0; k < count; k++) {
            byte rank = rankOf(cards[k]);
            counts[rank][0] = rank;
            counts[rank][1]++;
        }

        for(int k = 1; k < counts.length; k++) {
            if(counts[k][1] > counts[k - 1][1] || counts[k][1] == counts[k - 1][1] && counts[k][0] > counts[k - 1][0]) {
                byte counts_[] = counts[k];
                int j = k - 1;
                do {
                    counts[j + 1] = counts[j];
                } while(--j >= 0 && (counts_[1] > counts[j][1] || counts_[1] == counts[j][1] && counts_[0] > counts[j][0]));
                counts[j + 1] = counts_;
            }
        }

        byte out[] = new byte[33];
        byte pos = 0;
        for(int k = 0; k < counts.length; k++) {
            if(counts[k][1] > 0) {
                for(int j = 0; j < count; j++) {
                    if(rankOf(cards[j]) != counts[k][0]) {
                        continue;
                    }
                    out[pos] = cards[j];
                    pos++;
                }

            }
        }

        return out;
    }

    /**
     * Adds up the rank counts, which gives the number of cards in a play.
     */
    public byte sumBytes(byte cards[]) {
        byte total = 0;
        for(int k = 0; k < cards.length; k++) {
            total += cards[k];
        }

        return total;
    }

    /**
     * Classifies a play from its rank counts (from countRanks) into {code, key rank[, length]},
     * where code 0 means invalid. The checks run in a fixed order, and each length test rejects
     * extra cards. For example, ranks 3, 3, 4, 4, 5, 5 give total 6 and {5, 5, 3}, because run 3 *
     * 2 equals the total.
     */
    public byte[] detectPattern(byte counts[]) {
        byte total = sumBytes(counts);
        if(total == 0) {
            return (new byte[] {
                0
            });
        }
        if(total == 1) {
            return detectSingle(counts);
        }
        if(total == 2) {
            // At three seats, one of each joker is the two-card rocket, tested before the pair.
            if(seatCount == 3) {
                byte tmpl[] = detectRocket(counts);
                if(tmpl[0] == 1) {
                    return tmpl;
                }
            }
            return detectPair(counts);
        }
        if(total == 3) {
            return detectTriple(counts);
        }
        // At four seats, two of each joker make the four-card rocket, tested before the bomb.
        if(total == 4 && seatCount == 4) {
            byte tmpl[] = detectRocket(counts);
            if(tmpl[0] == 1) {
                return tmpl;
            }
        }
        // A bomb must be a single rank covering the whole play; a double deck allows 4 to 8 cards.
        if(total >= 4) {
            byte tmpl[] = detectQuad(counts);
            if(tmpl[0] == 2 && tmpl[2] == total) {
                return tmpl;
            }
        }
        if(total == 5) {
            byte tmpl[] = detectTripleWithPair(counts);
            if(tmpl[0] == 7) {
                return tmpl;
            }
        }
        if(total >= 6 && total % 2 == 0) {
            byte tmpl[] = detectPairRun(counts);
            if(tmpl[0] == 5 && tmpl[2] * 2 == total) {
                return tmpl;
            }
        }
        if(total >= 6 && total % 3 == 0) {
            byte tmpl[] = detectTripleRun(counts);
            if(tmpl[0] == 8 && tmpl[2] * 3 == total) {
                return tmpl;
            }
        }
        if(total >= 10 && total % 5 == 0) {
            byte tmpl[] = detectAirplaneWithPairs(counts);
            if(tmpl[0] == 9 && tmpl[2] * 5 == total) {
                return tmpl;
            }
        }
        // These shapes are accepted only at three seats.
        if(seatCount == 3) {
            if(total == 4) {
                byte tmpl[] = detectTripleWithSingle(counts);
                if(tmpl[0] == 10) {
                    return tmpl;
                }
            }
            if(total >= 8 && total % 4 == 0) {
                byte tmpl[] = detectAirplaneWithSingles(counts);
                if(tmpl[0] == 11 && tmpl[2] * 4 == total) {
                    return tmpl;
                }
            }
            if(total >= 5) {
                byte tmpl[] = detectStraight(counts);
                if(tmpl[0] == 12 && tmpl[2] == total) {
                    return tmpl;
                }
            }
            if(total == 6) {
                byte tmpl[] = detectQuadWithTwoSingles(counts);
                if(tmpl[0] == 13) {
                    return tmpl;
                }
            }
            if(total == 8) {
                byte tmpl[] = detectQuadWithTwoPairs(counts);
                if(tmpl[0] == 14) {
                    return tmpl;
                }
            }
        }
        return (new byte[] {
            0
        });
    }

    /**
     * Counts cards per rank 0..14 over the first count entries; for example, cards {17, 18, 52}
     * give ranks[4] = 2 and ranks[13] = 1.
     */
    public byte[] countRanks(byte cards[], byte count) {
        byte ranks[] = new byte[15];
        for(int k = 0; k < count; k++) {
            switch(cards[k]) {
            case 52:
                ranks[13]++;
                break;

            case 53:
                ranks[14]++;
                break;

            default:
                ranks[cards[k] / 4]++;
                break;
            }
        }

        return ranks;
    }

    /**
     * Called only for a one-card play, so it returns code 3 with that card's rank.
     */
    public byte[] detectSingle(byte counts[]) {
        int idx = 0;
        for(int k = 0; k < counts.length; k++) {
            if(counts[k] == 1) {
                idx = k;
                break;
            }
        }

        return (new byte[] {
            3, (byte)idx
        });
    }

    /**
     * Takes the first rank with exactly two cards; for a two-card total that is the whole play.
     */
    public byte[] detectPair(byte counts[]) {
        for(int k = 0; k < counts.length; k++) {
            if(counts[k] == 2) {
                return (new byte[] {
                    4, (byte)k
                });
            }
        }

        return (new byte[] {
            0, 0
        });
    }

    /**
     * Returns code 6 only when all three cards share a rank.
     */
    public byte[] detectTriple(byte counts[]) {
        for(int k = 0; k < counts.length; k++) {
            if(counts[k] == 3) {
                return (new byte[] {
                    6, (byte)k
                });
            }
        }

        return (new byte[] {
            0, 0
        });
    }

    /**
     * Takes the first rank with four or more cards. Element 2 carries the count, so detectPattern
     * can require it to cover the play and updateMultiplier can scale by it.
     */
    public byte[] detectQuad(byte counts[]) {
        for(int k = 0; k < counts.length; k++) {
            if(counts[k] >= 4) {
                return (new byte[] {
                    2, (byte)k, counts[k]
                });
            }
        }

        return (new byte[] {
            0, 0, 0
        });
    }

    /**
     * Needs four of a rank in 0..12 plus exactly two ranks holding one card each; with the
     * six-card total detectPattern requires, that is the whole play.
     */
    public byte[] detectQuadWithTwoSingles(byte counts[]) {
        byte rank = -1;
        byte ones = 0;
        for(int k = 0; k < 13; k++) {
            if(counts[k] == 4) {
                rank = (byte)k;
            }
        }

        if(rank < 0) {
            return (new byte[] {
                0, 0
            });
        }
        for(int k = 0; k < counts.length; k++) {
            if(counts[k] == 1) {
                ones++;
            }
        }

        if(ones != 2) {
            return (new byte[] {
                0, 0
            });
        } else {
            return (new byte[] {
                13, rank
            });
        }
    }

    /**
     * Needs four of a rank in 0..12 plus exactly two ranks holding two cards each; detectPattern
     * calls it only for eight cards.
     */
    public byte[] detectQuadWithTwoPairs(byte counts[]) {
        byte rank = -1;
        byte twos = 0;
        for(int k = 0; k < 13; k++) {
            if(counts[k] == 4) {
                rank = (byte)k;
            }
        }

        if(rank < 0) {
            return (new byte[] {
                0, 0
            });
        }
        for(int k = 0; k < counts.length; k++) {
            if(counts[k] == 2) {
                twos++;
            }
        }

        if(twos != 2) {
            return (new byte[] {
                0, 0
            });
        } else {
            return (new byte[] {
                14, rank
            });
        }
    }

    /**
     * Three seats need one card 52 and one card 53; four seats need two of each.
     */
    public byte[] detectRocket(byte counts[]) {
        if(seatCount == 3) {
            if(counts[13] == 1 && counts[14] == 1) {
                return (new byte[] {
                    1
                });
            }
        } else if(counts[13] == 2 && counts[14] == 2) {
            return (new byte[] {
                1
            });
        }
        return (new byte[] {
            0
        });
    }

    /**
     * Finds consecutive ranks within 0..11 holding exactly two cards each, so ranks 12..14 never
     * join a run. A gap resets a run shorter than three and ends the scan once three are found.
     * For example, pairs at ranks 3, 4 and 5 give {5, 5, 3}.
     */
    public byte[] detectPairRun(byte counts[]) {
        byte top = 0;
        byte run = 0;
        for(int k = 0; k < 12; k++) {
            if(counts[k] == 2) {
                top = (byte)k;
                run++;
            } else {
                if(run >= 3) {
                    break;
                }
                if(run > 0) {
                    run = 0;
                }
            }
        }

        if(run >= 3) {
            return (new byte[] {
                5, top, run
            });
        } else {
            return (new byte[] {
                0, top, run
            });
        }
    }

    /**
     * Same scan for ranks holding one card, needing five or more; for example, singles at ranks
     * 2..7 give {12, 7, 6}.
     */
    public byte[] detectStraight(byte counts[]) {
        byte top = 0;
        byte len = 0;
        for(int k = 0; k < 12; k++) {
            if(counts[k] == 1) {
                top = (byte)k;
                len++;
            } else {
                if(len >= 5) {
                    break;
                }
                if(len > 0) {
                    len = 0;
                }
            }
        }

        if(len >= 5) {
            return (new byte[] {
                12, top, len
            });
        } else {
            return (new byte[] {
                0, top, len
            });
        }
    }

    /**
     * Same scan for ranks holding three cards, needing two or more; for example, triples at ranks
     * 6 and 7 give {8, 7, 2}.
     */
    public byte[] detectTripleRun(byte counts[]) {
        byte top = 0;
        byte len = 0;
        for(int k = 0; k < 12; k++) {
            if(counts[k] == 3) {
                top = (byte)k;
                len++;
            } else {
                if(len >= 2) {
                    break;
                }
                if(len > 0) {
                    len = 0;
                }
            }
        }

        if(len >= 2) {
            return (new byte[] {
                8, top, len
            });
        } else {
            return (new byte[] {
                0, top, len
            });
        }
    }

    /**
     * Needs a triple of a rank in 0..12 and some rank holding one card; detectPattern calls it
     * only for four cards.
     */
    public byte[] detectTripleWithSingle(byte counts[]) {
        byte rank = -1;
        byte single = -1;
        for(int k = 0; k < 13; k++) {
            if(counts[k] == 3) {
                rank = (byte)k;
            }
        }

        if(rank < 0) {
            return (new byte[] {
                0, 0
            });
        }
        for(int k = 0; k < counts.length; k++) {
            if(counts[k] == 1) {
                single = (byte)k;
            }
        }

        if(single < 0) {
            return (new byte[] {
                0, 0
            });
        } else {
            return (new byte[] {
                10, rank
            });
        }
    }

    /**
     * Needs a triple of a rank in 0..12 and some rank holding two cards; detectPattern calls it
     * only for five cards.
     */
    public byte[] detectTripleWithPair(byte counts[]) {
        byte rank = -1;
        byte pair = -1;
        for(int k = 0; k < 13; k++) {
            if(counts[k] == 3) {
                rank = (byte)k;
            }
        }

        if(rank < 0) {
            return (new byte[] {
                0, 0
            });
        }
        for(int k = 0; k < counts.length; k++) {
            if(counts[k] == 2) {
                pair = (byte)k;
            }
        }

        if(pair < 0) {
            return (new byte[] {
                0, 0
            });
        } else {
            return (new byte[] {
                7, rank
            });
        }
    }

    /**
     * Takes the first run of triples within ranks 0..11, stopping at the first gap after it, and
     * needs at least two triples. It then requires as many one-card ranks as triples. For example,
     * triples at 6 and 7 plus singles at 0 and 9 give {11, 7, 2}, and detectPattern checks for 2 *
     * 4 = 8 cards.
     */
    public byte[] detectAirplaneWithSingles(byte counts[]) {
        byte top = 0;
        byte run = 0;
        byte count = 0;
        for(int k = 0; k < 12; k++) {
            if(counts[k] == 3) {
                top = (byte)k;
                run++;
            } else if(run > 1 || run > 0) {
                break;
            }
        }

        if(run == 0 || run == 1) {
            return (new byte[] {
                0, 0, 0
            });
        }
        for(int k = 0; k < counts.length; k++) {
            if(counts[k] == 1) {
                count++;
            }
        }

        if(count != run) {
            return (new byte[] {
                0, 0, 0
            });
        } else {
            return (new byte[] {
                11, top, run
            });
        }
    }

    /**
     * Same triple scan, but the number of two-card ranks must equal the number of triples. For
     * example, triples at 6 and 7 with pairs at 1 and 2 give {9, 7, 2}, a ten-card play.
     */
    public byte[] detectAirplaneWithPairs(byte counts[]) {
        byte top = 0;
        byte run = 0;
        byte pairs = 0;
        for(int k = 0; k < 12; k++) {
            if(counts[k] == 3) {
                top = (byte)k;
                run++;
            } else if(run > 1 || run > 0) {
                break;
            }
        }

        if(run == 0 || run == 1) {
            return (new byte[] {
                0, 0, 0
            });
        }
        for(int k = 0; k < counts.length; k++) {
            if(counts[k] == 2) {
                pairs++;
            }
        }

        if(pairs != run) {
            return (new byte[] {
                0, 0, 0
            });
        } else {
            return (new byte[] {
                9, top, run
            });
        }
    }

    public void setControlSeat(int seat) {
        controlSeat = (byte)seat;
    }

    /**
     * Restarts the multiplier animation; savedMultiplier catches up when it ends.
     */
    public void markRedraw() {
        redrawPending = true;
        effectStep = 0;
    }

    /**
     * Passes the turn to the next seat, wrapping at seatCount, and clears that seat's played,
     * cursor and skipped state. It leaves currentSeat unchanged once bidding has closed, or in
     * play once a hand is empty.
     */
    public void advanceTurn() {
        switch(phase) {
        case PHASE_BID:
            if(readyCount != seatCount && bidLevel != 3) {
                break;
            }
            return;

        case PHASE_PLAY:
            if(findEmptySeat() != -1) {
                return;
            }
            break;
        }
        if(++currentSeat >= seatCount) {
            currentSeat = 0;
        }
        players[currentSeat].played = false;
        players[currentSeat].cursor = 0;
        players[currentSeat].played = false;
        players[currentSeat].skipped = false;
    }

    /**
     * Starts a fresh lead: no pattern to beat, no control seat, and every seat's played and
     * stunned marks cleared.
     */
    public void clearTurnState() {
        tablePattern = null;
        setControlSeat(-1);
        for(int k = 0; k < players.length; k++) {
            players[k].played = false;
            players[k].stunned = false;
        }

    }

    /**
     * True when the role-0 seat has emptied its hand and no other seat has any action counted.
     */
    public boolean isSpring() {
        for(int k = 0; k < players.length; k++) {
            if(players[k].role == 0) {
                if(players[k].handSize != 0) {
                    return false;
                }
                continue;
            }
            if(players[k].actionCount > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when the seat from Seat.findLandlord still holds cards after exactly one action and
     * some other seat has emptied its hand.
     */
    public boolean isAntiSpring() {
        byte seat = Seat.findLandlord();
        if(players[seat].handSize > 0 && players[seat].actionCount == 1) {
            for(int k = 1; k < seatCount; k++) {
                if(players[(seat + k) % seatCount].handSize == 0) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Scales the multiplier for bombs and rockets. At three seats each one doubles it. At four
     * seats a rocket or an 8-card bomb triples it, a 6- or 7-card bomb doubles it, and a 4- or
     * 5-card bomb leaves it unchanged. For example, multiplier 2 with an 8-card bomb at four seats
     * becomes 6. Any change starts the display animation.
     */
    public void updateMultiplier(byte tmpl[]) {
        short before = multiplier;
        if(tmpl[0] == 2) {
            if(seatCount == 3) {
                multiplier *= 2;
            } else {
                switch(tmpl[2]) {
                case 8:
                    multiplier *= 3;
                    break;

                case 6:
                case 7:
                    multiplier *= 2;
                    break;
                }
            }
        } else if(tmpl[0] == 1) {
            if(seatCount == 3) {
                multiplier *= 2;
            } else {
                multiplier *= 3;
            }
        }
        if(before != multiplier) {
            markRedraw();
        }
    }

    /**
     * Runs for 9 frames after markRedraw. The fog sprite shows on steps 6, 7 and 8 at small
     * offsets, and savedMultiplier takes the new value only on the last step, so the status bar
     * changes after the animation.
     */
    public void drawMultiplierEffect(int x, int y) {
        if(redrawPending) {
            if(effectStep > 5 && effectStep < 9) {
                byte dx[] = {
                    0, -5, -4
                };
                byte dy[] = {
                    0, -4, -5
                };
                GameGraphics.addByteRegionCommand(GameGraphics.fogImageId, x + dx[effectStep - 6], y + dy[effectStep - 6], effectOffsets[effectStep - 6], GameGraphics.anchorTopLeft, (byte)0, 101);
            }
            if(++effectStep == 9) {
                redrawPending = false;
                effectStep = 0;
                savedMultiplier = multiplier;
            }
        }
    }

    /**
     * Each matching case doubles the multiplier, so both together quadruple it; the displayed
     * value updates at once.
     */
    public void applyBonusMultiplier() {
        if(isSpring()) {
            multiplier *= 2;
            savedMultiplier = multiplier;
        }
        if(isAntiSpring()) {
            multiplier *= 2;
            savedMultiplier = multiplier;
        }
    }

    /**
     * Scores the round for the seat that emptied its hand, with one unit equal to multiplier *
     * bidLevel. The landlord wins or loses one unit per other seat, and each other seat gets the
     * opposite single unit, so the round sums to zero. For example, at three seats with multiplier
     * 4 and bid 2, a landlord win scores +16 against -8 and -8. Totals go into bonus, then into
     * the saved row of players[0].nameId.
     */
    public void settleScore(int seat) {
        byte landlord = Seat.findLandlord();
        if(seat == landlord) {
            players[landlord].roundScore = multiplier * bidLevel * (seatCount - 1);
            players[landlord].bonus += players[landlord].roundScore;
            for(int k = 1; k < seatCount; k++) {
                players[(landlord + k) % seatCount].roundScore = -multiplier * bidLevel;
                players[(landlord + k) % seatCount].bonus += players[(landlord + k) % seatCount].roundScore;
            }

        } else {
            players[landlord].roundScore = -multiplier * bidLevel * (seatCount - 1);
            players[landlord].bonus += players[landlord].roundScore;
            for(int k = 1; k < seatCount; k++) {
                players[(landlord + k) % seatCount].roundScore = multiplier * bidLevel;
                players[(landlord + k) % seatCount].bonus += players[(landlord + k) % seatCount].roundScore;
            }

        }
        // Outside free play, every seat's bonus goes into columns 8 onward. In free play, seat 0's
        // bonus and its win or loss by role go into the wins table instead.
        if(!MainCanvas.freePlay) {
            if(seatCount == 3) {
                for(int k = 0; k < players.length; k++) {
                    statsThreePlayer[players[0].nameId][k + 8] = (short)players[k].bonus;
                }

            } else {
                for(int k = 0; k < players.length; k++) {
                    statsFourPlayer[players[0].nameId][k + 8] = (short)players[k].bonus;
                }

            }
            return;
        }
        if(seatCount == 3) {
            winsThreePlayer[players[0].nameId][1] = (short)players[0].bonus;
            if(players[0].role == 0) {
                if(players[0].roundScore > 0) {
                    winsThreePlayer[players[0].nameId][2]++;
                } else {
                    winsThreePlayer[players[0].nameId][3]++;
                }
            } else
            if(players[0].roundScore > 0) {
                winsThreePlayer[players[0].nameId][4]++;
            } else {
                winsThreePlayer[players[0].nameId][5]++;
            }
        } else {
            winsFourPlayer[players[0].nameId][1] = (short)players[0].bonus;
            if(players[0].role == 0) {
                if(players[0].roundScore > 0) {
                    winsFourPlayer[players[0].nameId][2]++;
                } else {
                    winsFourPlayer[players[0].nameId][3]++;
                }
            } else
            if(players[0].roundScore > 0) {
                winsFourPlayer[players[0].nameId][4]++;
            } else {
                winsFourPlayer[players[0].nameId][5]++;
            }
        }
    }

    /**
     * True when every seat except 0 has tries at 3, which drawPlayers reaches after enough frames
     * with score 0.
     */
    public boolean allOthersReady() {
        for(int k = 0; k < players.length; k++) {
            if(k != 0 && players[k].tries != 3) {
                return false;
            }
        }

        return true;
    }

    /**
     * Advances the table by one frame. It first commits a pending phase, then lets each opponent's
     * shown flags catch up, then runs the phase step. Finally it calls updateState on each
     * opponent, unless the round ended or bidding closed this frame.
     */
    public void update() {
        if(phase != nextPhase) {
            prevPhase = phase;
            phase = nextPhase;
        }
        // Shown flags follow the pending ones only at the ends of the tries range: colSpan at 3,
        // score at 3 or 0.
        for(int k = 1; k < players.length; k++) {
            if(players[k].tries == 3) {
                players[k].colSpan = players[k].rowSpan;
            }
            if(players[k].tries == 3 || players[k].tries == 0) {
                players[k].score = players[k].state;
            }
        }

        switch(phase) {
        case PHASE_NONE:
            // Pre-deal sequence, one step per frame: stories until none remain, a pause step,
            // automatic use of held items 0 and 1 outside free play, then the deal. The items run
            // before dealCards, so a changed dealOffset or deck order applies to this deal.
            switch(choiceIndex) {
            case 0:
                if(!tryStoryDialog()) {
                    choiceIndex = 1;
                }
                break;

            case 1:
                choiceIndex = 2;
                break;

            case 2:
                if(!MainCanvas.freePlay) {
                    if(bonusCards[0] > 0) {
                        useItem(0);
                    }
                    if(bonusCards[1] > 0) {
                        useItem(1);
                    }
                }
                choiceIndex = 3;
                break;

            case 3:
                dealCards();
                setPhase(PHASE_DEAL);
                break;
            }
            break;

        case PHASE_BID:
            // After 10 idle frames the bidding may close. Otherwise the current seat bids through
            // aiPlayTurn; this includes seat 0 when no key has reset idleTicks.
            if(idleTicks >= 10) {
                if(tryStartPlay()) {
                    return;
                }
                idleTicks = 0;
                players[currentSeat].aiPlayTurn();
            } else {
                idleTicks++;
            }
            break;

        case PHASE_PLAY:
            if(allOthersReady()) {
                for(int k = 1; k < players.length; k++) {
                    setSeatFlags(k, 1, 1);
                }

            }
            byte emptySeat = findEmptySeat();
            // The turn has returned to the control seat with no hand empty, so the table is
            // cleared for a new lead.
            if(emptySeat == -1 && currentSeat == controlSeat) {
                clearTurnState();
            }
            // After 10 idle frames the current seat acts, or, once a hand is empty, the round is
            // settled.
            if(idleTicks >= 10) {
                if(emptySeat == -1) {
                    idleTicks = 0;
                    players[currentSeat].performTurn();
                } else {
                    System.out.println("\u73a9\u5bb6\u51fa\u724c:" + Seat.lastPattern + "  \u8d77\u59cb\u89c4\u5219:" + startRule);
                    // Ending on the drawn start pattern applies Seat.multiplier and resets it to 1
                    // before scoring, and shows the task screen before the score screen.
                    if(Seat.lastPattern == startRule) {
                        multiplier *= Seat.multiplier;
                        Seat.multiplier = 1;
                        applyBonusMultiplier();
                        settleScore(emptySeat);
                        scrollY = 240;
                        setPhase(PHASE_OVER);
                    } else {
                        applyBonusMultiplier();
                        settleScore(emptySeat);
                        setPhase(PHASE_SCORE);
                    }
                    return;
                }
            } else {
                idleTicks++;
            }
            break;
        }
        for(int j = 1; j < players.length; j++) {
            players[j].updateState();
        }

    }

    /**
     * One row per seat, 21 px apart: name, round score right-aligned at x + 105, and total at x +
     * 165. The continue label appears only in PHASE_SCORE.
     */
    public void drawResultScreen(int x, int y) {
        GameGraphics.addImageCommand(GameGraphics.resultImageId, 8, y, GameGraphics.anchorTopLeft, (byte)0, 200);
        int color;
        for(int k = 0; k < players.length; k++) {
            color = 0xffffff;
            if(k == 0) {
                color = 0xffffff;
            } else if(k == 2 && !MainCanvas.freePlay) {
                color = 0xffffff;
            }
            GameGraphics.addText(GameGraphics.typeText, Seat.playerNames[players[k].nameId], x + 4, y + 48 + 21 * k, GameGraphics.anchorTopLeft, color, 200);
            drawNumber(GameGraphics.numImageId, players[k].roundScore, x + 105, y + 50 + 21 * k, 1, 200, 24);
            drawNumber(GameGraphics.numImageId, players[k].bonus, x + 165, y + 50 + 21 * k, 1, 200, 24);
        }

        if(phase == PHASE_SCORE) {
            GameGraphics.addText(GameGraphics.typeText, "\u7ee7\u7eed", 17, 228, GameGraphics.anchorBottomLeft, 0xffffff, 200);
        }
        GameGraphics.addText(GameGraphics.typeText, "\u9000\u51fa", 223, 228, 40, 0xffffff, 200);
    }

    /**
     * Returns the lowest seat whose hand is empty, or -1. During play a non-negative result marks
     * the round as over.
     */
    public byte findEmptySeat() {
        for(int k = 0; k < players.length; k++) {
            if(players[k].handSize == 0) {
                return (byte)k;
            }
        }

        return -1;
    }

    /**
     * Only schedules the phase, which update() commits on the next frame. Resetting choiceIndex
     * restarts panel animations and the bid highlight.
     */
    public void setPhase(byte p) {
        nextPhase = p;
        choiceIndex = 0;
    }

    // Draws a number with the digit strip image; anchor 20 grows right, 24 grows left.
    public void drawNumber(byte image, int value, int x, int y, int spacing, int layer, int anchor) {
        // The strip has 11 cells: digits 0..9, then a minus sign in cell 10. Digits are split
        // least significant first. Anchor 20 draws the minus left of x, then the digits rightward;
        // anchor 24 draws the last digit at x moving left and the minus last. For example, -37
        // with 8 px cells and spacing 1 under anchor 20 puts the minus at x - 8, 3 at x and 7 at x
        // + 9.
        int sign = 1;
        if(value < 0) {
            sign = 0;
            value = Math.abs(value);
        }
        int digits = 0;
        int digit[] = new int[10];
        do {
            digit[digits] = value % 10;
            value /= 10;
            digits++;
        } while(value > 0);
        int cellW = GameGraphics.getImage(image).getWidth() / 11;
        int cellH = GameGraphics.getImage(image).getHeight();
        switch(anchor) {
        case 20:
            if(sign == 0) {
                GameGraphics.addImageRegionCommand(image, x - cellW, y, 10 * cellW, 0, cellW, cellH, anchor, (byte)0, layer);
            }
            for(int d = digits - 1; d >= 0; d--) {
                GameGraphics.addImageRegionCommand(image, x, y, digit[d] * cellW, 0, cellW, cellH, anchor, (byte)0, layer);
                x += spacing + cellW;
            }

            break;

        case 24:
            for(int d = 0; d <= digits - 1; d++) {
                GameGraphics.addImageRegionCommand(image, x, y, digit[d] * cellW, 0, cellW, cellH, anchor, (byte)0, layer);
                x -= spacing + cellW;
            }

            if(sign == 0) {
                GameGraphics.addImageRegionCommand(image, x, y, 10 * cellW, 0, cellW, cellH, anchor, (byte)0, layer);
            }
            break;
        }
    }

    /**
     * Opens the tip popup. card -1 draws no card, effect -1 starts no effect, and the phase
     * becomes PHASE_POPUP until drawMessage times out or a key closes it.
     */
    public void showTip(String text, int card, int effect) {
        tipText = text;
        tipLength = text.length();
        tipTicks = 0;
        tipIcon = card;
        startEffect(effect);
        setPhase(PHASE_POPUP);
    }

    /**
     * Restarts the effect at frame 0 and plays sound 1 for type 5, sound 0 for type 6 and sound 4
     * otherwise.
     */
    public void startEffect(int icon) {
        if(icon != -1) {
            effectRunning = true;
            effectFrame = 0;
            effectType = icon;
            switch(effectType) {
            case 5:
                MainCanvas.soundPlayer.play(1);
                break;

            case 6:
                MainCanvas.soundPlayer.play(0);
                break;

            default:
                MainCanvas.soundPlayer.play(4);
                break;
            }
        }
    }

    /**
     * Writes the tip seven characters per line, 29 px apart, with the card below it, then returns
     * to play after 31 frames. For example, 16 characters give lines of 7, 7 and 2. Empty text
     * still draws one empty line.
     */
    public void drawMessage() {
        int x = 40;
        int y = 132;
        GameGraphics.addImageCommand(GameGraphics.skillFrameImageId, x, y, GameGraphics.anchorTopLeft, (byte)0, 100);
        int start = 0;
        int row = 0;
        int end;
        do {
            end = Math.min(start + 7, tipLength);
            lineBuffer = tipText.substring(start, end);
            GameGraphics.addText(GameGraphics.typeText, lineBuffer, x + 8, y + row * 29 + 29, GameGraphics.anchorBottomLeft, 0xffffff, 100);
            start = end;
            row++;
        } while(end < tipLength);
        if(tipIcon >= 0) {
            drawCardFace(x + 60, y + 58, tipIcon, 100, 36);
        }
        if(++tipTicks > 30) {
            tipTicks = 0;
            setPhase(PHASE_PLAY);
        }
    }

    /**
     * Draws one frame of the current effect per paint with per-frame offsets. It stops after as
     * many frames as the type's list holds: 4, 4, 3, 5, 4, 5 and 5 for types 0..6.
     */
    public void animateEffect() {
        byte frames[] = null;
        switch(effectType) {
        case 0:
            {
                frames = (new byte[] {
                    0, 1, 2, 3
                });
                byte dx[] = {
                    0, 0, -23, -40
                };
                byte dy[] = {
                    0, 0, 22, 52
                };
                drawFrameA(frames[effectFrame], 100 + dx[effectFrame], 180 + dy[effectFrame], 200);
                break;
            }

        case 1:
            frames = (new byte[] {
                0, 1, 2, 3
            });
            drawFrameB(frames[effectFrame], 94, 186, 200);
            break;

        case 2:
            {
                frames = (new byte[] {
                    0, 1, 2
                });
                byte dx[] = {
                    0, -4, 3
                };
                byte dy[] = {
                    0, 13, 4
                };
                drawFrameC(frames[effectFrame], 87 + dx[effectFrame], 200 + dy[effectFrame], 200);
                break;
            }

        case 3:
            {
                frames = (new byte[] {
                    0, 1, 0, 1, 0
                });
                byte dx[] = {
                    0, 0, 16, 48, 96
                };
                byte dy[] = {
                    0, 0, 0, 0, 0
                };
                drawFrameD(frames[effectFrame], 0 + dx[effectFrame], 205 + dy[effectFrame], 200);
                break;
            }

        case 4:
            {
                frames = (new byte[] {
                    0, 1, 2, 3
                });
                byte dx[] = {
                    0, -24, -44, -16
                };
                byte dy[] = {
                    0, 3, 36, 40
                };
                drawFrameE(frames[effectFrame], 83 + dx[effectFrame], 197 + dy[effectFrame], 200);
                break;
            }

        case 5:
            frames = (new byte[] {
                0, 1, 2, 3, 4
            });
            drawFrameF(frames[effectFrame], 113, 167, 200);
            break;

        case 6:
            {
                frames = (new byte[] {
                    0, 1, 0, 1, 0
                });
                byte dx[] = {
                    0, 6, 35, 80, 127
                };
                byte dy[] = {
                    0, -3, -6, -17, -28
                };
                drawFrameG(frames[effectFrame], 0 + dx[effectFrame], 205 + dy[effectFrame], 200);
                break;
            }
        }
        if(++effectFrame >= frames.length) {
            effectFrame = 0;
            effectRunning = false;
        }
    }

    public void drawFrameA(int frame, int x, int y, int layer) {
        byte data[] = null;
        switch(frame) {
        case 0:
            data = (new byte[] {
                0, 0, 0, 0, 0
            });
            break;

        case 1:
            data = (new byte[] {
                1, 0, 0, 0, 0
            });
            break;

        case 2:
            data = (new byte[] {
                2, 2, -49, 59, 0, 5, 43, -64, 29, 0, 3, 65, -42, 0, 0, 4, 29, 0, 35, 0, 6, 0, 
                -15, 68, 0, 7, 66, -12, 5, 0
            });
            break;

        case 3:
            data = (new byte[] {
                8, 0, -89, 85, 0, 10, 94, -87, 0, 0, 9, 46, 0, 41, 0, 11, 54, -107, 45, 0, 12, 6, 
                -38, 93, 0, 13, 94, -40, 5, 0
            });
            break;
        }
        for(int k = 0; k < data.length; k += 5) {
        }
    }

    public void drawFrameB(int frame, int x, int y, int layer) {
    }

    public void drawFrameC(int frame, int x, int y, int layer) {
        byte data[] = null;
        switch(frame) {
        case 0:
            data = (new byte[] {
                1, 0, -36, 38, 0, 1, 36, -36, 2, 1, 1, 0, 0, 38, 2, 1, 36, 0, 2, 3, 5, 26, -67, 
                26, 1, 5, 4, -67, 48, 0, 5, 4, -45, 48, 2, 5, 26, -45, 26, 3, 6, 42, -51, 16, 0, 
                6, 58, -51, 0, 1, 6, 42, -35, 16, 2, 6, 58, -35, 0, 3
            });
            break;

        case 1:
            data = (new byte[] {
                0, 0, -40, 46, 0, 0, 40, -40, 6, 1, 0, 0, 0, 46, 2, 0, 40, 0, 6, 3, 2, 38, -65, 
                24, 0, 2, 62, -65, 0, 1, 2, 38, -41, 24, 2, 2, 62, -41, 0, 3, 3, 30, -81, 32, 1, 
                3, 6, -81, 56, 0, 3, 30, -57, 32, 3, 3, 6, -57, 56, 2, 7, 38, -33, 40, 0, 7, 46, 
                -33, 32, 1, 7, 38, -25, 40, 2, 7, 46, -25, 32, 3
            });
            break;

        case 2:
            data = (new byte[] {
                7, 0, -40, 72, 0, 7, 8, -40, 64, 1, 7, 0, -32, 72, 2, 7, 8, -32, 64, 3, 2, 16, 
                -24, 40, 0, 2, 40, -24, 16, 1, 2, 16, 0, 40, 2, 2, 40, 0, 16, 3, 4, 23, -13, 49, 
                1, 4, 15, -5, 57, 2, 4, 15, -13, 57, 0, 4, 23, -5, 49, 3, 3, 56, -32, 0, 3, 3, 
                56, -56, 0, 1, 3, 32, -56, 24, 0, 3, 32, -32, 24, 2
            });
            break;
        }
        for(int k = 0; k < data.length; k += 5) {
        }
    }

    public void drawFrameD(int frame, int x, int y, int layer) {
        byte data[] = null;
        switch(frame) {
        case 0:
            data = (new byte[] {
                0, 83, 0, 0, 0, 2, 0, 0, 52, 0, 1, 50, -36, 41, 0
            });
            break;

        case 1:
            data = (new byte[] {
                0, 0, 0, 74, 0, 2, 32, 0, 11, 0, 1, 82, -36, 0, 0
            });
            break;
        }
        for(int k = 0; k < data.length; k += 5) {
        }
    }

    public void drawFrameE(int frame, int x, int y, int layer) {
        byte data[] = null;
        switch(frame) {
        case 0:
            data = (new byte[] {
                0, 0, 0, 0, 0
            });
            break;

        case 1:
            data = (new byte[] {
                1, 0, 0, 0, 0
            });
            break;

        case 2:
            data = (new byte[] {
                2, 0, 0, 0, 0
            });
            break;

        case 3:
            data = (new byte[] {
                3, 0, 0, 35, 0, 4, 73, -8, 0, 0
            });
            break;
        }
        for(int k = 0; k < data.length; k += 5) {
        }
    }

    /**
     * Uses the bomb sprite rectangle spriteRectsE[frame]; type 5 steps through frames 0..4 of its
     * six.
     */
    public void drawFrameF(int frame, int x, int y, int layer) {
        GameGraphics.addShortRegionCommand(GameGraphics.bombImageId, x, y, spriteRectsE[frame], GameGraphics.anchorBottomLeft, (byte)0, layer);
    }

    /**
     * Records are five bytes: a sprite index into spriteRectsF, x and y offsets, and in element 4
     * the transform.
     */
    public void drawFrameG(int frame, int x, int y, int layer) {
        byte data[] = null;
        switch(frame) {
        case 0:
            data = (new byte[] {
                0, 0, 0, 0, 0
            });
            break;

        case 1:
            data = (new byte[] {
                0, 5, 0, 0, 0, 1, 0, -5, 96, 0
            });
            break;
        }
        for(int k = 0; k < data.length; k += 5) {
            GameGraphics.addShortRegionCommand(GameGraphics.missileImageId, x + data[k + 1], y + data[k + 2], spriteRectsF[data[k]], GameGraphics.anchorBottomLeft, data[k + 4], layer);
        }

    }

    /**
     * Restarts the banner from its first frame, even if one is already showing.
     */
    public void setBanner(String text) {
        bannerTicks = 0;
        bannerShowing = true;
        bannerText = text;
    }

    /**
     * The band height is 7 * step: 0, 7 and 14, then 21 for steps 3..7, then 14, 7 and 0. The band
     * is centred on y, the text shows only while it is fully open, and the banner hides after 11
     * frames.
     */
    public void drawBanner(int x, int y) {
        int offset = 7 * (bannerTicks < 3 ? bannerTicks : bannerTicks < 8 ? 3 : 10 - bannerTicks);
        GameGraphics.addFillCommand(GameGraphics.typeRect, x, y - offset / 2, 240, offset, true, GameGraphics.anchorTopLeft, 0x8b471c, 150);
        GameGraphics.addFillCommand(GameGraphics.typeRect, x - 1, y - offset / 2, 241, offset - 1, false, GameGraphics.anchorTopLeft, 0xf89800, 150);
        if(bannerTicks >= 3 && bannerTicks < 8) {
            GameGraphics.addText(GameGraphics.typeText, bannerText, 120, y - 8, GameGraphics.anchorTopCenter, 0xffffff, 150);
        }
        if(++bannerTicks >= 11) {
            bannerShowing = false;
            bannerTicks = 0;
        }
    }

    /**
     * Sets up a 10-frame speech bubble beside a non-local seat. The width is up to five glyph
     * widths plus 4, and the height is one line per five characters plus 2; for example, 7
     * characters give two lines at five glyphs wide. The position depends on the seat's LAYOUT
     * side, 1..3.
     */
    static void showPopupText(String text, Seat seat) {
        if(seat.seatIndex == 0) {
            return;
        }
        popupText = text;
        popupLength = text.length();
        popupTicks = 10;
        popupLineHeight = MainCanvas.smallFont.getHeight() + 1;
        popupWidth = Math.min(popupLength, 5) * MainCanvas.smallFont.charWidth('\u5b57') + 4;
        popupHeight = (popupLength + 5 - 1) / 5 * popupLineHeight + 2;
        popupSide = Seat.LAYOUT[seatCount - 3][seat.seatIndex];
        switch(popupSide) {
        case 1:
            popupX = 40;
            popupY = 80;
            break;

        case 2:
            popupX = 120 - popupWidth / 2;
            popupY = 150;
            break;

        case 3:
            popupX = 195 - popupWidth;
            popupY = 80;
            break;
        }
    }

    /**
     * Hidden while the tip popup is showing or pending; otherwise draws the bubble for its
     * remaining frames, five characters per line.
     */
    public void drawPopup() {
        if(phase == PHASE_POPUP || nextPhase == PHASE_POPUP) {
            return;
        }
        if(popupTicks > 0) {
            popupTicks--;
            drawPopupFrame(popupX, popupY, popupWidth, popupHeight, popupSide);
            int start = 0;
            int row = 0;
            int end;
            do {
                end = Math.min(start + 5, popupLength);
                lineBuffer = popupText.substring(start, end);
                GameGraphics.addText(GameGraphics.typeText, lineBuffer, popupX + 2, popupY + row * popupLineHeight + 2, GameGraphics.anchorTopLeft, 0xffffff, 100);
                start = end;
                row++;
            } while(end < popupLength);
        }
    }

    /**
     * Draws a filled and outlined rounded box, then a tail: on the left edge for side 1, centred
     * on the top for side 2 and on the right edge for side 3. side must be 1..3.
     */
    public void drawPopupFrame(int x, int y, int w, int h, int side) {
        GameGraphics.addRectCommand(GameGraphics.typeRoundRect, x, y, w, h, 10, 10, true, GameGraphics.anchorTopLeft, 0xb1690c, 100);
        GameGraphics.addRectCommand(GameGraphics.typeRoundRect, x, y, w, h, 10, 10, false, GameGraphics.anchorTopLeft, 0xfff36b, 100);
        int dx = 0;
        int dy = 0;
        switch(side) {
        case 1:
            dx = -4;
            dy = 5;
            break;

        case 2:
            dx = w / 2 - 4;
            dy = -4;
            break;

        case 3:
            dx = w;
            dy = 5;
            break;
        }
        GameGraphics.addByteRegionCommand(GameGraphics.frameImageId, x + dx, y + dy, popupIcons[side - 1], GameGraphics.anchorTopLeft, (byte)0, 100);
    }

    /**
     * Only items 0 and 1 have a price, 15 in either mode. Buying needs enough bonus and fewer than
     * 9 held. It takes the price, adds one item and writes both the count (column 2 + item) and
     * the bonus (column 8) to the saved row. Each outcome shows a banner.
     */
    public void buyBonus(int item) {
        byte prices[];
        if(seatCount == 3) {
            prices = (new byte[] {
                15, 15
            });
        } else {
            prices = (new byte[] {
                15, 15
            });
        }
        if(players[0].bonus >= prices[item]) {
            if(bonusCards[item] < 9) {
                setBanner("\u5df2\u8d2d\u4e70");
                players[0].bonus -= prices[item];
                bonusCards[item]++;
                if(seatCount == 3) {
                    statsThreePlayer[players[0].nameId][2 + item] = bonusCards[item];
                    statsThreePlayer[players[0].nameId][8] = (short)players[0].bonus;
                } else {
                    statsFourPlayer[players[0].nameId][2 + item] = bonusCards[item];
                    statsFourPlayer[players[0].nameId][8] = (short)players[0].bonus;
                }
            } else {
                setBanner("\u5df2\u7ecf\u5f88\u591a\u4e86");
            }
        } else {
            setBanner("\u79ef\u5206\u4e0d\u8db3");
        }
    }

    /**
     * Uses up one item and saves the new count; useItem checks that the count is above zero first.
     */
    public void consumeBonus(int item) {
        bonusUsed[item]++;
        bonusCards[item]--;
        if(seatCount == 3) {
            statsThreePlayer[players[0].nameId][2 + item] = bonusCards[item];
        } else {
            statsFourPlayer[players[0].nameId][2 + item] = bonusCards[item];
        }
    }

    /**
     * Uses an item if any are held. Items 0, 1 and 4 work only before the deal; items 2, 5 and 6
     * only in play. Each item allows one use per round, except item 4, which allows up to five.
     */
    public void useItem(int item) {
        if(bonusCards[item] > 0) {
            switch(item) {
            case 1:
                if(phase == PHASE_NONE) {
                    if(bonusUsed[item] == 0) {
                        moveJokersToPlayer();
                        consumeBonus(item);
                        setBanner("\u5f97\u5230\u53cc\u738b\u724c");
                    } else {
                        setBanner("\u5df2\u4f7f\u7528");
                    }
                } else {
                    setBanner("\u53ea\u80fd\u5728\u53d1\u724c\u524d\u4f7f\u7528");
                }
                break;

            case 0:
                if(phase == PHASE_NONE) {
                    if(bonusUsed[item] == 0) {
                        // With dealOffset 0, seat 0 opens the bidding.
                        dealOffset = 0;
                        consumeBonus(item);
                        setBanner("\u62a2\u5148\u53eb\u5206");
                    } else {
                        setBanner("\u5df2\u4f7f\u7528");
                    }
                } else {
                    setBanner("\u53ea\u80fd\u5728\u53d1\u724c\u524d\u4f7f\u7528");
                }
                break;

            case 4:
                if(phase == PHASE_NONE) {
                    if(bonusUsed[item] < 5) {
                        // Doubles the multiplier; five uses give 32.
                        multiplier *= 2;
                        savedMultiplier = multiplier;
                        consumeBonus(item);
                        setBanner("\u5f97\u5206\u7ffb\u500d");
                    } else {
                        setBanner("\u7ffb\u500d\u4e0d\u5f97\u8d85\u8fc75\u6b21");
                    }
                } else {
                    setBanner("\u53ea\u80fd\u5728\u53d1\u724c\u524d\u4f7f\u7528");
                }
                break;

            case 5:
                if(phase == PHASE_PLAY) {
                    if(bonusUsed[item] == 0) {
                        for(int k = 1; k < players.length; k++) {
                            // Clears autoPlay on every opponent.
                            players[k].autoPlay = false;
                        }

                        consumeBonus(item);
                        setBanner("\u6240\u6709\u7535\u8111\u7981\u7528\u6280\u80fd");
                    } else {
                        setBanner("\u5df2\u4f7f\u7528");
                    }
                } else {
                    setBanner("\u53ea\u80fd\u5728\u6e38\u620f\u4e2d\u4f7f\u7528");
                }
                break;

            case 2:
                if(phase == PHASE_PLAY) {
                    if(bonusUsed[item] == 0) {
                        MainCanvas.setState(MainCanvas.stateMainMenu);
                        consumeBonus(item);
                        setBanner("\u79bb\u5f00\u724c\u684c");
                    }
                } else {
                    setBanner("\u53ea\u80fd\u5728\u6e38\u620f\u4e2d\u4f7f\u7528");
                }
                break;

            case 6:
                if(phase == PHASE_PLAY) {
                    if(bonusUsed[item] == 0) {
                        // Doubles seat 0's energy gain for the round; restartGame sets it back to
                        // 1.
                        players[0].energyGain = 2;
                        consumeBonus(item);
                        setBanner("\u96c6\u6c14\u52a0\u901f");
                    } else {
                        setBanner("\u5df2\u4f7f\u7528");
                    }
                } else {
                    setBanner("\u53ea\u80fd\u5728\u6e38\u620f\u4e2d\u4f7f\u7528");
                }
                break;
            }
        } else {
            setBanner("\u6570\u91cf\u4e0d\u8db3");
        }
    }

    // Moves both jokers to the first deal positions of seat 0.
    public void moveJokersToPlayer() {
        // Collects joker positions in ascending order, then swaps them to indexes 0, seatCount, 2
        // * seatCount and so on, which dealCards gives to seat 0. If a later joker sits on a
        // target being overwritten, its recorded position follows the card moved away. For
        // example, four seats with jokers at 1, 2, 4 and 9: the joker at 1 goes to 0; at target 4
        // the joker there swaps to 2 and its entry becomes 2; then 2 goes to 8 and 9 goes to 12.
        byte count = 0;
        byte positions[] = new byte[seatCount != 3 ? 4 : 2];
        for(int k = 0; k < deck.length; k++) {
            if(deck[k] == 52 || deck[k] == 53) {
                positions[count] = (byte)k;
                count++;
            }
        }

        byte target = 0;
        for(int k = 0; k < positions.length; k++) {
            byte tmp = deck[target];
            deck[target] = deck[positions[k]];
            deck[positions[k]] = tmp;
            for(int m = k + 1; m < positions.length; m++) {
                if(positions[m] == target) {
                    positions[m] = positions[k];
                }
            }
            target = (byte)(target + seatCount);
        }

    }

    /**
     * Loads a player's row and builds the seats. With reset false it reads the stats row:
     * opponentIndex, the active flag, six item counts and every seat's bonus from column 8. With
     * reset true it reads the wins row and restores only seat 0's bonus from column 1. mode 3
     * picks the three-seat tables. Seats come from mainCanvas.buildLineup, and the lineup is kept
     * in savedLineup.
     */
    public void loadRound(boolean reset, int mode, int seat) {
        short row[];
        if(!reset) {
            if(mode == 3) {
                row = statsThreePlayer[seat];
            } else {
                row = statsFourPlayer[seat];
            }
            opponentIndex = (byte)row[1];
            active = (byte)row[mode != 3 ? 12 : 11];
            for(int k = 0; k < 6; k++) {
                bonusCards[k] = row[2 + k];
            }

        } else if(mode == 3) {
            row = winsThreePlayer[seat];
        } else {
            row = winsFourPlayer[seat];
        }
        savedLineup = mainCanvas.buildLineup(seat);
        createPlayers(savedLineup);
        if(!reset) {
            for(int k = 0; k < players.length; k++) {
                players[k].bonus = row[8 + k];
            }

        } else {
            players[0].bonus = row[1];
        }
    }

    /**
     * Rebuilds the Seat objects from savedLineup while carrying each seat's bonus across.
     */
    public void restoreRound() {
        for(int k = 0; k < players.length; k++) {
            savedPoints[k] = players[k].bonus;
        }

        createPlayers(savedLineup);
        for(int k = 0; k < players.length; k++) {
            players[k].bonus = savedPoints[k];
        }

    }

    /**
     * Closes and deletes the DDZ store. Each failure is printed and ignored, so saveStats still
     * goes on.
     */
    private void closeRecords() {
        try {
            recordStore.closeRecordStore();
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("DDZ");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void openRecords() {
        try {
            recordStore = RecordStore.openRecordStore("DDZ", true);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recreates the store, so the new record gets id 1, the id loadStats reads. The record holds
     * the four tables row by row as 16-bit values, 370 in all (740 bytes), then one byte for the
     * music slot, for 741 bytes in total.
     */
    public void saveStats() {
        closeRecords();
        openRecords();
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            for(int k = 0; k < statsThreePlayer.length; k++) {
                for(int j = 0; j < statsThreePlayer[k].length; j++) {
                    dataOut.writeShort(statsThreePlayer[k][j]);
                }

            }

            for(int k = 0; k < statsFourPlayer.length; k++) {
                for(int j = 0; j < statsFourPlayer[k].length; j++) {
                    dataOut.writeShort(statsFourPlayer[k][j]);
                }

            }

            for(int k = 0; k < winsThreePlayer.length; k++) {
                for(int j = 0; j < winsThreePlayer[k].length; j++) {
                    dataOut.writeShort(winsThreePlayer[k][j]);
                }

            }

            for(int k = 0; k < winsFourPlayer.length; k++) {
                for(int j = 0; j < winsFourPlayer[k].length; j++) {
                    dataOut.writeShort(winsFourPlayer[k][j]);
                }

            }

            dataOut.writeByte(MainCanvas.musicSlot);
            byte bytes[] = bytesOut.toByteArray();
            bytesOut.close();
            dataOut.close();
            recordStore.addRecord(bytes, 0, bytes.length);
            recordStore.closeRecordStore();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads record 1 back in the exact order saveStats wrote it. Any failure, such as no saved
     * record or a short one, closes the store and returns false. Cells are read in place, so
     * values read before a failure keep their new contents.
     */
    public boolean loadStats() {
        openRecords();
        try {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dataIn = new DataInputStream(bytesIn);
            for(int k = 0; k < statsThreePlayer.length; k++) {
                for(int j = 0; j < statsThreePlayer[k].length; j++) {
                    statsThreePlayer[k][j] = dataIn.readShort();
                }

            }

            for(int k = 0; k < statsFourPlayer.length; k++) {
                for(int j = 0; j < statsFourPlayer[k].length; j++) {
                    statsFourPlayer[k][j] = dataIn.readShort();
                }

            }

            for(int k = 0; k < winsThreePlayer.length; k++) {
                for(int j = 0; j < winsThreePlayer[k].length; j++) {
                    winsThreePlayer[k][j] = dataIn.readShort();
                }

            }

            for(int k = 0; k < winsFourPlayer.length; k++) {
                for(int j = 0; j < winsFourPlayer[k].length; j++) {
                    winsFourPlayer[k][j] = dataIn.readShort();
                }

            }

            MainCanvas.musicSlot = dataIn.readByte();
            bytesIn.close();
            dataIn.close();
            recordStore.closeRecordStore();
            return true;
        } catch(Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch(Exception e2) {
            }
            e.printStackTrace();
        }
        return false;
    }
}
