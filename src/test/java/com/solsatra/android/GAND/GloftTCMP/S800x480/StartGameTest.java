package com.solsatra.android.GAND.GloftTCMP.S800x480;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.wrapper.MIDletActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program as Android does, under Robolectric: the launcher activity from the manifest, run for a number of
 * frames, with taps at given frames, then a screenshot PNG and the log. See README.md for the command and its options
 * (-Dframes, -Dtaps, -Dshot, -Dlog). Without taps it checks that the first frames show the level's buildings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartGameTest {
    @Test
    public void run() throws Exception {
        File log = new File(System.getProperty("log", "target/game.log"));
        File shot = new File(System.getProperty("shot", "target/screenshot.png"));
        int frames = Integer.getInteger("frames", 25);
        // taps in screen pixels of the 800x480 game, each "x,y@frame", separated by ';'
        String[] taps = System.getProperty("taps", "").split(";");
        ShadowLog.stream = new PrintStream(new FileOutputStream(log), true);
        GloftTCMP.engine = null;
        MIDletActivity activity = Robolectric.buildActivity(MIDletActivity.class).setup().get();
        View view = activity.findViewById(android.R.id.content);
        for (int frame = 1; frame <= frames; frame++) {
            for (String tap : taps) {
                if (!tap.isEmpty() && Integer.parseInt(tap.substring(tap.indexOf('@') + 1)) == frame) {
                    String[] xy = tap.substring(0, tap.indexOf('@')).split(",");
                    touch(view, MotionEvent.ACTION_DOWN, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Engine.FRAME_MS));
                    touch(view, MotionEvent.ACTION_UP, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Engine.FRAME_MS));
        }
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowLog.stream = null;
        if (System.getProperty("taps") == null) {
            assertTrue("the castle is drawn", countPixels(screen, 0xFF4646C8) > 500);
        }
    }

    /** A touch at a point of the 800x480 game screen, scaled onto the view. */
    static void touch(View view, int action, int x, int y) {
        View screen = ((android.view.ViewGroup) view).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x * screen.getWidth() / 800f,
                y * screen.getHeight() / 480f, 0);
        screen.dispatchTouchEvent(event);
        event.recycle();
    }

    static int countPixels(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                n += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }
}
