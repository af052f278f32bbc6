/*
 * Stand-in for the wrapper's Canvas (the J2ME lcdui Canvas of the maker's J2ME-on-Android wrapper): the game draws
 * a fixed 800x480 screen through paint(ag); an android View shows that screen stretched over the view and hands
 * touches back in screen pixels.
 */
package a.a.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public abstract class Canvas {
    /** The game's fixed screen. */
    public static final int WIDTH = 800, HEIGHT = 480;

    private ScreenView view;

    /** Draws the screen; called from the view's onDraw. */
    protected abstract void paint(ag g);

    /** Touch callbacks, in screen pixels. */
    protected void pointerPressed(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    /** The app went to the background (the activity stopped). */
    public void hideNotify() {
    }

    /** The app is ending (the activity is destroyed for good). */
    public void destroyNotify() {
    }

    /** Display correction in screen pixels, applied before the screen is stretched over the view; null for none. */
    protected Matrix getDisplayTransform() {
        return null;
    }

    /** Asks for a paint; any thread. */
    public void repaint() {
        View shown = view;
        if (shown != null) {
            shown.postInvalidate();
        }
    }

    /** The view that shows this canvas in context (a new one for another context). */
    public View getView(Context context) {
        if (view == null || view.getContext() != context) {
            view = new ScreenView(context);
        }
        return view;
    }

    /** Paints the screen into an 800x480 bitmap and draws that through the screen-to-view matrix. */
    private final class ScreenView extends View {
        private final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        private final Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Matrix toView = new Matrix();
        private final Matrix toScreen = new Matrix();

        ScreenView(Context context) {
            super(context);
            setFocusable(true);
        }

        /** Screen to view: the display correction, then the screen stretched over the view. */
        private void updateMatrices() {
            Matrix correction = getDisplayTransform();
            toView.reset();
            if (correction != null) {
                toView.set(correction);
            }
            toView.postScale(getWidth() / (float) WIDTH, getHeight() / (float) HEIGHT);
            toView.invert(toScreen);
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            paint(new ag(new android.graphics.Canvas(screen)));
            updateMatrices();
            canvas.drawBitmap(screen, toView, filter);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            updateMatrices();
            float[] point = {event.getX(), event.getY()};
            toScreen.mapPoints(point);
            int x = (int) point[0];
            int y = (int) point[1];
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pointerPressed(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    pointerDragged(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pointerReleased(x, y);
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
