/*
 * Holds a track's audio format, sample rate and buffer size together, fixed once built.
 */
package com.welletec.android.library.audioresource;

/**
 * The format of the tracks an AudioResource creates.
 */
final class TrackFormat {
    final int audioFormat;
    final int sampleRate;
    final int bufferSize;

    TrackFormat(int audioFormat, int sampleRate, int bufferSize) {
        this.audioFormat = audioFormat;
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
    }
}
