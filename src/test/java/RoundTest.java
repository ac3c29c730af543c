/*
 * Plays whole story rounds through one shared MIDlet, parked in the shop by start, and checks how
 * each round settles the seats' points. Each test must end where playUntil can carry on: the shop,
 * the menu, or a round in play. One test steps through giving up. Another hands the display to a
 * different screen to check that the round pauses.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Whole rounds of the story game, from the main menu's start, through the real MIDlet. */
public class RoundTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.startStory();
    }

    @Test
    public void roundsEndWithOneEmptyHandAndPointsThatAddUp() throws Exception {
        Random random = new Random(7);
        Object points = Phone.get(phone.seat(0), "bonus");
        for (int round = 0; round < 6; round++) {
            int[] before = new int[3];
            for (int k = 0; k < 3; k++)
                before[k] = (Integer) Phone.get(phone.seat(k), "bonus");
            assertEquals("the player's points carry over", points, before[0]);
            phone.playRound(random);
            int empty = 0, sum = 0;
            // After each round, each seat's bonus must equal its old total plus roundScore,
            // exactly one seat has emptied its hand, and the three roundScores sum to zero.
            for (int k = 0; k < 3; k++) {
                Object seat = phone.seat(k);
                if (((Number) Phone.get(seat, "handSize")).intValue() == 0)
                    empty++;
                int result = (Integer) Phone.get(seat, "roundScore");
                assertEquals(before[k] + result, Phone.get(seat, "bonus"));
                sum += result;
            }
            assertEquals(1, empty);
            assertEquals(0, sum);
            points = Phone.get(phone.seat(0), "bonus");
            // 53 leaves the score screen. State 8 is left with -6 and state 12 with -7. From the
            // main menu the story is started again, and the player's points are read afresh for
            // the next round's check.
            phone.key(53);
            phone.await("the next round", 20000, () -> phone.state() == 13 || phone.state() == 2 || phone.state() == 8);
            if (phone.state() == 8)
                phone.key(-6);
            if (phone.state() == 12)
                phone.key(-7);
            if (phone.state() == 2) {
                phone.startStory();
                points = Phone.get(phone.seat(0), "bonus");
            }
        }
    }

    @Test
    public void f2OnThePlayersTurnShowsTheScoresAndF2GoesBack() throws Exception {
        phone.playUntilPlayersTurn();
        phone.key(-7);
        phone.await("the scores", 5000, () -> phone.phase() == 6);
        phone.key(-7);
        phone.await("play", 5000, () -> phone.phase() == 2);
    }

    @Test
    public void givingUpSettlesTheRoundAsThePlayersLoss() throws Exception {
        phone.playUntilPlayersTurn();
        // The player's bonus is set to 100 on the event thread between frames, and the other two
        // seats' totals are read in the same call, so no frame sees a half-changed table.
        int[] before = phone.between(() -> {
            Phone.set(phone.seat(0), "bonus", 100);
            return new int[] {100, (Integer) Phone.get(phone.seat(1), "bonus"), (Integer) Phone.get(phone.seat(2), "bonus")};
        });
        // -6 opens state 16; three 56 presses, then 53, return to state 7, where the round
        // settles.
        phone.key(-6);
        assertEquals(16, phone.state());
        for (int i = 0; i < 3; i++)
            phone.key(56);
        phone.key(53);
        assertEquals(7, phone.state());
        phone.await("the score", 5000, () -> phone.phase() == 3);
        int after = (Integer) Phone.get(phone.seat(0), "bonus");
        // The player must lose points, and the three totals must still add up to what they were
        // before.
        assertTrue(after < before[0]);
        assertEquals(before[0] + before[1] + before[2], after + (Integer) Phone.get(phone.seat(1), "bonus") + (Integer) Phone.get(phone.seat(2), "bonus"));
        phone.key(53);
        phone.awaitState(13, 20000);
    }

    @Test
    public void aRoundPausesWhileAnotherScreenHasTheDisplay() throws Exception {
        phone.playUntilPlayersTurn();
        Display display = phone.display.getDisplay();
        Displayable canvas = (Displayable) phone.canvas();
        // Showing another Displayable moves the round to state 9. It stays there after the canvas
        // comes back, until -7 resumes play.
        display.setCurrent(new Form("call"));
        phone.awaitState(9, 5000);
        display.setCurrent(canvas);
        phone.settle();
        phone.frames(3);
        assertEquals(9, phone.state());
        phone.key(-7);
        assertEquals(7, phone.state());
    }
}
