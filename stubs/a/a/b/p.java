/*
 * Stand-in for the wrapper's Display (a.a.b.p, the J2ME lcdui Display of the maker's J2ME-on-Android wrapper):
 * one per MIDlet; holds the canvas being shown and tells the launcher when it changes.
 */
package a.a.b;

public class p {
    private static p display;

    private final a.a.d.f midlet;
    private Canvas current;
    private Runnable listener;

    private p(a.a.d.f midlet) {
        this.midlet = midlet;
    }

    /** Display.getDisplay(midlet). */
    public static p b(a.a.d.f midlet) {
        if (display == null || display.midlet != midlet) {
            display = new p(midlet);
        }
        return display;
    }

    public void setCurrent(Canvas canvas) {
        current = canvas;
        if (listener != null) {
            listener.run();
        }
    }

    public Canvas getCurrent() {
        return current;
    }

    /** Run on every setCurrent (by the launcher, to show the new canvas). */
    public void setListener(Runnable listener) {
        this.listener = listener;
    }
}
