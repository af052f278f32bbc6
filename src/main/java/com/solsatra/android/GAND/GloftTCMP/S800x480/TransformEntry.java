package com.solsatra.android.GAND.GloftTCMP.S800x480;

/**
 * A display transform of the transform config kept under a name and an id (GLLib.transformEntries).
 */
public final class TransformEntry {
    public GLLib owner;
    public String name;
    public int id;
    public Matrix4 transform;

    public TransformEntry(GLLib owner, String name, int id) {
        this.owner = owner;
        this.name = name;
        this.id = id;
    }
}
