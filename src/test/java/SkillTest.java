/*
 * Checks skills during a story round. Seats' level, energy and role are set by reflection between
 * frames, so the round acts on them at its next turn. start picks stageIndex 1 before the story
 * begins, so the player plays that stage's character. Every test first plays on to the player's
 * turn.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Skills, cast by the player's * key and by a computer seat's turn, in a round of the real MIDlet. */
public class SkillTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.awaitMenu();
        phone.set("MainCanvas", "stageIndex", 1);
        phone.startStory();
    }

    @Test
    public void starCastsThePlayersSkillOnlyWithFullEnergy() throws Exception {
        phone.playUntilPlayersTurn();
        Object player = phone.seat(0);
        assertEquals("\u674e\u5927\u5634, skill 1", (byte) 1, Phone.get(player, "level"));
        byte cards = (Byte) Phone.get(player, "handSize");
        phone.between(() -> {
            Phone.set(player, "energy", (byte) 3);
            return null;
        });
        // With energy 3 the * key does nothing; at 4 it casts, using all energy, spending one card
        // from the hand and moving to phase 5.
        phone.key(42);
        assertEquals(cards, Phone.get(player, "handSize"));
        assertEquals((byte) 3, Phone.get(player, "energy"));
        phone.between(() -> {
            Phone.set(player, "energy", (byte) 4);
            return null;
        });
        phone.key(42);
        assertEquals("a card left the hand", (byte) (cards - 1), Phone.get(player, "handSize"));
        assertEquals((byte) 0, Phone.get(player, "energy"));
        assertEquals("\u674e\u5927\u5634", Phone.get(phone.game(), "tipText"));
        assertEquals(5, phone.phase());
    }

    @Test
    public void thePlayerAsLandlordTakesACardFromAnOpponent() throws Exception {
        phone.playUntilPlayersTurn();
        Object player = phone.seat(0), next = phone.seat(1);
        byte[] cards = phone.between(() -> {
            // Roles 0, 1 and 3 go to seats 0, 1 and 2, the player being the landlord the test name
            // gives. Level 8 with full energy then gives the player a card from seat 1.
            byte[] roles = {0, 1, 3};
            for (int k = 0; k < 3; k++)
                Phone.set(phone.seat(k), "role", roles[k]);
            Phone.set(player, "level", (byte) 8);
            Phone.set(player, "energy", (byte) 4);
            return new byte[] {(Byte) Phone.get(player, "handSize"), (Byte) Phone.get(next, "handSize")};
        });
        phone.key(42);
        phone.between(() -> {
            // The level goes back to 1, the value the first test checks, since all tests share one
            // round.
            Phone.set(player, "level", (byte) 1);
            return null;
        });
        assertEquals("the player gained a card", (byte) (cards[0] + 1), Phone.get(player, "handSize"));
        assertEquals("the next seat lost one", (byte) (cards[1] - 1), Phone.get(next, "handSize"));
    }

    @Test
    public void aComputerSeatOfLevelFourTakesTheLandlordsCards() throws Exception {
        phone.playUntilPlayersTurn();
        Object next = phone.seat(1);
        byte cards = phone.between(() -> {
            byte[] roles = {0, 1, 3};
            for (int k = 0; k < 3; k++)
                Phone.set(phone.seat(k), "role", roles[k]);
            Phone.set(next, "level", (byte) 4);
            Phone.set(next, "energy", (byte) 4);
            return (Byte) Phone.get(next, "handSize");
        });
        // The player leads with the hint (48) and 5. Seat 1, at level 4 with full energy, answers
        // by taking control of the table without changing its hand size, matching the count the
        // player played. It spends all its energy doing so.
        phone.clearTable();
        phone.key(48);
        phone.key(53);
        phone.await("the next seat's turn", 5000, () -> ((Number) Phone.get(phone.game(), "currentSeat")).intValue() == 2);
        assertEquals((byte) 1, Phone.get(phone.game(), "controlSeat"));
        assertEquals(cards, Phone.get(next, "handSize"));
        assertEquals(Phone.get(phone.seat(0), "selectedCount"), Phone.get(next, "selectedCount"));
        assertEquals((byte) 0, Phone.get(next, "energy"));
        assertTrue(((String) Phone.get(phone.game(), "tipText")).endsWith("\u5c06\u684c\u4e0a\u7684\u724c\u9762\u5f52\u4e3a\u5df1\u6709"));
    }
}
