/*
 * Drives the main menu and its screens through key presses: wrapping selection, help scrolling,
 * the service screen, pause and continue, leaving the result screen, and exit. Each test starts on
 * menu item 0. The exit test is ordered last because it destroys the MIDlet that the others share.
 * Screen text is found by painting the canvas into an off-screen image and looking for non-black
 * pixels between two rows.
 */
package shadowbox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {

    @BeforeEach
    void toMenu() {
        Game.menu();
        Game.set("menuIndex", 0);
    }

    @Test
    void upAndDownMoveThroughTheFiveItemsAndWrapAtBothEnds() {
        Game.press(-1);
        // From 0, -1 wraps to 4, and -2 from 4 wraps back to 0.
        assertEquals(4, Game.num("menuIndex"));
        Game.press(-2);
        assertEquals(0, Game.num("menuIndex"));
        Game.press(56);
        Game.press(56);
        assertEquals(2, Game.num("menuIndex"));
        Game.press(50);
        Game.press(1);
        // From 2, key 50 and key code 1 together bring the index back to 0.
        assertEquals(0, Game.num("menuIndex"));
        Game.set("menuIndex", 4);
        Game.press(-2);
        assertEquals(0, Game.num("menuIndex"));
    }

    @Test
    void helpScrollsOneLinePerPressWithinItsBounds() {
        Game.set("menuIndex", 2);
        Game.press(-5);
        assertTrue(Game.is("inHelp"));
        assertFalse(Game.is("inMenu"));
        Game.set("helpScroll", 0);
        Game.press(-2);
        // Each line is 14 px; down stops after 9 lines at -126 even with 12 more presses, and up
        // stops at 0.
        assertEquals(-14, Game.num("helpScroll"));
        for (int i = 0; i < 12; i++)
            Game.press(56);
        assertEquals(-126, Game.num("helpScroll"));
        Game.press(-1);
        assertEquals(-112, Game.num("helpScroll"));
        for (int i = 0; i < 12; i++)
            Game.press(50);
        assertEquals(0, Game.num("helpScroll"));
        // With the scroll at 0, the first line shows in rows 2 to 14.
        assertTrue(textAt(2, 14));
        Game.press(-7);
        assertTrue(Game.is("inMenu"));
        assertFalse(Game.is("inHelp"));
    }

    @Test
    void customerServiceShowsPhoneAndMailAndReturns() {
        Game.set("menuIndex", 3);
        // Key code 6 opens item 3's screen, which draws text in two bands and leaves rows 2 to 14
        // empty.
        Game.press(6);
        assertTrue(Game.is("inHelp"));
        assertTrue(textAt(69, 80));
        assertTrue(textAt(119, 130));
        assertFalse(textAt(2, 14));
        Game.press(-7);
        assertTrue(Game.is("inMenu"));
    }

    @Test
    void pauseReturnsToTheMenuWithContinueSelectedAndContinueResumes() {
        // With dialogIndex 0, choosing item 1 and then pressing -7 leaves the game in the menu,
        // not in battle.
        Game.set("dialogIndex", 0);
        Game.set("menuIndex", 1);
        Game.press(-5);
        Game.press(-7);
        assertTrue(Game.is("inMenu"));
        assertFalse(Game.is("inBattle"));

        Game.newGame();
        Game.set("playerX", 30);
        // -6 pauses into the menu with item 1 selected, and -5 resumes with the player still at x
        // 30.
        Game.press(-6);
        assertTrue(Game.is("inMenu"));
        assertFalse(Game.is("inBattle"));
        assertEquals(1, Game.num("menuIndex"));
        Game.press(-5);
        assertTrue(Game.is("inBattle"));
        assertEquals(30, Game.num("playerX"));
        Game.press(-6);
        // After another pause, -7 also returns to the battle.
        Game.press(-7);
        assertTrue(Game.is("inBattle"));
    }

    @Test
    void anyKeyLeavesTheResultScreenAndDisablesContinue() {
        Game.serially(() -> {
            Game.set(Game.canvas(), "inMenu", false);
            Game.set(Game.canvas(), "dialogIndex", 5);
            // resultKind is a byte field, so the value is passed as a Byte for the reflective set.
            Game.set(Game.canvas(), "resultKind", (byte) 1);
            Game.set(Game.canvas(), "showResult", true);
        });
        Game.press(48);
        assertTrue(Game.is("inMenu"));
        assertFalse(Game.is("showResult"));
        // Leaving selects item 0, and after that item 1 no longer starts a battle.
        assertEquals(0, Game.num("menuIndex"));
        Game.set("menuIndex", 1);
        Game.press(-5);
        Game.press(-7);
        assertTrue(Game.is("inMenu"));
        assertFalse(Game.is("inBattle"));
    }

    /** Last: the MIDlet is gone afterwards. */
    @Test
    @Order(Integer.MAX_VALUE)
    void exitClearsEveryScreenStopsTheLoopAndDestroysTheMidlet() {
        // The canvas is fetched before the exit: once SBMidlet.instance is null, Game.canvas would
        // start the MIDlet again.
        GameCanvas canvas = Game.canvas();
        Game.set("menuIndex", 4);
        // Only the press is sent: a release would go through
        // Display.getDisplay(SBMidlet.instance), which is null after the exit.
        Game.hold(-5);
        assertNull(SBMidlet.instance);
        assertFalse((Boolean) Game.get(canvas, "running"));
        for (String flag : new String[] {"inMenu", "inBattle", "inDialogue", "showResult",
                "inIntro", "inChoice", "inHelp"})
            assertFalse((Boolean) Game.get(canvas, flag), flag);
    }

    /** Whether the screen, painted now, has text on its black ground between rows top and bottom. */
    static boolean textAt(int top, int bottom) {
        Image screen = Image.createImage(176, 208);
        Graphics g = screen.getGraphics();
        Game.serially(() -> Game.canvas().paint(g));
        // Reads rows top to bottom - 1 across the full 176 px width.
        int[] rows = new int[176 * (bottom - top)];
        screen.getRGB(rows, 0, 176, 0, top, 176, bottom - top);
        for (int i = 0; i < rows.length; i++)
            if ((rows[i] & 0xFFFFFF) != 0)
                return true;
        return false;
    }
}
