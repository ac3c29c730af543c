/*
 * Runs the game's screens as a state machine keyed on the static byte state. Each paint dispatches
 * on state to a routine that queues draw commands in GameGraphics and usually advances
 * frameCounter, then flushSprites sorts the queue by layer and executes it. keyPressed dispatches
 * on the same state to move a selection or call setState, which resets frameCounter and the other
 * per-screen counters before the next paint. During play, per-frame updates and key and touch
 * input go to a DoudizhuGame instance. The canvas also builds each round's opponent line-up,
 * records progress in the game's stats tables, unlocks the next stage after a cleared run and
 * loads string tables from resources.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The constructor stores itself in the static instance field. Screen state, counters and dialog
 * text are static, so every piece of code that reads them shares one copy.
 */
public final class MainCanvas extends Canvas {

    /**
     * Layout code below uses the literals 240 and 320 directly, so changing these constants alone
     * does not move anything on screen.
     */
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    /**
     * paint sets smallFont on the Graphics at the start of every frame, and drawScrollingText uses
     * its glyph width to decide when a scroll cycle ends.
     */
    protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Raw negative key codes for the arrows, OK and the two soft keys, compared directly in
     * keyPressed without going through getGameAction.
     */
    public static final int keyUp = -1;
    public static final int keyDown = -2;
    public static final int keyLeft = -3;
    public static final int keyRight = -4;
    public static final int keyLeftSoft = -6;
    public static final int keyRightSoft = -7;
    public static final int keyOk = -5;
    /**
     * These are the character codes of '0' to '9', the same values as Canvas.KEY_NUM0 to KEY_NUM9,
     * so number-pad presses match them directly.
     */
    public static final byte key0 = 48;
    public static final byte key1 = 49;
    public static final byte key2 = 50;
    public static final byte key3 = 51;
    public static final byte key4 = 52;
    public static final byte key5 = 53;
    public static final byte key6 = 54;
    public static final byte key7 = 55;
    public static final byte key8 = 56;
    public static final byte key9 = 57;
    /**
     * Screen states. paint and keyPressed both switch on them, and a value with no case in a
     * switch (stateBlank, for example) draws nothing and ignores keys, although the draw queue is
     * still flushed.
     */
    protected static final byte stateLogo = -2;
    protected static final byte stateSplash = -1;
    protected static final byte stateIntro = 0;
    protected static final byte stateLoading = 1;
    protected static final byte stateMainMenu = 2;
    protected static final byte stateBlank = 3;
    protected static final byte stateSoundSettings = 4;
    protected static final byte stateHelp = 5;
    protected static final byte stateStageScene = 6;
    protected static final byte statePlaying = 7;
    protected static final byte stateVictory = 8;
    protected static final byte statePaused = 9;
    protected static final byte statePlayModeChoice = 10;
    protected static final byte statePlayerCountChoice = 11;
    protected static final byte stateStageSelect = 12;
    protected static final byte stateShop = 13;
    protected static final byte stateDialog = 14;
    protected static final byte stateAbout = 15;
    protected static final byte stateGameMenu = 16;
    protected static final byte stateItems = 17;
    protected static final byte stateEnterShop = 18;
    protected static final byte stateEnterItems = 19;
    protected static final byte stateCurtainOpen = 20;
    protected static final byte stateCurtainClose = 21;
    protected static final byte stateStartStage = 22;
    protected static final byte stateContinueMenu = 23;
    protected static final byte stateSoundPrompt = 24;
    protected static final byte stateRules = 25;
    /**
     * Starts at stateLogo, so the first paint shows the startup image.
     */
    static byte state = stateLogo;
    /**
     * setState records the screen being left here, so the sound-settings and help screens can
     * return to whichever screen opened them.
     */
    static byte previousState = stateLogo;
    /**
     * Doubles as an animation tick on timed screens and as the selected row or page on menu
     * screens (help page, shop or item choice, game-menu row). setState resets it to 0. Callers
     * that need it at 0 on the next paint after their own increment set it to -1 after calling
     * setState.
     */
    static int frameCounter = 0;
    static byte musicSlot;
    static byte sfxSlot;
    /**
     * Cycled through 0 to 3 by openCurtain, once at the start of each round.
     */
    static byte tickCount;
    static byte soundPrompt;
    /**
     * When true, line-ups are drawn at random, locked stages can be entered, and closeCurtain goes
     * straight back to the main menu after a round.
     */
    static boolean freePlay;
    DoudizhuGame game;
    static SoundPlayer soundPlayer = new SoundPlayer();
    static MainCanvas instance;
    byte cursorRow = 0;
    byte cursorCol = 0;
    boolean paused = false;
    /**
     * Choice on the two up/down screens: -1 after up, 1 after down, 0 after setState. Stage select
     * ignores every key while it is non-zero.
     */
    static byte direction;
    /**
     * Scroll step for drawScrollingText. Each step moves the text 3 px left, and a wrap resets it
     * to 0.
     */
    static int textScroll = 0;
    static final byte maxCursor = 3;
    static int textLen;
    static int lastTick = 0;
    /**
     * Cursor on the main menu (0 to 4) and on stage select, where it also picks the name drawn in
     * the frame.
     */
    static int selectedIndex = 0;
    static int subFrame = 0;
    /**
     * Reset by setState, and by selectStage when a different stage is chosen.
     */
    static int menuTick = 0;
    static final byte cardHeight = 30;
    static byte cardSprites[][] = {
        {
            64, 27, 56, 25
        }, {
            63, 0, 57, 26
        }, {
            0, 79, 57, 27
        }, {
            0, 106, 56, 24
        }, {
            61, 78, 59, 25
        }, {
            64, 104, 56, 26
        }, {
            0, 24, 59, 29
        }, {
            54, 53, 66, 24
        }, {
            0, 53, 53, 26
        }, {
            0, 0, 63, 24
        }
    };
    /**
     * 1 after selectStage, -1 after clearSelection.
     */
    static int menuMode;
    /**
     * Chosen stage. It selects the row of statsThreePlayer or statsFourPlayer that is read and
     * written, the name shown on the win screen, and which slot drawStageScene animates.
     */
    static int stageIndex;
    /**
     * Indexed by item number in drawItemCard. Entry 3 is left empty because drawItemCard builds
     * that text itself, with a price that depends on the seat count.
     */
    String itemDescriptions[] = {
        "\u52a0\u901f\u5377:2\u5206/\u4e2a\u3002 \u9053\u5177\u6548\u679c\uff1a\u4f7f\u7528\u540e\u8be5\u5c40\u5185\u79ef\u84c4\u6280\u80fd\u69fd\u901f\u5ea6\u63d0\u9ad8\u4e00\u500d\u3002", "\u9762\u5177\uff1a2\u5206/\u4e2a\u3002\u9053\u5177\u6548\u679c\uff1a\u4f2a\u88c5\u6210\u4ed6\u4eba,\u62a2\u5148\u53eb\u5206\u3002", "\u817e\u4e91\u9774\uff1a2\u5206/\u4e2a\u3002\u9053\u5177\u6548\u679c\uff1a\u4f7f\u7528\u540e\u53ef\u4ee5\u7acb\u523b\u4ece\u724c\u684c\u4e0a\u79bb\u5f00\u4e14\u4e0d\u6263\u9664\u4efb\u4f55\u5206\u6570\u3002", "", "\u4e24\u500d\u5206\uff1a5\u5206/\u4e2a\u3002\u9053\u5177\u6548\u679c\uff1a\u4f7f\u7528\u540e\u8be5\u5c40\u80dc\u5229\u83b7\u5f97\u5206\u6570*2\uff0c\u4f46\u5931\u8d25\u6263\u9664\u5206\u6570\u540c\u6837*2\u3002",
        "\u7981\u8a00\u4ee4\uff1a5\u5206/\u4e2a\u3002\u9053\u5177\u6548\u679c\uff1a\u4f7f\u7528\u540e\u8be5\u5c40\u6240\u6709\u7535\u8111\u5747\u4e0d\u80fd\u4f7f\u7528\u6280\u80fd\u3002"
    };
    /**
     * Intro animation values, driven by updateIntro and jumped to their end values when a key
     * skips the intro.
     */
    int logoY = -80;
    int titleY = 226;
    int panelY = 240;
    int panelSlide = 0;
    int buttonY = 113;
    int buttonDy = -3;
    int fontSize = 35;
    int helpRange = 200;
    int fadeX = 240;
    int fadeMax = 440;
    byte panelSprites[][] = {
        {
            0, 0, 25, 32
        }, {
            25, 0, 33, 27
        }, {
            58, 0, 26, 29
        }
    };
    byte unusedFlag = 0;
    /**
     * Scrolled upward by updateCredits, one line every 20 px.
     */
    private static final String creditLines[] = {
        "\u6b66\u6797\u6597\u5730\u4e3b\u5927\u4f1a\u5373", "\u5c06\u5f00\u5e55\uff0c\u542c\u8bf4\u80dc\u51fa", "\u8005\u53ef\u4ee5\u968f\u610f\u7684\u8981\u6c42", "\u671d\u5ef7\u4e00\u4ef6\u4e0d\u8fdd\u80cc\u9053", "\u5fb7\uff0c\u4e0d\u8fdd\u80cc\u4fa0\u4e49\u7684", "\u4e8b\u3002\u8fd9\u6837\u8bf1\u4eba\u7684\u6761", "\u4ef6\u81ea\u7136\u8d62\u5f97\u4e86\u5927\u6279", "\u6b66\u6797\u5fd7\u58eb\u7684\u9752\u7750\uff0c", "\u4e8e\u662f\u5404\u5730\u7684\u9ad8\u624b\u8702", "\u6d8c\u800c\u81f3\u3002\u3002\u3002", "\u6709\u6b64\u76db\u4f1a\uff0c\u540c\u798f\u5ba2", "\u6808\u81ea\u7136\u5929\u5929\u6ee1\u5ea7\u3002", "\u8eab\u4e3a\u4e0a\u5c4a\u6597\u5730\u4e3b\u72b6", "\u5143\u7684\u4f5f\u6e58\u7389\u770b\u5927\u5bb6", "\u6fc0\u60c5\u6f8e\u6e43\uff0c\u4fbf\u53eb\u79c0", "\u624d\u8d34\u51fa\u544a\u793a\uff0c\u901a\u544a", "\u5ba2\u6808\u4eba\u5458\u53c2\u52a0\u5185\u90e8", "\u9009\u62d4\u5927\u8d5b\uff0c\u62ff\u5230\u7b2c", "\u4e00\u7684\u4eba\u53ef\u4ee5\u4ee3\u8868\u5ba2", "\u6808\u524d\u53bb\u53c2\u52a0\u6b66\u6797\u5927", "\u4f1a\uff0c\u4e8e\u662f\u4e00\u573a\u8165\u98ce", "\u8840\u96e8\u968f\u5373\u800c\u6765"
    };
    public static int aboutScroll = 0;
    String colorNames[] = {
        "\u5c04\u65e5", "\u4e89\u950b", "\u6fc0\u6218"
    };
    String comboNames[] = {
        "\u9ec4\u7eff", "\u6a59\u7ea2", "\u7d2b\u7ea2"
    };
    /**
     * Paged seven lines at a time by drawHelpList and drawGameRules. With these 30 entries, (30 -
     * 1) / 7 + 1 = 5 pages, and the last page (start index 28) shows only two lines.
     */
    static final String helpLines[] = {
        "\u6e38\u620f\u63cf\u8ff0", "\u97e6\u5c0f\u5b9d\u7684\u4e03\u4e2a\u8001\u5a46", "\u4e2a\u4e2a\u90fd\u8eab\u6000\u7edd\u6280\uff0c", "\u4e3a\u4e86\u641e\u5b9a\u5979\u4eec\uff0c\u5c0f", "\u5b9d\u60f3\u51fa\u4e86\u5f88\u591a\u62db\u6570", "\uff0c\u5728\u7ecf\u5386\u65e0\u6570\u6b21\u7684", "\u5931\u8d25\u540e\uff0c\u4ed6\u62ff\u51fa\u4e86", "\u6700\u540e\u7684\u7edd\u62db\uff0c\u6bd4\u8d5b", "\u6597\u5730\u4e3b\uff0c\u6700\u540e\u7684\u6218", "\u679c\u5982\u4f55\u5462\uff1f\u8ba9\u6211\u4eec", "\u5e2e\u5c0f\u5b9d\u6218\u80dc\u4ed6\u90a3\u51e0", "\u4e2a\u4e2a\u6027\u9c9c\u660e\u7684\u7ea2\u989c", "\u77e5\u5df1\u5427\uff01", "", "\u6e38\u620f\u89c4\u5219:", "\u628a\u97e6\u5c0f\u5b9d\u7684\u4e24\u4e2a\u8001", "\u5a46\u5206\u6570\u5168\u90e8\u8d62\u5149\u5373", "\u53ef\u5f00\u542f\u4e0b\u4e00\u4eba\u7269", "", "\u64cd\u4f5c\u8bf4\u660e", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4:", "\u5de6\u79fb", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6:", "\u53f3\u79fb", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2:", "\u9009\u4e2d", "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8:", "\u53d6\u6d88", "\u6570\u5b57\u952e5:\u51fa\u724c", "\u6570\u5b57\u952e0:\u7535\u8111\u63d0\u793a"
    };
    final int maxHelpPages;
    /**
     * Computed on every paint of the help or rules screen and read by keyPressed for those
     * screens, so it holds the value from the most recent such paint.
     */
    private int helpPageCount;
    private static final String aboutLines[] = {
        "\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000", "\u90ae\u7bb1\uff1a", "support@studio.example"
    };
    /**
     * Row on the continue menu: 0 is the upper entry (continue), 1 the lower (restart). Up and
     * down set it directly, without wrapping.
     */
    static byte continueChoice;
    /**
     * Story opponents, read by buildLineup at opponentIndex and, for three seats, at opponentIndex
     * + 1. With four entries, three-seat play needs opponentIndex no higher than 2.
     */
    static byte storyOpponents[] = {
        1, 2, 3, 4
    };
    /**
     * Fallback values that pickByte searches when no story opponent qualifies.
     */
    static byte spareOpponents[] = {
        0, 10, 11
    };
    static final byte maxStage = 8;
    static final byte minStage = 2;
    /**
     * Text shown by the dialog screen. dialogStart..dialogEnd is the part revealed so far, at most
     * 16 characters per page, drawn eight per row.
     */
    static String dialogText;
    static int dialogStart;
    static int dialogEnd;
    static int dialogSpeaker;
    /**
     * Set by closeCurtain when a cleared stage unlocks the next row, read by the win screen to
     * blink the new name, and cleared when the player leaves that screen.
     */
    public boolean newUnlock;
    static final int stageData[][][] = {
        {
            {
                6, 234
            }, {
                7, 231
            }, {
                11, 231
            }, {
                14, 233
            }, {
                17, 228
            }, {
                20, 226
            }, {
                26, 225
            }, {
                29, 223
            }, {
                31, 220
            }, {
                34, 222
            }, {
                38, 222
            }, {
                42, 222
            }, {
                46, 222
            }, {
                50, 220
            }, {
                49, 216
            }, {
                46, 214
            }, {
                50, 207
            }, {
                48, 202
            }, {
                42, 196
            }, {
                38, 196
            }, {
                35, 196
            }, {
                31, 194
            }, {
                31, 191
            }, {
                31, 187
            }, {
                37, 185
            }, {
                42, 185
            }, {
                46, 188
            }, {
                53, 187
            }, {
                58, 188
            }, {
                60, 188
            }, {
                65, 188
            }, {
                67, 187
            }, {
                71, 186
            }, {
                76, 185
            }, {
                80, 188
            }, {
                83, 191
            }, {
                85, 193
            }, {
                91, 194
            }, {
                94, 194
            }, {
                98, 194
            }, {
                103, 192
            }, {
                107, 192
            }, {
                111, 193
            }, {
                112, 197
            }, {
                114, 201
            }, {
                118, 199
            }, {
                122, 197
            }, {
                126, 196
            }, {
                128, 199
            }, {
                132, 200
            }
        }, {
            {
                130, 202
            }, {
                128, 199
            }, {
                126, 197
            }, {
                124, 196
            }, {
                120, 197
            }, {
                118, 199
            }, {
                116, 199
            }, {
                114, 199
            }, {
                112, 199
            }, {
                111, 196
            }, {
                110, 193
            }, {
                108, 193
            }, {
                106, 193
            }, {
                104, 193
            }, {
                101, 193
            }, {
                99, 193
            }, {
                96, 193
            }, {
                94, 193
            }, {
                91, 193
            }, {
                88, 193
            }, {
                86, 191
            }, {
                83, 190
            }, {
                80, 188
            }, {
                78, 187
            }, {
                75, 186
            }, {
                72, 186
            }, {
                68, 188
            }, {
                66, 188
            }, {
                62, 188
            }, {
                58, 188
            }, {
                55, 188
            }, {
                52, 187
            }, {
                49, 187
            }, {
                45, 186
            }, {
                41, 185
            }, {
                36, 185
            }, {
                32, 186
            }, {
                30, 187
            }, {
                27, 185
            }, {
                24, 183
            }, {
                21, 182
            }, {
                18, 182
            }, {
                14, 184
            }, {
                11, 182
            }, {
                9, 179
            }, {
                8, 176
            }, {
                6, 173
            }, {
                3, 176
            }, {
                3, 163
            }, {
                1, 158
            }, {
                5, 155
            }, {
                9, 150
            }
        }, {
            {
                10, 150
            }, {
                13, 147
            }, {
                14, 144
            }, {
                15, 141
            }, {
                16, 138
            }, {
                19, 135
            }, {
                21, 133
            }, {
                24, 132
            }, {
                27, 130
            }, {
                29, 129
            }, {
                32, 128
            }, {
                35, 127
            }, {
                37, 126
            }, {
                40, 124
            }, {
                41, 122
            }, {
                42, 119
            }, {
                45, 118
            }, {
                47, 116
            }, {
                50, 116
            }, {
                54, 116
            }, {
                57, 113
            }, {
                59, 111
            }, {
                62, 109
            }, {
                65, 106
            }, {
                67, 103
            }, {
                70, 102
            }, {
                74, 101
            }, {
                77, 101
            }, {
                80, 101
            }, {
                81, 97
            }, {
                82, 94
            }, {
                85, 92
            }, {
                88, 90
            }, {
                92, 88
            }, {
                94, 85
            }, {
                97, 82
            }, {
                100, 79
            }, {
                103, 78
            }, {
                107, 77
            }, {
                111, 76
            }, {
                114, 73
            }
        }, {
            {
                112, 75
            }, {
                114, 73
            }, {
                115, 71
            }, {
                115, 67
            }, {
                114, 64
            }, {
                114, 60
            }, {
                113, 57
            }, {
                112, 54
            }, {
                109, 51
            }, {
                105, 47
            }, {
                103, 44
            }, {
                102, 42
            }, {
                100, 39
            }, {
                97, 36
            }, {
                94, 33
            }
        }
    };
    /**
     * Set by showNotify when the app comes back while paused. paint then runs one game update and
     * draw and returns to statePaused, and the paused paint clears the flag.
     */
    boolean pausePending;
    /**
     * Horizontal offsets for the animated slot in drawStageScene, one per frame. Its 22 entries
     * set how long the scene lasts. The slot slides 5 px left per frame from frame 5 to frame 9
     * and then holds at -25.
     */
    int shakeOffsets[];

