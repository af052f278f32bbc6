package com.solsatra.android.GAND.GloftTCMP.S800x480;

import static org.junit.Assert.assertEquals;

import a.a.b.ag;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteSheetTest {
    /** The test sheet's frame 0 is a 6x3 block at (2, -3) from the frame origin. */
    @Test
    public void paintFramePlacesAndFlipsTheFrame() throws Exception {
        SpriteSheet sheet = SpriteSheet.load("test");
        assertBlock(sheet, 0, 12, 7, 6, 3);
        assertBlock(sheet, 1, 2, 7, 6, 3);
        assertBlock(sheet, 2, 12, 10, 6, 3);
        // rotated, (x, y) becomes (-y, x)
        assertBlock(sheet, 4, 10, 12, 3, 6);
    }

    /** Paints frame 0 at (10, 10) with the flags and checks that exactly the block is covered. */
    private static void assertBlock(SpriteSheet sheet, int flags, int left, int top, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        sheet.paintFrame(new ag(new Canvas(bitmap)), 0, 10, 10, flags);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 24; x++) {
                boolean inside = x >= left && x < left + width && y >= top && y < top + height;
                assertEquals("flags " + flags + " at " + x + "," + y, inside, bitmap.getPixel(x, y) != 0);
            }
        }
        int[] rect = new int[4];
        sheet.getFrameRect(rect, 0, 10, 10, flags, false, false);
        assertEquals(left, rect[0]);
        assertEquals(top + height, rect[3]);
    }
}
