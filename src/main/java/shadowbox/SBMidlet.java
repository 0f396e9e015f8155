package shadowbox;

import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import app.core.SplashCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The static instance and canvas fields give other classes global access to the MIDlet and its
 * current screen.
 */
public class SBMidlet extends MIDlet implements Runnable{
    public static Random random = new Random();
    public static SBMidlet instance;
    public static GameCanvas canvas;

    private volatile Thread thread;
    private SplashCanvas splash;

    /** Constructor for ShadowBox. */
    public SBMidlet() {
        this.thread = null;
        instance = this;
        // The loading screen is shown from the constructor; startApp starts the loader. Its bar
        // is 120 px wide with a step of 4; zero colours and an empty message pick the defaults.
        splash = new SplashCanvas(120, 6, 4, 0, 0, "", this);
        Display.getDisplay(this).setCurrent(splash);
        splash.start();
    }

    /** Creates the game canvas and shows it once the loading bar is full. */
    public void run() {
    	// Builds the shared static canvas while the loading screen runs, then makes it current.
    	canvas = new GameCanvas(this);
    	splash.release();
    	Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Called when the application is started or resumed. The loader starts here, once the runtime
     * has made this MIDlet current, so it finds the MIDlet's resources.
     */
    public void startApp() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Called when the application is paused. */
    public void pauseApp() {
    }

    /** Called by the system before terminating. */
    public void destroyApp(boolean uncond) {
    }

    /** Exits the ShadowBox application. */
    public void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
        instance = null;
    }

    /** Crops an image and returns a new image */
    public static Image cropImage(Image img, int col, int row, int w, int h,
                                  int offsetX, int offsetY) {

        // A fill of 0 makes the image fully transparent, so pixels the source does not cover stay
        // clear.
        final Image cropped = DirectUtils.createImage(w, h, 0);

        final Graphics g = cropped.getGraphics();

        // Shifts the source so cell (col, row) lands at 0,0; e.g. w 16, col 2 and offsetX 4 draw
        // at x = -36.
        g.drawImage(img, -offsetX - col * w, -offsetY - row * h, Graphics.LEFT | Graphics.TOP);

        // Returns an immutable copy of the mutable work image.
        return Image.createImage(cropped);
    }

}