    /**
     * Builds the canvas in full-screen mode, records itself as the shared instance, creates the
     * game, then fills the skill texts and story dialogs from two bundled string tables before the
     * game loads its saved stats. The string tables are stored in static fields, so they are in
     * place before any code reads them through the class.
     */
    public MainCanvas() {
        maxHelpPages = 7;
        newUnlock = false;
        pausePending = false;
        shakeOffsets = (new int[] {
            0, 0, 0, 0, 0, -5, -10, -15, -20, -25, -25, -25, -25, -25, 
            -25, -25, -25, -25, -25, -25, -25, -25
        });
        setFullScreenMode(true);
        // Set before the game is created, so anything the game does during construction can
        // already reach the canvas through instance.
        instance = this;
        game = new DoudizhuGame();
        Seat.skillTexts = loadStrings("rd.bin");
        DoudizhuGame.storyDialogs = loadStrings("sd.bin");
        // Runs after the string tables load, so stats loading cannot be what leaves those tables
        // empty.
        game.loadStats();
    }

    /**
     * Switches screen and clears every per-screen counter (frame, direction, scroll, selection,
     * sub-frame, menu tick, continue choice, about scroll), so each screen starts from row 0 and
     * frame 0. A caller that wants a different start value must assign it after this call.
     */
    public static void setState(byte newState) {
        frameCounter = 0;
        previousState = state;
        state = newState;
        direction = 0;
        textScroll = 0;
        selectedIndex = 0;
        subFrame = 0;
        menuTick = 0;
        continueChoice = 0;
        aboutScroll = 0;
    }

