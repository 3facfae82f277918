package com.welletec.android.library.audioresource;

/**
 * Gives an explicit view of the player's configuration: the number of simultaneous sounds, the
 * sound slots available, and the buffer size, read as two groups of counts that are added
 * together.
 */
public final class AudioConfig {

    private ResourceCounts base;
    private ResourceCounts extra;
    public final ResourceCounts combined;

    /**
     * Expects at least six values: the base group at indices 0 to 2, then the extra group at 3 to
     * 5.
     */
    public AudioConfig(int[] counts) {
        base  = new ResourceCounts(counts, 0);
        extra = new ResourceCounts(counts, 3);

        combined = new ResourceCounts(base, extra);
    }
}
