/*
 * Drives the game's startup and canvas lifecycle through the Game helper, which reads and writes
 * private fields by name. The first test runs start and follows the display from the splash canvas
 * through its loading bar to the game canvas and menu. Along the way it checks the minimum time
 * each stage stays up. The other tests release a loading bar of odd width and check that hiding
 * the canvas clears a held key while the game thread lives on.
 */
package shadowbox;

import java.time.Duration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import app.core.SplashCanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Only the first test has an Order; the others get the default order and run after it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    @Test
    @Order(1)
    void startShowsTheLoadingScreenThenBothSplashImagesThenTheMenu() {
        // Taken before start, so the 2900 ms minimum below counts the splash from the moment
        // startup begins.
        long started = System.currentTimeMillis();
        Game.start();
        Display display = Display.getDisplay(SBMidlet.instance);
        Game.await("the loading screen", () -> display.getCurrent() != null);
        SplashCanvas splash = (SplashCanvas) display.getCurrent();
        Game.await("the loading bar", 5000, () -> !(Boolean) Game.get(splash, "showingSplash"));
        assertTrue(System.currentTimeMillis() - started >= 2900);
        Game.await("the game canvas", 5000, () -> display.getCurrent() == SBMidlet.canvas);
        // Progress reads 120 once the game canvas has replaced the loading bar.
        assertEquals(120, Game.get(splash, "progress"));
        Game.await("the first splash", () -> Game.is("showCmcc"));
        Game.await("the second splash", 5000, () -> Game.is("showMbox"));
        // The second splash must stay up at least 1900 ms before the menu appears.
        long shown = System.currentTimeMillis();
        Game.await("the menu", 5000, () -> Game.is("inMenu"));
        assertTrue(System.currentTimeMillis() - shown >= 1900);
        assertTrue(SBMidlet.canvas.isShown());
        // The loader found the game's images: the first one loaded and the last loader's last.
        assertNotNull(Game.get("logo"));
        assertNotNull(Game.get("bossEffectSheet"));
    }

    @Test
    void aLoadingBarWhoseWidthIsNoMultipleOfItsStepStillReleases() {
        Game.canvas();
        SplashCanvas splash = new SplashCanvas(118, 6, 4, 0, 0, "", SBMidlet.instance);
        Game.set(splash, "splashStartTime", 1L);
        splash.start();
        // The preemptive timeout turns a hanging release into a failure after five seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(5), splash::release);
    }

    @Test
    void theGameThreadStartsOnceAndHidingTheCanvasReleasesAHeldArrow() {
        Game.newGame();
        Thread loop = (Thread) Game.get("thread");
        assertTrue(loop.isAlive());
        Game.hold(-4);
        assertEquals(-4, Game.num("heldKey"));
        Display display = Display.getDisplay(SBMidlet.instance);
        // A blank canvas takes the display, which hides the game canvas and must clear heldKey and
        // reset poseIndex.
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        Game.await("the canvas to hide", () -> Game.num("heldKey") == 0);
        assertEquals(0, Game.num("poseIndex"));
        display.setCurrent(SBMidlet.canvas);
        Game.await("the canvas to show", () -> SBMidlet.canvas.isShown());
        // Showing the canvas again must keep the same thread and not start a second one.
        assertSame(loop, Game.get("thread"));
        assertTrue(loop.isAlive());
    }
}