    /**
     * The main menu appears over three frames. Past frame 10 it uses the second 46-px row of the
     * frame image, past 12 the third, and past 13 the arrows and the label appear. keyPressed
     * ignores the menu until that same frame 13.
     */
    private void drawMainMenu() {
        drawTitleBar();
        int i = 0;
        if (frameCounter > 10)
            i = 46;
        if (frameCounter > 12)
            i = 92;
        GameGraphics.addImageRegionCommand(GameGraphics.frame0ImageId, 120, 305, 0, i, 123, 46, GameGraphics.anchorBottomCenter, (byte) 0, 1);
        if (frameCounter > 13) {
            // frameCounter % 2 * 5 makes the arrows step 5 px in and out on alternate frames. The
            // left arrow uses the image's first 10-px column, the right arrow the second.
            GameGraphics.addImageRegionCommand(GameGraphics.arrowImageId, 70 + frameCounter % 2 * 5, 292, 0, 0, 10, 17, GameGraphics.anchorBottomCenter, (byte) 0, 1);
            GameGraphics.addImageRegionCommand(GameGraphics.arrowImageId, 170 - frameCounter % 2 * 5, 292, 10, 0, 10, 17, GameGraphics.anchorBottomCenter, (byte) 0, 1);
            // The label strip holds one 17-px row per entry, so selectedIndex 0 to 4 picks source
            // y from 0 to 68.
            GameGraphics.addImageRegionCommand(GameGraphics.menuImageId, 120, 292, 0, 0 + selectedIndex * 17, 65, 17, GameGraphics.anchorBottomCenter, (byte) 0, 1);
        }
        frameCounter++;
    }

    private void drawOptionsMenu() {
        drawBackground(0);
        byte items[] = {
            0, 1, 2, 3
        };
        int i = 100;
        // Highlight for the selected row. It starts at y 98 and moves 30 px per row, because
        // frameCounter holds the game-menu row (0 to 3) here.
        GameGraphics.addRectCommand(GameGraphics.typeRoundRect, 85, (i - 2) + 30 * frameCounter, 70, 20, 4, 4, true, GameGraphics.anchorTopLeft, 0xffffff, 200);
        for (int j = 0; j < items.length; j++)
            GameGraphics.addImageRegionCommand(GameGraphics.midmenuImageId, 120, i + j * 30, 0, items[j] * 17, 65, 17, GameGraphics.anchorTopCenter, (byte) 0, 200);

    }

    /**
     * Full-screen fill in colour i on layer 0, so everything queued on a higher layer draws over
     * it.
     */
    public void drawBackground(int i) {
        GameGraphics.addFillCommand(GameGraphics.typeRect, 0, 0, 240, 320, true, GameGraphics.anchorTopLeft, i, 0);
    }

    public final void drawTitleBar() {
        GameGraphics.addImageCommand(GameGraphics.menuBgImageId, 0, 0, GameGraphics.anchorTopLeft, (byte) 0, 0);
    }

    /**
     * Shows the centred image k and, on the splash screen, the extra top-left image j. Because
     * frameCounter is incremented before the test, the images are queued on frames 1 to 14. On the
     * 15th paint a key0 press is simulated, which advances exactly as a real key press would.
     */
    private void drawStartup(Graphics graphics, int i) {
        int j = 0;
        int k = 0;
        drawBackground(0xffffff);
        switch (i) {
            case stateLogo:
                k = GameGraphics.monternetImageId;
                break;

            case stateSplash:
                j = GameGraphics.spImageId;
                k = GameGraphics.cpImageId;
                break;
        }
        frameCounter++;
        if (frameCounter < 15) {
            GameGraphics.addImageCommand(k, 120, 160, GameGraphics.anchorCenter, (byte) 0, 0);
            if (j != 0)
                GameGraphics.addImageCommand(j, 0, 0, GameGraphics.anchorTopLeft, (byte) 0, 0);
        } else {
            // keyPressed calls setState, which resets frameCounter, so the next screen starts from
            // frame 0.
            keyPressed(key0);
        }
    }

    /**
     * Passes graphics straight to GameGraphics.drawImageRegion instead of queueing a command, with
     * the image's full width and height as the source region.
     */
    public void drawImage(Graphics graphics, int i, int j, int k, int l) {
        GameGraphics.drawImageRegion(graphics, k, i, j, 0, 0, GameGraphics.getImage(k).getWidth(), GameGraphics.getImage(k).getHeight(), l, 0);
    }

    private void drawEmpty(Graphics graphics, int i) {
    }

    /**
     * Draws s inside the clip box, starting at the box's right edge and moving 3 px left per call.
     * The cycle restarts once the step count passes (box width + text length × width of a wide
     * glyph) / 3. For example, with k = 132, 40 characters and 12-px glyphs, the limit is (132 +
     * 480) / 3 = 204 steps.
     */
    private void drawScrollingText(Graphics graphics, int i, int j, int k, int l, String s) {
        graphics.setClip(i, j, k, l);
        GameGraphics.drawText(graphics, s, (i + k) - textScroll * 3, j, 20, 0);
        // Restores the full-screen clip, so the box only limits what is drawn on graphics inside
        // this call.
        graphics.setClip(0, 0, 240, 320);
        textScroll++;
        if (textScroll > (k + s.length() * smallFont.charWidth('\u5b57')) / 3)
            textScroll = 0;
    }

    /**
     * Tiles a 6 × 6 grid of 64-px images (384 px square, larger than the screen). The x position
     * shifts left and the y position shifts down by frameCounter % 32, so the pattern moves
     * diagonally and repeats every 32 frames. frameCounter is wrapped above 65535 to keep the
     * offset bounded.
     */
    private void drawGridBackground() {
        if (frameCounter > 65535)
            frameCounter = 0;
        for (int k = 0; k < 6; k++) {
            for (int l = 0; l < 6; l++)
                GameGraphics.addImageCommand(GameGraphics.titleBgImageId, 0 + k * 64 - frameCounter % 32, 0 + l * 64 + frameCounter % 32 - 32, GameGraphics.anchorTopLeft, (byte) 0, 0);

        }

        // Advances only once frameCounter is above 50. The continue menu sets it to 55 before
        // every call, so there the offset stays at 55 % 32 = 23 and the grid holds still.
        if (frameCounter > 50)
            frameCounter++;
    }

    /**
     * Splits s into lineLength-character pieces, one row every 30 px. The do-while queues one
     * empty row for an empty string. lineLength must be positive: with 0, end never passes start
     * and the loop never ends.
     */
    public void drawWrappedText(String s, int i, int j, int k, int l, int lineLength) {
        int start = 0;
        int line = 0;
        int length = s.length();
        do {
            int end = Math.min(start + lineLength, length);
            GameGraphics.addText(GameGraphics.typeText, s.substring(start, end), i, j + line * 30, GameGraphics.anchorTopLeft, k, 100);
            start = end;
            line++;
        } while (start < length);
    }

    /**
     * Marks a stage as chosen. menuTick is reset only when the stage actually changes, so choosing
     * the same stage again keeps its tick.
     */
    public void selectStage(int i) {
        menuMode = 1;
        if (stageIndex != i) {
            stageIndex = i;
            menuTick = 0;
        }
    }

    public void clearSelection() {
        menuMode = -1;
    }

    /**
     * frameCounter is the item shown (0 or 1). The arrow appears on the side the other item lies:
     * the right-pointing arrow at x 220 for item 0, the left one at x 20 for item 1.
     */
    public void drawUseMenu() {
        drawBackground(0);
        GameGraphics.addImageCommand(GameGraphics.itemboxImageId, 120, 110, GameGraphics.anchorCenter, (byte) 0, 1);
        GameGraphics.addImageCommand(GameGraphics.boxImageId, 120, 243, GameGraphics.anchorCenter, (byte) 0, 1);
        switch (frameCounter) {
            case 0:
                GameGraphics.addImageCommand(GameGraphics.caidaoImageId, 120, 110, GameGraphics.anchorCenter, (byte) 0, 2);
                GameGraphics.addImageCommand(GameGraphics.caidaoAboutImageId, 120, 243, GameGraphics.anchorCenter, (byte) 0, 2);
                GameGraphics.addImageRegionCommand(GameGraphics.arrowImageId, 220, 160, 10, 0, 10, 17, GameGraphics.anchorBottomCenter, (byte) 0, 1);
                break;

            case 1:
                GameGraphics.addImageCommand(GameGraphics.shuangwangImageId, 120, 110, GameGraphics.anchorCenter, (byte) 0, 2);
                GameGraphics.addImageCommand(GameGraphics.shuangwangAboutImageId, 120, 243, GameGraphics.anchorCenter, (byte) 0, 2);
                GameGraphics.addImageRegionCommand(GameGraphics.arrowImageId, 20, 160, 0, 0, 10, 17, GameGraphics.anchorBottomCenter, (byte) 0, 1);
                break;
        }
        GameGraphics.addText(GameGraphics.typeText, "\u4f7f\u7528", 2, 318, GameGraphics.anchorBottomLeft, 0xffffff, 100);
        // Anchor 40 is Graphics.RIGHT | Graphics.BOTTOM, which pins this label to the bottom-right
        // corner, under the right soft key.
        GameGraphics.addText(GameGraphics.typeText, "\u8fd4\u56de", 238, 318, 40, 0xffffff, 100);
    }

