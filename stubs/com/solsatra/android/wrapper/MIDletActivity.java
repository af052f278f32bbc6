/*
 * Stand-in for the wrapper's launcher activity (outside code): creates the MIDlet named by this activity's
 * meta-data (MIDLET) once per process, starts it on resume and pauses it on pause, and shows the canvas the MIDlet
 * set current on its Display; that canvas's view takes the touches, and the canvas hears when the app stops or ends.
 * It also asks the player for a line of text, in a dialog over the game.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.function.Consumer;

import a.a.b.Canvas;
import a.a.b.p;
import a.a.d.f;

public class MIDletActivity extends Activity {
    /** Name of the meta-data that holds the MIDlet's class name. */
    public static final String MIDLET = "com.solsatra.android.wrapper.MIDLET";

    private static f midlet;
    private static MIDletActivity current;

    private p display;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        WrapperUtils.setContext(getApplicationContext());
        if (midlet == null) {
            try {
                String name = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA)
                        .metaData.getString(MIDLET);
                midlet = (f) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("cannot create the MIDlet", e);
            }
        }
        display = p.b(midlet);
        display.setListener(() -> runOnUiThread(this::showCurrent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        midlet.cz();
        showCurrent();
    }

    @Override
    protected void onPause() {
        midlet.cA();
        super.onPause();
    }

    @Override
    protected void onStop() {
        Canvas canvas = display.getCurrent();
        if (canvas != null) {
            canvas.hideNotify();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Canvas canvas = display.getCurrent();
        if (canvas != null && isFinishing()) {
            canvas.destroyNotify();
        }
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    private void showCurrent() {
        Canvas canvas = display.getCurrent();
        if (canvas != null) {
            View view = canvas.getView(this);
            if (view.getParent() == null) {
                setContentView(view);
                view.requestFocus();
            }
        }
    }

    /** Asks for a line of text in a dialog over the game, titled title: done gets it on OK, nothing on cancel. */
    public static void askText(String title, Consumer<String> done) {
        MIDletActivity activity = current;
        if (activity != null) {
            EditText field = new EditText(activity);
            field.setSingleLine();
            new AlertDialog.Builder(activity).setTitle(title).setView(field)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> done.accept(field.getText().toString()))
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    /** Closes the activity in front (MIDlet.notifyDestroyed). */
    public static void finishCurrent() {
        MIDletActivity activity = current;
        if (activity != null) {
            activity.runOnUiThread(activity::finish);
        }
    }
}
