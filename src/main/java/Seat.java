/**
 * A seat at the card table. It holds a hand of card codes, each with a selection flag, and works
 * out where its hand, its played cards and its portrait are drawn. For the human seat it checks
 * and carries out plays; for computer seats it chooses bids, plays and skills. Card sets are
 * handled as 15-entry per-rank count arrays built with the game's countRanks and rankOf. Patterns
 * are small byte arrays: element 0 is a type code, then a rank (the top rank for runs), then a
 * length or card count, then any kicker ranks. The AI splits a hand greedily with findPattern and
 * removePattern, counts the resulting moves, and uses that count to rank the plays that
 * findBeatingPattern and findPatternCandidates offer. Seats are coupled through static state
 * (playerCount, playedCounts, multiplier) and the game's tablePattern and controlSeat: a play
 * replaces tablePattern and takes control through setControlSeat before the turn advances.
 */
public class Seat {
   /**
    * Table position. Seat 0 is driven by key input; performTurn and aiPlayTurn do nothing for it.
    * The value also indexes the LAYOUT row and chooses the hand-size cap in layoutHand.
    */
   byte seatIndex;
   /**
    * 0 marks the landlord, which is what findLandlord searches for. Values 1, 2 and 3 pick
    * separate strategy branches in findHintPattern.
    */
   byte role;
   /**
    * Set to true once this seat has played cards or passed in the current round of the trick.
    */
   boolean played;
   /**
    * Skill number passed to applySkill and castSkill, and the row used in skillTexts,
    * portraitOffsets, portraitRects and PORTRAIT_IMAGES. The constructor forces it to 0 for nameId
    * 10, 11 and 12.
    */
   byte level;
   /**
    * The constructor's level argument exactly as given. It indexes playerNames in skill tips. The
    * value 12 also gets a random skill level in performTurn and a doubled energyGain.
    */
   byte nameId;
   /**
    * Type code of the opening play that playSelected recorded while DoudizhuGame.popupRandom was
    * set. It stays -1 until that happens.
    */
   public static short lastPattern = -1;
   /**
    * A stunned computer seat passes its next turn and clears the flag. A stunned human seat may
    * only pass.
    */
   boolean stunned;
   /**
    * Lets performTurn spend a full energy bar on skill 4 by itself. No other code shown here reads
    * it.
    */
   boolean autoPlay = true;
   boolean skipped;
   /**
    * Charges by the seat's own energyGain each time another seat beats this seat's table play
    * (only when not in freePlay), capped at 4. Skills need 4, and castSkill sets it back to 0.
    */
   byte energy;
   byte energyGain = 1;
   static String[] playerNames = new String[]{"莫小贝", "李大嘴", "吕轻侯", "邢捕头", "燕小六"};
   /**
    * Popup lines indexed [level][k]. k=0 is used when leading with a high single-type play, k=1
    * when beating with one, and k=2 for the seat whose high play was just beaten.
    */
   static String[][] skillTexts;
   byte actionCount = 0;
   int bonus;
   /**
    * Up to 33 cards. [i][0] is the card code, which is -1 only briefly for a slot being emptied
    * during compaction. [i][1] is 1 when the card is selected. Only the first handSize rows are
    * live.
    */
   byte[][] hand = new byte[33][2];
   byte handSize;
   byte dealtCount;
   /**
    * The cards this seat last put on the table, held in the first selectedCount entries and sorted
    * by rank after each play. castSkill case 4 copies another seat's entries into here.
    */
   byte[] selected = new byte[33];
   byte selectedCount;
   /**
    * Reset to 0 by playSelected after every successful play.
    */
   int bid = 0;
   int tries = 0;
   int score;
   int playMode;
   int state;
   int rowSpan;
   int colSpan;
   int gridCols;
   int roundScore;
   byte kind;
   /**
    * Origin of the first drawn card, written by layoutHand. stepX and stepY are the offset from
    * one card to the next; for the bottom layout, extraX and extraY start a second row for cards
    * past the eleventh.
    */
   int baseX;
   int baseY;
   int stepX;
   int stepY;
   int extraX;
   int extraY;
   /**
    * Origin and per-card step of the played cards, written by layoutPlayed.
    */
   int handX;
   int handY;
   int handStep;
   int drawTop;
   /**
    * Start of the second row of played cards when more than seven are shown.
    */
   int lastX;
   int lastY;
   DoudizhuGame game;
   /**
    * Number of seats. LAYOUT has two rows indexed by playerCount - 3, so only 3 and 4 fit. A value
    * of 3 turns on the singleton rocket, quad-with-kickers, straights and triple-with-single in
    * pattern search.
    */
   static byte playerCount;
   /**
    * Per-rank count of every card played so far by all seats. addToPlayed adds to it and
    * unseenCounts subtracts it.
    */
   static byte[] playedCounts;
   public static final int CARD_SPACING = 20;
   public static final int CARD_WIDTH = 20;
   public static final int CARD_HEIGHT = 28;
   public static final int MAX_SELECT = 5;
   public static final int SKILL_LIMIT = 7;
   /**
    * One row per table size, one entry per seat, giving the layout kind used by layoutHand,
    * layoutPlayed and setPosition. 0 is the bottom row, 2 is the compact top row, and 1 and 3 are
    * the left and right vertical stacks. Kind 1 also sets mirrored.
    */
   static byte[][] LAYOUT = new byte[][]{{0, 3, 1}, {0, 3, 2, 1}};
   /**
    * Set by playSelected from the type of a recorded opening play, for example 8 for type 1 or 2,
    * and 1 for unlisted types.
    */
   public static int multiplier = 1;
   /**
    * Scratch counter that countMoves fills. countMovesFor, choosePattern, aiPlayTurn and
    * filterFewestMoves each reset and read it, so any nested call overwrites whatever value was
    * there.
    */
   int moveCount = 0;
   /**
    * Index into hand that the left and right keys move. It wraps at both ends, and the up and down
    * keys set the selection flag of the card it points at.
    */
   int cursor = 0;
   /**
    * For each level and each frame, the region of the portrait image passed to
    * addShortRegionCommand.
    */
   static short[][][] portraitRects = new short[][][]{{{0, 0, 50, 60}, {50, 0, 50, 60}, {100, 0, 50, 60}}, {{0, 0, 50, 60}, {50, 0, 50, 60}, {100, 0, 50, 60}}, {{0, 0, 50, 60}, {50, 0, 50, 60}, {100, 0, 50, 60}}, {{0, 0, 50, 60}, {50, 0, 50, 60}, {100, 0, 50, 60}}, {{0, 0, 50, 60}, {50, 0, 50, 60}, {100, 0, 50, 60}}};
   /**
    * For each level and each frame, the offsets drawPortrait reads. Element 2 is the normal x
    * offset, elements 0 and 2 together give the mirrored x offset, and element 3 is the y offset.
    */
   static byte[][][] portraitOffsets = new byte[][][]{{{50, 60, -60, 10}, {50, 60, -60, 10}, {50, 60, -60, 10}}, {{50, 60, -60, 10}, {50, 60, -60, 10}, {50, 60, -60, 10}}, {{50, 60, -60, 10}, {50, 60, -60, 10}, {50, 60, -60, 10}}, {{50, 60, -60, 10}, {50, 60, -60, 10}, {50, 60, -60, 10}}, {{50, 60, -60, 10}, {50, 60, -60, 10}, {50, 60, -60, 10}}};
   public int posX;
   public int posY;
   /**
    * Portrait states. They double as frame numbers in updateState, and states 1 and 2 fall back to
    * 0 after nine updates.
    */
   public static final byte STATE_IDLE = 0;
   public static final byte STATE_WAIT = 1;
   public static final byte STATE_DONE = 2;
   /**
    * setState writes only nextState. updateState then adopts it as prevState and restarts
    * stateTicks, so a change shows on the next update.
    */
   byte prevState;
   byte nextState;
   byte frame;
   byte stateTicks;
   /**
    * Portrait image id for each level.
    */
   static short[] PORTRAIT_IMAGES = new short[]{32, 33, 34, 35, 36};
   /**
    * True for layout kind 1. drawPortrait then computes the x offset from both width-related
    * offset entries.
    */
   boolean mirrored;

   /**
    * Builds a seat for a given table position and character argument. The argument becomes nameId
    * and, except for 10 to 12, also the skill level.
    */
   public Seat(DoudizhuGame game, int seat, int level) {
      this.game = game;
      this.seatIndex = (byte)seat;
      this.nameId = (byte)level;
      // nameId 10, 11 and 12 all draw with level 0. Only 12 changes its energy gain, so its bar
      // fills after two charges instead of four.
      switch(this.nameId) {
      case 10:
         this.level = 0;
         break;
      case 11:
         this.level = 0;
         break;
      case 12:
         this.energyGain = 2;
         this.level = 0;
         break;
      default:
         this.level = (byte)level;
      }

      // The mirror flag comes from DoudizhuGame.seatCount here, while the layout methods index
      // LAYOUT with playerCount.
      if (LAYOUT[DoudizhuGame.seatCount - 3][this.seatIndex] == 1) {
         this.mirrored = true;
      }

   }

   /**
    * Sets the screen origin and per-card step for drawing handSize cards, based on this seat's
    * LAYOUT kind. It must be called again whenever the hand size changes, as playSelected,
    * playPattern, removeCard and addCard do.
    */
   public void layoutHand(int handSize) {
      // Other seats cap only the local count used for spacing, at 20, or 25 for seat 2, so a long
      // stack does not run past its area. The handSize field itself is unchanged.
      if (this.seatIndex != 0) {
         int limit = this.seatIndex == 2 ? 25 : 20;
         handSize = (byte)Math.min(limit, handSize);
      }

      switch(LAYOUT[playerCount - 3][this.seatIndex]) {
      case 0:
         // Centres up to 11 cards, 20 px apart, on x=120. Eleven cards span 10*20+20=220 px, so
         // baseX=120-110=10.
         this.baseX = 120 - ((Math.min(11, handSize) - 1) * 20 + 20) / 2;
         this.baseY = 304;
         this.stepX = 20;
         // Cards past the eleventh go in a second row at y=290, right-aligned at x=230. With 14
         // cards the row spans (14-11-1)*20+20=60 px, so extraX=170.
         if (handSize > 11) {
            this.extraX = 230 - (handSize - 11 - 1) * 20 - 20;
            this.extraY = 290;
         }
         break;
      case 1:
         this.stepX = -1;
         this.stepY = 4;
         // A vertical stack centred on y=255 that leans one pixel left per card. With 17 cards,
         // handSize/2=8, so baseX=-25+8=-17 and baseY=255-32=223.
         this.baseX = -25 - handSize / 2 * this.stepX;
         this.baseY = 255 - handSize / 2 * this.stepY;
         break;
      case 2:
         // Compact top row, 3 px per card and centred near x=81. With 20 cards, baseX=81-30=51.
         this.baseX = 81 - handSize / 2 * 3;
         this.baseY = 220;
         this.stepX = 3;
         break;
      case 3:
         this.stepX = 1;
         this.stepY = 4;
         this.baseX = 159 - handSize / 2 * this.stepX;
         this.baseY = 255 - handSize / 2 * this.stepY;
      }

   }

   /**
    * Sets where this seat's played cards are drawn. Kinds 0, 1 and 3 share the same origin, and
    * kind 2 keeps whatever origin was set before.
    */
   public void layoutPlayed(int cardCount) {
      // At most seven cards count toward the row width. With 3 cards, handX=151-(2*20+20)=91.
      byte visible = (byte)Math.min(7, cardCount);
      switch(LAYOUT[playerCount - 3][this.seatIndex]) {
      case 0:
         this.handX = 151 - ((visible - 1) * 20 + 20);
         this.handY = 200;
         this.handStep = 20;
         break;
      case 1:
         this.handX = 151 - ((visible - 1) * 20 + 20);
         this.handY = 200;
         this.handStep = 20;
         break;
      case 3:
         this.handX = 151 - ((visible - 1) * 20 + 20);
         this.handY = 200;
         this.handStep = 20;
         break;
      default:
         break;
      }

      // More than seven cards starts a second row 17 px below the first.
      if (cardCount > 7) {
         this.lastX = this.handX;
         this.lastY = this.handY + 17;
      }

   }

