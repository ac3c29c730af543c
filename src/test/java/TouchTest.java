/*
 * Drives bidding and card play by taps instead of keys. The taps go through the emulator's display
 * at points taken from the game's own layout fields. Both tests share one story round started in
 * start.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** Taps on the canvas during a round, as MicroEmulator's touch device sends them. */
public class TouchTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        phone.startStory();
    }

    @Test
    public void tappingABidButtonBids() throws Exception {
        phone.playUntil(new Random(5), () -> phone.state() == 7 && phone.phase() == 1 && phone.nextPhase() == 1
            && ((Number) Phone.get(phone.game(), "currentSeat")).intValue() == 0
            && ((Number) phone.get("DoudizhuGame", "readyCount")).intValue() != 3 && ((Number) phone.get("DoudizhuGame", "bidLevel")).intValue() != 3);
        // Each choiceButtons row starts with x, y and the bid it stands for, so a tap 5 pixels
        // inside the last button must record that bid.
        short[][] buttons = (short[][]) Phone.get(phone.game(), "choiceButtons");
        short[] top = buttons[buttons.length - 1];
        phone.tap(top[0] + 5, top[1] + 5);
        assertEquals((int) top[2], Phone.get(phone.seat(0), "bid"));
        assertEquals(true, Phone.get(phone.seat(0), "played"));
    }

    @Test
    public void tappingACardRaisesItAndThePlayAreaPlaysIt() throws Exception {
        phone.playUntilPlayersTurn();
        phone.clearTable();
        Object player = phone.seat(0);
        byte[][] hand = (byte[][]) Phone.get(player, "hand");
        int x = (Integer) Phone.get(player, "baseX") + 10, y = (Integer) Phone.get(player, "baseY") - 14;
        // A tap at baseX + 10, baseY - 14 selects the first card, and 5 pixels higher hits the
        // raised card and lowers it. After re-selecting it, a tap at 150, 165 plays the one card
        // and takes control.
        phone.tap(x, y);
        assertEquals(1, hand[0][1]);
        phone.tap(x, y - 5);
        assertEquals(0, hand[0][1]);
        phone.tap(x, y);
        byte cards = (Byte) Phone.get(player, "handSize");
        phone.tap(150, 165);
        assertEquals((byte) (cards - 1), Phone.get(player, "handSize"));
        assertEquals((byte) 0, Phone.get(phone.game(), "controlSeat"));
    }
}
