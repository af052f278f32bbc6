/*
 * cz creates the shared Engine once. On that first call it also runs GLLib's one-time setup while
 * initState is negative: the 800x480 screen size, key buffers, 99-slot pointer arrays, transforms
 * read from the config, the random seed and the start times. It then calls Engine.initialize and
 * starts the analytics timer. Every call to cz, the first included, ends by resuming the engine,
 * and cA pauses it.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import com.solsatra.android.wrapper.Utils;

import java.util.Random;
import java.util.Vector;

public class GloftTCMP extends a.a.d.f {
    public static GloftTCMP instance;
    public static Engine engine;

    public GloftTCMP() {
        instance = this;
    }

    @Override
    public final void cz() {
        if (engine == null) {
            engine = new Engine(this, a.a.b.p.b(this));

            // initState is set to 0 at the end of this block, so the setup runs at most once even
            // if the engine is created again.
            if (GLLib.initState < 0) {
                GLLib.screenWidth = 800;
                GLLib.screenHeight = 480;

                GLLib.currentKeys = new byte[GLLib.keyCount];
                GLLib.previousKeys = new byte[GLLib.keyCount];

                GLLib.pointerCount = 0;

                // The pointer arrays are allocated only when pointerDown is still null. The state
                // reset below runs on every pass through this setup.
                if (GLLib.pointerDown == null) {
                    GLLib.pointerX = new int[99];
                    GLLib.pointerY = new int[99];
                    GLLib.pointerStartX = new int[99];
                    GLLib.pointerStartY = new int[99];
                    GLLib.pointerLastX = new int[99];
                    GLLib.pointerLastY = new int[99];
                    GLLib.pointerState = new int[99];
                    GLLib.pointerDown = new boolean[99];
                    GLLib.pointerMoved = new boolean[99];
                    GLLib.pointerReleased = new boolean[99];
                }

                for (int i = 0; i < 99; i++) {
                    GLLib.pointerState[i] = 0;
                }

                GLLib.resetInput();

                // Exactly 13 items form one global transform: four vectors followed by a factor.
                // Any other count is read as entries of 15 items each.
                Vector vector = Utils.readTransformConfig();

                if (vector != null) {
                    int size = vector.size();
                    // This buffer is reused for every entry and overwritten each time. A value
                    // that does not parse as a number throws out of cz.
                    float[] values = new float[13];

                    if (size == 13) {
                        for (int i = 0; i < 13; i++) {
                            values[i] = Float.parseFloat((String) vector.elementAt(i));
                        }

                        GLLib.globalTransform = GLLib.buildTransform(new Vec3(values[0], values[1], values[2]),
                                new Vec3(values[3], values[4], values[5]),
                                new Vec3(values[6], values[7], values[8]),
                                new Vec3(values[9], values[10], values[11]),
                                values[12]);
                    } else {
                        // Entries of 15 items: name, id and 13 transform values
                        int pos = 0;
                        while (pos < size) {
                            // An incomplete trailing entry ends parsing. For example, with 31
                            // items, entries start at positions 0 and 15. At position 30 the check
                            // 30 + 15 > 31 fails, so the last item is ignored.
                            if (pos + 15 <= size) {
                                int next = pos + 1;
                                String name = (String) vector.elementAt(pos);
                                int id = Integer.parseInt((String) vector.elementAt(next));
                                pos = next + 1;
                                int n = 0;
                                while (n < 13) {
                                    values[n] = Float.parseFloat((String) vector.elementAt(pos));
                                    n++;
                                    pos++;
                                }

                                Vec3 vec1 = new Vec3(values[0], values[1], values[2]);
                                Vec3 vec2 = new Vec3(values[3], values[4], values[5]);
                                Vec3 vec3 = new Vec3(values[6], values[7], values[8]);
                                Vec3 vec4 = new Vec3(values[9], values[10], values[11]);
                                float factor = values[12];

                                // An entry named "/all" replaces the global transform instead of
                                // being added to the list.
                                if (name.equals("/all")) {
                                    GLLib.globalTransform = GLLib.buildTransform(vec1, vec2, vec3, vec4, factor);
                                } else {
                                    if (GLLib.transformEntries == null) {
                                        GLLib.transformEntries = new Vector();
                                    }
                                    TransformEntry entry = new TransformEntry(engine, name, id);
                                    entry.transform = GLLib.buildTransform(vec1, vec2, vec3, vec4, factor);
                                    GLLib.transformEntries.addElement(entry);
                                }
                            } else {
                                // Ignore an incomplete trailing entry
                                break;
                            }
                        }
                    }
                }

                long seed = GLLib.getRandomSeed();
                // An existing Random is reseeded rather than replaced.
                if (GLLib.random == null) {
                    GLLib.random = new Random(seed);
                } else {
                    GLLib.random.setSeed(seed);
                }

                GLLib.initState = 0;
                GLLib.startTicks = Utils.getStartTicks();
                GLLib.startWallTime = System.currentTimeMillis();
                GLLib.startClockTime = Utils.getClockMillis();
                GLLib.suspended = false;
            }

            Engine.initialize();
            AnalyticsTracker.startElapsedTimer();
        }

        // Runs on every call, not only after the first setup.
        engine.resume();
    }

    @Override
    public final void cA() {
        engine.pause();
    }
}