    /**
     * Same two-item layout as the use menu, plus the player's remaining bonus in the top-left
     * corner. The soft-key labels match the shop key handler: left buys, right starts the round.
     */
    public void drawBuyMenu(Graphics graphics, int j, int k) {
        drawBackground(0);
        GameGraphics.addImageCommand(GameGraphics.itemboxImageId, 120, 110, GameGraphics.anchorCenter, (byte) 0, 1);
        GameGraphics.addImageCommand(GameGraphics.boxImageId, 120, 243, GameGraphics.anchorCenter, (byte) 0, 1);
        switch (frameCounter) {
            case 0:
                GameGraphics.addImageCommand(GameGraphics.caidaoImageId, 120, 110, GameGraphics.anchorCenter, (byte) 0, 2);
                GameGraphics.addImageCommand(GameGraphics.caidaoAboutImageId, 120, 243, GameGraphics.anchorCenter, (byte) 0, 2);
                GameGraphics.addImageRegionCommand(GameGraphics.arrowImageId, 220, 160, 10, 0, 10, 17, GameGraphics.anchorBottomCenter, (byte) 0, 1);
                break;

            case 1:
                GameGraphics.addImageCommand(GameGraphics.shuangwangImageId, 120, 110, GameGraphics.anchorCenter, (byte) 0, 2);
                GameGraphics.addImageCommand(GameGraphics.shuangwangAboutImageId, 120, 243, GameGraphics.anchorCenter, (byte) 0, 2);
                GameGraphics.addImageRegionCommand(GameGraphics.arrowImageId, 20, 160, 0, 0, 10, 17, GameGraphics.anchorBottomCenter, (byte) 0, 1);
                break;
        }
        GameGraphics.addText(GameGraphics.typeText, "\u5269\u4f59\u79ef\u5206\uff1a" + DoudizhuGame.players[0].bonus, 2, 2, GameGraphics.anchorTopLeft, 0xffffff, 1);
        GameGraphics.addText(GameGraphics.typeText, "\u8d2d\u5165", 2, 318, GameGraphics.anchorBottomLeft, 0xffffff, 100);
        GameGraphics.addText(GameGraphics.typeText, "\u5f00\u59cb", 238, 318, 40, 0xffffff, 100);
    }

    /**
     * Builds item 3's description here, with a price of 12 when there are three seats and 15
     * otherwise. Every other item takes its text from itemDescriptions.
     */
    public void drawItemCard(Graphics graphics, int i, int j, int k) {
        String s;
        if (k == 3)
            s = "\u53cc\u738b\u724c\uff1a" + (DoudizhuGame.seatCount != 3 ? 15 : 12) + "\u5206/\u4e2a\u3002\u9053\u5177\u6548\u679c\uff1a\u4f7f\u7528\u540e\u53d1\u7ed9\u73a9\u5bb6\u7684\u724c\u4e2d\u80af\u5b9a\u6709\u5927\u5c0f\u738b";
        else
            s = itemDescriptions[k];
        drawImage(graphics, i, j, GameGraphics.frame2ImageId, GameGraphics.anchorTopLeft);
        drawScrollingText(graphics, i + 8, j + 17, 132, 17, s);
    }

    /**
     * For the first 57 frames fadeX drops 4 px per frame, from 240 to 12. At frame 60 panelY
     * becomes 12 + 13 + 20 = 45. After that, panelSlide climbs 3 px per frame until it equals
     * helpRange - 59 = 141, which takes 47 frames. These are the same end values a key press jumps
     * to.
     */
    public void updateIntro() {
        drawTitleBar();
        int i = 0;
        if (frameCounter < 57) {
            fadeX -= 4;
            i = frameCounter % 3 * 35;
        }
        if (frameCounter == 60) {
            panelY = fadeX + 13 + 20;
            panelSlide = 0;
        }
        if (frameCounter > 60) {
            i = 35;
            if (panelSlide < helpRange - 59)
                panelSlide += 3;
        }
        // Exact equality is tested, so helpRange - 59 must stay a multiple of 3 or panelSlide
        // steps past the target and the intro never ends.
        if (panelSlide == helpRange - 59) {
            setState(stateMainMenu);
            // Set to -1 after setState so that the increment below leaves the main menu at frame
            // 0.
            frameCounter = -1;
        }
        frameCounter++;
    }

    /**
     * Lines start at y 320, 20 px apart, and rise 2 px per frame. With 22 lines the limit is (320
     * + 440) / 2 + 10 = 390 frames. At frame 390 the last line sits at y 320 - 780 + 420 = -40,
     * above the screen.
     */
    private void updateCredits() {
        GameGraphics.addImageCommand(GameGraphics.selectBgImageId, 0, 0, GameGraphics.anchorTopLeft, (byte) 0, 0);
        for (int i = 0; i < creditLines.length; i++)
            GameGraphics.addText(GameGraphics.typeText, creditLines[i], 120, 320 - frameCounter * 2 + i * 20, GameGraphics.anchorTopCenter, 0, 1);

        frameCounter++;
        if (frameCounter > (320 + creditLines.length * 20) / 2 + 10)
            setState(stateLoading);
    }

    /**
     * Every branch only queues commands or changes state. flushSprites at the end draws the queue
     * in layer order and empties it, so nothing queued carries over to the next frame.
     */
    protected void paint(Graphics graphics) {
        graphics.setFont(smallFont);
        switch (state) {
            default:
                break;

            case stateLogo:
                drawStartup(graphics, stateLogo);
                break;

            case stateSplash:
                drawStartup(graphics, stateSplash);
                break;

            case stateIntro:
                updateIntro();
                break;

            case stateLoading:
                drawBackground(0);
                drawRoundStart();
                break;

            case stateMainMenu:
                drawBackground(0);
                drawMainMenu();
                break;

            case stateSoundSettings:
                drawSoundSettings(graphics, 0, 0);
                break;

            case stateHelp:
                drawHelpList(graphics);
                break;

            case stateStageScene:
                drawStageScene(graphics);
                break;

            case statePlaying:
                game.update();
                game.paint();
                // Checked after the game has updated and drawn, so a resume from showNotify shows
                // one live frame before returning to the pause screen.
                if (pausePending)
                    setState(statePaused);
                break;

            case stateVictory:
                drawWinScreen();
                break;

            case statePaused:
                GameGraphics.addText(GameGraphics.typeText, "\u6682\u505c", 120, 160, GameGraphics.anchorTopCenter, 0, 100);
                // Cleared here so that the next showNotify can set it afresh.
                pausePending = false;
                break;

            case statePlayModeChoice:
                drawEmpty(graphics, 1);
                break;

            case statePlayerCountChoice:
                drawEmpty(graphics, 0);
                break;

            case stateStageSelect:
                drawGridBackground();
                GameGraphics.addImageCommand(GameGraphics.selectFrameImageId, 80, 135, GameGraphics.anchorTopLeft, (byte) 0, 100);
                // The stage name under the frame follows selectedIndex, which the left and right
                // keys move.
                GameGraphics.addText(GameGraphics.typeText, Seat.playerNames[selectedIndex], 120, 139, GameGraphics.anchorTopCenter, 0xffffff, 100);
                break;

            case stateShop:
                drawBuyMenu(graphics, 46, 100);
                // The banner is queued before the menu in the code, but drawing order is decided
                // by layer when the queue is flushed.
                if (game.bannerShowing)
                    game.drawBanner(0, 160);
                break;

            case stateDialog:
                drawDialog(0, 320);
                break;

            case stateAbout:
                drawAbout(graphics);
                break;

            case stateGameMenu:
                drawOptionsMenu();
                break;

            case stateItems:
                if (game.bannerShowing)
                    game.drawBanner(0, 160);
                drawUseMenu();
                break;

            case stateEnterShop:
                enterShop();
                break;

            case stateEnterItems:
                // The game board is drawn under the transition. enterItems switches to the item
                // screen on this same paint.
                game.paint();
                enterItems();
                break;

            case stateCurtainOpen:
                game.paint();
                openCurtain();
                break;

            case stateCurtainClose:
                closeCurtain();
                break;

            case stateStartStage:
                startStage();
                break;

            case stateContinueMenu:
                // Forced to 55 on every paint, which keeps the grid background fixed at one
                // offset.
                frameCounter = 55;
                drawGridBackground();
                drawContinueMenu();
                break;

            case stateSoundPrompt:
                drawSoundPrompt();
                break;

            case stateRules:
                drawGameRules();
                break;
        }
        flushSprites(graphics);
    }

    /**
     * Only one row exists, so the highlight sits at y j + 28 with frameCounter at 0. The value
     * text shows whether SoundPlayer.soundEnabled is on.
     */
    public void drawSoundSettings(Graphics graphics, int i, int j) {
        String labels[] = {
            "\u97f3\u6548\u8bbe\u7f6e"
        };
        drawBackground(0);
        GameGraphics.addRectCommand(GameGraphics.typeRoundRect, i + 146, (j + 30) - 2 + 40 * frameCounter, 42, 20, 4, 4, true, GameGraphics.anchorTopLeft, 0xff0000, 100);
        String okLabel = "\u786e\u5b9a";
        String backLabel = "\u8fd4\u56de";
        GameGraphics.addText(GameGraphics.typeText, okLabel, 20, 290, GameGraphics.anchorTopLeft, 0xffffff, 100);
        GameGraphics.addText(GameGraphics.typeText, backLabel, 200, 290, GameGraphics.anchorTopLeft, 0xffffff, 100);
        for (int k = 0; k < labels.length; k++) {
            GameGraphics.addText(GameGraphics.typeText, labels[k], i + 30, j + 30 + 40 * k, GameGraphics.anchorTopLeft, 0xffffff, 100);
            String value = null;
            switch (k) {
                case 0:
                    value = !SoundPlayer.soundEnabled ? "\u5173\u95ed" : "\u6253\u5f00";
                    break;
            }
            GameGraphics.addText(GameGraphics.typeText, value, i + 150, j + 30 + 40 * k, GameGraphics.anchorTopLeft, 0xffffff, 100);
        }

    }

