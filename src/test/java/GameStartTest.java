/*
 * Walks the real MIDlet's main menu with key presses, checking after each step the state and
 * counters that MainCanvas keeps in static fields. It also checks that every resource the game
 * names can be loaded. All tests share one started Phone, and each begins by waiting for the menu.
 * So any test that leaves the menu must return to it (state 2) before it ends, or the next one
 * times out.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start: logo, splash, main menu, and the screens the menu opens, in the real MIDlet. */
public class GameStartTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
    }

    @Before
    public void awaitMenu() throws Exception {
        phone.awaitMenu();
    }

    @Test
    public void helpOpensFromTheMenuAndTurnsPages() throws Exception {
        // 54 and -4 move the menu cursor, and 53 opens the chosen entry, here help in state 5.
        phone.key(54);
        phone.key(-4);
        phone.key(53);
        assertEquals(5, phone.state());
        // In help, frameCounter is the page shown: 54 turns from page 0 to 1, and -3 turns back.
        assertEquals(0, ((Number) phone.get("MainCanvas", "frameCounter")).intValue());
        phone.key(54);
        assertEquals(1, ((Number) phone.get("MainCanvas", "frameCounter")).intValue());
        phone.key(-3);
        assertEquals(0, ((Number) phone.get("MainCanvas", "frameCounter")).intValue());
        phone.key(-7);
        assertEquals(2, phone.state());
    }

    @Test
    public void everyImageSoundAndTableIsThere() throws Exception {
        // GameGraphics.getImage is called statically for each index of imageNames, because
        // Phone.call passes null as the target when it is given a Class.
        String[] images = (String[]) phone.get("GameGraphics", "imageNames");
        for (int i = 0; i < images.length; i++)
            assertNotNull(images[i], Phone.call(phone.type("GameGraphics"), "getImage", i));
        for (String sound : (String[]) phone.get("SoundPlayer", "soundFiles"))
            assertNotNull(sound, phone.loader.getResource("sound/" + sound));
        // There must be 5 skill rows of 3 texts each, and each story dialogue row must have one
        // speaker byte per line of text.
        String[][] sayings = (String[][]) phone.get("Seat", "skillTexts");
        assertEquals(5, sayings.length);
        for (String[] row : sayings)
            assertEquals(3, row.length);
        String[][] dialogues = (String[][]) phone.get("DoudizhuGame", "storyDialogs");
        byte[][] speakers = (byte[][]) phone.get("DoudizhuGame", "storySpeakers");
        assertEquals(speakers.length, dialogues.length);
        for (int i = 0; i < speakers.length; i++)
            assertEquals(speakers[i].length, dialogues[i].length);
    }

    @Test
    public void soundSettingsTurnTheSoundOffAndOn() throws Exception {
        // Inside settings (state 4), each 53 flips soundEnabled, so the second press restores it
        // for later tests.
        phone.key(54);
        phone.key(53);
        assertEquals(4, phone.state());
        phone.key(53);
        assertEquals(false, phone.get("SoundPlayer", "soundEnabled"));
        phone.key(53);
        assertEquals(true, phone.get("SoundPlayer", "soundEnabled"));
        phone.key(-7);
        assertEquals(2, phone.state());
    }

    @Test
    public void aboutOpensFromTheMenuAndGoesBack() throws Exception {
        // Three 54 presses step down to the about entry, state 15.
        for (int i = 0; i < 3; i++)
            phone.key(54);
        phone.key(53);
        assertEquals(15, phone.state());
        phone.key(-7);
        assertEquals(2, phone.state());
    }
}
