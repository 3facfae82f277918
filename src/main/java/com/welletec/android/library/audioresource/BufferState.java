/*
 * Tracks a read position through a sample array, ring, padded by window.length samples at each
 * end, and counts the samples written; TrackPlayer extends it and snapshots it with copyFrom. With
 * wrapped set the position loops, otherwise ring becomes window once its data runs out.
 */
package com.welletec.android.library.audioresource;

public class BufferState {

    volatile boolean wrapped;
    volatile int readPos;
    volatile int totalWritten;

    volatile short[] ring;
    volatile short[] window;

    final int availableSpace() {
        return wrapped ? Integer.MAX_VALUE : ring.length - (readPos  + window.length * 2);
    }

    final void advance(int size) {
        // Example: ring 10000 and window 1000 give a limit of 8000. From readPos 7500, a
        // non-looping advance of 1000 exceeds the 500 available and switches to window. A looping
        // one wraps to 500.
        if (size >= availableSpace()) {
            ring = window;
            wrapped = true;
            readPos = 0;
        } else {
            int next = readPos + size;
            int limit = ring.length - window.length * 2;
            if (next >= limit) {
                next = next % limit;
            }
            readPos = next;
        }
        totalWritten += size;
    }

    final void copyFrom(BufferState state) {
        ring = state.ring;
        window = state.window;
        wrapped = state.wrapped;
        readPos = state.readPos;
        totalWritten = state.totalWritten;
    }

}
