/*
 * Turns one magnitude spectrum and its time-domain frame into COUNT floats: 16 log-spaced band
 * means, the frame RMS, and low, high and mid band means. The magnitude index ranges depend on the
 * sample rate. ensureRate derives them, caches them in fields and recomputes them only when the
 * rate changes. extract therefore mutates instance state on a rate change. Companion.magIndex
 * converts a frequency in Hz to a clamped magnitude index.
 */
package com.ralvora.ralvora.spectrum;

import d3.Ranges;

/**
 * 스펙트럼 피처 추출 — (fftSize, binCount) 단위로 생성하고 대역 구간을 재사용한다.
 *
 *  - [0,15] — 30~16000 Hz 를 로그 간격으로 나눈 대역의 평균 magnitude.
 *  - [16]  프레임 RMS.
 *  - [17] low(`[30,300]` Hz) / [18] high(`[3000,8000]`) / [19] mid(`[300,3000]`)
 *     평균 magnitude.
 */
public final class SpectrumFeatures {

    public static final int LOG_BAND_COUNT = 16;
    public static final int COUNT = 20;
    public static final int INDEX_RMS = LOG_BAND_COUNT;     // 16
    public static final int INDEX_LOW = LOG_BAND_COUNT + 1; // 17
    public static final int INDEX_HIGH = LOG_BAND_COUNT + 2; // 18
    public static final int INDEX_MID = LOG_BAND_COUNT + 3; // 19

    private static final double F_MIN = 30.0;
    private static final double F_MAX = 16000.0;
    private static final double LOW_LO = 30.0;
    private static final double LOW_HI = 300.0;
    private static final double MID_LO = 300.0;
    private static final double MID_HI = 3000.0;
    private static final double HIGH_LO = 3000.0;
    private static final double HIGH_HI = 8000.0;

    public static final Companion Companion = new Companion();

    private final int fftSize;
    private final int binCount;

    // 대역별 magnitude 인덱스 구간 [lo, hi) — log 대역(0..15) + low/mid/high.
    private final int[] logLo = new int[LOG_BAND_COUNT];
    private final int[] logHi = new int[LOG_BAND_COUNT];
    private int lowLo, lowHi, midLo, midHi, highLo, highHi;
    private int sampleRateHz;
    private double hzPerBin;

    {
        // These defaults give non-empty [0,1) ranges. extract always calls ensureRate first, and
        // the cached rate starts at 0 while ensureRate's rate is always positive, so the first
        // call always overwrites them.
        lowHi = 1;
        midHi = 1;
        highHi = 1;
    }

    public SpectrumFeatures(final int fftSize, final int binCount) {
        this.fftSize = fftSize;
        this.binCount = binCount;
        if (fftSize <= 1) {
            throw new IllegalArgumentException("fftSize must be > 1, got " + fftSize);
        }
        if (binCount <= 1) {
            throw new IllegalArgumentException("binCount must be > 1, got " + binCount);
        }
    }

    /** 샘플레이트가 바뀌면 log 대역과 low/mid/high 구간의 bin 인덱스를 다시 계산한다. */
    private void ensureRate(final int sampleRateHz) {
        // A non-positive rate falls back to 44100, the same default that SpectrumAnalyzer starts
        // with.
        final int rate = sampleRateHz > 0 ? sampleRateHz : 44100;
        if (rate == this.sampleRateHz) return;
        this.sampleRateHz = rate;
        this.hzPerBin = (double) rate / fftSize;
        for (int b = 0; b < LOG_BAND_COUNT; b++) {
            // Example at 44100 Hz with fftSize 1024 (about 43.07 Hz per bin): band 0 spans 30 to
            // about 44.4 Hz. magIndex gives lo 0 and 0 for the upper edge, so the max on the next
            // line makes the range [0,1).
            final double loHz = F_MIN * Math.pow(F_MAX / F_MIN, b / (double) LOG_BAND_COUNT);
            final double hiHz = F_MIN * Math.pow(F_MAX / F_MIN, (b + 1) / (double) LOG_BAND_COUNT);
            logLo[b] = Companion.magIndex(loHz, hzPerBin, binCount);
            logHi[b] = Math.max(logLo[b] + 1, Companion.magIndex(hiHz, hzPerBin, binCount));
        }
        // Extends the last band to include the bin holding F_MAX itself. In the example above,
        // magIndex(16000) is 370, so the upper bound becomes at least 371.
        logHi[LOG_BAND_COUNT - 1] = Math.max(logHi[LOG_BAND_COUNT - 1], Companion.magIndex(F_MAX, hzPerBin, binCount) + 1);
        lowLo = Companion.magIndex(LOW_LO, hzPerBin, binCount);
        lowHi = Math.max(lowLo + 1, Companion.magIndex(LOW_HI, hzPerBin, binCount));
        midLo = Companion.magIndex(MID_LO, hzPerBin, binCount);
        midHi = Math.max(midLo + 1, Companion.magIndex(MID_HI, hzPerBin, binCount));
        highLo = Companion.magIndex(HIGH_LO, hzPerBin, binCount);
        highHi = Math.max(highLo + 1, Companion.magIndex(HIGH_HI, hzPerBin, binCount));
    }

    private float mean(final double[] spec, final int lo, final int hi) {
        // Clamping keeps i0 < i1 <= spec.length, so the range is never empty and the divisor is at
        // least 1, even when cached indices exceed a shorter spectrum.
        final int i0 = Ranges.clampInt(lo, 0, spec.length - 1);
        final int i1 = Ranges.clampInt(hi, i0 + 1, spec.length);
        double acc = 0;
        for (int i = i0; i < i1; i++) acc += spec[i];
        return (float) (acc / (i1 - i0));
    }

    /** magnitude 스펙트럼과 프레임, 샘플레이트로부터 {@code out} 을 채운다.
     * {@code out} 길이는 정확히 {@link #COUNT} 여야 한다. */
    public float[] extract(final int sampleRateHz, final double[] spec, final float[] frame, final float[] out) {
        if (out.length != COUNT) {
            throw new IllegalArgumentException("out must be " + COUNT + " long, got " + out.length);
        }
        ensureRate(sampleRateHz);
        for (int b = 0; b < LOG_BAND_COUNT; b++) {
            out[b] = mean(spec, logLo[b], logHi[b]);
        }
        double sumSq = 0;
        for (float s : frame) sumSq += (double) s * s;
        // RMS is taken over the raw time-domain frame, not the spectrum.
        out[INDEX_RMS] = (float) Math.sqrt(sumSq / frame.length);
        out[INDEX_LOW] = mean(spec, lowLo, lowHi);
        // Slot 19 holds mid and slot 18 holds high, following the INDEX_ constants rather than the
        // low/mid/high order.
        out[INDEX_MID] = mean(spec, midLo, midHi);
        out[INDEX_HIGH] = mean(spec, highLo, highHi);
        return out;
    }

    public static final class Companion {
        private Companion() {}

        public int magIndex(final double freq, final double hzPerBin, final int binCount) {
            // magnitudes[k] holds FFT bin k+1 because SpectrumFft drops DC, hence the -1. For
            // example, 300 Hz at 43.07 Hz per bin truncates to 6 and becomes index 5.
            final int bin = (int) (freq / hzPerBin) - 1; // magnitudes[k] ~ FFT bin (k+1)
            return Ranges.clampInt(bin, 0, binCount - 1);
        }
    }
}
