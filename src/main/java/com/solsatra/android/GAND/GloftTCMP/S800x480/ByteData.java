/*
 * Holds a byte array. The array-taking constructor stores its own copy of the input.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

public final class ByteData {
    byte[] data;

    ByteData() {
        this.data = null;
    }

    ByteData(byte[] bArr) {
        this.data = new byte[bArr.length];
        // The caller can change its array later without affecting this copy.
        System.arraycopy(bArr, 0, this.data, 0, bArr.length);
    }
}
