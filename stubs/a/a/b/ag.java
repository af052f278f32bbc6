/*
 * Stand-in for the wrapper's Graphics (a.a.b.ag, the J2ME lcdui Graphics of the maker's J2ME-on-Android wrapper):
 * J2ME-style drawing on an android.graphics.Canvas.
 */
package a.a.b;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

public class ag {
    /** Text anchors, as in J2ME. */
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32, BASELINE = 64;

    private final Canvas canvas;
    private final Paint paint = new Paint();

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

    public void fillRect(float x, float y, float w, float h) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    /** Arc inside the box (x, y, w, h), from startAngle counter-clockwise over arcAngle degrees, as in J2ME. */
    public void drawArc(float x, float y, float w, float h, int startAngle, int arcAngle) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(new RectF(x, y, x + w, y + h), -startAngle, -arcAngle, false, paint);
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
}
