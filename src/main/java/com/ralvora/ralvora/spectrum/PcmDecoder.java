package com.ralvora.ralvora.spectrum;

import java.nio.ByteBuffer;

/**
 * 레이아웃·채널 인지 디코더.
 *
 * 첫(=왼쪽) 채널이 인터리브 레이아웃에서 항상 프레임 오프셋 0 임을 이용해
 * 채널 디인터리브 없이 첫 채널만 뽑는다.
 */
public final class PcmDecoder {

    public static final PcmDecoder INSTANCE = new PcmDecoder();

    private PcmDecoder() {}

    /**
     * 현재 소비 가능한 모든 프레임을 디코드해 {@code ring} 에 이어붙인다.
     *
     * @return 새 쓰기 인덱스 + 이번 호출로 디코드한 프레임 수
     */
    public PcmDecodeResult appendLeftChannel(
        final ByteBuffer buffer,
        final int encoding,
        final int channelCount,
        final float[] ring,
        final int writePos
    ) {
        final int bytesPerSample = PcmEncoding.INSTANCE.bytesPerSample(encoding);
        // Zero channels would divide by zero below. Unsupported encodings decode nothing and
        // return writePos unchanged.
        if (bytesPerSample == 0 || channelCount <= 0) {
            return new PcmDecodeResult(writePos, 0);
        }

        final int bytesPerFrame = bytesPerSample * channelCount;
        final int start = buffer.position();
        final int available = buffer.limit() - start;
        // Only whole frames are read; a trailing partial frame's bytes are left untouched.
        final int frames = available / bytesPerFrame;
        if (frames <= 0) {
            return new PcmDecodeResult(writePos, 0);
        }

        int pos = writePos;
        final boolean isFloat = encoding == PcmEncoding.PCM_FLOAT;
        final int ringSize = ring.length;

        for (int i = 0; i < frames; i++) {
            // Reads use absolute indices, so the buffer's position is not advanced. Samples are
            // read little-endian whatever the buffer's byte order.
            final int base = start + i * bytesPerFrame; // 첫 채널 바이트
            float sample;
            if (isFloat) {
                final int bits = (buffer.get(base) & 0xFF)
                    | ((buffer.get(base + 1) & 0xFF) << 8)
                    | ((buffer.get(base + 2) & 0xFF) << 16)
                    | ((buffer.get(base + 3) & 0xFF) << 24);
                sample = Float.intBitsToFloat(bits);
                // NaN or infinite floats become 0 so they cannot spread through the FFT and RMS.
                if (Float.isNaN(sample) || Float.isInfinite(sample)) {
                    sample = 0f;
                }
            } else if (bytesPerSample == 1) {
                // Example: 0 gives -1.0, 128 gives 0, 255 gives about 0.992.
                sample = ((buffer.get(base) & 0xFF) - 128) / 128f; // unsigned 8bit PCM
            } else if (bytesPerSample == 2) {
                final int v = (short) ((buffer.get(base) & 0xFF) | ((buffer.get(base + 1) & 0xFF) << 8));
                sample = v / 32768f; // short 캐스트로 부호 확장
            } else if (bytesPerSample == 3) {
                final int bits = (buffer.get(base) & 0xFF)
                    | ((buffer.get(base + 1) & 0xFF) << 8)
                    | (buffer.get(base + 2) << 16); // 최상위 바이트 부호 확장
                // Example: bytes 00 00 80 give -8388608, which is -1.0.
                sample = bits / 8388608f;
            } else {
                final int bits = (buffer.get(base) & 0xFF)
                    | ((buffer.get(base + 1) & 0xFF) << 8)
                    | ((buffer.get(base + 2) & 0xFF) << 16)
                    | (buffer.get(base + 3) << 24); // 32비트 PCM — 부호 확장 (long 아님)
                sample = bits / 2147483648f;
            }

            ring[pos] = sample;
            // Wraps at the ring's end. If frames exceeds the ring length, only the last
            // ring.length samples survive. writePos must be within [0, ring.length).
            if (++pos == ringSize) {
                pos = 0;
            }
        }
        return new PcmDecodeResult(pos, frames);
    }
}
