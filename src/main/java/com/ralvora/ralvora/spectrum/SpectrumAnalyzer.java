package com.ralvora.ralvora.spectrum;

import java.nio.ByteBuffer;

/**
 * 디코드·analyze 경로의 가변 상태(ring/emit gate) 소유자.
 *
 * 디코드한 첫 채널 샘플을 ring 에 쌓고, ring 이 가득 찬 뒤 최소 간격이 지났을 때
 * emit 을 알린다. 분석은 {@link #analyzeOf}/{@link #bandsOf} 로 한다.
 */
public final class SpectrumAnalyzer {

    private final int fftSize;
    private final int bandCount;
    private final long minEmitIntervalMs;
    private final q7.Provider clock;

    // 디코드한 첫(좌/모노) 채널 샘플 ring
    private final float[] ring;
    private int writePos;
    private int filled;

    // emit gate
    private long lastEmitMs;

    // 개별 상태
    private volatile boolean isActive;
    private volatile long totalFrames;
    private volatile long emitCount;
    private volatile int sampleRateHz;

    // FFT
    private final SpectrumFft fft;
    // 피처 추출
    private final SpectrumFeatures features;

    public SpectrumAnalyzer(final int fftSize, final int bandCount, final long minEmitIntervalMs, final q7.Provider clock) {
        this.fftSize = fftSize;
        this.bandCount = bandCount;
        this.minEmitIntervalMs = minEmitIntervalMs;
        this.clock = clock;
        // The ring holds exactly one FFT frame, so once it is full, copyRingInto yields the latest
        // fftSize samples.
        this.ring = new float[fftSize];
        this.fft = new SpectrumFft(fftSize, bandCount);
        this.features = new SpectrumFeatures(fftSize, fft.getOutputBinCount());
        // -1 marks "never emitted", so the first full ring emits at once.
        this.lastEmitMs = -1;
        this.sampleRateHz = 44100;
    }

    /**
     * 한 프레임의 밴드와 피처를 한 번의 FFT 로 함께 계산한다.
     */
    public Frame analyzeOf(final float[] frame) {
        // mags is the FFT's reused buffer, so features.extract must consume it before another FFT
        // runs. One FFT serves both bands and features.
        final double[] mags = fft.magnitudesFrom(frame);
        final double[] bands = fft.bandsFromMagnitudes(mags);
        final float[] feats = new float[SpectrumFeatures.COUNT];
        features.extract(sampleRateHz, mags, frame, feats);
        return new Frame(bands, feats);
    }

    /**
     * 디코드한 PCM 버퍼를 ring 에 append 하고 emit 여부를 돌려준다.
     *
     * @param buffer  현재 position~limit 가 소비 가능한 샘플 데이터.
     * @param encoding  AudioFormat.ENCODING_* 값.
     * @param sampleRateHz  프레임의 샘플레이트.
     * @param channelCount  프레임의 채널 수.
     * @return 호출부가 FFT·분석 돌릴 emit 프레임이 왔으면 true(emit 간격 gate 통과).
     */
    public boolean append(
        final ByteBuffer buffer,
        final int encoding,
        final int sampleRateHz,
        final int channelCount
    ) {
        // 디코드할 수 없는 인코딩은 무시한다
        if (PcmEncoding.INSTANCE.bytesPerSample(encoding) == 0) {
            return false;
        }

        // A non-positive rate keeps the previous one (44100 at first).
        if (sampleRateHz > 0) {
            this.sampleRateHz = sampleRateHz;
        }

        // 디코드 -> ring append
        final PcmDecodeResult decoded =
            PcmDecoder.INSTANCE.appendLeftChannel(buffer, encoding, channelCount, ring, writePos);
        // When nothing is decoded, all state is left unchanged.
        if (decoded.getFrames() == 0) {
            return false;
        }
        writePos = decoded.getNextWritePos();
        // Capped at fftSize. Example with fftSize 1024: three 512-frame buffers give 512, 1024,
        // 1024.
        filled = Math.min(fftSize, filled + decoded.getFrames());
        totalFrames += decoded.getFrames();

        // ring 이 가득 찼을 때만 emit 간격 gate 적용
        if (filled < fftSize) {
            return false;
        }
        // The clock value is read as a Number and compared in the same unit as minEmitIntervalMs.
        final long now = ((Number) clock.get()).longValue();
        // Decoding above happens even when this gate refuses, so the ring stays current between
        // emits.
        if (lastEmitMs < 0 || now - lastEmitMs >= minEmitIntervalMs) {
            lastEmitMs = now;
            emitCount++;
            return true;
        }
        return false;
    }

    /** 주어진 프레임을 FFT 해 [0,1] 로 정규화된 밴드 {@code bandCount} 개를 돌려준다. */
    public double[] bandsOf(final float[] frame) {
        return fft.bandsFrom(frame);
    }

    public void reset() {
        // Ring contents and sampleRateHz are kept. filled = 0 still blocks emits until fftSize new
        // frames arrive.
        writePos = 0;
        filled = 0;
        lastEmitMs = -1;
        totalFrames = 0;
        emitCount = 0;
        isActive = false;
    }

    /** 한 분석 결과 — 밴드와 피처. */
    public static final class Frame {
        private final double[] bands;
        private final float[] features;

        public Frame(
            final double[] bands,
            final float[] features
        ) {
            this.bands = bands;
            this.features = features;
        }

        public double[] getBands() { return bands; }

        public float[] getFeatures() { return features; }
    }

    // 현재 ring 을 가장 오래된 샘플부터 순서대로 dst 에 복사한다.
    public void copyRingInto(final float[] dst) {
        fft.copyRingInto(ring, writePos, dst);
    }

    public long getEmitCount() { return emitCount; }
    public long getTotalFrames() { return totalFrames; }
    public int getSampleRateHz() { return sampleRateHz; }
    public int getBandCount() { return bandCount; }
    /** {@link #markActive} 후 {@link #reset} 전까지 true. */
    public boolean isActive() { return isActive; }
    /** 활성 상태로 표시한다. {@link #reset} 시 해제된다. */
    public void markActive() { isActive = true; }

}
