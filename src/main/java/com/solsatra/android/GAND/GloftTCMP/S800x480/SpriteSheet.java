package com.solsatra.android.GAND.GloftTCMP.S800x480;

import a.a.b.ag;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sprite sheet: modules (pictures), frames built from modules, animations as runs of
 * anim-frames, collision rectangles per frame and palettes. A font is a sheet too: it draws text
 * in the colour of its palette.
 * <p>
 * Draw flags: bit 0 flips x, bit 1 flips y, bit 2 then rotates by 90 degrees, (x, y) to (-y, x),
 * all around the point the frame is drawn at.
 */
public final class SpriteSheet {
    /** Flags after a further flip in x, flip in y, or rotation, indexed by the low three flag bits. */
    static int[] flipXTable = {1, 0, 3, 2, 6, 7, 4, 5};
    static int[] flipYTable = {2, 3, 0, 1, 5, 4, 7, 6};
    static int[] rotateTable = {4, 5, 6, 7, 3, 2, 1, 0};
    /** With 1, paintModule draws nothing and only widens the bounds below. */
    static int boundsOnly;
    static int boundsMinX;
    static int boundsMinY;
    static int boundsMaxX;
    static int boundsMaxY;

    private static final Matrix matrix = new Matrix();
    private static final RectF box = new RectF();

    /** Format flags: 0x400 collision rectangles as shorts, 0x200000 anim-frame frame ids as shorts. */
    int flags;
    private Bitmap[] modules;
    /** Per frame, the index of its first module placement (frames + 1 entries). */
    private int[] frameModuleStart;
    private short[] frameModules;
    private short[] frameModuleX;
    private short[] frameModuleY;
    /** Per frame, the index of its first collision rectangle (frames + 1 entries). */
    short[] frameRectStart;
    /** Collision rectangles, x, y, width, height each. */
    byte[] frameRects;
    short[] frameRectsShort;
    /** Per animation, the index of its first anim-frame (animations + 1 entries). */
    int[] animFrameStart;
    /** Per anim-frame: the frame id, low 8 bits. */
    byte[] animFrames;
    short[] animFramesShort;
    /** Per anim-frame: draw flags in the low 4 bits, frame id bits 8-9 in bits 6-7. */
    byte[] animFrameFlags;
    private short[] animFrameX;
    private short[] animFrameY;
    /** Per anim-frame: how long it shows, in milliseconds. */
    short[] animFrameTime;
    /** Per palette, the colour every opaque pixel takes, or -1 for the pictures' own colours. */
    private int[] palettes = new int[0];
    private int palette;
    private final Paint paint = new Paint();
    private Typeface typeface;
    private int fontSize;

    private SpriteSheet() {
    }

