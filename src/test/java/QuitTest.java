import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit, the main menu's last entry, in a class of its own: it ends the MIDlet, though not the JVM. */
public class QuitTest {
    /**
     * Quitting destroys the MIDlet, so this runs in its own class rather than share a Phone with
     * later tests.
     */
    @Test
    public void quitEndsTheMIDlet() throws Exception {
        Phone phone = Phone.start();
        phone.awaitMenu();
        phone.key(52);
        // Pressed only, with no frame wait: once the MIDlet ends, frameCount stops rising and
        // frames() would never return.
        phone.display.keyPressed(53);
        for (int i = 0; i < 1000 && phone.get("GameMIDlet", "instance") != null; i++)
            Thread.sleep(5);
        assertNull(phone.get("GameMIDlet", "instance"));
        assertNull("the MIDlet's context is destroyed", MIDletBridge.getMIDletContext(phone.midlet));
    }
}
