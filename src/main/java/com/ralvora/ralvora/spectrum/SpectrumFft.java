package com.ralvora.ralvora.spectrum;

import java.util.Arrays;

import d3.Ranges;

/**
 * FFT 프레임 변환 — iterative radix-2 Cooley–Tukey + Hann 창.
 *
 * (fftSize) 단위로 생성하고 재사용 가능한 작업 버퍼
 * (windowed/real/imag + mags)를 소유한다.
 */
public final class SpectrumFft {

    private final int fftSize;
    private final int bandCount;
    private final int outputBinCount;
    private final float[] hann;
    private final float[] real;
    private final float[] imag;
    private final float[] twiddleRe;
    private final float[] twiddleIm;
    private final double[] mags;
    private final float[] windowed;

    public SpectrumFft(final int fftSize, final int bandCount) {
        this.fftSize = fftSize;
        this.bandCount = bandCount;
        // fftSize & (fftSize - 1) is zero only for powers of two, as in 1024 & 1023 = 0. The
        // radix-2 passes need this.
        if (fftSize <= 1 || (fftSize & (fftSize - 1)) != 0) {
            throw new IllegalArgumentException("fftSize must be a power of two, got " + fftSize);
        }
        if (bandCount <= 0) {
            throw new IllegalArgumentException("bandCount must be positive, got " + bandCount);
        }
        this.outputBinCount = fftSize / 2;
        this.real = new float[fftSize];
        this.imag = new float[fftSize];
        // A half table suffices because idx = j * step stays below n/2 in every pass.
        this.twiddleRe = new float[fftSize / 2];
        this.twiddleIm = new float[fftSize / 2];
        this.mags = new double[outputBinCount];
        for (int i = 0; i < fftSize / 2; i++) {
            final double angle = -2.0 * Math.PI * i / fftSize;
            twiddleRe[i] = (float) Math.cos(angle);
            twiddleIm[i] = (float) Math.sin(angle);
        }
        this.hann = new float[fftSize];
        for (int i = 0; i < fftSize; i++) {
            // Divides by fftSize - 1, giving a symmetric window with hann[0] = hann[fftSize - 1]
            // = 0. fftSize > 1 keeps the divisor non-zero.
            hann[i] = (float) (0.5 * (1.0 - Math.cos(2.0 * Math.PI * i / (fftSize - 1))));
        }
        windowed = new float[fftSize];
    }

    /** iterative radix-2 Cooley–Tukey — {@code real}/{@code imag} 를 in-place 로 변환한다.
     * {@code fftSize >= 2} 의 2의 거듭제곱 필요. */
    private void transform() {
        final int n = fftSize;
        // 비트 반전 순서 변경 (제자리 인덱스 교환)
        for (int i = 0, j = 0; i < n - 1; i++) {
            if (i < j) {
                float t = real[i];
                real[i] = real[j];
                real[j] = t;
                t = imag[i];
                imag[i] = imag[j];
                imag[j] = t;
            }
            int k = n >> 1;
            while (j >= k) {
                j -= k;
                k >>= 1;
            }
            j += k;
        }
        // 버터플라이 패스 — twiddleRe/Im[j] = e^(-2πi·j/n)
        for (int len = 2; len <= n; len <<= 1) {
            final int half = len >> 1;
            final int step = n / len; // twiddle stride: e^(-2πi·idx/n)
            for (int block = 0; block < n; block += len) {
                for (int j = 0, idx = 0; j < half; j++, idx += step) {
                    final float wRe = twiddleRe[idx];
                    final float wIm = twiddleIm[idx];
                    final int u = block + j;
                    final int v = u + half;
                    // t = w times x[v] must be computed before either element is overwritten.
                    final float tRe = real[v] * wRe - imag[v] * wIm;
                    final float tIm = real[v] * wIm + imag[v] * wRe;
                    // v is written before u because both updates read the old u.
                    real[v] = real[u] - tRe;
                    imag[v] = imag[u] - tIm;
                    real[u] = real[u] + tRe;
                    imag[u] = imag[u] + tIm;
                }
            }
        }
    }

    /**
     * 프레임 → Hann 창 → FFT → max 정규화 후 [0,1] 로 clamp 한 밴드.
     * {@code frame.length} 는 반드시 fftSize 여야 한다.
     */
    public double[] bandsFrom(final float[] frame) {
        return bandsFromMagnitudes(magnitudesFrom(frame));
    }

    /** 프레임에 Hann 창을 씌워 FFT 한 뒤 bin 1..fftSize/2 의 magnitude 를 돌려준다.
     * 반환 배열은 내부 버퍼로 재사용된다. {@code frame.length} == fftSize 필요. */
    public double[] magnitudesFrom(final float[] frame) {
        if (frame.length != fftSize) {
            throw new IllegalArgumentException("expected " + fftSize + " samples, got " + frame.length);
        }
        for (int i = 0; i < fftSize; i++) {
            windowed[i] = frame[i] * hann[i];
        }
        System.arraycopy(windowed, 0, real, 0, fftSize);
        // imag is cleared on each call because transform works in place.
        Arrays.fill(imag, 0f);
        transform();
        for (int i = 0; i < outputBinCount; i++) {
            // Skips the DC bin 0. Index i + 1 reaches fftSize/2, the Nyquist bin.
            final double r = real[i + 1];
            final double im = imag[i + 1];
            mags[i] = Math.sqrt(r * r + im * im);
        }
        // A later call overwrites this array; copy it if it must outlive the next FFT.
        return mags;
    }

    public int getOutputBinCount() { return outputBinCount; }

    public double[] bandsFromMagnitudes(final double[] mags) {
        // Starting at 1.0 means frames whose peak is below 1 are not scaled up, so quiet input
        // stays low.
        double fMax = 1.0;
        for (int i = 0; i < outputBinCount; i++) {
            if (mags[i] > fMax) fMax = mags[i];
        }
        final double[] out = new double[bandCount];
        for (int i = 0; i < bandCount; i++) {
            // Bands are the first bandCount magnitude bins, not grouped ranges. For example,
            // bandCount 64 uses FFT bins 1 to 64. Bands beyond outputBinCount are 0.
            final double v = i < outputBinCount ? mags[i] / fMax : 0.0;
            out[i] = Ranges.clampDouble(v, 0.0, 1.0);
        }
        return out;
    }

    /**
     * ring 을 {@code writePos}(가장 오래된 샘플)부터 순서대로 fftSize 개 {@code dst} 로 복사한다.
     */
    public void copyRingInto(final float[] ring, final int writePos, final float[] dst) {
        // Once the ring is full, writePos is the oldest sample. dst needs at least fftSize slots.
        final int cap = ring.length;
        int idx = writePos;
        for (int i = 0; i < fftSize; i++) {
            dst[i] = ring[idx];
            if (++idx == cap) idx = 0;
        }
    }
}