    private void drawHelpList(Graphics graphics) {
        drawBackground(0);
        helpPageCount = (helpLines.length - 1) / 7 + 1;
        if (frameCounter >= helpPageCount || frameCounter < 0)
            frameCounter = (frameCounter + helpPageCount) % helpPageCount;
        int i = frameCounter * 7;
        GameGraphics.addText(GameGraphics.typeText, "\u6e38\u620f\u5e2e\u52a9", 121, 30, GameGraphics.anchorTopCenter, 0xffffff, 111);
        GameGraphics.addText(GameGraphics.typeText, "\u8fd4\u56de", 200, 290, GameGraphics.anchorTopLeft, 0xffffff, 100);
        for (int j = 0; j < 7 && i + j < helpLines.length; j++)
            GameGraphics.addText(GameGraphics.typeText, helpLines[i + j], 120, 70 + j * 30, GameGraphics.anchorTopCenter, 0xffffff, 111);

        // The markers sit either side of x 120. Anchor 24 is Graphics.RIGHT | Graphics.TOP, so
        // "<<" ends at x 119 and ">>" starts at x 121. Each is shown only when there is a page in
        // that direction.
        if (frameCounter != 0)
            GameGraphics.addText(GameGraphics.typeText, "<<", 119, 290, 24, 0xffffff, 111);
        if (frameCounter != helpPageCount - 1)
            GameGraphics.addText(GameGraphics.typeText, ">>", 121, 290, GameGraphics.anchorTopLeft, 0xffffff, 111);
    }

    /**
     * Title, back label and the about lines, placed 30 px apart from y 50. There is no animation,
     * so frameCounter is not used.
     */
    private void drawAbout(Graphics graphics) {
        drawBackground(0);
        GameGraphics.addText(GameGraphics.typeText, "\u5173      \u4e8e", 120, 20, GameGraphics.anchorTopCenter, 0xffffff, 1);
        GameGraphics.addText(GameGraphics.typeText, "\u8fd4\u56de", 200, 290, GameGraphics.anchorTopLeft, 0xffffff, 100);
        for (int i = 0; i < aboutLines.length; i++)
            GameGraphics.addText(GameGraphics.typeText, aboutLines[i], 120, 50 + i * 30, GameGraphics.anchorTopCenter, 0xffffff, 1);

    }

    /**
     * Returns true when j equals 1 for stage 1, or equals 0 for any other stage. The continue menu
     * uses it to compare a stage's saved opponent index (stats column 1) with that stage's
     * starting value.
     */
    public boolean isFirstPair(int i, int j) {
        if (i == 1)
            return j == 1;
        else
            return j == 0;
    }

    /**
     * Routes each key to the current screen's handler. Most handlers either move a selection held
     * in frameCounter, selectedIndex, direction or continueChoice, or call setState. Any key on
     * the logo or splash screen, or during the intro, skips ahead.
     */
    public void keyPressed(int i) {
        switch (state) {
            default:
                break;

            case stateLogo:
                // The logo image's slot is cleared when leaving the logo screen.
                GameGraphics.clearImageSlot(GameGraphics.monternetImageId);
                setState(stateSplash);
                break;

            case stateSplash:
                GameGraphics.clearImageSlot(GameGraphics.spImageId);
                setState(stateMainMenu);
                break;

            case stateIntro:
                // Jumps the intro's animation fields to the values updateIntro ends with (fadeX
                // 12, panelY 45, panelSlide 141), so the main menu looks the same as after a full
                // intro.
                fadeX = 12;
                helpRange = 200;
                panelY = 45;
                panelSlide = 141;
                setState(stateMainMenu);
                break;

            case stateMainMenu:
                // Input is ignored until the arrows appear at frame 14, so an early press cannot
                // pick an entry that is not yet shown.
                if (frameCounter > 13) {
                    switch (i) {
                        case keyLeftSoft:
                        case keyOk:
                        case key5:
                            // The menu label image's slot is cleared before any entry runs,
                            // including quit.
                            GameGraphics.clearImageSlot(GameGraphics.menuImageId);
                            switch (selectedIndex) {
                                case 0:
                                    // The first entry always starts story mode with three seats.
                                    DoudizhuGame.seatCount = 3;
                                    freePlay = false;
                                    setState(stateStartStage);
                                    break;

                                case 1:
                                    setState(stateSoundSettings);
                                    break;

                                case 2:
                                    setState(stateHelp);
                                    break;

                                case 3:
                                    setState(stateAbout);
                                    break;

                                case 4:
                                    GameMIDlet.quit();
                                    break;
                            }
                            break;

                        case keyRight:
                        case key6:
                            // Left and right wrap through the five entries: right from 4 goes to
                            // 0, and left from 0 goes to 4.
                            selectedIndex = selectedIndex + 1 > 4 ? 0 : selectedIndex + 1;
                            break;

                        case keyLeft:
                        case key4:
                            selectedIndex = selectedIndex - 1 < 0 ? 4 : selectedIndex - 1;
                            break;
                    }
                }
                break;

            case stateSoundSettings:
                switch (i) {
                    case keyRightSoft:
                        // Returns to whichever screen opened the settings (main menu or game
                        // menu), recorded by setState in previousState.
                        setState(previousState);
                        break;

                    case keyLeftSoft:
                    case keyOk:
                    case key5:
                        SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
                        break;

                }
                break;

            case stateHelp:
                switch (i) {
                    case keyRightSoft:
                    case keyLeftSoft:
                    case keyOk:
                    case key5:
                        setState(previousState);
                        break;

                    case keyRight:
                    case key6:
                        // Help pages clamp at both ends instead of wrapping, while the draw code
                        // wraps only out-of-range values.
                        if (frameCounter < helpPageCount - 1)
                            frameCounter++;
                        break;

                    case keyLeft:
                    case key4:
                        if (frameCounter > 0)
                            frameCounter--;
                        break;
                }
                break;

            case statePlaying:
                game.handleKey(i);
                break;

            case stateVictory:
                switch (i) {
                    case keyLeftSoft:
                        setState(stateStageSelect);
                        // newUnlock is cleared so the next win screen blinks only for a new
                        // unlock.
                        newUnlock = false;
                        break;
                }
                break;

            case statePaused:
                switch (i) {
                    case keyRightSoft:
                        setState(statePlaying);
                        break;
                }
                break;

            case statePlayModeChoice:
                switch (i) {
                    case keyRightSoft:
                        setState(statePlayerCountChoice);
                        break;

                    case keyLeftSoft:
                    case keyOk:
                    case key5:
                        // Free play is chosen by pressing down before confirming. Up, or no choice
                        // (direction is 0 after setState), keeps story mode.
                        freePlay = direction == 1;
                        setState(stateStageSelect);
                        break;

                    case keyDown:
                    case key8:
                        direction = 1;
                        textScroll = 0;
                        break;

                    case keyUp:
                    case key2:
                        direction = -1;
                        textScroll = 0;
                        break;
                }
                break;

            case statePlayerCountChoice:
                switch (i) {
                    case keyRightSoft:
                        setState(stateMainMenu);
                        break;

                    case keyLeftSoft:
                    case keyOk:
                    case key5:
                        // Only an explicit up press gives three seats. Confirming right after
                        // entering the screen, with direction still 0, gives four.
                        DoudizhuGame.seatCount = (byte)(direction != -1 ? 4 : 3);
                        setState(statePlayModeChoice);
                        break;

                    case keyDown:
                    case key8:
                        direction = 1;
                        textScroll = 0;
                        break;

                    case keyUp:
                    case key2:
                        direction = -1;
                        textScroll = 0;
                        break;
                }
                break;

            case stateStageSelect:
                if (direction != 0)
                    break;
                switch (i) {
                    case keyRightSoft:
                        setState(stateMainMenu);
                        break;

                    case keyLeftSoft:
                    case keyOk:
                    case key5:
                        try {
                            // Locked stages cannot be entered outside free play.
                            if (!freePlay)
                                if (DoudizhuGame.seatCount == 3) {
                                    // Column 0 of a stage's stats row is its unlock flag, which
                                    // closeCurtain sets to 1. A break here leaves the key switch,
                                    // so selectStage is never reached for a locked stage.
                                    if (DoudizhuGame.statsThreePlayer[selectedIndex][0] == 0)
                                        break;
                                } else if (DoudizhuGame.statsFourPlayer[selectedIndex][0] == 0)
                                    break;
                        } catch (Exception exception) {
                            // A failed lookup is printed and the stage is then selected anyway.
                            exception.printStackTrace();
                        }
                        selectStage(selectedIndex);
                        setState(stateContinueMenu);
                        break;

                    case keyRight:
                    case key6:
                        // Right wraps from 4 to 0, so selectedIndex never reaches 9 and the guard
                        // never blocks.
                        if (selectedIndex != 9) {
                            selectedIndex++;
                            if (selectedIndex > 4)
                                selectedIndex = 0;
                        }
                        break;

                    case keyLeft:
                    case key4:
                        // The guard skips the decrement at 0, so left stops at the first stage
                        // instead of wrapping.
                        if (selectedIndex != 0) {
                            selectedIndex--;
                            if (selectedIndex < 0)
                                selectedIndex = 4;
                        }
                        break;
                }
                break;

            case stateShop:
                switch (i) {
                    case keyRightSoft:
                        // The six shop images' slots are cleared before the round starts behind
                        // the opening curtain.
                        GameGraphics.clearImageSlot(GameGraphics.caidaoImageId);
                        GameGraphics.clearImageSlot(GameGraphics.caidaoAboutImageId);
                        GameGraphics.clearImageSlot(GameGraphics.shuangwangImageId);
                        GameGraphics.clearImageSlot(GameGraphics.shuangwangAboutImageId);
                        GameGraphics.clearImageSlot(GameGraphics.boxImageId);
                        GameGraphics.clearImageSlot(GameGraphics.itemboxImageId);
                        setState(stateCurtainOpen);
                        break;

                    case keyLeftSoft:
                    case keyOk:
                    case key5:
                        // frameCounter is the item currently shown (0 or 1). Left and right both
                        // toggle it, because there are only two items.
                        game.buyBonus(frameCounter);
                        break;

                    case keyRight:
                    case key6:
                        frameCounter = frameCounter != 0 ? 0 : 1;
                        break;

                    case keyLeft:
                    case key4:
                        frameCounter = frameCounter != 0 ? 0 : 1;
                        break;
                }
                break;

            case stateDialog:
                switch (i) {
                    case keyOk:
                    case key5:
                        // OK moves through three cases. At the end of the text it returns to play.
                        // While a page is still being revealed it shows the rest of the page at
                        // once. On a fully revealed page it starts the next page at dialogEnd. For
                        // a 40-character text: 0..16, then 16..32, then 32..40, then back to play.
                        int j = dialogText.length();
                        if (dialogEnd >= j)
                            setState(statePlaying);
                        else
                        if (dialogEnd < dialogStart + 16) {
                            dialogEnd = Math.min(dialogStart + 16, j);
                        } else {
                            dialogStart = dialogEnd;
                        }
                        break;
                }
                break;

            case stateAbout:
                switch (i) {
                    case keyRightSoft:
                        setState(stateMainMenu);
                        break;
                }
                break;

            case stateGameMenu:
                switch (i) {
                    case keyRightSoft:
                        setState(statePlaying);
                        break;

                    case keyLeftSoft:
                    case keyOk:
                    case key5:
                        // Rows 0 to 3 map to resume, sound settings, help, and ending the hand.
                        // Down and up wrap through the four rows.
                        switch (frameCounter) {
                            case 0:
                                setState(statePlaying);
                                break;

                            case 1:
                                setState(stateSoundSettings);
                                break;

                            case 2:
                                setState(stateHelp);
                                break;

                            case 3:
                                byte role;
                                // When player 0's role is 0, settleScore receives 1. Otherwise it
                                // receives the seatIndex of the player that Seat.findLandlord
                                // points to. The game then jumps to PHASE_SCORE and play resumes
                                // so the score phase can run.
                                if (DoudizhuGame.players[0].role == 0)
                                    role = 1;
                                else
                                    role = DoudizhuGame.players[Seat.findLandlord()].seatIndex;
                                game.settleScore(role);
                                game.setPhase(DoudizhuGame.PHASE_SCORE);
                                setState(statePlaying);
                                break;
                        }
                        break;

                    case keyDown:
                    case key8:
                        frameCounter = frameCounter + 1 <= 3 ? frameCounter + 1 : 0;
                        break;

                    case keyUp:
                    case key2:
                        frameCounter = frameCounter - 1 >= 0 ? frameCounter - 1 : 3;
                        break;
                }
                break;

            case stateItems:
                switch (i) {
                    case keyRightSoft:
                        GameGraphics.clearImageSlot(GameGraphics.caidaoImageId);
                        GameGraphics.clearImageSlot(GameGraphics.caidaoAboutImageId);
                        GameGraphics.clearImageSlot(GameGraphics.shuangwangImageId);
                        GameGraphics.clearImageSlot(GameGraphics.shuangwangAboutImageId);
                        GameGraphics.clearImageSlot(GameGraphics.boxImageId);
                        GameGraphics.clearImageSlot(GameGraphics.itemboxImageId);
                        setState(statePlaying);
                        break;

                    case keyLeftSoft:
                    case keyOk:
                    case key5:
                        // Uses the item currently shown. As in the shop, left and right both
                        // toggle between the two items.
                        game.useItem(frameCounter);
                        break;

                    case keyRight:
                    case key6:
                        frameCounter = frameCounter != 0 ? 0 : 1;
                        break;

                    case keyLeft:
                    case key4:
                        frameCounter = frameCounter != 0 ? 0 : 1;
                        break;
                }
                break;

            case stateContinueMenu:
                switch (i) {
                    case keyRightSoft:
                        setState(stateStageSelect);
                        break;

                    case keyLeftSoft:
                    case keyOk:
                    case key5:
                        if (continueChoice == 0) {
                            // Precedence makes this !freePlay && (three-seat case || four-seat
                            // case). The active flag sits in column 11 for three seats and column
                            // 12 for four, and both cases also require the saved opponent index to
                            // equal the stage's starting value. When the test passes, the stage is
                            // re-initialised and the intro scene plays; otherwise loading resumes
                            // from the saved state.
                            if (!freePlay && (DoudizhuGame.seatCount == 3 && DoudizhuGame.statsThreePlayer[stageIndex][11] == 1 && isFirstPair(stageIndex, DoudizhuGame.statsThreePlayer[stageIndex][1]) || DoudizhuGame.seatCount == 4 && DoudizhuGame.statsFourPlayer[stageIndex][12] == 1 && isFirstPair(stageIndex, DoudizhuGame.statsFourPlayer[stageIndex][1]))) {
                                game.resetSeatStats(freePlay, DoudizhuGame.seatCount, stageIndex);
                                setState(stateStageScene);
                            } else {
                                setState(stateLoading);
                            }
                        } else {
                            // Restart goes through startStage, which re-initialises the seat stats
                            // and plays the stage scene.
                            setState(stateStartStage);
                        }
                        break;

                    case keyDown:
                    case key8:
                        continueChoice = 1;
                        break;

                    case keyUp:
                    case key2:
                        continueChoice = 0;
                        break;
                }
                break;

            case stateSoundPrompt:
                switch (i) {
                    case keyRightSoft:
                        // Both answers go on to the logo screen; only the sound flag differs.
                        SoundPlayer.soundEnabled = false;
                        setState(stateLogo);
                        break;

                    case keyLeftSoft:
                    case keyOk:
                    case key5:
                        SoundPlayer.soundEnabled = true;
                        setState(stateLogo);
                        break;
                }
                break;

            case stateRules:
                switch (i) {
                    case keyLeftSoft:
                    case keyOk:
                    case key5:
                        // Uses the page count from drawGameRules. After the last page, free play
                        // opens the curtain straight away, while story mode goes through the shop
                        // first.
                        if (frameCounter < helpPageCount - 1)
                            frameCounter++;
                        else
                        if (freePlay)
                            setState(stateCurtainOpen);
                        else
                            setState(stateEnterShop);
                        break;
                }
                break;
        }
    }

