/*
 * Calls the game's pattern logic directly, on the event thread, against hands and tables built by
 * hand. start sets up a bare three-seat game without dealing through the menu. The helpers turn a
 * list of ranks into the 15 per-rank counts the game reads. Patterns come back as byte arrays
 * compared as strings; the first byte is the kind, and 0 means no pattern.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pattern rules a round rests on, called in the running MIDlet on a three-seat table. */
public class RulesTest {
    static Phone phone;
    static Object game;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.awaitState(2, 20000);
        game = phone.game();
        // seatCount is set before createPlayers and restartGame, all in one event-thread call, so
        // no frame sees a partly built table.
        phone.between(() -> {
            phone.set("DoudizhuGame", "seatCount", (byte) 3);
            Phone.call(game, "createPlayers", new byte[] {0, 1, 2});
            return Phone.call(game, "restartGame");
        });
    }

    /** Cards counted per rank (0 is the 3, 12 the 2, 13 and 14 the jokers). */
    static byte[] ranks(int... ranks) {
        byte[] counts = new byte[15];
        for (int rank : ranks)
            counts[rank]++;
        return counts;
    }

    static String detect(int... ranks) throws Exception {
        return java.util.Arrays.toString((byte[]) phone.between(() -> Phone.call(game, "detectPattern", ranks(ranks))));
    }

    static String answer(int seat, byte[] table, int... ranks) throws Exception {
        // Returns seat 1's chosen answer to the table pattern from the given ranks, or null when
        // it has none.
        return java.util.Arrays.toString((byte[]) phone.between(() -> Phone.call(phone.seat(seat), "findPatternCandidates", ranks(ranks), table, 0)));
    }

    @Test
    public void detectPatternAcceptsEachKind() throws Exception {
        assertEquals("[3, 5]", detect(5));
        assertEquals("[4, 5]", detect(5, 5));
        assertEquals("[1]", detect(13, 14));
        assertEquals("[6, 5]", detect(5, 5, 5));
        assertEquals("[2, 5, 4]", detect(5, 5, 5, 5));
        assertEquals("[10, 5]", detect(5, 5, 5, 9));
        assertEquals("[7, 5]", detect(5, 5, 5, 9, 9));
        // Runs read as kind, highest rank, length: ranks 2 to 6 give [12, 6, 5], and pairs of 2, 3
        // and 4 give [5, 4, 3].
        assertEquals("[12, 6, 5]", detect(2, 3, 4, 5, 6));
        assertEquals("[5, 4, 3]", detect(2, 2, 3, 3, 4, 4));
        assertEquals("[8, 4, 2]", detect(3, 3, 3, 4, 4, 4));
        assertEquals("[11, 4, 2]", detect(3, 3, 3, 4, 4, 4, 0, 9));
        assertEquals("[9, 4, 2]", detect(3, 3, 3, 4, 4, 4, 0, 0, 9, 9));
        assertEquals("[13, 5]", detect(5, 5, 5, 5, 0, 9));
        assertEquals("[14, 5]", detect(5, 5, 5, 5, 0, 0, 9, 9));
    }

    @Test
    public void detectPatternRefusesWhatIsNoPattern() throws Exception {
        // Refused: two unequal singles, a run that reaches rank 12 and a joker, a four-card run,
        // pairs or triples with a gap between 3 and 5, and a triple with two unequal single
        // kickers.
        assertTrue(detect(3, 5).startsWith("[0"));
        assertTrue(detect(9, 10, 11, 12, 13).startsWith("[0"));
        assertTrue(detect(2, 3, 4, 5).startsWith("[0"));
        assertTrue(detect(2, 2, 3, 3, 5, 5).startsWith("[0"));
        assertTrue(detect(3, 3, 3, 5, 5, 5).startsWith("[0"));
        assertTrue(detect(5, 5, 5, 9, 10).startsWith("[0"));
    }

    @Test
    public void playSelectedRefusesAPlayThatDoesNotBeatTheTable() throws Exception {
        int[] played = phone.between(() -> {
            Object seat = phone.seat(0);
            int[] counts = new int[5];
            byte[][] tables = {{4, 8}, {4, 8}, {3, 8}, {4, 8}, {12, 6, 5}};
            // Cards are rank * 4 + suit, and hand[i][1] = 1 marks a card as selected. controlSeat
            // 1 puts the table with another seat, so the play must beat it. selectedCount
            // afterwards is the number of cards played, 0 when refused.
            int[][] selections = {{5 * 4, 5 * 4 + 1}, {9 * 4, 9 * 4 + 1}, {9 * 4, 9 * 4 + 1}, {2 * 4, 2 * 4 + 1, 2 * 4 + 2, 2 * 4 + 3},
                {2 * 4, 3 * 4, 4 * 4, 5 * 4, 6 * 4, 7 * 4}};
            for (int t = 0; t < tables.length; t++) {
                // The hand is rebuilt for each table, so every case starts from the same thirteen
                // cards.
                byte[][] hand = new byte[33][2];
                byte[] cards = {5 * 4, 5 * 4 + 1, 9 * 4, 9 * 4 + 1, 2 * 4, 2 * 4 + 1, 2 * 4 + 2, 2 * 4 + 3, 0, 3 * 4, 4 * 4, 6 * 4, 7 * 4};
                for (int i = 0; i < cards.length; i++)
                    hand[i][0] = cards[i];
                for (int i = 0; i < cards.length; i++)
                    for (int card : selections[t])
                        if (cards[i] == card)
                            hand[i][1] = 1;
                Phone.set(seat, "hand", hand);
                Phone.set(seat, "handSize", (byte) cards.length);
                Phone.set(game, "tablePattern", tables[t]);
                Phone.set(game, "controlSeat", (byte) 1);
                Phone.call(seat, "playSelected");
                counts[t] = (Byte) Phone.get(seat, "selectedCount");
            }
            return counts;
        });
        assertEquals("a lower pair", 0, played[0]);
        assertEquals("a higher pair", 2, played[1]);
        assertEquals("a pair on a single", 0, played[2]);
        assertEquals("a bomb on a pair", 4, played[3]);
        assertEquals("a longer straight", 0, played[4]);
    }

    @Test
    public void computerSeatsAnswerKickerPatternsWithTheLowestKicker() throws Exception {
        // Against a triple with one kicker, 6,6,6,0,9 answers with triple 6 and kicker 0, the
        // lowest. Two triples with singles take ranks 0 and 2 and skip 12, and two 0s cannot serve
        // as their two single kickers.
        assertEquals("[10, 6, 0]", answer(1, new byte[] {10, 3}, 6, 6, 6, 0, 9));
        assertEquals("[7, 6, 1]", answer(1, new byte[] {7, 3}, 6, 6, 6, 1, 1, 9));
        assertEquals("[11, 8, 2, 0, 2]", answer(1, new byte[] {11, 4, 2}, 7, 7, 7, 8, 8, 8, 0, 2, 12));
        assertEquals("no two single kickers of one rank", "null", answer(1, new byte[] {11, 4, 2}, 7, 7, 7, 8, 8, 8, 0, 0));
        assertEquals("[9, 8, 2, 0, 2]", answer(1, new byte[] {9, 4, 2}, 7, 7, 7, 8, 8, 8, 0, 0, 2, 2));
    }

    @Test
    public void computerSeatsFallBackOnABombThenTheRocket() throws Exception {
        // Against a pair of 11 no higher pair exists, so four 3s go out as a bomb. With only the
        // two jokers the answer is [1], and a lower pair alone gives null.
        assertEquals("[2, 3, 4]", answer(1, new byte[] {4, 11}, 3, 3, 3, 3, 13, 14, 0));
        assertEquals("[1]", answer(1, new byte[] {4, 11}, 13, 14, 0));
        assertEquals("null", answer(1, new byte[] {4, 11}, 5, 5, 0));
    }
}
