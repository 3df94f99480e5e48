/*
 * Maps each supported integer encoding code to its sample width in bytes and to a readable name. A
 * width of 0 marks an encoding as not decodable, and the spectrum path checks for it before
 * decoding. The codes are plain ints, not an enum, so any other value falls through to the
 * defaults.
 */
package com.ralvora.ralvora.spectrum;

/**
 * tap 인코딩 상수/명명 — 지원 인코딩별 샘플 너비. float/unsigned-8bit 도
 * 허용한다.
 */
public final class PcmEncoding {

    public static final PcmEncoding INSTANCE = new PcmEncoding();

    private PcmEncoding() {}

    public static final int PCM_8BIT = 3;
    public static final int PCM_16BIT = 2;
    public static final int PCM_24BIT_PACKED = 21;
    public static final int PCM_32BIT = 22;
    public static final int PCM_FLOAT = 4;

    /** @return 디코드 가능하면 샘플당 바이트, 아니면 0 */
    public int bytesPerSample(final int encoding) {
        switch (encoding) {
            case PCM_16BIT:
                return 2;
            case PCM_8BIT:
                return 1;
            case PCM_24BIT_PACKED:
                return 3;
            case PCM_32BIT:
            // PCM_32BIT and PCM_FLOAT share width 4. PcmDecoder tells them apart by comparing the
            // encoding with PCM_FLOAT, not by width.
            case PCM_FLOAT:
                return 4;
            default:
                // Returning 0 makes SpectrumAnalyzer.append and PcmDecoder return early with no
                // frames.
                return 0;
        }
    }

    public String nameOf(final int encoding) {
        switch (encoding) {
            case PCM_16BIT:
                return "16BIT";
            case PCM_8BIT:
                return "8BIT";
            case PCM_24BIT_PACKED:
                return "24BIT_PACKED";
            case PCM_32BIT:
                return "32BIT";
            case PCM_FLOAT:
                return "FLOAT";
            default:
                return "UNSUPPORTED(" + encoding + ")";
        }
    }
}
