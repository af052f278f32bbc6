package com.solsatra.android.GAND.GloftTCMP.S800x480;

/**
 * One point of a unit's path, in fixed-point world coordinates; the nodes form a chain from the
 * unit towards its goal.
 */
public final class MoveOrder {
    int posX;
    int posY;
    MoveOrder next;

    MoveOrder() {
    }
}
