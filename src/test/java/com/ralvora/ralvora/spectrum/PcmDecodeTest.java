/*
 * Checks decoding through SpectrumAnalyzer.append, using a four-sample ring read back with
 * copyRingInto. It covers the values each encoding produces, selection of the first channel, and
 * inputs that must leave the ring and the frame count untouched.
 */
package com.ralvora.ralvora.spectrum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** SpectrumAnalyzer.append 를 통한 디코드 — 첫 채널만, 인코딩별 예시 값, 오류 경로. */
public class PcmDecodeTest {

    private static SpectrumAnalyzer analyzer() {
        return new SpectrumAnalyzer(4, 4, 0, () -> 0L);
    }

    private static float[] ringOf(final SpectrumAnalyzer analyzer) {
        final float[] out = new float[4];
        analyzer.copyRingInto(out);
        return out;
    }

    /** 모노 4샘플을 디코드한 ring. */
    private static float[] decode(final int encoding, final ByteBuffer buffer) {
        final SpectrumAnalyzer analyzer = analyzer();
        // flip makes the freshly written buffer readable from position 0.
        analyzer.append(buffer.flip(), encoding, 44100, 1);
        return ringOf(analyzer);
    }

    private static ByteBuffer le(final int bytes) {
        return ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void stereoKeepsFirstChannelOldestFirstAndLeavesPosition() {
        final SpectrumAnalyzer analyzer = analyzer();
        final ByteBuffer buffer = le(6 * 4);
        for (int i = 0; i < 6; i++) buffer.putShort((short) (i * 1024)).putShort(Short.MAX_VALUE);
        buffer.flip();
        analyzer.append(buffer, PcmEncoding.PCM_16BIT, 44100, 2);
        assertEquals(0, buffer.position());
        assertEquals(6, analyzer.getTotalFrames());
        // Six frames in a ring of four keep the last four, oldest first: frames 2 to 5, each i ×
        // 1024 / 32768 = i / 32. The right channel's MAX_VALUE never appears.
        assertArrayEquals(new float[] {2 / 32f, 3 / 32f, 4 / 32f, 5 / 32f}, ringOf(analyzer), 0f);
    }

    @Test
    public void eachEncodingDecodesItsDocumentedValues() {
        // 8-bit is unsigned with 128 as zero: (b − 128) / 128 gives −1, 0, 127/128 and −0.5.
        assertArrayEquals(new float[] {-1f, 0f, 127 / 128f, -0.5f},
            decode(PcmEncoding.PCM_8BIT, le(4).put(new byte[] {0, (byte) 128, (byte) 255, 64})), 0f);
        // Little-endian 24-bit divided by 2^23: 00 00 80 is −8388608 → −1, 00 00 40 is 4194304 →
        // 0.5, and FF FF FF is −1 → −1/8388608.
        assertArrayEquals(new float[] {-1f, 0.5f, -1 / 8388608f, 0f},
            decode(PcmEncoding.PCM_24BIT_PACKED, le(12).put(new byte[] {
                0, 0, (byte) 0x80, 0, 0, 0x40, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0})), 0f);
        assertArrayEquals(new float[] {-1f, 0.5f, -1 / 2147483648f, 0f},
            decode(PcmEncoding.PCM_32BIT, le(16).putInt(Integer.MIN_VALUE).putInt(1 << 30).putInt(-1).putInt(0)), 0f);
        // Non-finite floats decode to 0, while finite values pass through unchanged.
        assertArrayEquals(new float[] {0f, 0f, 0.25f, -0.5f},
            decode(PcmEncoding.PCM_FLOAT,
                le(16).putFloat(Float.NaN).putFloat(Float.POSITIVE_INFINITY).putFloat(0.25f).putFloat(-0.5f)), 0f);
    }

    @Test
    public void unsupportedEncodingAndZeroChannelsDecodeNothing() {
        final SpectrumAnalyzer analyzer = analyzer();
        final ByteBuffer buffer = le(8).putInt(1 << 30).putInt(1 << 30).flip();
        // Code 99 and zero channels are both refused, and the counts and the all-zero ring below
        // confirm that nothing was decoded.
        assertFalse(analyzer.append(buffer, 99, 44100, 1));
        assertFalse(analyzer.append(buffer, PcmEncoding.PCM_16BIT, 44100, 0));
        assertEquals(0, analyzer.getTotalFrames());
        assertEquals(0, analyzer.getEmitCount());
        assertArrayEquals(new float[4], ringOf(analyzer), 0f);
    }

    @Test
    public void trailingPartialFrameIsNotDecoded() {
        final SpectrumAnalyzer analyzer = analyzer();
        // 스테레오 16bit 3프레임 + 네 번째 프레임의 3바이트
        final ByteBuffer buffer = le(15).putInt(0).putInt(0).putInt(0).put(new byte[] {0, 0x40, 0}).flip();
        analyzer.append(buffer, PcmEncoding.PCM_16BIT, 44100, 2);
        assertEquals(3, analyzer.getTotalFrames());
        assertArrayEquals(new float[4], ringOf(analyzer), 0f);
    }

    @Test
    public void nameOfNamesSupportedAndUnsupported() {
        assertEquals("24BIT_PACKED", PcmEncoding.INSTANCE.nameOf(PcmEncoding.PCM_24BIT_PACKED));
        // Unknown codes are named with their number in parentheses.
        assertEquals("UNSUPPORTED(7)", PcmEncoding.INSTANCE.nameOf(7));
    }
}
