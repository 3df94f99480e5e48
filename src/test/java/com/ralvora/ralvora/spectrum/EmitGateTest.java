/*
 * Feeds a four-sample analyzer silent 16-bit mono frames, two bytes each, while the test sets the
 * clock by hand.
 */
package com.ralvora.ralvora.spectrum;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

/** emit gate — ring 이 가득 찬 뒤 clock 이 간격만큼 움직였을 때만 emit. */
public class EmitGateTest {

    private long nowMs;

    private final SpectrumAnalyzer analyzer = new SpectrumAnalyzer(4, 4, 100, () -> nowMs);

    private boolean feed(final int frames) {
        return analyzer.append(ByteBuffer.allocate(frames * 2), PcmEncoding.PCM_16BIT, 44100, 1);
    }

    @Test
    public void emitsOnFullRingThenByInterval() {
        assertFalse(feed(3));
        assertTrue(feed(1));
        nowMs = 99;
        assertFalse(feed(1));
        nowMs = 100;
        assertTrue(feed(1));

        // After reset the ring must refill. The emit at 150 ms comes only 50 ms after the one at
        // 100, so reset also clears the interval gate.
        analyzer.reset();
        nowMs = 150;
        assertFalse(feed(3));
        assertTrue(feed(1));
    }
}
