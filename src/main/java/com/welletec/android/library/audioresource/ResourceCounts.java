package com.welletec.android.library.audioresource;

public final class ResourceCounts {

    /**
     * The number of simultaneous players in the sound engine.
     */
    public final int players;

    /**
     * The buffer size passed to the sound engine.
     */
    public final int bufferSize;

    /**
     * The number of sounds that the engine can hold.
     */
    public final int sounds;

    /**
     * Constructs a resource count object by adding the two provided.
     *
     * @param first The first resource counting object
     * @param second The second
     */
    ResourceCounts(ResourceCounts first, ResourceCounts second) {
        // Plain int sums with no overflow check.
        this.players = first.players + second.players;
        this.sounds = first.sounds + second.sounds;
        this.bufferSize = first.bufferSize + second.bufferSize;
    }

    /**
     * Reads three resource counting values from the array, starting at the given index.
     *
     * @param values The resource counting values.
     */
	ResourceCounts(int[] values, int baseIndex) {
        // Array order is players, sounds, bufferSize, which differs from the field declaration
        // order. A short array throws ArrayIndexOutOfBoundsException.
        this.players = values[baseIndex + 0];
	    this.sounds = values[baseIndex + 1];
		this.bufferSize = values[baseIndex + 2];
	}
}
