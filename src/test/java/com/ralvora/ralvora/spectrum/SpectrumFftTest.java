/*
 * Checks analyzeOf and bandsOf on a pure tone with exactly 23 cycles per 1024-sample frame. It
 * covers which band peaks, the RMS and low/mid/high features, the 0 to 1 band range, and the
 * rejections of a bad size or frame length.
 */
package com.ralvora.ralvora.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** 프레임 분석 — 밴드, 피처, 정규화와 거부 경로. */
public class SpectrumFftTest {

    private static final int FFT_SIZE = 1024;
    private static final int RATE = 44100;
    /** FFT bin 23 ≈ 990.5 Hz — 밴드 22. */
    private static final int TONE_BIN = 23;

    private final SpectrumAnalyzer analyzer = new SpectrumAnalyzer(FFT_SIZE, 64, 100, () -> 0L);

    private static float[] sine(final double amplitude) {
        final float[] frame = new float[FFT_SIZE];
        for (int i = 0; i < FFT_SIZE; i++) {
            // A whole number of cycles per frame puts the tone on bin 23 itself rather than
            // between bins.
            frame[i] = (float) (amplitude * Math.sin(2 * Math.PI * TONE_BIN * i / FFT_SIZE));
        }
        return frame;
    }

    private static int peak(final double[] bands) {
        int peak = 0;
        for (int i = 1; i < bands.length; i++) {
            if (bands[i] > bands[peak]) peak = i;
        }
        return peak;
    }

    @Test
    public void analyzeOfFindsToneRmsAndMidFeature() {
        final ByteBuffer buffer = ByteBuffer.allocate(FFT_SIZE * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float s : sine(0.5)) buffer.putFloat(s);
        // 1024 mono float samples exactly fill the ring, so this append emits.
        assertTrue(analyzer.append(buffer.flip(), PcmEncoding.PCM_FLOAT, RATE, 1));
        final float[] frame = new float[FFT_SIZE];
        analyzer.copyRingInto(frame);

        final SpectrumAnalyzer.Frame result = analyzer.analyzeOf(frame);
        // The band index is bin − 1, so the peak is band 22.
        assertEquals(TONE_BIN - 1, peak(result.getBands()));
        final float[] f = result.getFeatures();
        // A sine of amplitude A has RMS A/√2, here 0.5/√2 ≈ 0.3536.
        assertEquals(0.5 / Math.sqrt(2), f[SpectrumFeatures.INDEX_RMS], 1e-4);
        assertTrue(f[SpectrumFeatures.INDEX_MID] > f[SpectrumFeatures.INDEX_LOW]);
        assertTrue(f[SpectrumFeatures.INDEX_MID] > f[SpectrumFeatures.INDEX_HIGH]);
    }

    @Test
    public void bandsOfLieInUnitRangeWithToneAtOne() {
        final double[] bands = analyzer.bandsOf(sine(0.5));
        for (double b : bands) assertTrue(b >= 0 && b <= 1);
        // The tone band reaches exactly 1, the top of the range.
        assertEquals(1.0, bands[TONE_BIN - 1], 0);
    }

    @Test
    public void quietInputIsNotScaledUp() {
        final double[] bands = analyzer.bandsOf(sine(0.001));
        assertEquals(TONE_BIN - 1, peak(bands));
        // At amplitude 0.001 the peak stays at band 22 but below 0.5, so bands are not rescaled to
        // the frame's own maximum.
        assertTrue(bands[TONE_BIN - 1] < 0.5);
    }

    @Test
    public void refusesNonPowerOfTwoSizeAndWrongFrameLength() {
        // 1000 is not a power of two, and a 512-sample frame does not match fftSize 1024.
        assertThrows(IllegalArgumentException.class, () -> new SpectrumAnalyzer(1000, 64, 100, () -> 0L));
        assertThrows(IllegalArgumentException.class, () -> analyzer.bandsOf(new float[FFT_SIZE / 2]));
    }
}
