import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the real GameMIDlet started in MicroEmulator's Headless host. The game's classes
 * live in the emulator's MIDlet class loader, so they are reached by reflection; keys and taps go
 * through the emulator's display, which hands them to the canvas on its event thread, between paints.
 */
final class Phone {
    final MIDlet midlet;
    final ClassLoader loader;
    final DisplayAccess display;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        // The game's classes live in this loader, not the test's, so type() must go through it or
        // Class.forName would find other classes, or none.
        this.loader = midlet.getClass().getClassLoader();
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the MIDlet with a memory record store; frames come every 5 ms instead of 100. */
    static Phone start() throws Exception {
        Headless.main(new String[] {"GameMIDlet"});
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        // frameDelay is a short, and Field.set widens but never narrows, so an Integer 5 would be
        // refused; it must be boxed as a Short.
        phone.set("GameMIDlet", "frameDelay", (short) 5);
        return phone;
    }

    Class<?> type(String name) throws Exception {
        // Initialising the class runs its static initialisers before get reads a static field.
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared on this exact class, never inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class. */
    Object get(String className, String name) throws Exception {
        return field(type(className), name).get(null);
    }

    void set(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    /** An instance field. */
    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static method, invoked with a null receiver.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            // This matches on name and argument count only, so the first declared method with that
            // count wins. Primitive parameters are filled by unboxing, so a byte parameter needs a
            // Byte argument.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object canvas() throws Exception {
        return get("MainCanvas", "instance");
    }

    Object game() throws Exception {
        return get(canvas(), "game");
    }

    Object seat(int k) throws Exception {
        return Array.get(get("DoudizhuGame", "players"), k);
    }

    int state() throws Exception {
        return ((Number) get("MainCanvas", "state")).intValue();
    }

    int phase() throws Exception {
        return ((Number) get("DoudizhuGame", "phase")).intValue();
    }

    int nextPhase() throws Exception {
        return ((Number) get("DoudizhuGame", "nextPhase")).intValue();
    }

    /** Presses and releases a key, then lets two frames pass, as a player's next press would. */
    void key(int code) throws Exception {
        display.keyPressed(code);
        display.keyReleased(code);
        frames(2);
    }

    void tap(int x, int y) throws Exception {
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        frames(2);
    }

    void frames(int count) throws Exception {
        // This counts from the frame current now; at a frameDelay of 5 ms, two frames take about
        // 10 ms.
        int end = ((Number) get("GameMIDlet", "frameCount")).intValue() + count;
        while (((Number) get("GameMIDlet", "frameCount")).intValue() < end)
            Thread.sleep(2);
        // Waiting for the event thread as well means whatever those frames queued is handled
        // before the caller reads fields.
        settle();
    }

    /** Runs the call on the emulator's event thread, between two frames, and returns its result. */
    <T> T between(Callable<T> call) throws Exception {
        // result[0] holds the value and result[1] any throwable; the lambda can only capture
        // effectively final locals, hence the array.
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(() -> {
            try {
                result[0] = call.call();
            } catch (Throwable t) {
                result[1] = t;
            }
            done.countDown();
        });
        // Ten seconds bounds a stuck event thread; otherwise the await would block forever.
        if (!done.await(10, TimeUnit.SECONDS))
            throw new AssertionError("the event thread did not answer");
        // Exceptions are rethrown as they are; Errors, such as a failed assert inside the call,
        // are wrapped in AssertionError.
        if (result[1] instanceof Exception)
            throw (Exception) result[1];
        if (result[1] != null)
            throw new AssertionError(result[1]);
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** Waits until the events sent so far have been handled. */
    void settle() throws Exception {
        between(() -> null);
    }

    /** Waits, frame by frame, until the condition holds on the event thread. */
    void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is read on the event thread, so it never sees a frame half done.
        while (!between(condition)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ", phase " + phase() + ")");
            Thread.sleep(5);
        }
    }

    void awaitState(int state, long millis) throws Exception {
        await("state " + state, millis, () -> state() == state);
    }

