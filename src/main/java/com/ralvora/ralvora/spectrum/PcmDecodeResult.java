/*
 * Immutable result of one decode step, pairing the write index for the next sample with the number
 * of whole frames decoded.
 */
package com.ralvora.ralvora.spectrum;

/**
 * {@link PcmDecoder#appendLeftChannel} 결과 — 새 쓰기 인덱스와 디코드한 프레임 수.
 */
public final class PcmDecodeResult {
    private final int nextWritePos;
    private final int frames;

    public PcmDecodeResult(
        final int nextWritePos,
        final int frames
    ) {
        this.nextWritePos = nextWritePos;
        this.frames = frames;
    }

    public int getNextWritePos() { return nextWritePos; }

    public int getFrames() { return frames; }
}
