package shadowbox;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;

import app.core.SplashCanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {

    @Test
    void startShowsTheLoadingScreenThenBothSplashImagesThenTheMenu() {
        if (SBMidlet.instance != null)
            Game.exit();
        long started = System.currentTimeMillis();
        Game.start();
        Display display = Display.getDisplay(SBMidlet.instance);
        Game.await("the loading screen", () -> display.getCurrent() != null);
        SplashCanvas splash = (SplashCanvas) display.getCurrent();
        Game.await("the loading bar", 5000, () -> !(Boolean) Game.get(splash, "showingSplash"));
        assertTrue(System.currentTimeMillis() - started >= 2900);
        Game.await("the game canvas", 5000, () -> display.getCurrent() == SBMidlet.canvas);
        assertEquals(120, Game.get(splash, "progress"));
        Game.await("the first splash", () -> Game.is("showCmcc"));
        Game.await("the second splash", 5000, () -> Game.is("showMbox"));
        long shown = System.currentTimeMillis();
        Game.await("the menu", 5000, () -> Game.is("inMenu"));
        assertTrue(System.currentTimeMillis() - shown >= 1900);
        assertTrue(SBMidlet.canvas.isShown());
    }
}