   /**
    * Plays the human seat's selected cards if they form a valid pattern that may go on the table.
    * On success the cards leave the hand and the table, effects, layout, played counts, control
    * and turn are all updated. On failure nothing changes, and selectedCount stays 0 so onKey can
    * tell.
    */
   public void playSelected() {
      this.selectedCount = 0;
      byte[] ranks = new byte[15];

      // Builds per-rank counts of the selected cards only. The flag is 0 or 1, so unselected rows
      // add nothing.
      for(int i = 0; i < this.hand.length; ++i) {
         ranks[DoudizhuGame.rankOf(this.hand[i][0])] += this.hand[i][1];
      }

      // detectPattern turns the counts into a pattern array. A type of 0 is treated as no valid
      // combination: it is rejected when leading, and every following branch demands a specific
      // type.
      byte[] pattern = this.game.detectPattern(ranks);
      // Leading: any valid pattern is allowed. The multiplier bookkeeping runs only for the first
      // lead after popupRandom is set, because the flag is cleared straight away.
      if (this.game.tablePattern == null) {
         if (DoudizhuGame.popupRandom) {
            lastPattern = (short)pattern[0];
            switch(pattern[0]) {
            case 1:
               System.out.println("玩家打出火箭");
               multiplier = 8;
               break;
            case 2:
               System.out.println("玩家打出炸弹");
               multiplier = 8;
               break;
            case 4:
               System.out.println("玩家打出单对");
               multiplier = 2;
               break;
            case 5:
               System.out.println("玩家打出双顺");
               multiplier = 4;
               break;
            case 6:
               System.out.println("玩家打出三张");
               multiplier = 4;
               break;
            case 7:
               System.out.println("玩家打出三带一手");
               multiplier = 4;
               break;
            case 8:
               System.out.println("玩家打出三顺");
               multiplier = 6;
               break;
            case 9:
               System.out.println("玩家打出双飞(三带一手)");
               multiplier = 6;
               break;
            case 10:
               System.out.println("玩家打出三带一");
               multiplier = 4;
               break;
            case 11:
               System.out.println("玩家打出双飞(三带一)");
               multiplier = 8;
               break;
            case 12:
               System.out.println("玩家打出单顺");
               multiplier = 2;
               break;
            case 13:
               System.out.println("玩家打出四带二（单）");
               multiplier = 8;
               break;
            case 14:
               System.out.println("玩家打出四带二（双）");
               multiplier = 8;
               break;
            default:
               multiplier = 1;
               break;
            }

            DoudizhuGame.popupRandom = false;
         }

         if (pattern[0] == 0) {
            return;
         }
      } else {
         // Following. A type 1 on the table cannot be beaten. A type 2 falls only to type 1 or to
         // a bomb with more cards, or the same count and a higher rank; for example a five-card
         // bomb of rank 0 beats a four-card bomb of rank 12.
         switch(this.game.tablePattern[0]) {
         case 1:
            return;
         case 2:
            switch(pattern[0]) {
            case 1:
               break;
            case 2:
               if (pattern[2] < this.game.tablePattern[2] || pattern[2] == this.game.tablePattern[2] && pattern[1] <= this.game.tablePattern[1]) {
                  return;
               }
               break;
            default:
               return;
            }
            break;
         default:
            // Types 1 and 2 beat any other type. Run types must match the table's type and length
            // and have a higher top rank; every other type must match the type and have a higher
            // rank.
            switch(pattern[0]) {
            case 1:
            case 2:
               break;
            case 5:
            case 8:
            case 9:
            case 11:
            case 12:
               if (pattern[0] != this.game.tablePattern[0] || pattern[2] != this.game.tablePattern[2] || pattern[1] <= this.game.tablePattern[1]) {
                  return;
               }
               break;
            default:
               if (pattern[0] != this.game.tablePattern[0] || pattern[1] <= this.game.tablePattern[1]) {
                  return;
               }
               break;
            }
         }
      }

      // Moves selected codes into selected, then compacts the hand by sliding each kept code left
      // over empty slots. With A, B, C and only A selected, A's slot becomes -1, B slides into
      // slot 0 and C into slot 1. Only codes move, and removed slots have their flag cleared.
      for(int i = 0; i < this.hand.length; ++i) {
         if (this.hand[i][1] == 1) {
            this.selected[this.selectedCount] = this.hand[i][0];
            this.hand[i][0] = -1;
            this.hand[i][1] = 0;
            ++this.selectedCount;
         } else if (i > 0) {
            for(int j = i; j > 0 && this.hand[j - 1][0] == -1; --j) {
               this.hand[j - 1][0] = this.hand[j][0];
               this.hand[j][0] = -1;
            }
         }
      }

      // A play that beat another seat. The beaten seat shows portrait state 2 only when the
      // landlord is involved, either as this seat or as the beaten seat, and gets a popup when the
      // beaten play's rank is above 7.
      if (this.game.tablePattern != null) {
         if (this.role == 0) {
            this.game.players[this.game.controlSeat].setState(2);
            if (this.game.tablePattern[1] > 7) {
               DoudizhuGame.showPopupText(skillTexts[this.game.players[this.game.controlSeat].level][2], this.game.players[this.game.controlSeat]);
            }
         } else if (this.game.controlSeat == findLandlord()) {
            this.game.players[this.game.controlSeat].setState(2);
            if (this.game.tablePattern[1] > 7) {
               DoudizhuGame.showPopupText(skillTexts[this.game.players[this.game.controlSeat].level][2], this.game.players[this.game.controlSeat]);
            }
         }

         // The beaten seat, not this one, gains energy. This is the only way energy charges here.
         if (!MainCanvas.freePlay) {
            this.game.players[this.game.controlSeat].energy = (byte)(this.game.players[this.game.controlSeat].energy + this.game.players[this.game.controlSeat].energyGain);
            if (this.game.players[this.game.controlSeat].energy > 4) {
               this.game.players[this.game.controlSeat].energy = 4;
            }
         }
      }

      // Recomputed from the same counts, so it matches the pattern that was just validated. Types
      // 1 and 2 start the game's effects 5 and 6; everything else plays sound 2.
      this.game.tablePattern = this.game.detectPattern(ranks);
      switch(this.game.tablePattern[0]) {
      case 1:
         this.game.startEffect(6);
         break;
      case 2:
         this.game.startEffect(5);
         break;
      default:
         MainCanvas.soundPlayer.play(2);
      }

      this.selected = DoudizhuGame.sortBytesByRank(this.selected, this.selectedCount);
      // The order matters. The hand size must shrink before layoutHand, and setControlSeat must
      // run before advanceTurn so that the turn moves on from the new controlling seat.
      this.handSize = (byte)(this.handSize - this.selectedCount);
      this.layoutHand(this.handSize);
      this.layoutPlayed(this.selectedCount);
      this.played = true;
      // Counts the played cards into the shared played tally, which is used later by unseenCounts.
      this.addToPlayed(ranks);
      this.game.setControlSeat(this.seatIndex);
      this.game.advanceTurn();
      this.game.sortHand(this);
      this.bid = 0;
      ++this.actionCount;
      this.game.updateMultiplier(this.game.tablePattern);
   }

   /**
    * Carries out a pattern chosen by the AI. patternCards is a per-rank count array from
    * expandPattern, and it is used up: each matched card decrements its rank, so the caller's
    * array ends at zero. Unlike playSelected, this does not advance the turn; performTurn does
    * that.
    */
   public void playPattern(byte[] patternCards) {
      ++this.actionCount;
      this.selectedCount = 0;

      // For each live card, the inner loop takes it if its rank still needs cards, so the
      // lowest-indexed cards of each rank are taken first.
      for(int i = 0; i < this.handSize; ++i) {
         for(int rank = 0; rank < patternCards.length; ++rank) {
            if (patternCards[rank] > 0 && DoudizhuGame.rankOf(this.hand[i][0]) == rank) {
               this.selected[this.selectedCount] = this.hand[i][0];
               ++this.selectedCount;
               this.hand[i][0] = -1;
               --patternCards[rank];
            }
         }
      }

      // Same left-sliding compaction as in playSelected, run over the old hand size before it is
      // reduced.
      for(int i = 0; i < this.handSize; ++i) {
         if (i > 0) {
            for(int j = i; j > 0 && this.hand[j - 1][0] == -1; --j) {
               this.hand[j - 1][0] = this.hand[j][0];
               this.hand[j][0] = -1;
            }
         }
      }

      this.handSize -= this.selectedCount;
      // The table pattern comes from the removed cards themselves, not from the chosen pattern
      // array, so detectPattern decides the type that later seats must beat.
      this.game.tablePattern = this.game.detectPattern(this.game.countRanks(this.selected, this.selectedCount));
      this.selected = DoudizhuGame.sortBytesByRank(this.selected, this.selectedCount);
      this.layoutHand(this.handSize);
      this.layoutPlayed(this.selectedCount);
      this.played = true;
      this.game.setControlSeat(this.seatIndex);
   }

   /**
    * Selects a suggested play for the human seat by setting the flag on cards whose ranks match
    * the expanded hint pattern. It does not clear existing flags; onKey calls it only when nothing
    * is selected.
    */
   public void selectHint() {
      byte[] cards = new byte[this.handSize];

      for(int i = 0; i < this.handSize; ++i) {
         cards[i] = this.hand[i][0];
      }

      // The hint uses the same strategy as the computer players, so it reflects this seat's role
      // and may be null, meaning pass.
      byte[] pattern = this.findHintPattern(this.game.countRanks(cards, this.handSize));
      if (pattern != null) {
         byte[] patternCards = this.expandPattern(pattern);

         for(int j = 0; j < this.handSize; ++j) {
            for(int i = 0; i < patternCards.length; ++i) {
               if (patternCards[i] > 0 && DoudizhuGame.rankOf(this.hand[j][0]) == i) {
                  this.hand[j][1] = 1;
                  --patternCards[i];
               }
            }
         }
      } else {
         MainCanvas.showDialog("得饶人处且饶人!", this.level);
      }

   }

   /**
    * Runs a computer seat's turn: a forced pass if stunned, an automatic skill 4 if the conditions
    * hold, otherwise a normal play or pass. The turn then advances, and applySkill handles the
    * advance itself for skill 4.
    */
   public void performTurn() {
      if (this.seatIndex != 0) {
         if (this.stunned) {
            this.stunned = false;
            this.pass();
            this.game.advanceTurn();
         } else {
            int level;
            if (this.nameId == 12) {
               // nextInt()>>>1 is never negative, so the skill level is uniform over 1 to 8 on
               // each turn for nameId 12.
               level = (DoudizhuGame.random.nextInt() >>> 1) % 8 + 1;
            } else {
               level = this.level;
            }

            // Skill 4 claims the table's cards. It fires automatically only with autoPlay, a full
            // bar, a non-empty table, this seat not being landlord, and the landlord being the
            // seat in control.
            if (this.autoPlay && this.energy >= 4 && level == 4 && this.game.controlSeat != -1 && this.role != 0) {
               if (this.game.players[this.game.controlSeat].role != 0) {
               } else {
                  this.applySkill(level);
                  return;
               }
            }

            this.playTurn();
            this.game.advanceTurn();
         }

      }
   }

   /**
    * Casts a skill at the target findSkillTarget picks. Skill 4 takes over the table play, so it
    * also counts as this seat's turn and the turn advances.
    */
   public void applySkill(int skill) {
      this.castSkill(skill, this.findSkillTarget());
      if (skill == 4) {
         this.game.advanceTurn();
      }

   }

   /**
    * Lowest rank holding exactly one card, as {3, rank}. Ranks with more cards are skipped, so
    * greedy decomposition never splits a pair or a bomb to make a single.
    */
   public byte[] findSingle(byte[] rankCounts) {
      for(int i = 0; i < rankCounts.length; ++i) {
         if (rankCounts[i] == 1) {
            return new byte[]{3, (byte)i};
         }
      }

      return null;
   }

   /**
    * Lowest rank holding exactly two cards, as {4, rank}. Ranks 13 and 14 also count.
    */
   public byte[] findPair(byte[] rankCounts) {
      for(int i = 0; i < rankCounts.length; ++i) {
         if (rankCounts[i] == 2) {
            return new byte[]{4, (byte)i};
         }
      }

      return null;
   }

   /**
    * Lowest rank holding exactly three cards, as {6, rank}.
    */
   public byte[] findTriple(byte[] rankCounts) {
      for(int i = 0; i < rankCounts.length; ++i) {
         if (rankCounts[i] == 3) {
            return new byte[]{6, (byte)i};
         }
      }

      return null;
   }

