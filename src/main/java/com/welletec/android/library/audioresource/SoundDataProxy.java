/*
 * Carries a decoded sound's name, archive id, frame count and rate, plus two native values.
 * Callers get the sample buffer from it through createBuffer.
 */
package com.welletec.android.library.audioresource;

public class SoundDataProxy {
    public int mRate;
    public String mName;
    public int mArchiveID;

    public int mNumFrames;

    /**
     * Opaque native values; no Java code in this class reads them.
     */
    private long mNativeData;
    private long mNativeMethod;

    private SoundDataProxy(String name, int archiveID, int numFrames, int rate, long nativeData, long nativeMethod) {
        mName = name;
        mArchiveID = archiveID;
        mNumFrames = numFrames;
        mRate = rate;
        mNativeData = nativeData;
        mNativeMethod = nativeMethod;
    }

    /**
     * @return The buffer of shorts that has been created for this data.
     */
    public native short[] createBuffer(int frameCount, int bufferSize);

}
