package com.rentedor.just_audio;

/**
 * Audio output sink over USB that accepts float samples or raw PCM bytes.
 */
public interface UsbAudioSink {
    /** Start USB streaming */
    boolean start();
    
    /** Stop USB streaming */
    void stop();
    
    /** Write audio samples */
    void write(float[] samples);
    
    /** Flush/drain USB buffer */
    void flush();
    
    /** Release all USB resources */
    void release();
    
    /** Check if ready for streaming */
    boolean isReady();
    
    /** Check if connection is alive */
    boolean isAlive();
    
    /** Get frames written counter */
    long getFramesWritten();
    
    /** Write raw PCM packed as bytes */
    public void writeRaw(byte[] pcmBytes, int frameCount);
    
    /** Drain/commit pending URBs. */
    public int drainUrbs();
}
