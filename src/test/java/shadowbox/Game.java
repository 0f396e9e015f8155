package shadowbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the MIDlet through MicroEmulator, headless, once per test JVM, and reaches into its game
 * canvas.
 */
final class Game {

    private Game() {
    }

    /** The running game canvas, with the MIDlet started first if it has not been. */
    static synchronized GameCanvas canvas() {
        if (SBMidlet.instance == null) {
            start();
            await("the main menu", 20000, () -> SBMidlet.canvas != null && is("inMenu"));
        }
        return SBMidlet.canvas;
    }

    /** Starts the MIDlet as the runtime does and returns at once. */
    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                SBMidlet.class.getName()});
    }

    /** Brings the game back to the main menu, whatever screen it is on. */
    static void menu() {
        GameCanvas canvas = canvas();
        serially(() -> {
            for (String flag : new String[] {"inBattle", "inDialogue", "showResult", "inIntro",
                    "inChoice", "inHelp"})
                set(canvas, flag, false);
            set(canvas, "screenState", -1);
            set(canvas, "barHeight", 0);
            set(canvas, "inMenu", true);
        });
    }

    static void await(String what, BooleanSupplier done) {
        await(what, 10000, done);
    }

    static void await(String what, long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("waited in vain for " + what + state());
            sleep(5);
        }
    }

    /** The screen flags and counters that tell where a waiting game stands. */
    private static String state() {
        if (SBMidlet.canvas == null)
            return "";
        StringBuilder b = new StringBuilder();
        for (String f : new String[] {"inMenu", "inIntro", "inBattle", "inDialogue", "inChoice",
                "showResult", "canRepaint", "dialogIndex", "screenState", "actionState"})
            b.append(' ').append(f).append('=').append(get(f));
        return b.toString();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for done while moving the game's clocks back, so timed screens pass at once. */
    static void hurry(String what, BooleanSupplier done) {
        await(what, 20000, () -> {
            for (String clock : new String[] {"introStartTime", "dialogTime", "barTime",
                    "pushTime"})
                set(clock, 0L);
            return done.getAsBoolean();
        });
    }

    /** Starts a new game from the menu and plays it up to the first battle frame of stage 1. */
    static void newGame() {
        menu();
        set("menuIndex", 0);
        press(-5);
        hurry("the move-choice screen", () -> is("inChoice"));
        press(-7);
        await("the battle", () -> is("inBattle") && is("canAct"));
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner.getClass(), name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(String name) {
        return get(SBMidlet.canvas, name);
    }

    /** Sets a field of the game canvas between two frames, as a key event would. */
    static void set(String name, Object value) {
        serially(() -> set(SBMidlet.canvas, name, value));
    }

    /** Runs action on the runtime's event thread, where keys and paints run, and waits for it. */
    static void serially(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        Display.getDisplay(SBMidlet.instance).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS))
                fail("the event thread did not run the action");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (thrown[0] instanceof Error)
            throw (Error) thrown[0];
        if (thrown[0] != null)
            throw new IllegalStateException(thrown[0]);
    }

    /** Calls the game canvas's own method name on sprite, as its game loop does. */
    static void call(String name, GameState sprite) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod(name, GameState.class);
            m.setAccessible(true);
            m.invoke(SBMidlet.canvas, sprite);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean is(String name) {
        return (Boolean) get(name);
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void press(int key) {
        hold(key);
        release(key);
    }

    static void hold(int key) {
        serially(() -> SBMidlet.canvas.keyPressed(key));
    }

    static void release(int key) {
        serially(() -> SBMidlet.canvas.keyReleased(key));
    }
}