    /** Waits for the main menu to take keys. */
    void awaitMenu() throws Exception {
        awaitState(2, 20000);
        // The menu ignores keys until frameCounter passes 13, so waiting on state 2 alone could
        // lose the first key.
        await("the menu to take keys", 5000, () -> ((Number) get("MainCanvas", "frameCounter")).intValue() > 13);
    }

    /** From the main menu, starts the story game and waits for the shop. */
    void startStory() throws Exception {
        awaitMenu();
        // 5 on the first menu entry starts the story; 13 is the shop.
        key(53);
        awaitState(13, 20000);
    }

    /** From the shop, plays one round (see playUntil) and returns at the score screen. */
    void playRound(java.util.Random random) throws Exception {
        // State 7 with phase 3 is the score screen.
        playUntil(random, () -> state() == 7 && phase() == 3);
    }

    /**
     * From the shop, plays as a new player would until the condition holds: a bid picked at random
     * when asked, then the hint (0) and 5, or 5 alone to pass when the hint finds nothing.
     */
    void playUntil(java.util.Random random, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!between(done)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the round did not end (state " + state() + ", phase " + phase() + ") " + debug());
            // One read on the event thread keeps these values from a single frame: state, phase,
            // currentSeat, findEmptySeat, readyCount, bidLevel, button count, and 1 if seat 0 has
            // a card selected.
            int[] now = between(() -> {
                Object game = game();
                Object[] buttons = (Object[]) get(game, "choiceButtons");
                return new int[] {state(), phase(), ((Number) get(game, "currentSeat")).intValue(),
                    ((Number) call(game, "findEmptySeat")).intValue(), ((Number) get("DoudizhuGame", "readyCount")).intValue(),
                    ((Number) get("DoudizhuGame", "bidLevel")).intValue(), buttons == null ? 0 : buttons.length,
                    (Boolean) call(seat(0), "noCardSelected") ? 0 : 1};
            });
            int state = now[0], phase = now[1], turn = now[2];
            if (state == 13) {
                key(-7);
            } else if (state == 2 || state == 14 || state == 7 && (phase == 3 || phase == 7 || phase == 8)) {
                key(53);
            } else if (state != 7) {
                frames(1);
            } else if (phase == 1 && turn == 0 && now[4] != 3 && now[5] != 3) {
                for (int i = random.nextInt(now[6]); i > 0; i--)
                    key(54);
                key(53);
            } else if (phase == 2 && turn == 0 && now[3] == -1) {
                // The hint (0) is asked only when nothing is selected; if it selects nothing, the
                // 5 below passes.
                if (now[7] == 0)
                    key(48);
                // State 14 takes 5 presses until it closes; one more 5 then plays.
                while (state() == 14)
                    key(53);
                key(53);
            } else {
                frames(1);
            }
        }
    }

    /** Plays until it is the player's turn to play a card. */
    void playUntilPlayersTurn() throws Exception {
        // The fixed seed keeps this helper's own bid choices repeatable; nextPhase == 2 excludes a
        // frame where the phase is about to change.
        playUntil(new java.util.Random(3), () -> state() == 7 && phase() == 2 && nextPhase() == 2
            && ((Number) get(game(), "currentSeat")).intValue() == 0 && ((Number) call(game(), "findEmptySeat")).intValue() == -1);
    }

    /** Clears the table on the player's turn, so that the player leads. */
    void clearTable() throws Exception {
        between(() -> call(game(), "clearTurnState"));
    }

    String debug() throws Exception {
        Object game = game();
        // Used only in failure messages; "*" marks a card whose second byte is 1.
        StringBuilder b = new StringBuilder("turn " + get(game, "currentSeat") + " control " + get(game, "controlSeat") + " table " + java.util.Arrays.toString((byte[]) get(game, "tablePattern")));
        for (int k = 0; k < 3; k++) {
            Object seat = seat(k);
            byte[][] hand = (byte[][]) get(seat, "hand");
            b.append("\nseat " + k + " role " + get(seat, "role") + " size " + get(seat, "handSize") + ":");
            for (int i = 0; i < ((Number) get(seat, "handSize")).intValue(); i++)
                b.append(" " + hand[i][0] + (hand[i][1] == 1 ? "*" : ""));
        }
        return b.toString();
    }
}
