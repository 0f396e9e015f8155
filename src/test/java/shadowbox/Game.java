package shadowbox;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts the MIDlet once through MicroEmulator, headless, and reaches into its game canvas. */
final class Game {

    private Game() {
    }

    /** The running game canvas, with the MIDlet started first if it is not running. */
    static synchronized GameCanvas canvas() {
        if (SBMidlet.instance == null) {
            start();
            await("the main menu", 20000, () -> SBMidlet.canvas != null && is("inMenu"));
        }
        return SBMidlet.canvas;
    }

    /** Starts the MIDlet as the runtime does and returns at once. */
    static void start() {
        System.setProperty("java.awt.headless", "true");
        SBMidlet.canvas = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                SBMidlet.class.getName()});
    }

    /** Chooses exit in the menu; the next canvas() starts a new MIDlet. */
    static void exit() {
        menu();
        set("menuIndex", 4);
        press(-5);
        await("the MIDlet to end", () -> SBMidlet.instance == null);
    }

    /** Brings the game back to the main menu, whatever screen it is on. */
    static void menu() {
        canvas();
        for (String flag : new String[] {"inBattle", "inDialogue", "showResult", "inIntro",
                "inChoice", "inHelp"})
            set(flag, false);
        set("screenState", -1);
        set("barHeight", 0);
        set("inMenu", true);
    }

    static void await(String what, BooleanSupplier done) {
        await(what, 10000, done);
    }

    static void await(String what, long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("waited in vain for " + what);
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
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

    static void set(String name, Object value) {
        set(SBMidlet.canvas, name, value);
    }

    static boolean is(String name) {
        return (Boolean) get(name);
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void press(int key) {
        SBMidlet.canvas.keyPressed(key);
        SBMidlet.canvas.keyReleased(key);
    }
}
