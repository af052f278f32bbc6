/*
 * Stand-in for the wrapper's Graphics (a.a.b.ag, the J2ME lcdui Graphics of the maker's J2ME-on-Android wrapper):
 * J2ME-style drawing on an android.graphics.Canvas.
 */
package a.a.b;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

public class ag {
    /** Text and image anchors, as in J2ME. */
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32, BASELINE = 64;

    private final Canvas canvas;
    private final Paint paint = new Paint();
    private int translateX, translateY;

    public ag(Canvas canvas) {
        this.canvas = canvas;
        paint.setAntiAlias(false);
        paint.setColor(0xFF000000);
    }

    public Canvas getCanvas() {
        return canvas;
    }

    /** 0xRRGGBB; the colour is opaque. */
    public void setColor(int rgb) {
        paint.setColor(0xFF000000 | rgb);
    }

    public int getColor() {
        return paint.getColor() & 0xFFFFFF;
    }

    public void fillRect(float x, float y, float w, float h) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    public void drawRect(float x, float y, float w, float h) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    public void drawLine(float x1, float y1, float x2, float y2) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /** Arc inside the box (x, y, w, h), from startAngle counter-clockwise over arcAngle degrees, as in J2ME. */
    public void drawArc(float x, float y, float w, float h, int startAngle, int arcAngle) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(new RectF(x, y, x + w, y + h), -startAngle, -arcAngle, false, paint);
    }

    public void fillArc(float x, float y, float w, float h, int startAngle, int arcAngle) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(new RectF(x, y, x + w, y + h), -startAngle, -arcAngle, true, paint);
    }

    public void drawImage(Bitmap image, float x, float y, int anchor) {
        if ((anchor & HCENTER) != 0) {
            x -= image.getWidth() / 2f;
        } else if ((anchor & RIGHT) != 0) {
            x -= image.getWidth();
        }
        if ((anchor & VCENTER) != 0) {
            y -= image.getHeight() / 2f;
        } else if ((anchor & BOTTOM) != 0) {
            y -= image.getHeight();
        }
        canvas.drawBitmap(image, x, y, null);
    }

    public void setFont(Typeface typeface, float size) {
        paint.setTypeface(typeface);
        paint.setTextSize(size);
    }

    public void drawString(String text, float x, float y, int anchor) {
        paint.setStyle(Paint.Style.FILL);
        if ((anchor & HCENTER) != 0) {
            x -= paint.measureText(text) / 2f;
        } else if ((anchor & RIGHT) != 0) {
            x -= paint.measureText(text);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        if ((anchor & TOP) != 0) {
            y -= metrics.ascent;
        } else if ((anchor & VCENTER) != 0) {
            y -= (metrics.ascent + metrics.descent) / 2f;
        } else if ((anchor & BOTTOM) != 0) {
            y -= metrics.descent;
        }
        canvas.drawText(text, x, y, paint);
    }

    public void setClip(int x, int y, int w, int h) {
        canvas.restoreToCount(1);
        canvas.save();
        canvas.translate(translateX, translateY);
        canvas.clipRect(x, y, x + w, y + h);
    }

    public void translate(int dx, int dy) {
        translateX += dx;
        translateY += dy;
        canvas.translate(dx, dy);
    }

    public int getTranslateX() {
        return translateX;
    }

    public int getTranslateY() {
        return translateY;
    }
}
