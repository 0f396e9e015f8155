/*
 * Checks the storage, sprite-sheet and image-crop code in the running runtime by reading records
 * and pixels back. The records come from the store that the game itself creates. The images come
 * from a grid of single-colour cells built by cells, and pixel reads the RGB at one point.
 */
package shadowbox;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import app.core.RecordStorage;
import app.core.SpriteSheet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class CoreTest {

    /**
     * One colour for each cell index; cells draws at most six cells.
     */
    private static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF,
            0xFF00FF};

    @BeforeAll
    static void runtime() {
        // Starting the MIDlet creates the sb store, which the first test opens without creating
        // it.
        Game.canvas();
    }

    @Test
    void theGameCreatesTheRecordStoreAndSaveAndLoadRoundTrip() throws Exception {
        RecordStore store = RecordStore.openRecordStore("sb", false);
        // The store holds four records: 15 bytes that are all 0xFF, then three whose first int is
        // 0.
        assertEquals(4, store.getNumRecords());
        byte[] data = store.getRecord(1);
        assertEquals(15, data.length);
        for (int i = 0; i < data.length; i++)
            assertEquals((byte) 0xFF, data[i]);
        for (int id = 2; id <= 4; id++)
            assertEquals(0, new DataInputStream(new ByteArrayInputStream(store.getRecord(id)))
                    .readInt());
        store.closeRecordStore();

        RecordStorage storage = Game.canvas().store;
        storage.data[0] = 7;
        storage.data[14] = 9;
        // A negative value and one above 16 bits check that each setting keeps its whole int.
        storage.settings = new int[] {1, -2, 300000};
        storage.save();
        // Emptying both arrays before load shows that the values came back from the store.
        storage.data = new byte[15];
        storage.settings = new int[3];
        storage.load();
        assertEquals(7, storage.data[0]);
        assertEquals(9, storage.data[14]);
        assertArrayEquals(new int[] {1, -2, 300000}, storage.settings);

        // Opening the store again keeps what was saved.
        RecordStorage reopened = new RecordStorage("sb");
        assertEquals(7, reopened.data[0]);
        assertArrayEquals(new int[] {1, -2, 300000}, reopened.settings);
    }

    @Test
    void spriteSheetFramesAreNumberedRowByRowWrapAndRemap() {
        Image sheet = cells(3, 2, 10, 8);
        // A 30x16 sheet of 10x8 frames gives 3 columns and 2 rows, so frame 4 is row 1, column 1,
        // the fifth cell.
        SpriteSheet frames = SpriteSheet.create(sheet, 0, 0, 30, 16, 10, 8);
        assertEquals(6, frames.getFrameCount());
        Image screen = Image.createImage(40, 40);
        Graphics g = screen.getGraphics();
        frames.drawFrame(g, 4, 5, 5, Graphics.TOP | Graphics.LEFT);
        assertEquals(COLOURS[4], pixel(screen, 5, 5));
        // Drawn at 5,5, the frame covers x 5 to 14 and y 5 to 12; the pixels just past it keep the
        // new image's white.
        assertEquals(COLOURS[4], pixel(screen, 14, 12));
        assertEquals(0xFFFFFF, pixel(screen, 15, 5));
        assertEquals(0xFFFFFF, pixel(screen, 5, 13));

        // A centred anchor centres the frame itself on the point.
        frames.drawFrame(g, 1, 30, 30, Graphics.HCENTER | Graphics.VCENTER);
        // Centred on 30,30, the 10x8 frame spans x 25 to 34 and y 26 to 33.
        assertEquals(COLOURS[1], pixel(screen, 25, 26));
        assertEquals(COLOURS[1], pixel(screen, 34, 33));

        frames.setCurrentFrame(5);
        // Frame numbers wrap: next from 5 is 0, and previous from 0 is 5.
        frames.nextFrame();
        assertEquals(0, frames.getCurrentFrame());
        frames.previousFrame();
        assertEquals(5, frames.getCurrentFrame());

        frames.setFrameIndices(new int[] {2, 0});
        // After the remap, frame 0 draws the sheet's frame 2.
        assertEquals(2, frames.getFrameCount());
        frames.drawFrame(g, 0, 20, 20, Graphics.TOP | Graphics.LEFT);
        assertEquals(COLOURS[2], pixel(screen, 20, 20));
    }

    @Test
    void theDirectGraphicsFormDrawsAFrameMirrored() {
        // Two 10 px frames in one row, each with a left and a right half of its own colour.
        Image sheet = cells(4, 1, 5, 6);
        // Frame 0 holds cells 0 and 1 and frame 1 holds cells 2 and 3; mirrored at 0,0, frame 1
        // shows cell 3 at its left edge and cell 2 at x 9.
        SpriteSheet frames = SpriteSheet.create(sheet, 0, 0, 20, 6, 10, 6);
        Image screen = Image.createImage(40, 20);
        Graphics g = screen.getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        frames.drawFrameTransformed(dg, g, 1, 0, 0, Graphics.TOP | Graphics.LEFT,
                DirectGraphics.FLIP_HORIZONTAL);
        assertEquals(COLOURS[3], pixel(screen, 0, 0));
        assertEquals(COLOURS[2], pixel(screen, 9, 5));
        assertEquals(0xFFFFFF, pixel(screen, 10, 0));
        frames.drawFrameTransformed(dg, g, 0, 20, 10, Graphics.TOP | Graphics.LEFT,
                DirectGraphics.FLIP_HORIZONTAL);
        assertEquals(COLOURS[1], pixel(screen, 20, 10));
        assertEquals(COLOURS[0], pixel(screen, 29, 10));
        frames.drawFrameTransformed(dg, g, 1, 20, 0, Graphics.TOP | Graphics.LEFT, 0);
        assertEquals(COLOURS[2], pixel(screen, 20, 0));
        // Centred on 35,15, the 10x6 frame spans x 30 to 39 and y 12 to 17.
        frames.drawFrameTransformed(dg, g, 0, 35, 15, Graphics.HCENTER | Graphics.VCENTER, 0);
        assertEquals(COLOURS[0], pixel(screen, 30, 12));
        assertEquals(COLOURS[1], pixel(screen, 39, 17));
    }

    @Test
    void cropImageTakesTheCellShiftedByTheOffsets() {
        Image source = cells(2, 2, 10, 8);
        // Picks cell 3, the one at column 1, row 1 of the 2x2 grid.
        Image cell = SBMidlet.cropImage(source, 1, 1, 10, 8, 0, 0);
        assertFalse(cell.isMutable());
        assertEquals(10, cell.getWidth());
        assertEquals(8, cell.getHeight());
        assertEquals(COLOURS[3], pixel(cell, 0, 0));
        assertEquals(COLOURS[3], pixel(cell, 9, 7));
        Image shifted = SBMidlet.cropImage(source, 0, 0, 10, 8, 2, 0);
        // An x offset of 2 takes each pixel from 2 px further right: pixel 7 comes from source x 9
        // in cell 0, and pixel 8 from x 10 in cell 1.
        assertEquals(COLOURS[0], pixel(shifted, 7, 0));
        assertEquals(COLOURS[1], pixel(shifted, 8, 0));
    }

    /** An immutable image of cols x rows cells, each w x h and of its own colour, row by row. */
    private static Image cells(int cols, int rows, int w, int h) {
        // The cells are drawn on a mutable image and copied to an immutable one.
        Image image = Image.createImage(cols * w, rows * h);
        Graphics g = image.getGraphics();
        for (int i = 0; i < cols * rows; i++) {
            g.setColor(COLOURS[i]);
            // Cell i sits at column i % cols and row i / cols.
            g.fillRect(i % cols * w, i / cols * h, w, h);
        }
        return Image.createImage(image);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so only RGB is compared.
        return rgb[0] & 0xFFFFFF;
    }
}
