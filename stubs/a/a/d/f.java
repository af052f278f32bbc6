/*
 * Stand-in for the wrapper's MIDlet (a.a.d.f, the J2ME midlet MIDlet of the maker's J2ME-on-Android wrapper):
 * the launcher activity creates it by class name and drives it.
 */
package a.a.d;

import com.solsatra.android.wrapper.MIDletActivity;

public abstract class f {
    protected f() {
    }

    /** startApp: on start and on every resume. */
    public abstract void cz();

    /** pauseApp. */
    public abstract void cA();

    /** The MIDlet has ended: closes the launcher activity. */
    public final void notifyDestroyed() {
        MIDletActivity.finishCurrent();
    }
}
