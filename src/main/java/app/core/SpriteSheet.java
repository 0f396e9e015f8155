package app.core;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cuts a region of one image into equally sized frames. A frame is drawn by clipping to its size
 * and shifting the whole image by that frame's offset.
 */
public class SpriteSheet {

	// --- CONSTRUCTOR ---
	private static final int TILE_SIZE = 20;

	private SpriteSheet() {
	}

	// --- CREATOR ---

	/**
	 * Creates a sprite/tile sheet.
	 * 
	 * @param sheet
	 *            the source image
	 * @param x
	 *            the start x of the sheet
	 * @param y
	 *            the start y of the sheet
	 * @param width
	 *            the width of the sheet region
	 * @param height
	 *            the height of the sheet region
	 * @param frameW
	 *            the sprite's frame width or the tile's width
	 * @param frameH
	 *            the sprite's frame height or the tile's height
	 *
	 */
	public static SpriteSheet create(Image sheet, int x, int y, int width,
			int height, int frameW, int frameH) {

		SpriteSheet spriteSheet = new SpriteSheet();
		spriteSheet.image = sheet;

		// precompute pixel offsets
		spriteSheet.frameWidth  = frameW;
		spriteSheet.frameHeight = frameH;
		// Integer division drops partial frames at the right and bottom edges; e.g. width 100 and
		// frameW 30 give 3 columns.
		final int nx = width  / frameW;
		final int ny = height / frameH;
		final int len = nx * ny;
		spriteSheet.offsetsX = new int[len];
		spriteSheet.offsetsY = new int[len];
		for (int i = ny; --i >= 0;) {
			for (int j = nx; --j >= 0;) {
				// Frames are numbered row by row. With nx 4, frame 6 is row 1, column 2, at (x + 2
				// * frameW, y + frameH).
				spriteSheet.offsetsX[i * nx + j] = x + frameW * j;
				spriteSheet.offsetsY[i * nx + j] = y + frameH * i;
			}
		}
		spriteSheet.frameCount = len;

		return spriteSheet;
	}

	// --- MEMBER VARIABLES ---

	public int currentFrame;
	public int frameCount;
	public int frameWidth;
	public int frameHeight;
	public int[] frameIndices;
	public Image image;

	protected int[] offsetsX;
	protected int[] offsetsY;

	// --- GETTERS/SETTERS ---

	public int getCurrentFrame() {
		return currentFrame;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public int getOffsetCount() {
		return offsetsX.length;
	}

	/**
	 * Wraps from the last frame back to 0.
	 */
	public void nextFrame() {
		currentFrame++;
		if (currentFrame >= frameCount) {
			currentFrame = 0;
		}
	}

	/**
	 * Wraps from 0 back to the last frame.
	 */
	public void previousFrame() {
		currentFrame--;
		if (currentFrame < 0) {
			currentFrame = frameCount - 1;
		}
	}

	public void setCurrentFrame(int frame) {
		this.currentFrame = frame;
	}

	/**
	 * Defines a custom frame indices
	 */
	public void setFrameIndices(int[] indices) {
		// After this, frameCount is the number of entries in indices, and drawFrame maps each
		// frame through them. getOffsetCount still returns the number of cut frames.
		this.frameCount = indices.length;
		this.frameIndices = indices;
	}

	// --- PUBLIC METHODS ---

	/**
	 * Draws a frame
	 */
	public void drawFrameTransformed(DirectGraphics g2d, Graphics g, int frame, int x,
			int y, int anchor, int manipulation) {

		// set anchor
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= frameWidth / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= frameWidth;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= frameHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= frameHeight;
		}

		// frame index (custom)
		frame = (frameIndices == null) ? frame : frameIndices[frame];
		// clipping
		g.setClip(x, y, frameWidth, frameHeight);

		// a non-zero manipulation takes the x offset from the opposite end
		if (manipulation == 0) {
			// The clip set above stays in effect after return, so callers must reset it before
			// drawing elsewhere.
			g2d.drawImage(image, x - offsetsX[frame], y - offsetsY[frame],
					Graphics.TOP | Graphics.LEFT, manipulation);
		} else {
			// Worked example: with 6 offsets, frame 1 takes its x offset from index 4.
			g2d.drawImage(image, x - offsetsX[offsetsX.length - 1 - frame], y
					- offsetsY[frame], Graphics.TOP | Graphics.LEFT, manipulation);
		}
	}

	/**
	 * Draws a frame
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, int anchor) {

		// set anchor
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= frameWidth / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= frameWidth;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= frameHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= frameHeight;
		}

		// frame index (custom)
		frame = (frameIndices == null) ? frame : frameIndices[frame];
		// clipping
		g.setClip(x, y, frameWidth, frameHeight);

		g.drawImage(image, x - offsetsX[frame], y - offsetsY[frame],
				Graphics.TOP | Graphics.LEFT);
	}
}
