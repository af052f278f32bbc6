/*
 * Maps int keys to positions in keys and values by open addressing. slots stores an index into
 * those arrays, and -1 marks a free slot.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class IntHashMap {
    int size;
    short[] slots;
    int[] keys;
    int[] values;

    IntHashMap(int initialCapacity) {
        slots = new short[2729];
        keys = new int[2048];
        values = new int[2048];
        reset();
    }

    /**
     * Returns either the slot that already holds the key or the first free slot found. Key 0
     * hashes to 31³ = 29791, which gives 29791 % 2729 = 2501 as its first slot.
     */
    int findSlot(int key) {
        int code = ((((key & 0xff) + 31) * 31 + ((key >>> 8) & 0xff)) * 31 + ((key >>> 16) & 0xff))
                * 31 + (key >>> 24);
        int slot = Math.abs(code) % slots.length;
        int n = 1;
        // Quadratic probing until a free slot or the key is found
        while (true) {
            int pos = slots[slot];
            if (pos < 0 || keys[pos] == key) {
                return slot;
            }
            // The offsets add up as 1, 4, 9 and so on.
            slot = Math.abs(slot + (n * n)) % slots.length;
            n++;
        }
    }

    /**
     * Only the slot table is cleared. Old keys and values stay until they are overwritten.
     */
    final void reset() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
        size = 0;
    }
}