    /**
     * Returns the seat order for a round, with the player's pick i in slot 0. Free play draws the
     * other seats at random from ten indices. Story mode first advances the round if i equals the
     * next story opponent, then reads story opponents at opponentIndex (and opponentIndex + 1 for
     * three seats), and fills any extra four-seat places with pickByte.
     */
    public byte[] buildLineup(int i) {
        if (freePlay) {
            return shuffleTake(i, 10, DoudizhuGame.seatCount);
        }
        // advanceRound also writes the stage's stats row, so building a line-up can change saved
        // progress.
        if (i == DoudizhuGame.opponentIndex + 1)
            advanceRound();
        if (DoudizhuGame.seatCount == 3) {
            byte order[] = new byte[3];
            order[0] = (byte)i;
            order[2] = storyOpponents[DoudizhuGame.opponentIndex + 1];
            order[1] = storyOpponents[DoudizhuGame.opponentIndex];
            return order;
        } else {
            byte order[] = new byte[4];
            order[0] = (byte)i;
            order[2] = storyOpponents[DoudizhuGame.opponentIndex];
            // Example with i = 1 and opponentIndex 0: the round advances to index 1, slot 2 gets
            // 2, and pickByte skips story entry 0 (equal to i) and falls back to 0, then to 10.
            // The result is {1, 0, 2, 10}.
            order[1] = pickByte(i, -1, DoudizhuGame.opponentIndex, storyOpponents, spareOpponents);
            order[3] = pickByte(i, order[1], DoudizhuGame.opponentIndex, storyOpponents, spareOpponents);
            return order;
        }
    }

    // Picks the last entry of primary below limit that differs from both excluded values, else the first such entry of fallback.
    public static byte pickByte(int first, int second, int limit, byte primary[], byte fallback[]) {
        // Stays 0 when no entry in either array qualifies, so the caller receives 0 in that case.
        byte picked = 0;
        boolean found = false;
        for (int l = primary.length - 1; l >= 0; l--) {
            if (l >= limit || primary[l] == first || primary[l] == second)
                continue;
            picked = primary[l];
            found = true;
            break;
        }

        if (!found) {
            for (int m = 0; m < fallback.length; m++)
                if (fallback[m] != first && fallback[m] != second) {
                    picked = fallback[m];
                    break;
                }

        }
        return picked;
    }

    // Returns count indices from 0..total-1 with first at the front and the rest shuffled.
    public static byte[] shuffleTake(int first, int total, int count) {
        byte indices[] = new byte[total];
        for (int n = 0; n < total; n++)
            indices[n] = (byte)n;

        // Swaps the value first to position 0. If first is outside 0..total-1, nothing is swapped
        // and index 0 keeps the value 0.
        for (int n = 0; n < indices.length; n++)
            if (indices[n] == first) {
                indices[n] = indices[0];
                indices[0] = (byte)first;
            }

        // Each position from 1 upward swaps with a random position between 1 and total - 1, never
        // 0, so the front entry stays put. The >>> 1 makes the random int non-negative before the
        // modulo. total must be at least 2, or the modulo divides by zero.
        for (int n = 1; n < indices.length; n++) {
            // With total 10 this is a non-negative value % 9 + 1, giving a swap position from 1 to
            // 9.
            int swap = (DoudizhuGame.random.nextInt() >>> 1) % (total - 1) + 1;
            byte tmp = indices[n];
            indices[n] = indices[swap];
            indices[swap] = tmp;
        }

        // count must not exceed total, or copying runs past the end of indices.
        byte result[] = new byte[count];
        for (int n = 0; n < count; n++)
            result[n] = indices[n];

        return result;
    }

    public void keyReleased(int i) {
        // Every key release goes to the game, whatever screen is showing.
        game.handleKeyRelease(i);
    }

    protected void pointerPressed(int x, int y) {
        // Touch is accepted only during play and only on player 0's turn. During bidding, taps
        // count until every seat is ready or the bid reaches 3. During play, they count only when
        // findEmptySeat returns -1.
        if (state == statePlaying && game.currentSeat == 0)
            switch (DoudizhuGame.phase) {
                case DoudizhuGame.PHASE_BID:
                    if (DoudizhuGame.readyCount != DoudizhuGame.seatCount && DoudizhuGame.bidLevel != 3)
                        game.handleTouch(x, y);
                    break;

                case DoudizhuGame.PHASE_PLAY:
                    if (game.findEmptySeat() == -1) {
                        // The card under the tap is toggled before the game handles the tap, so
                        // handleTap sees the updated selection.
                        DoudizhuGame.players[0].toggleCardAt(x, y);
                        game.handleTap(x, y);
                    }
                    break;
            }
    }

