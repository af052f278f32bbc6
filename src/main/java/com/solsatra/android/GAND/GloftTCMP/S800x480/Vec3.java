package com.solsatra.android.GAND.GloftTCMP.S800x480;

/**
 * Three floats: one vector of a display transform (see GLLib.buildTransform).
 */
public final class Vec3 {
    public float x;
    public float y;
    public float z;

    public Vec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
