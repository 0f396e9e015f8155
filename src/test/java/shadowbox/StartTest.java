package shadowbox;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {

    @Test
    void startShowsBothSplashImagesThenTheMenu() {
        if (SBMidlet.instance != null)
            Game.exit();
        Game.start();
        Game.await("the first splash", () -> SBMidlet.canvas != null && Game.is("showCmcc"));
        Game.await("the second splash", 5000, () -> Game.is("showMbox"));
        long shown = System.currentTimeMillis();
        Game.await("the menu", 5000, () -> Game.is("inMenu"));
        assertTrue(System.currentTimeMillis() - shown >= 1900);
        assertTrue(SBMidlet.canvas.isShown());
    }
}