    /**
     * Loads sheet {@code name} from /sprites/name.txt, a text file of one entry per line; blank
     * lines and lines starting with # are skipped. Numbers may be written 0x hexadecimal.
     * <pre>
     * image &lt;file&gt;                      the PNG the modules are cut from, in /sprites/
     * flags &lt;n&gt;                         format flags (0x400: rects as shorts, 0x200000: frame ids as shorts)
     * module &lt;x&gt; &lt;y&gt; &lt;w&gt; &lt;h&gt;            the next module: that rectangle of the image
     * frame &lt;m&gt; &lt;dx&gt; &lt;dy&gt; ...            the next frame: module m with its top left at (dx, dy), repeated
     * rect &lt;frame&gt; &lt;x&gt; &lt;y&gt; &lt;w&gt; &lt;h&gt;     a collision rectangle of that frame (a frame with none
     *                                    gets its drawn box as its three rectangles)
     * anim &lt;frame&gt; &lt;ms&gt; &lt;dx&gt; &lt;dy&gt; &lt;flags&gt; ...   the next animation: anim-frames of 5 numbers, repeated
     * palette &lt;index&gt; &lt;0xRRGGBB&gt;        palette index paints every opaque pixel in that colour
     * font &lt;file&gt; &lt;size&gt;               the sheet draws text with that TrueType font, size in pixels
     * </pre>
     * Modules, frames and animations are numbered from 0 in the order they come.
     */
    static SpriteSheet load(String name) throws IOException {
        SpriteSheet sheet = new SpriteSheet();
        Bitmap image = null;
        List<int[]> modules = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> rects = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                SpriteSheet.class.getResourceAsStream("/sprites/" + name + ".txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty() || words[0].startsWith("#")) {
                    continue;
                }
                if (words[0].equals("image")) {
                    try (InputStream png = SpriteSheet.class.getResourceAsStream("/sprites/" + words[1])) {
                        image = BitmapFactory.decodeStream(png);
                    }
                    continue;
                }
                if (words[0].equals("font")) {
                    sheet.typeface = loadFont(words[1]);
                    sheet.fontSize = Integer.parseInt(words[2]);
                    continue;
                }
                int[] values = new int[words.length - 1];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Integer.decode(words[i + 1]);
                }
                switch (words[0]) {
                    case "flags":
                        sheet.flags = values[0];
                        break;
                    case "module":
                        modules.add(values);
                        break;
                    case "frame":
                        frames.add(values);
                        break;
                    case "rect":
                        rects.add(values);
                        break;
                    case "anim":
                        anims.add(values);
                        break;
                    case "palette":
                        if (values[0] >= sheet.palettes.length) {
                            int old = sheet.palettes.length;
                            sheet.palettes = Arrays.copyOf(sheet.palettes, values[0] + 1);
                            Arrays.fill(sheet.palettes, old, values[0], -1);
                        }
                        sheet.palettes[values[0]] = values[1] & 0xFFFFFF;
                        break;
                    default:
                        throw new IOException("sprites/" + name + ".txt: unknown entry " + words[0]);
                }
            }
        }

        sheet.modules = new Bitmap[modules.size()];
        for (int i = 0; i < sheet.modules.length; i++) {
            int[] m = modules.get(i);
            sheet.modules[i] = Bitmap.createBitmap(image, m[0], m[1], m[2], m[3]);
        }

        int placements = 0;
        for (int[] f : frames) {
            placements += f.length / 3;
        }
        sheet.frameModuleStart = new int[frames.size() + 1];
        sheet.frameModules = new short[placements];
        sheet.frameModuleX = new short[placements];
        sheet.frameModuleY = new short[placements];
        for (int i = 0, k = 0; i < frames.size(); i++) {
            int[] f = frames.get(i);
            sheet.frameModuleStart[i] = k;
            for (int j = 0; j < f.length; j += 3, k++) {
                sheet.frameModules[k] = (short) f[j];
                sheet.frameModuleX[k] = (short) f[j + 1];
                sheet.frameModuleY[k] = (short) f[j + 2];
            }
            sheet.frameModuleStart[i + 1] = k;
        }

        // A frame without rect lines gets its drawn box three times (area, touch box, shot point).
        boolean[] hasRects = new boolean[frames.size()];
        for (int[] r : rects) {
            hasRects[r[0]] = true;
        }
        for (int i = 0; i < frames.size(); i++) {
            if (!hasRects[i]) {
                int[] f = frames.get(i);
                int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
                for (int j = 0; j < f.length; j += 3) {
                    int[] m = modules.get(f[j]);
                    x0 = Math.min(x0, f[j + 1]);
                    y0 = Math.min(y0, f[j + 2]);
                    x1 = Math.max(x1, f[j + 1] + m[2]);
                    y1 = Math.max(y1, f[j + 2] + m[3]);
                }
                for (int k = 0; k < 3; k++) {
                    rects.add(new int[] {i, x0, y0, x1 - x0, y1 - y0});
                }
                sheet.flags |= 0x400;
            }
        }
        // The rectangles are grouped by frame: count them, turn the counts into starts, then fill.
        sheet.frameRectStart = new short[frames.size() + 1];
        for (int[] r : rects) {
            sheet.frameRectStart[r[0] + 1]++;
        }
        for (int i = 0; i < frames.size(); i++) {
            sheet.frameRectStart[i + 1] += sheet.frameRectStart[i];
        }
        short[] fill = sheet.frameRectStart.clone();
        short[] rectValues = new short[rects.size() * 4];
        for (int[] r : rects) {
            int at = fill[r[0]]++ * 4;
            for (int j = 0; j < 4; j++) {
                rectValues[at + j] = (short) r[j + 1];
            }
        }
        if ((sheet.flags & 0x400) != 0) {
            sheet.frameRectsShort = rectValues;
        } else {
            sheet.frameRects = new byte[rectValues.length];
            for (int i = 0; i < rectValues.length; i++) {
                sheet.frameRects[i] = (byte) rectValues[i];
            }
        }

        int animFrames = 0;
        for (int[] a : anims) {
            animFrames += a.length / 5;
        }
        sheet.animFrameStart = new int[anims.size() + 1];
        if ((sheet.flags & 0x200000) != 0) {
            sheet.animFramesShort = new short[animFrames];
        } else {
            sheet.animFrames = new byte[animFrames];
        }
        sheet.animFrameFlags = new byte[animFrames];
        sheet.animFrameX = new short[animFrames];
        sheet.animFrameY = new short[animFrames];
        sheet.animFrameTime = new short[animFrames];
        for (int i = 0, k = 0; i < anims.size(); i++) {
            int[] a = anims.get(i);
            sheet.animFrameStart[i] = k;
            for (int j = 0; j < a.length; j += 5, k++) {
                int frame = a[j];
                sheet.animFrameFlags[k] = (byte) (a[j + 4] & 0xf);
                if (sheet.animFramesShort != null) {
                    sheet.animFramesShort[k] = (short) frame;
                } else {
                    sheet.animFrames[k] = (byte) frame;
                    sheet.animFrameFlags[k] |= frame >> 2 & 0xc0;
                }
                sheet.animFrameTime[k] = (short) a[j + 1];
                sheet.animFrameX[k] = (short) a[j + 2];
                sheet.animFrameY[k] = (short) a[j + 3];
            }
            sheet.animFrameStart[i + 1] = k;
        }
        sheet.setPalette(0);
        return sheet;
    }

    /** Typeface needs a file: the font is copied out of the resources into a temporary one. */
    private static Typeface loadFont(String file) throws IOException {
        File copy = File.createTempFile("font", ".ttf");
        copy.deleteOnExit();
        try (InputStream in = SpriteSheet.class.getResourceAsStream("/sprites/" + file);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return Typeface.createFromFile(copy);
    }

    void setPalette(int palette) {
        this.palette = palette;
        int color = palette < this.palettes.length ? this.palettes[palette] : -1;
        this.paint.setColorFilter(color < 0 ? null
                : new PorterDuffColorFilter(0xFF000000 | color, PorterDuff.Mode.SRC_IN));
    }

    /** Draws text in the colour of the current palette, white when it has none; anchors as in ag. */
    void drawString(ag g, String text, int x, int y, int anchor) {
        int color = this.palette < this.palettes.length ? this.palettes[this.palette] : -1;
        g.setColor(color < 0 ? 0xFFFFFF : color);
        g.setFont(this.typeface, this.fontSize);
        g.drawString(text, x, y, anchor);
    }

    /** How many of text's first characters drawString fits in width pixels. */
    int fitLength(String text, int width) {
        this.paint.setTypeface(this.typeface);
        this.paint.setTextSize(this.fontSize);
        return this.paint.breakText(text, true, width, null);
    }

    /** The frame id shown by anim-frame {@code frame} of animation {@code anim}. */
    int getAnimFrame(int anim, int frame) {
        int animFrame = this.animFrameStart[anim] + frame;
        if ((this.flags & 0x200000) != 0) {
            return this.animFramesShort[animFrame];
        }
        return this.animFrames[animFrame] & 0xff | (this.animFrameFlags[animFrame] & 0xc0) << 2;
    }

    /** Offset of anim-frame {@code animFrame} (an index into the anim-frame tables) from the sprite's position. */
    int getFrameOffsetX(int animFrame) {
        return this.animFrameX[animFrame];
    }

    int getFrameOffsetY(int animFrame) {
        return this.animFrameY[animFrame];
    }

    int getModuleCount(int frame) {
        return this.frameModuleStart[frame + 1] - this.frameModuleStart[frame];
    }

    void paintFrame(ag g, int frame, int x, int y, int flags) {
        for (int i = 0; i < getModuleCount(frame); i++) {
            paintModule(g, frame, i, x, y, flags);
        }
    }

    /** Draws module {@code module} of the frame, placed as the frame drawn at (x, y) with the flags places it. */
    void paintModule(ag g, int frame, int module, float x, float y, int flags) {
        int placement = this.frameModuleStart[frame] + module;
        Bitmap image = this.modules[this.frameModules[placement]];
        matrix.setTranslate(this.frameModuleX[placement], this.frameModuleY[placement]);
        matrix.postScale((flags & 1) != 0 ? -1 : 1, (flags & 2) != 0 ? -1 : 1);
        if ((flags & 4) != 0) {
            matrix.postRotate(90);
        }
        matrix.postTranslate(x, y);
        if (boundsOnly == 1) {
            box.set(0, 0, image.getWidth(), image.getHeight());
            matrix.mapRect(box);
            boundsMinX = Math.min(boundsMinX, Math.round(box.left));
            boundsMinY = Math.min(boundsMinY, Math.round(box.top));
            boundsMaxX = Math.max(boundsMaxX, Math.round(box.right));
            boundsMaxY = Math.max(boundsMaxY, Math.round(box.bottom));
            return;
        }
        g.getCanvas().drawBitmap(image, matrix, this.paint);
    }

    /**
     * Puts into rect the left, top, right and bottom of the frame drawn at (x, y) with the flags.
     * The callers pass false for both booleans; they are not read. Overwrites the static bounds.
     */
    void getFrameRect(int[] rect, int frame, int x, int y, int flags, boolean flag1, boolean flag2) {
        int only = boundsOnly;
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        boundsOnly = 1;
        paintFrame(null, frame, x, y, flags);
        boundsOnly = only;
        rect[0] = boundsMinX;
        rect[1] = boundsMinY;
        rect[2] = boundsMaxX;
        rect[3] = boundsMaxY;
    }

    /** As above; the last argument (0 at the one caller) is not read. */
    void getFrameRect(int[] rect, int frame, int x, int y, int flags, int unused) {
        getFrameRect(rect, frame, x, y, flags, false, false);
    }

    int getFrameWidth(int frame) {
        int[] rect = new int[4];
        getFrameRect(rect, frame, 0, 0, 0, false, false);
        return rect[2] - rect[0];
    }

    int getFrameHeight(int frame) {
        int[] rect = new int[4];
        getFrameRect(rect, frame, 0, 0, 0, false, false);
        return rect[3] - rect[1];
    }
}