    /**
     * Runs the queued commands in layer order, then resets queueHead to 0 so the next frame starts
     * with an empty queue.
     */
    private void flushSprites(Graphics graphics) {
        sortSprites();
        for (int i = 0; i < GameGraphics.queueHead; i++)
            GameGraphics.executeCommand(graphics, GameGraphics.commandQueue[i]);

        GameGraphics.queueHead = 0;
    }

    // Insertion sort of the queued draw commands by their sort key.
    private void sortSprites() {
        int i = 0;
        // The comparisons are strict, so commands on the same layer keep the order in which they
        // were queued. Commands already in order are skipped without any shifting.
        for (int j = 1; j < GameGraphics.queueHead; j++)
            if (GameGraphics.layer[GameGraphics.commandQueue[j]] < GameGraphics.layer[GameGraphics.commandQueue[j - 1]]) {
                int k = GameGraphics.commandQueue[j];
                int l = j - 1;
                do {
                    GameGraphics.commandQueue[l + 1] = GameGraphics.commandQueue[l];
                } while (--l >= 0 && GameGraphics.layer[k] < GameGraphics.layer[GameGraphics.commandQueue[l]]);
                GameGraphics.commandQueue[l + 1] = k;
            }

    }

    /**
     * Starts a new dialog with nothing revealed (start and end both 0). drawDialog then reveals
     * one character per frame.
     */
    static void showDialog(String s, int i) {
        dialogText = s;
        dialogStart = 0;
        dialogEnd = 0;
        dialogSpeaker = i;
        setState(stateDialog);
    }

    /**
     * Draws the revealed span in 8-character rows 30 px apart, with the first row's bottom edge at
     * j - 31, then reveals one more character, up to the end of the page: min(dialogStart + 16,
     * text length). A page therefore fills two rows. With start 16 and end 20, one row holds
     * characters 16 to 19.
     */
    public void drawDialog(int i, int j) {
        drawPanel(i, j - 1, dialogSpeaker);
        int k = dialogStart;
        int l = 0;
        // The do-while queues one empty row when nothing is revealed yet, which happens on the
        // first frame of each page.
        do {
            int end = Math.min(k + 8, dialogEnd);
            GameGraphics.addText(GameGraphics.typeText, dialogText.substring(k, end), i + 40, (j - 30) + l * 30 - 1, GameGraphics.anchorBottomLeft, 0xffffff, 100);
            k = end;
            l++;
        } while (k < dialogEnd);
        if (dialogEnd < Math.min(dialogStart + 16, dialogText.length()))
            dialogEnd++;
    }

    /**
     * A 240 × 62 filled rectangle anchored at its bottom-left corner on (i, j), with a
     * one-pixel-smaller outline on top. The speaker index k does not change the drawing.
     */
    public void drawPanel(int i, int j, int k) {
        GameGraphics.addFillCommand(GameGraphics.typeRect, i, j, 240, 62, true, GameGraphics.anchorBottomLeft, 0xb1690c, 100);
        GameGraphics.addFillCommand(GameGraphics.typeRect, i, j, 239, 61, false, GameGraphics.anchorBottomLeft, 0xfff36b, 100);
    }

    /**
     * On frame 0 it restarts the game and resets the round counters. The top and bottom bars then
     * shrink by 10 px per frame, from 160 px each (covering the screen) at frame 0 to nothing at
     * frame 16, and play begins on the 17th paint. Layer 1000 keeps the bars above the game board
     * drawn beneath them.
     */
    private void openCurtain() {
        if (frameCounter == 0) {
            game.restartGame();
            tickCount++;
            // tickCount cycles through 0, 1, 2, 3, one step per round.
            if (tickCount >= 4)
                tickCount = 0;
            soundPrompt = 0;
        }
        if (frameCounter < 17) {
            GameGraphics.addFillCommand(GameGraphics.typeRect, 0, 0, 240, 10 * (16 - frameCounter), true, GameGraphics.anchorTopLeft, 0, 1000);
            GameGraphics.addFillCommand(GameGraphics.typeRect, 0, 0, 239, 10 * (16 - frameCounter) - 1, false, GameGraphics.anchorTopLeft, 0xffffff, 1000);
            GameGraphics.addFillCommand(GameGraphics.typeRect, 0, 320 - 10 * (16 - frameCounter), 240, 10 * (16 - frameCounter), true, GameGraphics.anchorTopLeft, 0, 1000);
            GameGraphics.addFillCommand(GameGraphics.typeRect, 0, 320 - 10 * (16 - frameCounter), 239, 10 * (16 - frameCounter) - 1, false, GameGraphics.anchorTopLeft, 0xffffff, 1000);
        } else {
            setState(statePlaying);
            frameCounter = -1;
        }
        frameCounter++;
    }

    /**
     * The bars grow 10 px per frame and meet at 160 px each on frame 16. On the next paint the
     * outcome is chosen: free play or a negative player bonus returns to the main menu; a positive
     * bonus on seat 1 or 2 goes back to the shop (or to the menu once the game has ended);
     * otherwise, while opponents remain, the round advances and loading starts; after the last
     * opponent, the stage counts as won.
     */
    private void closeCurtain() {
        if (frameCounter < 17) {
            GameGraphics.addFillCommand(GameGraphics.typeRect, 0, 0, 240, 10 * frameCounter, true, GameGraphics.anchorTopLeft, 0, 1000);
            GameGraphics.addFillCommand(GameGraphics.typeRect, 0, 0, 239, 10 * frameCounter - 1, false, GameGraphics.anchorTopLeft, 0xffffff, 1000);
            GameGraphics.addFillCommand(GameGraphics.typeRect, 0, 320 - 10 * frameCounter, 240, 10 * frameCounter, true, GameGraphics.anchorTopLeft, 0, 1000);
            GameGraphics.addFillCommand(GameGraphics.typeRect, 0, 320 - 10 * frameCounter, 239, 10 * frameCounter - 1, false, GameGraphics.anchorTopLeft, 0xffffff, 1000);
        } else {
            if (freePlay)
                setState(stateMainMenu);
            else
            if (DoudizhuGame.players[0].bonus < 0)
                setState(stateMainMenu);
            else
            if (DoudizhuGame.players[2].bonus > 0 || DoudizhuGame.players[1].bonus > 0) {
                if (game.ended)
                    setState(stateMainMenu);
                else
                    setState(stateEnterShop);
            } else
            if (DoudizhuGame.opponentIndex < DoudizhuGame.seatCount - 1) {
                advanceRound();
                if (game.ended)
                    setState(stateMainMenu);
                else
                    setState(stateLoading);
            } else {
                // Only stages 0 to 2 unlock a following row. newUnlock is set only when that row
                // was still locked, so clearing a stage again does not blink a name.
                if (stageIndex < 3)
                    if (DoudizhuGame.seatCount == 3) {
                        if (DoudizhuGame.statsThreePlayer[stageIndex + 1][0] == 0) {
                            DoudizhuGame.statsThreePlayer[stageIndex + 1][0] = 1;
                            newUnlock = true;
                        }
                    } else
                    if (DoudizhuGame.statsFourPlayer[stageIndex + 1][0] == 0) {
                        DoudizhuGame.statsFourPlayer[stageIndex + 1][0] = 1;
                        newUnlock = true;
                    }
                setState(stateVictory);
            }
            // Stats are saved whichever branch was taken, including the unlock and any round
            // advance above.
            game.saveStats();
            frameCounter = -1;
        }
        frameCounter++;
    }

    /**
     * Moves to the next opponent, marks the stage as active, and writes the progress into the
     * stage's stats row. Column 1 gets the opponent index, the active flag goes in column 11
     * (three seats) or 12 (four seats), column 9 is cleared, and column 10 gets opponentIndex × 10
     * + 10. For example, moving to opponent 2 stores 30. The continue menu reads columns 1 and
     * 11/12 back.
     */
    public void advanceRound() {
        DoudizhuGame.opponentIndex++;
        DoudizhuGame.active = 1;
        if (DoudizhuGame.seatCount == 3) {
            DoudizhuGame.statsThreePlayer[stageIndex][1] = (short)DoudizhuGame.opponentIndex;
            DoudizhuGame.statsThreePlayer[stageIndex][11] = (short)DoudizhuGame.active;
            DoudizhuGame.statsThreePlayer[stageIndex][9] = 0;
            DoudizhuGame.statsThreePlayer[stageIndex][10] = (short)(DoudizhuGame.opponentIndex * 10 + 10);
        } else {
            DoudizhuGame.statsFourPlayer[stageIndex][1] = (short)DoudizhuGame.opponentIndex;
            DoudizhuGame.statsFourPlayer[stageIndex][12] = (short)DoudizhuGame.active;
            DoudizhuGame.statsFourPlayer[stageIndex][9] = 0;
            DoudizhuGame.statsFourPlayer[stageIndex][11] = 0;
            DoudizhuGame.statsFourPlayer[stageIndex][10] = (short)(DoudizhuGame.opponentIndex * 10 + 10);
        }
    }