   /**
    * Lowest exact triple plus the lowest pair that isLoosePair allows, as {7, triple, pair}. A
    * pair taken from a pair run is not allowed. The kicker can never be the triple's own rank,
    * because that rank holds three cards.
    */
   public byte[] findTripleWithPair(byte[] rankCounts) {
      byte triplePos = -1;

      int pairPos;
      for(pairPos = 0; pairPos < rankCounts.length; ++pairPos) {
         if (rankCounts[pairPos] == 3) {
            triplePos = (byte)pairPos;
            break;
         }
      }

      if (triplePos >= 0) {
         pairPos = -1;

         for(int i = 0; i < rankCounts.length; ++i) {
            if (this.isLoosePair(rankCounts, i)) {
               pairPos = (byte)i;
               break;
            }
         }

         if (pairPos >= 0) {
            return new byte[]{7, triplePos, (byte)pairPos};
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Lowest exact triple plus the lowest singleton below rank 12, as {10, triple, single}. Null if
    * either part is missing.
    */
   public byte[] findTripleWithSingle(byte[] rankCounts) {
      byte triplePos = -1;

      int singlePos;
      for(singlePos = 0; singlePos < rankCounts.length; ++singlePos) {
         if (rankCounts[singlePos] == 3) {
            triplePos = (byte)singlePos;
            break;
         }
      }

      if (triplePos >= 0) {
         singlePos = -1;

         for(int i = 0; i < rankCounts.length; ++i) {
            if (rankCounts[i] == 1 && i < 12) {
               singlePos = (byte)i;
               break;
            }
         }

         if (singlePos >= 0) {
            return new byte[]{10, triplePos, (byte)singlePos};
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Lowest rank with four or more cards, as {2, rank, count}. The count is kept because bombs
    * compare by size first.
    */
   public byte[] findBomb(byte[] rankCounts) {
      for(int i = 0; i < rankCounts.length; ++i) {
         if (rankCounts[i] >= 4) {
            return new byte[]{2, (byte)i, rankCounts[i]};
         }
      }

      return null;
   }

   /**
    * Lowest exact four of a kind plus the two lowest singleton ranks of any rank, as {13, quad, 4,
    * s1, s2}.
    */
   public byte[] findQuadWithTwoSingles(byte[] rankCounts) {
      byte quadPos = -1;
      byte[] singleCards = new byte[15];
      byte singleCount = 0;

      int i;
      for(i = 0; i < rankCounts.length; ++i) {
         if (rankCounts[i] == 4) {
            quadPos = (byte)i;
            break;
         }
      }

      if (quadPos < 0) {
         return null;
      } else {
         for(i = 0; i < rankCounts.length; ++i) {
            if (rankCounts[i] == 1) {
               singleCards[singleCount] = (byte)i;
               ++singleCount;
            }
         }

         if (singleCount < 2) {
            return null;
         } else {
            byte[] result = new byte[5];
            result[0] = 13;
            result[1] = quadPos;
            result[2] = 4;

            for(i = 0; i < 2; ++i) {
               result[3 + i] = singleCards[i];
            }

            return result;
         }
      }
   }

   /**
    * Lowest exact four of a kind plus the two lowest loose pairs, as {14, quad, 4, p1, p2}. Ranks
    * 12 to 14 never count as loose pairs.
    */
   public byte[] findQuadWithTwoPairs(byte[] rankCounts) {
      byte quadPos = -1;
      byte[] pairCards = new byte[15];
      byte pairCount = 0;

      int i;
      for(i = 0; i < rankCounts.length; ++i) {
         if (rankCounts[i] == 4) {
            quadPos = (byte)i;
            break;
         }
      }

      if (quadPos < 0) {
         return null;
      } else {
         for(i = 0; i < rankCounts.length; ++i) {
            if (this.isLoosePair(rankCounts, i)) {
               pairCards[pairCount] = (byte)i;
               ++pairCount;
            }
         }

         if (pairCount < 2) {
            return null;
         } else {
            byte[] result = new byte[5];
            result[0] = 14;
            result[1] = quadPos;
            result[2] = 4;

            for(i = 0; i < 2; ++i) {
               result[3 + i] = pairCards[i];
            }

            return result;
         }
      }
   }

   /**
    * With three seats the two top ranks must each appear once; otherwise each must appear twice.
    * The result {1} carries no rank.
    */
   public byte[] findRocket(byte[] rankCounts) {
      if (playerCount == 3) {
         if (rankCounts[13] == 1 && rankCounts[14] == 1) {
            return new byte[]{1};
         }
      } else if (rankCounts[13] == 2 && rankCounts[14] == 2) {
         return new byte[]{1};
      }

      return null;
   }

   /**
    * First run of three or more consecutive ranks below 12 each holding exactly two cards, as {5,
    * top rank, length}. With pairs at ranks 2, 3 and 4 and a single at 5, the result is {5, 4, 3}.
    * Shorter runs are discarded and the scan goes on.
    */
   public byte[] findPairRun(byte[] rankCounts) {
      byte lastPairRank = 0;
      byte runLength = 0;

      for(int i = 0; i < 12; ++i) {
         if (rankCounts[i] == 2) {
            lastPairRank = (byte)i;
            ++runLength;
         } else {
            if (runLength > 2) {
               break;
            }

            if (runLength > 0) {
               runLength = 0;
            }
         }
      }

      if (runLength < 3) {
         return null;
      } else {
         return new byte[]{5, lastPairRank, runLength};
      }
   }

   /**
    * First run of five or more ranks below 12, each holding one card or a loose pair, as {12, top
    * rank, length}. Triples and pairs that belong to pair runs break the run.
    */
   public byte[] findStraight(byte[] rankCounts) {
      byte lastRank = 0;
      byte runLength = 0;

      for(int i = 0; i < 12; ++i) {
         if (rankCounts[i] == 1 || this.isLoosePair(rankCounts, i)) {
            lastRank = (byte)i;
            ++runLength;
         } else {
            if (runLength > 4) {
               break;
            }

            if (runLength > 0) {
               runLength = 0;
            }
         }
      }

      if (runLength < 5) {
         return null;
      } else {
         return new byte[]{12, lastRank, runLength};
      }
   }

   /**
    * First run of two or more consecutive exact triples below rank 12, as {8, top rank, length}.
    * Any other count ends a short run.
    */
   public byte[] findTripleChain(byte[] rankCounts) {
      byte lastTripleRank = 0;
      byte runLength = 0;

      for(int i = 0; i < 12; ++i) {
         if (rankCounts[i] == 3) {
            lastTripleRank = (byte)i;
            ++runLength;
         } else {
            if (runLength > 1) {
               break;
            }

            runLength = 0;
         }
      }

      if (runLength <= 1) {
         return null;
      } else {
         return new byte[]{8, lastTripleRank, runLength};
      }
   }

   /**
    * Triple chain, as in findTripleChain, plus one singleton below rank 12 per triple, lowest
    * first. Example: triples at ranks 4 and 5 with singles at 0, 2 and 9 give {11, 5, 2, 0, 2}.
    */
   public byte[] findAirplaneWithSingles(byte[] rankCounts) {
      byte lastTripleRank = 0;
      byte runLength = 0;
      byte[] singleCards = new byte[15];
      byte singleCount = 0;

      int i;
      for(i = 0; i < 12; ++i) {
         if (rankCounts[i] == 3) {
            lastTripleRank = (byte)i;
            ++runLength;
         } else {
            if (runLength > 1) {
               break;
            }

            if (runLength > 0) {
               runLength = 0;
            }
         }
      }

      if (runLength != 0 && runLength != 1) {
         for(i = 0; i < rankCounts.length; ++i) {
            if (rankCounts[i] == 1 && i < 12) {
               singleCards[singleCount] = (byte)i;
               ++singleCount;
            }
         }

         // Too few singletons means no result; a shorter chain is not tried.
         if (singleCount < runLength) {
            return null;
         } else {
            byte[] result = new byte[3 + runLength];
            result[0] = 11;
            result[1] = lastTripleRank;
            result[2] = runLength;

            for(i = 0; i < runLength; ++i) {
               result[3 + i] = singleCards[i];
            }

            return result;
         }
      } else {
         return null;
      }
   }

   /**
    * Triple chain plus one loose pair per triple, lowest first, as {9, top rank, length, pair
    * ranks...}.
    */
   public byte[] findAirplaneWithPairs(byte[] rankCounts) {
      byte lastTripleRank = 0;
      byte runLength = 0;
      byte[] pairCards = new byte[15];
      byte pairCount = 0;

      int i;
      for(i = 0; i < 12; ++i) {
         if (rankCounts[i] == 3) {
            lastTripleRank = (byte)i;
            ++runLength;
         } else {
            if (runLength > 1) {
               break;
            }

            if (runLength > 0) {
               runLength = 0;
            }
         }
      }

      if (runLength != 0 && runLength != 1) {
         for(i = 0; i < rankCounts.length; ++i) {
            if (this.isLoosePair(rankCounts, i)) {
               pairCards[pairCount] = (byte)i;
               ++pairCount;
            }
         }

         if (pairCount < runLength) {
            return null;
         } else {
            byte[] result = new byte[3 + runLength];
            result[0] = 9;
            result[1] = lastTripleRank;
            result[2] = runLength;

            for(i = 0; i < runLength; ++i) {
               result[3 + i] = pairCards[i];
            }

            return result;
         }
      } else {
         return null;
      }
   }

   /**
    * A rank counts as a loose pair when it holds exactly two cards and is not part of a pair run.
    * The default branch rejects the rank if any three-rank window containing it, ending at
    * rank-1+1 or starting at rank-2 or rank, has all three ranks at exactly two. For example, with
    * pairs at 4, 5 and 6, rank 5 is not loose. Ranks near the ends use their own checks, and ranks
    * 12 to 14 are never loose.
    */
   public boolean isLoosePair(byte[] countByRank, int rank) {
      if (countByRank[rank] != 2) {
         return false;
      } else {
         switch(rank) {
         case 0:
            return countByRank[1] != 2 || countByRank[2] != 2;
         case 1:
            return (countByRank[3] != 2 || countByRank[4] != 2) && (countByRank[1] != 2 || countByRank[3] != 2);
         case 10:
            return (countByRank[9] != 2 || countByRank[11] != 2) && (countByRank[8] != 2 || countByRank[9] != 2);
         case 11:
            return countByRank[9] != 2 || countByRank[10] != 2;
         case 12:
         case 13:
         case 14:
            return false;
         default:
            return (countByRank[rank - 1] != 2 || countByRank[rank - 2] != 2) && (countByRank[rank - 1] != 2 || countByRank[rank + 1] != 2) && (countByRank[rank + 1] != 2 || countByRank[rank + 2] != 2);
         }
      }
   }

   /**
    * Turns a pattern array back into per-rank card counts, the reverse of the find methods. Runs
    * fill length ranks downward from the top rank, so {12, 6, 5} puts one card at each of ranks 2
    * to 6.
    */
   public byte[] expandPattern(byte[] pattern) {
      byte[] expanded = new byte[15];
      int i;
      switch(pattern[0]) {
      case 1:
         if (playerCount == 3) {
            expanded[13] = 1;
            expanded[14] = 1;
         } else {
            expanded[13] = 2;
            expanded[14] = 2;
         }
         break;
      case 2:
         // A bomb takes its card count from element 2, so five- and six-card bombs expand
         // correctly.
         expanded[pattern[1]] = pattern[2];
         break;
      case 3:
         expanded[pattern[1]] = 1;
         break;
      case 4:
         expanded[pattern[1]] = 2;
         break;
      case 5:
         for(i = pattern[1]; i > pattern[1] - pattern[2]; --i) {
            expanded[i] = 2;
         }
         break;
      case 6:
         expanded[pattern[1]] = 3;
         break;
      case 7:
         expanded[pattern[1]] = 3;
         expanded[pattern[2]] = 2;
         break;
      case 8:
         for(i = pattern[1]; i > pattern[1] - pattern[2]; --i) {
            expanded[i] = 3;
         }
         break;
      case 9:
         for(i = pattern[1]; i > pattern[1] - pattern[2]; --i) {
            expanded[i] = 3;
         }

         for(i = 3; i < pattern.length; ++i) {
            expanded[pattern[i]] = 2;
         }
         break;
      case 10:
         expanded[pattern[1]] = 3;
         expanded[pattern[2]] = 1;
         break;
      case 11:
         for(i = pattern[1]; i > pattern[1] - pattern[2]; --i) {
            expanded[i] = 3;
         }

         for(i = 3; i < pattern.length; ++i) {
            expanded[pattern[i]] = 1;
         }
         break;
      case 12:
         for(i = pattern[1]; i > pattern[1] - pattern[2]; --i) {
            expanded[i] = 1;
         }
         break;
      case 13:
         expanded[pattern[1]] = 4;

         for(i = 3; i < pattern.length; ++i) {
            expanded[pattern[i]] = 1;
         }
         break;
      case 14:
         expanded[pattern[1]] = 4;

         for(i = 3; i < pattern.length; ++i) {
            expanded[pattern[i]] = 2;
         }
      }

      return expanded;
   }

   /**
    * Greedy decomposition. It repeatedly takes the first pattern in findPattern's priority order
    * and removes it, adding one to moveCount per pattern. Callers must zero moveCount first. The
    * recursion ends when findPattern finds nothing, which for non-negative counts happens only
    * once every rank is empty.
    */
   public void countMoves(byte[] rankCounts) {
      byte[] pattern = this.findPattern(rankCounts);
      if (pattern == null) {
         return;
      }

      ++this.moveCount;
      this.countMoves(this.removePattern(rankCounts, pattern));
   }

   /**
    * Priority order: rocket; with three seats, quad with singles then quad with pairs; bomb; with
    * three seats, straight then airplane with singles; airplane with pairs; triple chain; pair
    * run; with three seats, triple with single; triple with pair; triple; pair; single. The
    * exact-count finders cover every count from 1 to 3, and bombs cover more, so null means the
    * counts are all zero.
    */
   public byte[] findPattern(byte[] rankCounts) {
      byte[] pattern = this.findRocket(rankCounts);
      if (pattern != null) {
         return pattern;
      } else {
         if (playerCount == 3) {
            pattern = this.findQuadWithTwoSingles(rankCounts);
            if (pattern != null) {
               return pattern;
            }

            pattern = this.findQuadWithTwoPairs(rankCounts);
            if (pattern != null) {
               return pattern;
            }
         }

         pattern = this.findBomb(rankCounts);
         if (pattern != null) {
            return pattern;
         } else {
            if (playerCount == 3) {
               pattern = this.findStraight(rankCounts);
               if (pattern != null) {
                  return pattern;
               }
            }

            if (playerCount == 3) {
               pattern = this.findAirplaneWithSingles(rankCounts);
               if (pattern != null) {
                  return pattern;
               }
            }

            pattern = this.findAirplaneWithPairs(rankCounts);
            if (pattern != null) {
               return pattern;
            } else {
               pattern = this.findTripleChain(rankCounts);
               if (pattern != null) {
                  return pattern;
               } else {
                  pattern = this.findPairRun(rankCounts);
                  if (pattern != null) {
                     return pattern;
                  } else {
                     if (playerCount == 3) {
                        pattern = this.findTripleWithSingle(rankCounts);
                        if (pattern != null) {
                           return pattern;
                        }
                     }

                     pattern = this.findTripleWithPair(rankCounts);
                     if (pattern != null) {
                        return pattern;
                     } else {
                        pattern = this.findTriple(rankCounts);
                        if (pattern != null) {
                           return pattern;
                        } else {
                           pattern = this.findPair(rankCounts);
                           if (pattern != null) {
                              return pattern;
                           } else {
                              pattern = this.findSingle(rankCounts);
                              return pattern;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Returns a new count array with the pattern's cards subtracted; the input is left untouched. A
    * null pattern gives a plain copy, which collectPatterns uses for that purpose.
    */
   public byte[] removePattern(byte[] rankCounts, byte[] pattern) {
      byte[] remaining = new byte[rankCounts.length];

      for(int i = 0; i < rankCounts.length; ++i) {
         remaining[i] = rankCounts[i];
      }

      if (pattern == null) {
         return remaining;
      } else {
         int i;
         switch(pattern[0]) {
         case 1:
            // A rocket clears both top ranks completely, whether they held one card each or two.
            remaining[13] = 0;
            remaining[14] = 0;
            break;
         case 2:
            remaining[pattern[1]] = (byte)(remaining[pattern[1]] - pattern[2]);
            break;
         case 3:
            --remaining[pattern[1]];
            break;
         case 4:
            remaining[pattern[1]] = (byte)(remaining[pattern[1]] - 2);
            break;
         case 5:
            for(i = pattern[1]; i > pattern[1] - pattern[2]; --i) {
               remaining[i] = (byte)(remaining[i] - 2);
            }
            break;
         case 6:
            remaining[pattern[1]] = (byte)(remaining[pattern[1]] - 3);
            break;
         case 7:
            remaining[pattern[1]] = (byte)(remaining[pattern[1]] - 3);
            remaining[pattern[2]] = (byte)(remaining[pattern[2]] - 2);
            break;
         case 8:
            for(i = pattern[1]; i > pattern[1] - pattern[2]; --i) {
               remaining[i] = (byte)(remaining[i] - 3);
            }
            break;
         case 9:
            for(i = pattern[1]; i > pattern[1] - pattern[2]; --i) {
               remaining[i] = (byte)(remaining[i] - 3);
            }

            for(i = 3; i < pattern.length; ++i) {
               remaining[pattern[i]] = (byte)(remaining[pattern[i]] - 2);
            }
            break;
         case 10:
            remaining[pattern[1]] = (byte)(remaining[pattern[1]] - 3);
            --remaining[pattern[2]];
            break;
         case 11:
            for(i = pattern[1]; i > pattern[1] - pattern[2]; --i) {
               remaining[i] = (byte)(remaining[i] - 3);
            }

            for(i = 3; i < pattern.length; ++i) {
               --remaining[pattern[i]];
            }
            break;
         case 12:
            for(i = pattern[1]; i > pattern[1] - pattern[2]; --i) {
               --remaining[i];
            }
            break;
         case 13:
            remaining[pattern[1]] = (byte)(remaining[pattern[1]] - 4);

            for(i = 3; i < pattern.length; ++i) {
               --remaining[pattern[i]];
            }
            break;
         case 14:
            remaining[pattern[1]] = (byte)(remaining[pattern[1]] - 4);

            for(i = 3; i < pattern.length; ++i) {
               remaining[pattern[i]] = (byte)(remaining[pattern[i]] - 2);
            }
         }

         return remaining;
      }
   }

   // Toggles the selection of the topmost card under the given point.
   public void toggleCardAt(int x, int y) {
      for(int i = 0; i < this.handSize; ++i) {
         // Cards after the eleventh sit in the second row, so j restarts from 0 there and the x
         // and y origin switches to extraX and extraY.
         int j = i < 11 ? i : i - 11;
         // Each card's hit box is 20x28 with its bottom edge at the row's y. A selected card is
         // raised 5 px, so its box moves with it. The first hit in index order wins, and only that
         // card toggles.
         if (GameGraphics.inRect(x, y, (i < 11 ? this.baseX : this.extraX) + j * this.stepX, (i < 11 ? this.baseY : this.extraY) + j * this.stepY - this.hand[i][1] * 5 - 28, 20, 28)) {
            this.hand[i][1] = (byte)(1 - this.hand[i][1]);
            break;
         }
      }

   }

   /**
    * Handles one key event for the human seat: the soft keys leave the round or open the menu, OK
    * and 5 play or pass, the arrows move the cursor and set or clear a selection, star casts a
    * skill, and 0 asks for a hint or clears the selection.
    */
   public void onKey(int event) {
      switch(event) {
      case MainCanvas.keyRightSoft:
         this.game.setPhase(DoudizhuGame.PHASE_RESULT);
         break;
      case MainCanvas.keyLeftSoft:
         MainCanvas.setState(MainCanvas.stateGameMenu);
         break;
      case MainCanvas.keyOk:
      case MainCanvas.key5:
         // No selection means pass, which is allowed only when the table holds a play; the lead
         // cannot be passed.
         if (this.noCardSelected()) {
            if (this.game.tablePattern != null) {
               this.played = true;
               this.selectedCount = 0;
               this.game.clearSelections(this);
               this.game.advanceTurn();
            } else {
               MainCanvas.showDialog("", this.level);
            }
         } else if (this.stunned) {
            MainCanvas.showDialog("异常状态下只能过牌", this.level);
         } else {
            this.playSelected();
            // playSelected leaves selectedCount at 0 only when it rejected the selection, so that
            // is the signal to show the rejection dialog.
            if (this.selectedCount == 0) {
               MainCanvas.showDialog("", this.level);
            }
         }
         break;
      case MainCanvas.keyRight:
      case MainCanvas.key6:
         ++this.cursor;
         if (this.cursor >= this.handSize) {
            this.cursor = 0;
         }

         MainCanvas.soundPlayer.play(3);
         break;
      case MainCanvas.keyLeft:
      case MainCanvas.key4:
         --this.cursor;
         if (this.cursor < 0) {
            this.cursor = this.handSize - 1;
         }

         MainCanvas.soundPlayer.play(3);
         break;
      case MainCanvas.keyDown:
      case MainCanvas.key8:
         this.hand[this.cursor][1] = 0;
         break;
      case MainCanvas.keyUp:
      case MainCanvas.key2:
         this.hand[this.cursor][1] = 1;
         break;
      case MainCanvas.KEY_STAR:
         if (MainCanvas.freePlay) {
            return;
         }

         // A skill needs a full bar of 4. This seat casts its own level as the skill number.
         if (this.energy < 4) {
            return;
         }

         if (this.stunned) {
            MainCanvas.showDialog("异常状态下只能过牌", this.level);
            return;
         }

         this.applySkill(this.level);
         break;
      case MainCanvas.key0:
         if (this.stunned) {
            MainCanvas.showDialog("异常状态下只能过牌", this.level);
            return;
         }

         // With nothing selected, key 0 asks for a hint; otherwise it clears every selection.
         if (this.noCardSelected()) {
            this.selectHint();
         } else {
            this.game.clearSelections(this);
         }
      }

   }

   /**
    * True when no live card has its selection flag set. An empty hand also gives true.
    */
   public boolean noCardSelected() {
      for(int i = 0; i < this.handSize; ++i) {
         if (this.hand[i][1] == 1) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns true with the given percent probability, after clamping it to 0 to 100. The >>>1
    * shift keeps the random value non-negative before the modulo, so chance(100) is always true
    * and chance(0) never is.
    */
   public static boolean chance(int probability) {
      if (probability > 100) {
         probability = 100;
      }

      if (probability < 0) {
         probability = 0;
      }

      return (DoudizhuGame.random.nextInt() >>> 1) % 100 < probability;
   }

   /**
    * Chooses this computer seat's bid and reports it through game.onBid; 0 is a pass. With three
    * seats, fewer moves means a stronger hand and a higher bid. With four, the decision rests on
    * how many bombs the hand holds.
    */
   public void aiPlayTurn() {
      if (this.seatIndex != 0) {
         byte[] handRanks = new byte[this.handSize];

         for(int i = 0; i < this.handSize; ++i) {
            handRanks[i] = this.hand[i][0];
         }

         byte[] handPattern = this.game.countRanks(handRanks, this.handSize);
         if (playerCount == 3) {
            this.moveCount = 0;
            this.countMoves(handPattern);
            // Under 7 moves bids 3. From 7 to 9 moves it bids 2, or, if the current bid is already
            // 2, it flips a coin between 3 and passing. From 10 to 13 moves it bids 1 on an empty
            // bid, flips a coin for 2 against a bid of 1, and otherwise passes. 14 or more moves
            // always passes.
            if (this.moveCount < 7) {
               this.game.onBid(this.seatIndex, 3);
            } else if (this.moveCount >= 7 && this.moveCount < 10) {
               if (DoudizhuGame.bidLevel == 2) {
                  if (chance(50)) {
                     this.game.onBid(this.seatIndex, 3);
                  } else {
                     this.game.onBid(this.seatIndex, 0);
                  }
               } else {
                  this.game.onBid(this.seatIndex, 2);
               }
            } else if (this.moveCount >= 10 && this.moveCount < 14) {
               if (DoudizhuGame.bidLevel == 1) {
                  if (chance(50)) {
                     this.game.onBid(this.seatIndex, 2);
                  } else {
                     this.game.onBid(this.seatIndex, 0);
                  }
               } else if (DoudizhuGame.bidLevel == 0) {
                  this.game.onBid(this.seatIndex, 1);
               } else {
                  this.game.onBid(this.seatIndex, 0);
               }
            } else {
               this.game.onBid(this.seatIndex, 0);
            }
         } else {
            // Four seats: one bid level above the current bid, but at least 1, 2 or 3 for zero,
            // one or two-plus bombs, taken with 25%, 50% and 100% chance. Example: a current bid
            // of 2 with one bomb bids 3 half the time.
            byte[][] bombs = this.findBombs(handPattern);
            if (bombs == null) {
               if (chance(25)) {
                  this.game.onBid(this.seatIndex, Math.max(1, DoudizhuGame.bidLevel + 1));
               } else {
                  this.game.onBid(this.seatIndex, 0);
               }
            } else if (bombs.length == 1) {
               if (chance(50)) {
                  this.game.onBid(this.seatIndex, Math.max(2, DoudizhuGame.bidLevel + 1));
               } else {
                  this.game.onBid(this.seatIndex, 0);
               }
            } else if (bombs.length >= 2) {
               if (chance(100)) {
                  this.game.onBid(this.seatIndex, Math.max(3, DoudizhuGame.bidLevel + 1));
               } else {
                  this.game.onBid(this.seatIndex, 0);
               }
            } else {
               this.game.onBid(this.seatIndex, 0);
            }
         }

      }
   }

   /**
    * Makes a computer seat's play, or a pass when the strategy returns null. Effects and popups
    * are chosen by pattern type and by whether the seat is leading, and the beaten seat is charged
    * with energy just as in playSelected.
    */
   public void playTurn() {
      byte[] handRanks = new byte[this.handSize];

      for(int i = 0; i < this.handSize; ++i) {
         handRanks[i] = this.hand[i][0];
      }

      byte[] pattern = this.findHintPattern(this.game.countRanks(handRanks, this.handSize));
      if (pattern != null) {
         switch(pattern[0]) {
         case 1:
            this.game.startEffect(6);
            break;
         case 2:
            this.game.startEffect(5);
            break;
         default:
            break;
         }

         if (this.game.tablePattern == null) {
            switch(pattern[0]) {
            case 1:
               DoudizhuGame.showPopupText("", this);
               break;
            case 2:
               DoudizhuGame.showPopupText("扔个炸弹玩玩", this);
               break;
            case 5:
               DoudizhuGame.showPopupText("", this);
               break;
            case 8:
               DoudizhuGame.showPopupText("", this);
               break;
            case 9:
            case 11:
               DoudizhuGame.showPopupText("", this);
               break;
            case 13:
            case 14:
               DoudizhuGame.showPopupText("", this);
               break;
            default:
               // Single-type leads show the level's lead line only when the rank is above 7.
               if (pattern[1] > 7) {
                  DoudizhuGame.showPopupText(skillTexts[this.level][0], this);
               }
               break;
            }
         } else {
            switch(pattern[0]) {
            case 1:
               DoudizhuGame.showPopupText("", this);
               break;
            case 2:
               switch(this.game.tablePattern[0]) {
               case 2:
                  DoudizhuGame.showPopupText("", this);
                  break;
               case 13:
               case 14:
                  DoudizhuGame.showPopupText("", this);
                  break;
               default:
                  DoudizhuGame.showPopupText("", this);
               }
               break;
            default:
               if (pattern[1] > 7) {
                  DoudizhuGame.showPopupText(skillTexts[this.level][1], this);
               }
            }

            // As in playSelected, the face changes only when the landlord is involved. Here this
            // seat also shows state 1.
            if (this.role == 0) {
               this.setState(1);
               this.game.players[this.game.controlSeat].setState(2);
               if (this.game.tablePattern[1] > 7) {
                  DoudizhuGame.showPopupText(skillTexts[this.game.players[this.game.controlSeat].level][2], this.game.players[this.game.controlSeat]);
               }
            } else if (this.game.controlSeat == findLandlord()) {
               this.setState(1);
               this.game.players[this.game.controlSeat].setState(2);
               if (this.game.tablePattern[1] > 7) {
                  DoudizhuGame.showPopupText(skillTexts[this.game.players[this.game.controlSeat].level][2], this.game.players[this.game.controlSeat]);
               }
            }

            if (!MainCanvas.freePlay) {
               this.game.players[this.game.controlSeat].energy = (byte)(this.game.players[this.game.controlSeat].energy + this.game.players[this.game.controlSeat].energyGain);
               if (this.game.players[this.game.controlSeat].energy > 4) {
                  this.game.players[this.game.controlSeat].energy = 4;
               }
            }
         }

         byte[] patternCards = this.expandPattern(pattern);
         // addToPlayed must come before playPattern, because playPattern uses up patternCards down
         // to zero and would leave nothing to count.
         this.addToPlayed(patternCards);
         this.playPattern(patternCards);
         this.game.updateMultiplier(pattern);
         this.game.sortHand(this);
      } else {
         this.pass();
      }
   }

   /**
    * Records a pass. Nothing goes to the table and the seat is marked as having acted. The
    * portrait shows state 2 when this seat is landlord or the landlord holds control.
    */
   public void pass() {
      DoudizhuGame.showPopupText("", this);
      this.selectedCount = 0;
      this.played = true;
      if (this.role == 0) {
         this.setState(2);
      } else if (this.game.controlSeat == findLandlord()) {
         this.setState(2);
      }

   }

   /**
    * Applies skill 1 to 9 from this seat to the target seat, showing a tip for each outcome. The
    * energy bar resets afterwards in every case, including failures and unknown skill numbers.
    */
   public void castSkill(int skill, int target) {
      switch(skill) {
      case 1: {
         // Skill 1 discards this seat's lowest-rank card, but fails when only one card is left,
         // because removeCard never empties a hand.
         int card = this.findFirstCard();
         if (this.handSize <= 1) {
            this.game.showTip(playerNames[this.nameId] + "使用技能失败", -1, -1);
            break;
         }

         this.removeCard(card);
         this.game.showTip(playerNames[this.nameId] + "", card, 2);
         break;
      }
      case 2: {
         byte card = (byte)this.findFirstCard();
         // Skill 2 hands this seat's lowest-rank card to the target. The target needs room below
         // 33 cards, and this seat must keep at least one card.
         if (this.handSize > 1 && this.game.players[target].handSize < 33) {
            this.removeCard(card);
            this.game.players[target].addCard(card);
            this.game.showTip(playerNames[this.nameId] + "" + playerNames[this.game.players[target].nameId], card, 1);
            break;
         }

         this.game.showTip(playerNames[this.nameId] + "使用技能失败", -1, -1);
         break;
      }
      case 3:
         this.game.players[target].stunned = true;
         this.game.showTip(playerNames[this.nameId] + "" + playerNames[this.game.players[target].nameId] + "侃的昏睡过去", -1, 0);
         DoudizhuGame.showPopupText("子曾经曰过。。。", this);
         break;
      case 4:
         // Skill 4 copies the controlling seat's last played cards as this seat's own and takes
         // control. tablePattern is left as it is, so the next seat must beat the same play.
         this.selectedCount = this.game.players[this.game.controlSeat].selectedCount;

         for(int i = 0; i < this.selectedCount; ++i) {
            this.selected[i] = this.game.players[this.game.controlSeat].selected[i];
         }

         this.layoutPlayed(this.selectedCount);
         this.game.players[this.game.controlSeat].played = false;
         this.played = true;
         this.game.setControlSeat(this.seatIndex);
         this.game.showTip(playerNames[this.nameId] + "将桌上的牌面归为己有", -1, 3);
         DoudizhuGame.showPopupText("据我推断，事实本应如此", this);
         break;
      case 5:
         this.game.players[target].stunned = true;
         this.game.players[target].energy = 0;
         this.game.showTip(playerNames[this.nameId] + "" + playerNames[this.game.players[target].nameId] + "", -1, 0);
         DoudizhuGame.showPopupText("小心我抓你去衙门", this);
         break;
      case 6: {
         // Skill 6 removes one card of the target's most common rank. Skill 8, further down,
         // instead moves the target's highest card into this hand.
         byte card = (byte)this.game.players[target].findMostCommonCard();
         if (this.game.players[target].handSize <= 1) {
            this.game.showTip(playerNames[this.nameId] + "使用技能失败", -1, -1);
            break;
         }

         this.game.players[target].removeCard(card);
         this.game.showTip(playerNames[this.game.players[target].nameId] + "", card, 3);
         break;
      }
      case 7:
         // Skill 7 from the landlord stuns every other seat; from any other seat it stuns only the
         // landlord.
         if (this.role == 0) {
            for(int i = 0; i < this.game.players.length; ++i) {
               if (i != this.seatIndex) {
                  this.game.players[i].stunned = true;
               }
            }
         } else {
            this.game.players[findLandlord()].stunned = true;
         }

         this.game.showTip(playerNames[this.nameId] + "使对方全体不能动弹", -1, 2);
         break;
      case 8: {
         byte card = (byte)this.game.players[target].findHighestCard();
         if (this.game.players[target].handSize <= 1) {
            this.game.showTip(playerNames[this.nameId] + "使用技能失败", -1, -1);
            break;
         }

         this.game.players[target].removeCard(card);
         this.addCard(card);
         this.game.showTip(playerNames[this.nameId] + "" + playerNames[this.game.players[target].nameId] + "", card, 1);
         break;
      }
      case 9:
         this.game.clearTurnState();
         this.game.showTip(playerNames[this.nameId] + "", -1, 4);
         break;
      default:
         break;
      }

      this.energy = 0;
   }

   /**
    * The landlord aims at seat 0, or at seat 1 when it is seat 0 itself. Every other role aims at
    * the landlord.
    */
   public int findSkillTarget() {
      if (this.role == 0) {
         return this.seatIndex != 0 ? 0 : 1;
      } else {
         return findLandlord();
      }
   }

   /**
    * Returns the code of a card of the lowest rank in hand, or -1 for an empty hand. It goes
    * through the rank counts and then finds the first card of that rank.
    */
   public int findFirstCard() {
      byte[] handRanks = new byte[this.handSize];

      for(int i = 0; i < this.handSize; ++i) {
         handRanks[i] = this.hand[i][0];
      }

      byte[] rankCounts = this.game.countRanks(handRanks, this.handSize);

      for(int rank = 0; rank < rankCounts.length; ++rank) {
         if (rankCounts[rank] > 0) {
            for(int i = 0; i < this.handSize; ++i) {
               if (DoudizhuGame.rankOf(this.hand[i][0]) == rank) {
                  return this.hand[i][0];
               }
            }
         }
      }

      return -1;
   }

   /**
    * Same as findFirstCard but scans from rank 14 down, so it returns a card of the highest rank
    * present.
    */
   public int findHighestCard() {
      byte[] handRanks = new byte[this.handSize];

      for(int i = 0; i < this.handSize; ++i) {
         handRanks[i] = this.hand[i][0];
      }

      byte[] rankCounts = this.game.countRanks(handRanks, this.handSize);

      for(int rank = 14; rank >= 0; --rank) {
         if (rankCounts[rank] > 0) {
            for(int i = 0; i < this.handSize; ++i) {
               if (DoudizhuGame.rankOf(this.hand[i][0]) == rank) {
                  return this.hand[i][0];
               }
            }
         }
      }

      return -1;
   }

   /**
    * The comparison uses >=, so among equally common ranks the highest wins. With three cards each
    * at ranks 3 and 9, a rank-9 card is returned. An empty hand returns -1.
    */
   public int findMostCommonCard() {
      byte[] handRanks = new byte[this.handSize];

      for(int i = 0; i < this.handSize; ++i) {
         handRanks[i] = this.hand[i][0];
      }

      byte[] rankCounts = this.game.countRanks(handRanks, this.handSize);
      int bestRank = -1;
      byte bestCount = 0;

      for(int i = 0; i < rankCounts.length; ++i) {
         if (rankCounts[i] >= bestCount) {
            bestCount = rankCounts[i];
            bestRank = i;
         }
      }

      for(int i = 0; i < this.handSize; ++i) {
         if (DoudizhuGame.rankOf(this.hand[i][0]) == bestRank) {
            return this.hand[i][0];
         }
      }

      return -1;
   }

   /**
    * Removes the first card with this code by sliding later codes left, then relays out and
    * re-sorts the hand. It is a no-op for -1 or when one card or fewer remains, so a hand never
    * drops to zero here.
    */
   public void removeCard(int value) {
      if (value == -1) {
         return;
      }

      if (this.handSize <= 1) {
         return;
      }

      for(int i = 0; i < this.handSize; ++i) {
         if (this.hand[i][0] == value) {
            while(i < this.handSize - 1) {
               this.hand[i][0] = this.hand[i + 1][0];
               ++i;
            }
            break;
         }
      }

      --this.handSize;
      this.layoutHand(this.handSize);
      this.game.sortHand(this);
   }

   /**
    * Appends a card with its selection flag set, then relays out and re-sorts. It is a no-op for
    * -1 or a full 33-card hand.
    */
   public void addCard(int value) {
      if (value == -1) {
         return;
      }

      if (this.handSize >= 33) {
         return;
      }

      this.hand[this.handSize][0] = (byte)value;
      this.hand[this.handSize][1] = 1;
      ++this.handSize;
      this.layoutHand(this.handSize);
      this.game.sortHand(this);
   }

   /**
    * patternCards must be a 15-entry per-rank count array; playSelected passes its selection
    * counts and playTurn passes expandPattern's result.
    */
   public void addToPlayed(byte[] patternCards) {
      for(int i = 0; i < playedCounts.length; ++i) {
         playedCounts[i] += patternCards[i];
      }

   }

   /**
    * Maps an opponent's remaining card count to the pattern type not to lead: a single against one
    * card, a pair against two, and none otherwise.
    */
   public byte toExcludeType(int cardCount) {
      switch(cardCount) {
      case 1:
         return 3;
      case 2:
         return 4;
      default:
         return 0;
      }
   }

   /**
    * Static scan of the game's seats for role 0. It returns the first match, or -1 before any seat
    * is landlord, which callers index with directly.
    */
   public static byte findLandlord() {
      for(int i = 0; i < DoudizhuGame.players.length; ++i) {
         if (DoudizhuGame.players[i].role == 0) {
            return (byte)i;
         }
      }

      return -1;
   }

   /**
    * Move count of an arbitrary count array. It also leaves the result in moveCount.
    */
   public int countMovesFor(byte[] rankCounts) {
      this.moveCount = 0;
      this.countMoves(rankCounts);
      return this.moveCount;
   }

   /**
    * True when the target does not hold control and the table play is a rocket, a bomb, or ranked
    * above 7. tablePattern must not be null.
    */
   public boolean isTargetValid(int target) {
      return this.game.controlSeat != target && (this.game.tablePattern[0] == 1 || this.game.tablePattern[0] == 2 || this.game.tablePattern[1] > 7);
   }

   /**
    * Lowest rank present, used to lead the smallest single; -1 for empty counts.
    */
   public byte firstNonZeroIndex(byte[] rankCounts) {
      for(int i = 0; i < rankCounts.length; ++i) {
         if (rankCounts[i] > 0) {
            return (byte)i;
         }
      }

      return -1;
   }

   /**
    * For singles, pairs and triples on the table, decides whether the target is unlikely to
    * answer. A single is safe only at rank 14. A pair is safe when the target has one card or the
    * rank is above 12. A triple is safe when the target has under 3 cards or the rank is 12. Any
    * other type counts as safe.
    */
   public boolean isSafeTarget(int target) {
      byte targetHandSize = this.game.players[target].handSize;
      switch(this.game.tablePattern[0]) {
      case 3:
         return this.game.tablePattern[1] == 14;
      case 4:
         return targetHandSize == 1 || this.game.tablePattern[1] > 12;
      case 6:
         return targetHandSize < 3 || this.game.tablePattern[1] == 12;
      default:
         return true;
      }
   }

   /**
    * Highest rank present, as a single. It is used when leading singles is discouraged but one
    * must be led anyway.
    */
   public byte[] findLastSingle(byte[] rankCounts) {
      for(int i = rankCounts.length - 1; i >= 0; --i) {
         if (rankCounts[i] > 0) {
            return new byte[]{3, (byte)i};
         }
      }

      return null;
   }

   /**
    * The computer strategy: it returns the pattern to play, or null to pass, for this seat's
    * counts. When leading, it picks through choosePattern with a role-specific exclusion and
    * minimum rank. When following, it weighs a beating candidate by how many moves it leaves,
    * partners' and the landlord's hand sizes, and how strong the table play is.
    */
   public byte[] findHintPattern(byte[] handPattern) {
      byte[] result = null;
      byte excludeType = 0;
      int mode = 0;
      if (this.game.tablePattern == null) {
         switch(this.role) {
         case 0: {
            byte fewestCards = 100;

            // The landlord avoids leading the pattern type matching the smallest opposing hand,
            // for example no single when someone holds one card.
            for(int i = 0; i < this.game.players.length; ++i) {
               if (i != this.seatIndex && this.game.players[i].handSize < fewestCards) {
                  fewestCards = this.game.players[i].handSize;
               }
            }

            excludeType = this.toExcludeType(fewestCards);
            mode = -1;
            break;
         }
         case 1:
            // If the next seat has under three cards and this hand needs more than one move, this
            // seat leads its smallest single.
            if (this.game.players[(this.seatIndex + 1) % playerCount].handSize < 3 && this.countMovesFor(handPattern) > 1) {
               return new byte[]{3, this.firstNonZeroIndex(handPattern)};
            }

            excludeType = this.toExcludeType(this.game.players[findLandlord()].handSize);
            mode = -1;
            break;
         case 2:
            if (this.game.players[(this.seatIndex + 1) % playerCount].handSize < 3 && this.countMovesFor(handPattern) > 1) {
               return new byte[]{3, this.firstNonZeroIndex(handPattern)};
            }

            excludeType = this.toExcludeType(this.game.players[findLandlord()].handSize);
            mode = -1;
            break;
         case 3:
            excludeType = this.toExcludeType(this.game.players[findLandlord()].handSize);
            // Role 3 looks two seats ahead, and skips the small-single lead when singles are
            // excluded because the landlord holds one card.
            if (this.game.players[(this.seatIndex + 2) % playerCount].handSize < 3 && this.countMovesFor(handPattern) > 1 && excludeType != 3) {
               return new byte[]{3, this.firstNonZeroIndex(handPattern)};
            }

            mode = playerCount == 3 ? 4 : 7;
            break;
         default:
            break;
         }

         result = this.choosePattern(handPattern, mode, excludeType);
         // When singles are excluded but choosePattern still chose one, the highest single is led
         // instead of the lowest.
         if (excludeType == 3 && result[0] == 3) {
            result = this.findLastSingle(handPattern);
         }
      } else {
         // The baseline move count, used to judge whether beating the table actually shortens this
         // hand.
         int moves = this.countMovesFor(handPattern);
         switch(this.role) {
         case 0: {
            byte fewestCards = 100;

            for(int i = 0; i < this.game.players.length; ++i) {
               if (i != this.seatIndex && this.game.players[i].handSize < fewestCards) {
                  fewestCards = this.game.players[i].handSize;
               }
            }

            byte[] candidate = this.findPatternCandidates(handPattern, this.game.tablePattern, 0);
            // Finishing the hand, or leaving it one move from done, beats any other consideration.
            if (candidate != null && this.countMovesFor(this.removePattern(handPattern, candidate)) <= 1) {
               return candidate;
            }

            // If beating does not reduce the move count and every opponent still has many cards
            // (over 10 with three seats, over 15 otherwise), the landlord passes. A null beating
            // pattern gives an unchanged copy, so this also passes when nothing beats.
            if (this.countMovesFor(this.removePattern(handPattern, this.findBeatingPattern(handPattern, this.game.tablePattern, 0))) >= moves && fewestCards > (playerCount == 3 ? 10 : 15)) {
               result = null;
               break;
            }

            // When the next seat is close to going out, the candidate must have rank above 13 for
            // singles and pairs.
            result = this.findPatternCandidates(handPattern, this.game.tablePattern, this.game.players[(this.seatIndex + 1) % playerCount].handSize < 3 ? 13 : 0);
            break;
         }
         case 1: {
            byte[] candidate = this.findPatternCandidates(handPattern, this.game.tablePattern, 0);
            byte landlord = findLandlord();
            byte controlRole = this.game.players[this.game.controlSeat].role;
            // Role 1 does not cover a partner who has just one card left.
            if ((controlRole == 2 || controlRole == 3) && this.game.players[this.game.controlSeat].handSize == 1) {
               return null;
            }

            // With three seats, when the landlord controls and the next seat has one card, a
            // strong covering play or any bomb is tried first. The threshold {2, -1, 0} accepts
            // every bomb.
            if (playerCount == 3 && controlRole == 0 && this.game.players[(this.seatIndex + 1) % playerCount].handSize == 1) {
               byte[] mustAct = this.findPatternCandidates(handPattern, this.game.tablePattern, 13);
               if (mustAct != null && this.isGoodPattern(mustAct)) {
                  return mustAct;
               }

               byte[] anyPattern = this.findPatternCandidates(handPattern, new byte[]{2, -1, 0}, 0);
               if (anyPattern != null) {
                  return anyPattern;
               }
            }

            if (candidate != null) {
               int afterCandidate = this.countMovesFor(this.removePattern(handPattern, candidate));
               if (afterCandidate == 0) {
                  return candidate;
               }

               if (afterCandidate == 1) {
                  if (playerCount == 3) {
                     if (this.isGoodPattern(candidate)) {
                        return candidate;
                     }
                  } else if (candidate[0] == 1 || candidate[0] == 2 && candidate[2] > 5) {
                     return candidate;
                  }
               }
            }

            // Against a strong landlord play, pass when cards would still remain after the
            // candidate.
            if (this.isTargetValid(landlord) && this.findPattern(this.removePattern(handPattern, candidate)) != null) {
               return null;
            }

            // Without real progress, role 1 saves its cards while the landlord still has over 15
            // cards (three seats) or over 20 (four seats).
            if (this.countMovesFor(this.removePattern(handPattern, this.findBeatingPattern(handPattern, this.game.tablePattern, 0))) >= moves && this.game.players[landlord].handSize > (playerCount == 3 ? 15 : 20)) {
               result = null;
               break;
            }

            // When the landlord is nearly out, pass only if another seat holds control and the
            // table play is safe against the landlord; otherwise try to beat.
            if (this.game.players[landlord].handSize < 4) {
               if (this.game.controlSeat != landlord && this.isSafeTarget(landlord)) {
                  return null;
               }

               result = this.findPatternCandidates(handPattern, this.game.tablePattern, 0);
               break;
            }

            result = this.findPatternCandidates(handPattern, this.game.tablePattern, 0);
            break;
         }
         case 2: {
            byte[] candidate = this.findPatternCandidates(handPattern, this.game.tablePattern, 0);
            byte landlord = findLandlord();
            // Role 2 does not cover a role-3 partner who has just one card left.
            if (this.game.players[this.game.controlSeat].role == 3 && this.game.players[this.game.controlSeat].handSize == 1) {
               return null;
            }

            if (candidate != null) {
               int afterCandidate = this.countMovesFor(this.removePattern(handPattern, candidate));
               if (afterCandidate == 0) {
                  return candidate;
               }

               if (afterCandidate == 1) {
                  if (playerCount == 3) {
                     if (this.isGoodPattern(candidate)) {
                        return candidate;
                     }
                  } else if (candidate[0] == 1 || candidate[0] == 2 && candidate[2] > 5) {
                     return candidate;
                  }
               }
            }

            if (this.isTargetValid(landlord) && this.findPattern(this.removePattern(handPattern, candidate)) != null) {
               return null;
            }

            // Role 2 saves its cards while the landlord has over 10 cards, at any table size.
            if (this.countMovesFor(this.removePattern(handPattern, this.findBeatingPattern(handPattern, this.game.tablePattern, 0))) >= moves && this.game.players[landlord].handSize > 10) {
               result = null;
               break;
            }

            if (this.game.players[landlord].handSize < 4) {
               if (this.game.controlSeat != landlord && this.isSafeTarget(landlord)) {
                  return null;
               }

               result = this.findPatternCandidates(handPattern, this.game.tablePattern, 0);
               break;
            }

            result = this.findPatternCandidates(handPattern, this.game.tablePattern, 0);
            break;
         }
         case 3: {
            // Role 3 uses minimum rank 7 with four seats and 4 otherwise, so small singles and
            // pairs are held back.
            byte[] candidate = this.findPatternCandidates(handPattern, this.game.tablePattern, DoudizhuGame.seatCount == 4 ? 7 : 4);
            if (candidate != null) {
               int afterCandidate = this.countMovesFor(this.removePattern(handPattern, candidate));
               if (afterCandidate == 0) {
                  return candidate;
               }

               if (afterCandidate == 1) {
                  if (playerCount == 3) {
                     if (this.isGoodPattern(candidate)) {
                        return candidate;
                     }
                  } else if (candidate[0] == 1 || candidate[0] == 2 && candidate[2] > 5) {
                     return candidate;
                  }
               }
            }

            byte landlord = findLandlord();
            // Role 3 passes when a non-landlord controls with one card left, unless that seat's
            // last play had as many cards as the landlord holds.
            if (this.game.players[this.game.controlSeat].role != 0 && this.game.players[this.game.controlSeat].handSize == 1 && this.game.players[this.game.controlSeat].selectedCount != this.game.players[findLandlord()].handSize) {
               return null;
            }

            if (this.game.players[landlord].handSize < 4) {
               if (this.game.controlSeat != landlord && this.isSafeTarget(landlord)) {
                  return null;
               }

               result = this.findPatternCandidates(handPattern, this.game.tablePattern, DoudizhuGame.seatCount == 4 ? 7 : 4);
            } else {
               if (this.isTargetValid(landlord) && this.findPattern(this.removePattern(handPattern, candidate)) != null) {
                  return null;
               }

               // While the landlord has under 15 cards and controls the table, role 3 may answer
               // with a bomb or rocket. Otherwise it uses only same-type plays from
               // findBeatingPattern.
               if (this.game.players[landlord].handSize < 15 && this.game.controlSeat == landlord) {
                  result = this.findPatternCandidates(handPattern, this.game.tablePattern, DoudizhuGame.seatCount == 4 ? 7 : 4);
               } else {
                  result = this.findBeatingPattern(handPattern, this.game.tablePattern, DoudizhuGame.seatCount == 4 ? 7 : 4);
               }
            }

            // A single against a landlord with one card is replaced by a candidate ranked above
            // 13.
            if (result != null && this.game.players[landlord].handSize == 1 && result[0] == 3) {
               result = this.findPatternCandidates(handPattern, this.game.tablePattern, 13);
            }
            break;
         }
         default:
            break;
         }
      }

      return result;
   }

   /**
    * Runs, chains, airplanes, quad-with-kickers, bombs and rockets always count as good. Singles,
    * pairs, triples and triples with a kicker count only when no unseen cards can beat them.
    * Unknown types are not good.
    */
   public boolean isGoodPattern(byte[] pattern) {
      switch(pattern[0]) {
      case 1:
      case 2:
      case 5:
      case 8:
      case 9:
      case 11:
      case 12:
      case 13:
      case 14:
         return true;
      case 3:
      case 4:
      case 6:
      case 7:
      case 10:
         if (this.findBeatingPattern(this.unseenCounts(), pattern, 0) == null) {
            return true;
         }
         break;
      default:
         break;
      }

      return false;
   }

   // Per rank, how many cards are neither in this hand nor already played.
   public byte[] unseenCounts() {
      byte[] handRanks = new byte[this.handSize];

      for(int i = 0; i < this.handSize; ++i) {
         handRanks[i] = this.hand[i][0];
      }

      byte[] rankCounts = this.game.countRanks(handRanks, this.handSize);
      byte[] remaining = new byte[playedCounts.length];

      for(int rank = 0; rank < playedCounts.length; ++rank) {
         // Ranks 0 to 12 have four copies and the top two ranks one each. Example: rank 5 with one
         // card in hand and two played leaves one unseen.
         remaining[rank] = (byte)((rank < 13 ? 4 : 1) - playedCounts[rank] - rankCounts[rank]);
      }

      return remaining;
   }

   /**
    * b == 0 means no exclusion, in which case this is always false. So the first loop in
    * choosePattern returns only when an exclusion is actually set.
    */
   public boolean differsFrom(int a, int b) {
      if (b == 0) {
         return false;
      }

      return a != b;
   }

   /**
    * Chooses a lead from this hand's greedy decomposition, sorted weakest first. An excluded type
    * is avoided; otherwise bombs, rockets and quads are kept back and a mid-rank pattern between
    * minWeight and 11 is preferred. patterns[0] is the last fallback.
    */
   public byte[] choosePattern(byte[] cards, int minWeight, int excludeType) {
      this.moveCount = 0;
      this.countMoves(cards);
      // collectPatterns repeats countMoves' decomposition, so the array size taken from moveCount
      // matches exactly.
      byte[][] patterns = this.sortByStrength(this.collectPatterns(cards, this.moveCount));
      // With three seats, a hand two moves or fewer from done leads its strongest pattern if that
      // one is good.
      if (playerCount == 3 && this.moveCount < 3 && this.isGoodPattern(patterns[patterns.length - 1])) {
         return patterns[patterns.length - 1];
      } else {
         int i;
         for(i = 0; i < patterns.length; ++i) {
            if (this.differsFrom(patterns[i][0], excludeType)) {
               return patterns[i];
            }
         }

         for(i = 0; i < patterns.length; ++i) {
            // Weakest first, the first non-bomb, non-rocket, non-quad pattern whose rank is above
            // minWeight and below 11. With minWeight -1 any rank below 11 qualifies.
            if (patterns[i][0] != 2 && patterns[i][0] != 1 && patterns[i][0] != 13 && patterns[i][0] != 14 && patterns[i][1] > minWeight && patterns[i][1] < 11) {
               return patterns[i];
            }
         }

         // Otherwise, the highest-sorted ordinary pattern at or below minWeight.
         for(i = patterns.length - 1; i >= 0; --i) {
            if (patterns[i][0] != 2 && patterns[i][0] != 1 && patterns[i][0] != 13 && patterns[i][0] != 14 && patterns[i][1] <= minWeight) {
               return patterns[i];
            }
         }

         return patterns[0];
      }
   }

   /**
    * Sorts in place from weakest to strongest by isLessThan, using an insertion pass that bubbles
    * each new element down.
    */
   public byte[][] sortByStrength(byte[][] patterns) {
      for(int i = 1; i < patterns.length; ++i) {
         for(int j = i - 1; j >= 0; --j) {
            if (!this.isLessThan(patterns[j], patterns[j + 1])) {
               byte[] swap = patterns[j + 1];
               patterns[j + 1] = patterns[j];
               patterns[j] = swap;
            }
         }
      }

      return patterns;
   }

   /**
    * Rockets are never weaker. Bombs lose to rockets, to bigger bombs, and to same-size bombs of
    * higher rank. Quad-with-kickers lose to rockets, bombs and higher quads. Every other type
    * loses to rockets and bombs, and otherwise compares by element 1 alone, whatever the types.
    */
   public boolean isLessThan(byte[] patternA, byte[] patternB) {
      switch(patternA[0]) {
      case 1:
         return false;
      case 2:
         switch(patternB[0]) {
         case 1:
            return true;
         case 2:
            if (patternA[2] >= patternB[2] && (patternA[2] != patternB[2] || patternA[1] >= patternB[1])) {
               return false;
            }

            return true;
         default:
            return false;
         }
      case 13:
      case 14:
         switch(patternB[0]) {
         case 1:
         case 2:
            return true;
         case 13:
         case 14:
            return patternA[1] < patternB[1];
         default:
            return false;
         }
      default:
         switch(patternB[0]) {
         case 1:
         case 2:
            return true;
         default:
            return patternA[1] < patternB[1];
         }
      }
   }

   /**
    * Records the greedy decomposition itself, in findPattern's priority order. patternCount must
    * be the move count for the same cards, or the array will not match.
    */
   public byte[][] collectPatterns(byte[] handCards, int patternCount) {
      byte[][] patterns = new byte[patternCount][];
      byte count = 0;
      byte[] remaining = this.removePattern(handCards, null);

      while(true) {
         byte[] pattern = this.findPattern(remaining);
         if (pattern == null) {
            return patterns;
         }

         patterns[count] = pattern;
         ++count;
         remaining = this.removePattern(remaining, pattern);
      }
   }

   /**
    * Sorts in place by element 2, then element 1, ascending. For bombs that means smaller bombs
    * first, then lower rank.
    */
   public byte[][] sortByWeight(byte[][] patterns) {
      for(int i = 1; i < patterns.length; ++i) {
         for(int j = i - 1; j >= 0; --j) {
            if (patterns[j + 1][2] < patterns[j][2] || patterns[j + 1][2] == patterns[j][2] && patterns[j + 1][1] < patterns[j][1]) {
               byte[] swap = patterns[j + 1];
               patterns[j + 1] = patterns[j];
               patterns[j] = swap;
            }
         }
      }

      return patterns;
   }

   /**
    * First pattern stronger than the threshold by element 2, then element 1. A threshold of {2,
    * -1, 0} accepts any bomb.
    */
   public byte[] firstAbove(byte[][] patterns, byte[] threshold) {
      for(int i = 0; i < patterns.length; ++i) {
         if (patterns[i][2] > threshold[2] || patterns[i][2] == threshold[2] && patterns[i][1] > threshold[1]) {
            return patterns[i];
         }
      }

      return null;
   }

   /**
    * Possible answers to the table play. A rocket cannot be answered. A bomb is answered by a
    * bigger bomb, or else a rocket. Anything else is answered by the same type first, then any
    * bomb, then a rocket.
    */
   public byte[] findPatternCandidates(byte[] cards, byte[] threshold, int minWeight) {
      switch(threshold[0]) {
      case 1:
         return null;
      case 2: {
         byte[] best = this.findBeatingPattern(cards, threshold, minWeight);
         if (best == null && this.findRockets(cards) != null) {
            best = this.findRockets(cards)[0];
         }

         return best;
      }
      default: {
         byte[] best = this.findBeatingPattern(cards, threshold, minWeight);
         if (best == null) {
            best = this.findBeatingPattern(cards, new byte[]{2, -1, 0}, minWeight);
         }

         if (best == null && this.findRockets(cards) != null) {
            best = this.findRockets(cards)[0];
         }

         return best;
      }
      }
   }

   /**
    * Finds a same-type pattern that beats target, preferring the one that leaves the hand with the
    * fewest moves. Kicker types build the core part first and then take kickers from what is left.
    * Returns null when a part is missing.
    */
   public byte[] findBeatingPattern(byte[] cards, byte[] target, int minWeight) {
      switch(target[0]) {
      case 2: {
         byte[][] bombs = this.findPatternsOfType(cards, target[0]);
         if (bombs == null) {
            return null;
         }

         return this.firstAbove(this.sortByWeight(bombs), target);
      }
      case 7: {
         byte[][] triples = this.filterMinMoves(cards, new byte[]{6, target[1]});
         if (triples == null) {
            return null;
         }

         byte[] triple = triples[0];
         // Pair kicker: the best pair of any rank, which must be 11 or below.
         byte[][] kickers = this.filterMinMoves(this.removePattern(cards, triple), new byte[]{4, -1, 0});
         if (kickers != null && kickers[0][1] <= 11) {
            return new byte[]{7, triple[1], kickers[0][1]};
         }

         return null;
      }
      case 9: {
         byte[][] chains = this.filterMinMoves(cards, new byte[]{8, target[1], target[2]});
         if (chains == null) {
            return null;
         }

         byte[] chain = chains[0];
         byte[] kickers = new byte[target[2]];
         byte[] remaining = this.removePattern(cards, chain);

         for(int i = 0; i < target[2]; ++i) {
            // Each pair kicker is removed before the next is searched, so the kickers come from
            // separate cards.
            byte[][] picks = this.filterMinMoves(remaining, new byte[]{4, -1, 0});
            if (picks == null) {
               return null;
            }

            kickers[i] = picks[0][1];
            remaining = this.removePattern(remaining, picks[0]);
         }

         byte[] result = new byte[3 + target[2]];
         result[0] = 9;
         result[1] = chain[1];
         result[2] = chain[2];

         for(int i = 0; i < target[2]; ++i) {
            result[3 + i] = kickers[i];
         }

         return result;
      }
      case 10: {
         byte[][] triples = this.filterMinMoves(cards, new byte[]{6, target[1]});
         if (triples == null) {
            return null;
         }

         byte[] triple = triples[0];
         byte[][] kickers = this.filterMinMoves(this.removePattern(cards, triple), new byte[]{3, -1, 0});
         if (kickers != null && kickers[0][1] <= 11) {
            return new byte[]{10, triple[1], kickers[0][1]};
         }

         return null;
      }
      case 11: {
         byte[][] chains = this.filterMinMoves(cards, new byte[]{8, target[1], target[2]});
         if (chains == null) {
            return null;
         }

         byte[] chain = chains[0];
         byte[] kickers = new byte[target[2]];
         byte[] remaining = this.removePattern(cards, chain);

         for(int i = 0; i < target[2]; ++i) {
            byte[][] picks = this.filterMinMoves(remaining, new byte[]{3, -1, 0});
            if (picks == null) {
               return null;
            }

            kickers[i] = picks[0][1];
            remaining[picks[0][1]] = 0; // each single kicker of a rank of its own
         }

         byte[] result = new byte[3 + target[2]];
         result[0] = 11;
         result[1] = chain[1];
         result[2] = chain[2];

         for(int i = 0; i < target[2]; ++i) {
            result[3 + i] = kickers[i];
         }

         return result;
      }
      case 13: {
         // Bombs with a higher rank than the target's quad are the candidates, so a bigger bomb
         // can serve as the quad and keeps its own card count in element 2.
         byte[][] quads = this.filterMinMoves(cards, new byte[]{2, target[1]});
         if (quads == null) {
            return null;
         }

         byte[] quad = quads[0];

         byte[] kickers = new byte[2];
         byte[] remaining = this.removePattern(cards, quad);

         for(int i = 0; i < kickers.length; ++i) {
            byte[][] picks = this.filterMinMoves(remaining, new byte[]{3, -1, 0});
            if (picks == null) {
               return null;
            }

            kickers[i] = picks[0][1];
            remaining[picks[0][1]] = 0; // each single kicker of a rank of its own
         }

         byte[] result = new byte[5];
         result[0] = 13;
         result[1] = quad[1];
         result[2] = quad[2];

         for(int i = 0; i < 2; ++i) {
            result[3 + i] = kickers[i];
         }

         return result;
      }
      case 14: {
         byte[][] quads = this.filterMinMoves(cards, new byte[]{2, target[1]});
         if (quads == null) {
            return null;
         }

         byte[] quad = quads[0];

         byte[] kickers = new byte[2];
         byte[] remaining = this.removePattern(cards, quad);

         for(int i = 0; i < kickers.length; ++i) {
            byte[][] picks = this.filterMinMoves(remaining, new byte[]{4, -1, 0});
            if (picks == null) {
               return null;
            }

            kickers[i] = picks[0][1];
            remaining = this.removePattern(remaining, picks[0]);
         }

         byte[] result = new byte[5];
         result[0] = 14;
         result[1] = quad[1];
         result[2] = quad[2];

         for(int i = 0; i < 2; ++i) {
            result[3 + i] = kickers[i];
         }

         return result;
      }
      default: {
         byte[][] matches = this.filterMinMoves(cards, target);
         if (matches == null) {
            return null;
         }

         switch(target[0]) {
         case 3:
         case 4:
            // For singles and pairs with a minimum rank, choose the first match above it, or else
            // the highest match. The matches stay in ascending rank order.
            if (minWeight > 0) {
               return this.firstAboveRank(matches, minWeight);
            }

            return matches[0];
         default:
            return matches[0];
         }
      }
      }
   }

   /**
    * Lists every pattern of target's type with a higher rank, keeping those that leave the fewest
    * moves. Runs are first cut into every window of target's length. Types without a collector
    * give null.
    */
   public byte[][] filterMinMoves(byte[] cards, byte[] target) {
      byte[][] found = this.findPatternsOfType(cards, target[0]);
      if (target[0] == 12 || target[0] == 5 || target[0] == 8) {
         found = this.expandByCount(found, target[2]);
      }

      if (found == null) {
         return null;
      }

      byte[][] above = this.filterByRank(found, target[1]);
      if (above == null) {
         return null;
      }

      return this.filterFewestMoves(above, cards);
   }

   /**
    * Copies, in order, the patterns whose rank is above rank. Null if none qualify.
    */
   public byte[][] filterByRank(byte[][] patterns, int rank) {
      int count = 0;

      for(int i = 0; i < patterns.length; ++i) {
         if (patterns[i][1] > rank) {
            ++count;
         }
      }

      if (count == 0) {
         return null;
      }

      byte[][] result = new byte[count][];
      int n = 0;

      for(int i = 0; i < patterns.length; ++i) {
         if (patterns[i][1] > rank) {
            result[n] = patterns[i];
            ++n;
         }
      }

      return result;
   }

   /**
    * Falls back to the last, highest-ranked pattern when none is above rank.
    */
   public byte[] firstAboveRank(byte[][] patterns, int rank) {
      for(int i = 0; i < patterns.length; ++i) {
         if (patterns[i][1] > rank) {
            return patterns[i];
         }
      }

      return patterns[patterns.length - 1];
   }

   // Keeps only the patterns that leave the fewest moves in the hand after playing them.
   public byte[][] filterFewestMoves(byte[][] patterns, byte[] cards) {
      // Reuses moveCount for each trial. Ties keep their input order, and a non-empty input always
      // leaves at least one pattern.
      int fewest = 100;
      byte[] moves = new byte[patterns.length];

      for(int i = 0; i < patterns.length; ++i) {
         this.moveCount = 0;
         this.countMoves(this.removePattern(cards, patterns[i]));
         moves[i] = (byte)this.moveCount;
         if (this.moveCount < fewest) {
            fewest = this.moveCount;
         }
      }

      byte count = 0;

      for(int i = 0; i < moves.length; ++i) {
         if (moves[i] == fewest) {
            ++count;
         }
      }

      byte[][] result = new byte[count][];
      byte n = 0;

      for(int i = 0; i < moves.length; ++i) {
         if (moves[i] == fewest) {
            result[n] = patterns[i];
            ++n;
         }
      }

      return result;
   }

   /**
    * Cuts each run into every window of the given length. The run {12, 9, 7} with length 5 gives
    * windows with top ranks 7, 8 and 9, since 9-7+5+j = 7+j for j from 0 to 2. Runs shorter than
    * length give no windows.
    */
   public byte[][] expandByCount(byte[][] runs, int length) {
      if (runs == null) {
         return null;
      }

      int total = 0;

      for(int i = 0; i < runs.length; ++i) {
         if (runs[i][2] >= length) {
            total += 1 + runs[i][2] - length;
         }
      }

      if (total == 0) {
         return null;
      }

      byte[][] result = new byte[total][];
      int n = 0;

      for(int i = 0; i < runs.length; ++i) {
         for(int j = 0; j < 1 + runs[i][2] - length; ++j) {
            result[n] = new byte[]{runs[i][0], (byte)(runs[i][1] - runs[i][2] + length + j), (byte)length};
            ++n;
         }
      }

      return result;
   }

   /**
    * Collects every pattern of one basic type. Types 7, 9, 10, 11, 13 and 14 have no collector and
    * give null.
    */
   public byte[][] findPatternsOfType(byte[] cards, int type) {
      switch(type) {
      case 1:
         return this.findRockets(cards);
      case 2:
         return this.findBombs(cards);
      case 3:
         return this.findSingles(cards);
      case 4:
         return this.findPairs(cards);
      case 5:
         return this.findPairStraights(cards);
      case 6:
         return this.findTriples(cards);
      case 8:
         return this.findTripleRuns(cards);
      case 12:
         return this.findStraightCandidates(cards);
      default:
         return null;
      }
   }

   /**
    * Every rank with one to three cards can give a single, so singles may be split from pairs or
    * triples but never from bombs. Ranks come in ascending order.
    */
   public byte[][] findSingles(byte[] cards) {
      int count = 0;

      for(int i = 0; i < cards.length; ++i) {
         if (cards[i] > 0 && cards[i] < 4) {
            ++count;
         }
      }

      if (count == 0) {
         return null;
      }

      byte[][] result = new byte[count][];
      int n = 0;

      for(int i = 0; i < cards.length; ++i) {
         if (cards[i] > 0 && cards[i] < 4) {
            result[n] = new byte[]{3, (byte)i};
            ++n;
         }
      }

      return result;
   }

   /**
    * Ranks with two or three cards, so a pair may be split from a triple.
    */
   public byte[][] findPairs(byte[] cards) {
      int count = 0;

      for(int i = 0; i < cards.length; ++i) {
         if (cards[i] > 1 && cards[i] < 4) {
            ++count;
         }
      }

      if (count == 0) {
         return null;
      }

      byte[][] result = new byte[count][];
      int n = 0;

      for(int i = 0; i < cards.length; ++i) {
         if (cards[i] > 1 && cards[i] < 4) {
            result[n] = new byte[]{4, (byte)i};
            ++n;
         }
      }

      return result;
   }

   public byte[][] findTriples(byte[] cards) {
      int count = 0;

      for(int i = 0; i < cards.length; ++i) {
         if (cards[i] == 3) {
            ++count;
         }
      }

      if (count == 0) {
         return null;
      }

      byte[][] result = new byte[count][];
      int n = 0;

      for(int i = 0; i < cards.length; ++i) {
         if (cards[i] == 3) {
            result[n] = new byte[]{6, (byte)i};
            ++n;
         }
      }

      return result;
   }

   /**
    * Every rank with four or more cards, as {2, rank, count}, in ascending rank order.
    */
   public byte[][] findBombs(byte[] cards) {
      int count = 0;

      for(int i = 0; i < cards.length; ++i) {
         if (cards[i] > 3) {
            ++count;
         }
      }

      if (count == 0) {
         return null;
      }

      byte[][] result = new byte[count][];
      int n = 0;

      for(int i = 0; i < cards.length; ++i) {
         if (cards[i] > 3) {
            result[n] = new byte[]{2, (byte)i, cards[i]};
            ++n;
         }
      }

      return result;
   }

   /**
    * Two passes over the same scan: the first counts maximal runs and the second fills them. Ranks
    * with two or three cards below rank 12 extend a run. Index 12 always ends a run, so a run
    * reaching rank 11 is still recorded. Runs shorter than three are dropped.
    */
   public byte[][] findPairStraights(byte[] cards) {
      byte runCount = 0;
      byte lastRank = 0;
      byte runLength = 0;

      for(int i = 0; i < 13; ++i) {
         if (cards[i] >= 2 && cards[i] < 4 && i < 12) {
            ++runLength;
         } else {
            if (runLength > 2) {
               ++runCount;
            }

            runLength = 0;
         }
      }

      if (runCount == 0) {
         return null;
      }

      byte[][] result = new byte[runCount][];
      byte n = 0;
      byte length = 0;

      for(int i = 0; i < 13; ++i) {
         if (cards[i] >= 2 && cards[i] < 4 && i < 12) {
            lastRank = (byte)i;
            ++length;
         } else {
            if (length > 2) {
               result[n] = new byte[]{5, lastRank, length};
               ++n;
            }

            length = 0;
         }
      }

      return result;
   }

   /**
    * Same two-pass scan with counts from one to three and a minimum length of five. expandByCount
    * later cuts these runs down to the needed length.
    */
   public byte[][] findStraightCandidates(byte[] cards) {
      byte runCount = 0;
      byte lastRank = 0;
      byte runLength = 0;

      for(int i = 0; i < 13; ++i) {
         if (cards[i] >= 1 && cards[i] < 4 && i < 12) {
            ++runLength;
         } else {
            if (runLength > 4) {
               ++runCount;
            }

            runLength = 0;
         }
      }

      if (runCount == 0) {
         return null;
      }

      byte[][] result = new byte[runCount][];
      byte n = 0;
      byte length = 0;

      for(int i = 0; i < 13; ++i) {
         if (cards[i] >= 1 && cards[i] < 4 && i < 12) {
            lastRank = (byte)i;
            ++length;
         } else {
            if (length > 4) {
               result[n] = new byte[]{12, lastRank, length};
               ++n;
            }

            length = 0;
         }
      }

      return result;
   }

   /**
    * Same two-pass scan for exact triples, keeping runs of two or more.
    */
   public byte[][] findTripleRuns(byte[] cards) {
      byte runCount = 0;
      byte lastRank = 0;
      byte runLength = 0;

      for(int i = 0; i < 13; ++i) {
         if (cards[i] == 3 && i < 12) {
            ++runLength;
         } else {
            if (runLength > 1) {
               ++runCount;
            }

            runLength = 0;
         }
      }

      if (runCount == 0) {
         return null;
      }

      byte[][] result = new byte[runCount][];
      byte n = 0;
      byte length = 0;

      for(int i = 0; i < 13; ++i) {
         if (cards[i] == 3 && i < 12) {
            lastRank = (byte)i;
            ++length;
         } else {
            if (length > 1) {
               result[n] = new byte[]{8, lastRank, length};
               ++n;
            }

            length = 0;
         }
      }

      return result;
   }

   /**
    * The list version of findRocket, with the same rule for each table size.
    */
   public byte[][] findRockets(byte[] cards) {
      if (playerCount == 3) {
         if (cards[13] == 1 && cards[14] == 1) {
            return new byte[][]{{1}};
         }
      } else if (cards[13] == 2 && cards[14] == 2) {
         return new byte[][]{{1}};
      }

      return null;
   }

   /**
    * Every triple paired with every pair of another rank, as {7, triple, pair}. Returns null when
    * there is no triple, or when removing some triple leaves no pair.
    */
   public byte[][] findTripleWithPairCombos(byte[] cards) {
      int count = 0;
      byte[][] triples = this.findTriples(cards);
      if (triples == null) {
         return null;
      }

      for(int i = 0; i < triples.length; ++i) {
         byte[][] pairs = this.findPairs(this.removePattern(cards, triples[i]));
         if (pairs == null) {
            return null;
         }

         for(int j = 0; j < pairs.length; ++j) {
            ++count;
         }
      }

      byte[][] result = new byte[count][];
      int n = 0;

      for(int i = 0; i < triples.length; ++i) {
         byte[][] pairs = this.findPairs(this.removePattern(cards, triples[i]));

         for(int j = 0; j < pairs.length; ++j) {
            result[n] = new byte[]{7, triples[i][1], pairs[j][1]};
            ++n;
         }
      }

      return result;
   }

   public byte[][] findNoPattern(byte[] cards) {
      return null;
   }

   /**
    * Sets the portrait anchor from this seat's layout kind, and prints the kind to standard
    * output.
    */
   public void setPosition() {
      System.out.println(LAYOUT[playerCount - 3][this.seatIndex]);
      switch(LAYOUT[playerCount - 3][this.seatIndex]) {
      case 0:
         this.posX = 120;
         this.posY = 89;
         break;
      case 1:
         this.posX = 20;
         this.posY = 89;
         break;
      case 2:
         this.posX = 120;
         this.posY = 154;
         break;
      case 3:
         this.posX = 220;
         this.posY = 89;
      }

   }

   /**
    * Advances the portrait animation by one tick. States 1 and 2 show frames 1 and 2, and return
    * to state 0 on the ninth update after they started.
    */
   public void updateState() {
      if (this.prevState != this.nextState) {
         this.prevState = this.nextState;
         this.stateTicks = 0;
      }

      switch(this.prevState) {
      case 0:
         this.frame = 0;
         break;
      case 1:
         this.frame = 1;
         if (++this.stateTicks >= 9) {
            this.setState(0);
         }
         break;
      case 2:
         this.frame = 2;
         if (++this.stateTicks >= 9) {
            this.setState(0);
         }
      }

   }

   /**
    * The change takes effect at the next updateState, which also restarts the tick count.
    */
   public void setState(int state) {
      this.nextState = (byte)state;
      this.stateTicks = 0;
   }

   /**
    * Draws the portrait at posX and posY, moved by this level and frame's offsets, with the x
    * offset derived differently for mirrored seats.
    */
   public void drawPortrait() {
      int offsetX;
      if (this.mirrored) {
         offsetX = -(portraitOffsets[this.level][this.frame][0] + portraitOffsets[this.level][this.frame][2]) - 13;
      } else {
         offsetX = portraitOffsets[this.level][this.frame][2];
      }

      this.drawPortraitAt(this.posX + offsetX, this.posY + portraitOffsets[this.level][this.frame][3] - 5, this.level, this.frame);
   }

   /**
    * Picks the portrait image by level.
    */
   public void drawPortraitAt(int x, int y, int level, int frame) {
      this.drawSeat(x, y, PORTRAIT_IMAGES[level], level, frame);
   }

   /**
    * Queues the frame image and then the portrait region 5 px above it. Both are bottom-left
    * anchored, so the portrait is drawn after, and over, the frame.
    */
   public void drawSeat(int x, int y, int image, int level, int frame) {
      GameGraphics.addImageCommand(GameGraphics.frame1ImageId, x, y, GameGraphics.anchorBottomLeft, (byte)0, 20);
      GameGraphics.addShortRegionCommand(image, x, y - 5, portraitRects[level][frame], GameGraphics.anchorBottomLeft, (byte)0, 20);
   }
}
