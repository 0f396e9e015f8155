/*
 * Shows a loading screen in two stages: a centred image for about three seconds, then a white
 * screen with a second image and a bordered bar that fills in step-pixel increments. A thread
 * started by start() drives both stages. Each pass sleeps about 10 ms and then repaints. paint
 * reads the volatile progress that this thread advances. release() blocks its caller until the bar
 * is full, then clears the thread field, which ends the run loop.
 */
package app.core;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shadowbox.SBMidlet;

public class SplashCanvas extends FullCanvas implements Runnable {

	public int frameWidth;
	public int frameHeight;
	public int step;
	public int borderColor;
	public int fillColor;
	private String message = "";
	private int stepCount;
	private int barX;
	private int barY;

	/**
	 * Pixels of the bar filled so far, written by the run thread and read by paint and release.
	 */
	private volatile int progress = 0;
	private Image logoImage;

	private Image boxImage;
	private Image firstImage;

	private boolean showingSplash = true;
	private boolean needsClear = true;
	Thread thread = new Thread(this);
	private SBMidlet midlet;

	private long splashStartTime = 0;

	public SplashCanvas(int frameWidth, int frameHeight, int step,
			int borderColor, int fillColor, String message, SBMidlet midlet) {
		this.midlet = midlet;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.step = step;
		this.borderColor = borderColor == 0 ? 0x626466 : borderColor;
		this.fillColor = fillColor == 0 ? 0xAB9D : fillColor;
		this.message = message.equals("") ? "Loading......" : message;

		layout();
		loadImages();
	}

	public void setMessage(String msg) {
		this.message = msg;
	}

	private void layout() {
		// stepCount is the number of steps across the bar, e.g. 120 / 4 = 30. barX centres the
		// bar, e.g. a 176-px screen gives (176 - 120) / 2 = 28, and barY places it 30 px below the
		// middle.
		this.stepCount = frameWidth / step;
		this.barX = (getWidth() - frameWidth) / 2;
		this.barY = (getHeight() / 2) + 30;
	}

	private void loadImages() {
		try {
			logoImage = Image.createImage("/res/logo1.png");
			firstImage = Image.createImage("/res/first.png");
			boxImage = Image.createImage("/res/box.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void paint(Graphics g) {
		if (showingSplash) {
			if (firstImage != null) {
				g.drawImage(firstImage, getWidth() / 2, getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
			}

			// The splash image is drawn only once, and later paints in this stage draw nothing.
			firstImage = null;
			return;
		}

		if (needsClear) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			needsClear = false;
			// Progress restarts at zero on the first paint after the splash stage, so the bar
			// starts empty on the cleared screen.
			progress = 0;
		}

		if (boxImage != null) {
			g.drawImage(boxImage, getWidth() / 2, getHeight() / 2 - 10,
					Graphics.VCENTER | Graphics.HCENTER);
			boxImage = null;
		}
		if (logoImage != null) {
			logoImage = null;
		}

		g.setColor(borderColor);
		// The outline sits one pixel outside the fill area on each side.
		g.drawRect(barX - 1, barY - 1, frameWidth + 1, frameHeight + 1);

		g.setColor(fillColor);
		// The fill is drawn step pixels wider than progress, up to the frame width; e.g. progress
		// 0 and step 4 fills 4 px.
		g.fillRect(barX, barY, Math.min(progress + step, frameWidth), frameHeight);
	}

	public void start() {
		thread.start();
	}

	public void release() {
		// Waits until the run thread can advance progress no further.
		while (progress + step <= frameWidth) {
		}
		logoImage = null;
		boxImage = null;
		firstImage = null;
		thread = null;
		System.gc();
	}

	public void run() {
		while (thread != null) {
			try {
				if (showingSplash) {
					if (splashStartTime == 0) {
						splashStartTime = System.currentTimeMillis();
					}
					// After 3000 ms the splash stage ends and the bar starts to advance.
					if (System.currentTimeMillis() - splashStartTime >= 3000) {
						showingSplash = false;
					}
				} else {
					// Only the thread held in thread advances progress. Once release() clears it,
					// this loop ends.
					if (Thread.currentThread() == thread) {
						// Stops at the last whole step: with width 120 and step 4, progress ends
						// at 120, and 124 would exceed the width.
						if (progress + step <= frameWidth) {
							progress += step;
						}
					}
				}
				Thread.sleep(10);
				repaint();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