    /**
     * The labels sit under the soft keys that keyPressed handles for this screen: left to accept,
     * right (anchor 40, bottom-right) to decline.
     */
    private void drawSoundPrompt() {
        drawBackground(0);
        GameGraphics.addText(GameGraphics.typeText, "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 254, GameGraphics.anchorTopCenter, 0xffffff, 10);
        GameGraphics.addText(GameGraphics.typeText, "\u662f", 10, 314, GameGraphics.anchorBottomLeft, 0xffffff, 10);
        GameGraphics.addText(GameGraphics.typeText, "\u5426", 230, 314, 40, 0xffffff, 10);
    }

    /**
     * A one-frame state: its paint moves to the shop, hides the game's banner and clears the
     * game's direction, so the shop opens without a leftover banner.
     */
    private void enterShop() {
        setState(stateShop);
        game.bannerShowing = false;
        game.direction = 0;
    }

    private void enterItems() {
        setState(stateItems);
    }

    /**
     * Re-initialises the seat stats for the current mode, seat count and stage before the stage
     * scene plays.
     */
    private void startStage() {
        game.resetSeatStats(freePlay, DoudizhuGame.seatCount, stageIndex);
        setState(stateStageScene);
    }

    /**
     * Draws two frames 25 px apart. The selected frame shifts 10 px left and gets the cursor at x
     * 65. Each label is centred 40 px from its frame's left edge, so it moves with the frame.
     */
    public void drawContinueMenu() {
        int i = 80;
        int j = 135;
        for (int k = 0; k < 2; k++) {
            GameGraphics.addImageCommand(GameGraphics.selectFrameImageId, i - (continueChoice != k ? 0 : 10), j + 25 * k, GameGraphics.anchorTopLeft, (byte) 0, 100);
            GameGraphics.addText(GameGraphics.typeText, k != 0 ? "\u91cd\u65b0\u6e38\u620f" : "\u7ee7\u7eed\u6e38\u620f", (i - (continueChoice != k ? 0 : 10)) + 40, j + 25 * k + 4, GameGraphics.anchorTopCenter, 0xffffff, 100);
            if (continueChoice == k)
                GameGraphics.addImageCommand(GameGraphics.cursorImageId, (i - 10) - 5, j + 25 * k + 9, GameGraphics.anchorTopLeft, (byte) 0, 100);
        }

    }

    /**
     * The bar grows 6 px per frame over the 173-px background strip and reaches 156 px on frame
     * 26. The round data loads inside paint on frame 10, so that frame lasts until loadRound
     * returns. On frame 27 the shop entry state takes over.
     */
    private void drawRoundStart() {
        drawBackground(0);
        GameGraphics.addImageRegionCommand(GameGraphics.loadingImageId, 34, 280, 0, 6, 173, 22, GameGraphics.anchorBottomLeft, (byte) 0, 0);
        // The fill comes from the top 6 px of the loading image, and the background strip from the
        // 22-px band below it.
        GameGraphics.addImageRegionCommand(GameGraphics.loadingImageId, 39, 272, 0, 0, 6 * frameCounter, 6, GameGraphics.anchorBottomLeft, (byte) 0, 0);
        if (frameCounter == 10)
            game.loadRound(freePlay, DoudizhuGame.seatCount, stageIndex);
        frameCounter++;
        if (frameCounter >= 27)
            setState(stateEnterShop);
    }

    /**
     * Pages helpLines exactly as the help screen does and writes the same helpPageCount, but draws
     * no page arrows. Paging forward is done with the continue key.
     */
    public void drawGameRules() {
        drawBackground(0);
        GameGraphics.addText(GameGraphics.typeText, "\u6e38\u620f\u63d0\u793a", 121, 10, GameGraphics.anchorTopCenter, 0xff0000, 111);
        GameGraphics.addFillCommand(GameGraphics.typeRect, -1, 40, 242, 240, false, GameGraphics.anchorTopLeft, 0xffffff, 1);
        helpPageCount = (helpLines.length - 1) / 7 + 1;
        if (frameCounter >= helpPageCount || frameCounter < 0)
            frameCounter = (frameCounter + helpPageCount) % helpPageCount;
        int i = frameCounter * 7;
        for (int j = 0; j < 7 && i + j < helpLines.length; j++)
            GameGraphics.addText(GameGraphics.typeText, helpLines[i + j], 120, 45 + j * 30, GameGraphics.anchorTopCenter, 0xffffff, 1);

        GameGraphics.addText(GameGraphics.typeText, "\u7ee7\u7eed", 2, 318, GameGraphics.anchorBottomLeft, 0xffffff, 1);
    }

    /**
     * Names the winner by stageIndex. When a stage was just unlocked, the next name blinks:
     * frameCount % 4 / 2 is 0 for two frames and 1 for the next two. 65280 is 0x00FF00, green.
     */
    public void drawWinScreen() {
        drawBackground(0);
        GameGraphics.addText(GameGraphics.typeText, "\u606d\u559c\u8fc7\u5173", 121, 10, GameGraphics.anchorTopCenter, 0xff0000, 111);
        GameGraphics.addFillCommand(GameGraphics.typeRect, -1, 40, 242, 240, false, GameGraphics.anchorTopLeft, 0xffffff, 1);
        GameGraphics.addText(GameGraphics.typeText, "\u7ecf\u8fc7\u4e00\u756a\u6fc0\u70c8\u53ae\u6740", 120, 45, GameGraphics.anchorTopCenter, 0xffffff, 1);
        GameGraphics.addText(GameGraphics.typeText, "\u6700\u540e\u7684\u80dc\u5229\u8005\u662f\uff1a", 120, 75, GameGraphics.anchorTopCenter, 0xffffff, 1);
        GameGraphics.addText(GameGraphics.typeText, Seat.playerNames[stageIndex], 120, 105, GameGraphics.anchorTopCenter, 0xff0000, 1);
        if (stageIndex < 9 && newUnlock) {
            boolean blinkOn = GameMIDlet.frameCount % 4 / 2 == 0;
            if (blinkOn)
                GameGraphics.addText(GameGraphics.typeText, "\u65b0\u4eba\u7269\uff1a" + Seat.playerNames[stageIndex + 1], 120, 195, GameGraphics.anchorTopCenter, 65280, 1);
        }
        GameGraphics.addText(GameGraphics.typeText, "\u9000\u51fa", 2, 318, GameGraphics.anchorBottomLeft, 0xffffff, 1);
    }

    /**
     * Coming back while paused first resumes play with pausePending set. paint then runs one game
     * frame and returns to the pause screen, and repaint asks for that paint.
     */
    public void showNotify() {
        if (state == statePaused) {
            setState(statePlaying);
            pausePending = true;
            repaint();
        }
    }

    /**
     * Only a hide during play pauses; hides on other screens leave the state as it is.
     */
    public void hideNotify() {
        if (state == statePlaying)
            setState(statePaused);
    }

    // Reads a table of strings: row count, then per row a column count and length-prefixed UTF-8 strings.
    public static String[][] loadStrings(String s) {
        // String's class is used only for its resource lookup. The leading "/" resolves the name
        // from the root of the application's resources.
        InputStream in = "".getClass().getResourceAsStream("/" + s);
        DataInputStream stream = new DataInputStream(in);
        String table[][] = null;
        try {
            // Counts and lengths are read as signed big-endian shorts, as DataInputStream defines
            // them.
            short rows = stream.readShort();
            table = new String[rows][];
            for (int i = 0; i < rows; i++) {
                short cols = stream.readShort();
                table[i] = new String[cols];
                for (int j = 0; j < cols; j++) {
                    byte bytes[] = new byte[stream.readShort()];
                    stream.readFully(bytes);
                    table[i][j] = new String(bytes, "UTF-8");
                }

            }

            stream.close();
        }
        catch (Exception exception) {
            // If the resource is missing, the stream wraps null and the first read throws, so null
            // is returned. A failure partway through returns the table with its unread rows still
            // null.
            exception.printStackTrace();
        }
        return table;
    }

    /**
     * Draws the player's portrait on the left and four opponent slots on the right at y 40, 100,
     * 160 and 220. The slot matching stageIndex takes shakeOffsets[frameCounter] as an x offset
     * and slides left. From frame 9 a marker appears 28 px left of it, on layer 30 above the
     * slots. For stageIndex above 3, only the left portrait is drawn.
     */
    private void drawStageScene(Graphics graphics) {
        GameGraphics.addImageCommand(GameGraphics.selectBgImageId, 0, 0, GameGraphics.anchorTopLeft, (byte) 0, 0);
        GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 70, 135, 0, 0, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
        GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 93, 135, 0, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
        switch (stageIndex) {
            case 0:
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170 + shakeOffsets[frameCounter], 40, 50, 0, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170, 100, 100, 50, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170, 160, 0, 100, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170, 220, 50, 100, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202 + shakeOffsets[frameCounter], 40, 14, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202, 100, 28, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202, 160, 42, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202, 220, 56, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                break;

            case 1:
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170, 40, 50, 0, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170 + shakeOffsets[frameCounter], 100, 100, 0, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170, 160, 0, 100, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170, 220, 50, 100, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202, 40, 14, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202 + shakeOffsets[frameCounter], 100, 28, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202, 160, 42, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202, 220, 56, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                break;

            case 2:
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170, 40, 50, 0, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170, 100, 100, 0, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170 + shakeOffsets[frameCounter], 160, 0, 50, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170, 220, 50, 100, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202, 40, 14, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202, 100, 28, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202 + shakeOffsets[frameCounter], 160, 42, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202, 220, 56, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                break;

            case 3:
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170, 40, 50, 0, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170, 100, 100, 0, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170, 160, 0, 50, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.roleiconImageId, 170 + shakeOffsets[frameCounter], 220, 50, 50, 50, 50, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202, 40, 14, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202, 100, 28, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202, 160, 42, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                GameGraphics.addImageRegionCommand(GameGraphics.rolenameImageId, 202 + shakeOffsets[frameCounter], 220, 56, 0, 14, 39, GameGraphics.anchorCenter, (byte) 0, 1);
                break;
        }
        if (frameCounter >= 9) {
            switch (stageIndex) {
                case 0:
                    GameGraphics.addImageCommand(GameGraphics.duiImageId, (170 + shakeOffsets[frameCounter]) - 28, 40, GameGraphics.anchorCenter, (byte) 0, 30);
                    break;

                case 1:
                    GameGraphics.addImageCommand(GameGraphics.duiImageId, (170 + shakeOffsets[frameCounter]) - 28, 100, GameGraphics.anchorCenter, (byte) 0, 30);
                    break;

                case 2:
                    GameGraphics.addImageCommand(GameGraphics.duiImageId, (170 + shakeOffsets[frameCounter]) - 28, 160, GameGraphics.anchorCenter, (byte) 0, 30);
                    break;

                case 3:
                    GameGraphics.addImageCommand(GameGraphics.duiImageId, (170 + shakeOffsets[frameCounter]) - 28, 220, GameGraphics.anchorCenter, (byte) 0, 30);
                    break;
            }
        }
        frameCounter++;
        // Leaves after 22 frames, the length of shakeOffsets. setState resets frameCounter before
        // it can index past the end of the array.
        if (frameCounter >= shakeOffsets.length)
            setState(stateLoading);
    }
}
