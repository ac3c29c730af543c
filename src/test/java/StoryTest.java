/*
 * Sets the seats' points and moves MainCanvas straight to state 21, then waits to see where the
 * story lands: the shop (13), the main menu (2) or the unlock screen (8). Other tests drive buying
 * in the shop, the stage select screen, and the saving of unlocked characters. All share one
 * MIDlet, so each test leaves seatCount, opponentIndex and stageIndex as the next one expects.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shop, and what follows a round in the story (MainCanvas.closeCurtain), in the real MIDlet. */
public class StoryTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.startStory();
    }

    static short[][] stats() throws Exception {
        return (short[][]) phone.get("DoudizhuGame", "statsThreePlayer");
    }

    /** A round of the first character's stage has ended with these points; the curtain closes. */
    static void roundEnds(int pair, int player, int left, int top) throws Exception {
        // Everything is set in one event-thread call, so no frame runs between the new points and
        // state 21. pair picks the opponent pair, and seats 0, 1 and 2 get player, left and top.
        phone.between(() -> {
            phone.set("MainCanvas", "stageIndex", 0);
            phone.set("DoudizhuGame", "opponentIndex", (byte) pair);
            int[] points = {player, left, top};
            for (int k = 0; k < 3; k++)
                Phone.set(phone.seat(k), "bonus", points[k]);
            return Phone.call(phone.type("MainCanvas"), "setState", (byte) 21);
        });
    }

    @Test
    public void shopShowsThePointsAndSellsForFifteen() throws Exception {
        roundEnds(0, 10, 5, 5);
        phone.awaitState(13, 10000);
        String shown = phone.between(() -> {
            // drawBuyMenu is called with no Graphics, and the text it composes is found in
            // GameGraphics.text by its fixed prefix; with bonus 20 that line ends in 20.
            Phone.set(phone.seat(0), "bonus", 20);
            Phone.call(phone.canvas(), "drawBuyMenu", null, 46, 100);
            for (String text : (String[]) phone.get("GameGraphics", "text"))
                if (text != null && text.startsWith("\u5269\u4f59\u79ef\u5206"))
                    return text;
            return null;
        });
        assertEquals("\u5269\u4f59\u79ef\u5206\uff1a20", shown);
        short[] items = (short[]) phone.get("DoudizhuGame", "bonusCards");
        int bought = items[0];
        // A buy costs 15: it takes 20 down to 5 and adds one to bonusCards[0]. The second buy,
        // with only 5 left, changes nothing but the banner.
        phone.key(-6);
        assertEquals(5, Phone.get(phone.seat(0), "bonus"));
        assertEquals(bought + 1, items[0]);
        assertEquals("\u5df2\u8d2d\u4e70", Phone.get(phone.game(), "bannerText"));
        phone.key(-6);
        assertEquals(5, Phone.get(phone.seat(0), "bonus"));
        assertEquals("\u79ef\u5206\u4e0d\u8db3", Phone.get(phone.game(), "bannerText"));
    }

    @Test
    public void opponentsWithPointsLeadBackToTheShop() throws Exception {
        // With player 10 and opponents 0 and 3, one opponent still has points, so the same pair
        // stays.
        roundEnds(0, 10, 0, 3);
        phone.awaitState(13, 10000);
        assertEquals((byte) 0, phone.get("DoudizhuGame", "opponentIndex"));
    }

    @Test
    public void beatenOpponentsBringTheNextPair() throws Exception {
        // With both opponents at or below zero the next pair arrives as nameIds 2 and 3, and seat
        // 2 starts again with 20 points.
        roundEnds(0, 12, 0, -2);
        phone.awaitState(13, 10000);
        assertEquals((byte) 1, phone.get("DoudizhuGame", "opponentIndex"));
        assertEquals((byte) 2, Phone.get(phone.seat(1), "nameId"));
        assertEquals((byte) 3, Phone.get(phone.seat(2), "nameId"));
        assertEquals(20, Phone.get(phone.seat(2), "bonus"));
    }

    @Test
    public void aFourSeatAdvanceResetsTheFourSeatPointsOnly() throws Exception {
        short[][] four = (short[][]) phone.get("DoudizhuGame", "statsFourPlayer");
        // Four seats and a stat planted in each table are set, then advanceRound runs. seatCount
        // and opponentIndex are restored in the same call, so later tests still play three seats.
        short[] three = phone.between(() -> {
            phone.set("MainCanvas", "stageIndex", 0);
            phone.set("DoudizhuGame", "seatCount", (byte) 4);
            phone.set("DoudizhuGame", "opponentIndex", (byte) 0);
            stats()[0][11] = 1;
            four[0][9] = four[0][11] = 5;
            short[] before = stats()[0].clone();
            Phone.call(phone.canvas(), "advanceRound");
            phone.set("DoudizhuGame", "seatCount", (byte) 3);
            phone.set("DoudizhuGame", "opponentIndex", (byte) 0);
            return before;
        });
        assertArrayEquals(three, stats()[0]);
        assertEquals(0, four[0][9]);
        assertEquals(0, four[0][11]);
    }

    @Test
    public void playerWithoutPointsGoesBackToTheMainMenu() throws Exception {
        roundEnds(0, -1, 5, 5);
        phone.awaitState(2, 10000);
    }

    @Test
    public void lastPairBeatenUnlocksTheNextCharacterAndSavesIt() throws Exception {
        // The unlock is cleared first and then set again by beating pair 2. Wiping it in memory
        // and calling loadStats shows that it was written to the record store.
        phone.between(() -> stats()[1][0] = 0);
        roundEnds(2, 12, 0, -2);
        phone.awaitState(8, 10000);
        assertEquals(true, Phone.get(phone.canvas(), "newUnlock"));
        assertEquals(1, stats()[1][0]);
        boolean loaded = phone.between(() -> {
            stats()[1][0] = 0;
            return (Boolean) Phone.call(phone.game(), "loadStats");
        });
        assertTrue(loaded);
        assertEquals("the unlock, read back from the record store", 1, stats()[1][0]);
    }

    @Test
    public void stageSelectStartsTheChosenCharacter() throws Exception {
        phone.between(() -> {
            // Stage 1 is unlocked and stage 2 locked. -6 opens stage select (12), two 54 presses
            // reach the locked entry, and 53 stays put. 52 steps back one, and 53 picks stage 1
            // (state 23).
            stats()[1][0] = 1;
            stats()[2][0] = 0;
            return Phone.call(phone.type("MainCanvas"), "setState", (byte) 8);
        });
        phone.key(-6);
        assertEquals(12, phone.state());
        phone.key(54);
        phone.key(54);
        phone.key(53);
        assertEquals("a locked character", 12, phone.state());
        phone.key(52);
        phone.key(53);
        assertEquals(23, phone.state());
        assertEquals(1, phone.get("MainCanvas", "stageIndex"));
        phone.key(53);
        phone.awaitState(13, 20000);
        assertEquals((byte) 1, Phone.get(phone.seat(0), "nameId"));
    }

    @Test
    public void bothItemsBoughtAreUsedAtTheDeal() throws Exception {
        // 30 points buy both items at 15 each. Once -7 leaves the shop, the deal puts both jokers
        // (card 52 and up) in the player's hand and gives the player the first bid. Both items
        // move from bonusCards to bonusUsed.
        roundEnds(0, 30, 5, 5);
        phone.awaitState(13, 10000);
        short[] items = (short[]) phone.get("DoudizhuGame", "bonusCards");
        phone.between(() -> items[0] = items[1] = 0);
        phone.key(-6);
        phone.key(54);
        phone.key(-6);
        assertEquals(0, Phone.get(phone.seat(0), "bonus"));
        phone.key(-7);
        phone.await("the bidding", 20000, () -> phone.phase() == 1);
        Object player = phone.seat(0);
        byte[][] hand = (byte[][]) Phone.get(player, "hand");
        int jokers = 0;
        for (int i = 0; i < ((Number) Phone.get(player, "handSize")).intValue(); i++)
            if (hand[i][0] >= 52)
                jokers++;
        assertEquals("both jokers", 2, jokers);
        assertEquals((byte) 0, Phone.get(phone.game(), "currentSeat"));
        short[] used = (short[]) phone.get("DoudizhuGame", "bonusUsed");
        assertEquals(1, used[0]);
        assertEquals(1, used[1]);
        assertEquals(0, items[0]);
        assertEquals(0, items[1]);
    }
}
