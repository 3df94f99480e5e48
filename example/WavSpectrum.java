/*
 * Streams a WAV file through SpectrumAnalyzer the way a live PCM tap would. main reads fixed-size
 * chunks and passes each to append. On every emit it copies the analysis window into a fresh array
 * and hands the analysis and printing to the FftPump worker. The static framesFed counter drives
 * the clock lambda, so time follows the audio consumed rather than wall time.
 */
import com.ralvora.ralvora.spectrum.FftPump;
import com.ralvora.ralvora.spectrum.PcmEncoding;
import com.ralvora.ralvora.spectrum.SpectrumAnalyzer;
import com.ralvora.ralvora.spectrum.SpectrumFeatures;

import java.io.File;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * 예제 — WAV 파일을 player 의 PCM tap 처럼 조각내어 라이브러리에 넘기고, emit 마다
 * 가장 강한 밴드의 주파수와 RMS, low/mid/high 피처를 한 줄씩 출력한다.
 *
 * 실행: mvn -B -q package -DskipTests && java -cp target/classes example/WavSpectrum.java tone.wav
 */
public final class WavSpectrum {

    /**
     * Must be a power of two, because the constructor rejects 1000 in the tests; bins are rate /
     * 1024 apart, about 43.07 Hz at 44100.
     */
    private static final int FFT_SIZE = 1024;
    private static final int BAND_COUNT = 64;
    private static final long EMIT_INTERVAL_MS = 100;
    private static final int CHUNK_FRAMES = 512;
    /** bytesPerSample 가 거부하는 값 — 지원하지 않는 포맷. */
    private static final int UNSUPPORTED = 0;

    /** 지금까지 넘긴 프레임 수 — clock 은 이것으로 오디오 위치(ms)를 낸다. */
    private static long framesFed;

    public static void main(final String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("usage: java -cp target/classes example/WavSpectrum.java FILE.wav");
            return;
        }
        final AudioInputStream in = AudioSystem.getAudioInputStream(new File(args[0]));
        final AudioFormat format = in.getFormat();
        final int encoding = encodingOf(format);
        final int channels = format.getChannels();
        final int rate = (int) format.getSampleRate();
        System.out.println("encoding " + PcmEncoding.INSTANCE.nameOf(encoding)
            + ", " + channels + " channels, " + rate + " Hz");
        // A zero sample width ends the run before any audio is read, after the format line has
        // already shown what was rejected.
        if (PcmEncoding.INSTANCE.bytesPerSample(encoding) == 0) {
            System.out.println("unsupported format: nothing analysed");
            return;
        }

        // Gives the audio position in ms, e.g. 44100 frames at 44100 Hz is 1000. The lambda reads
        // the static counter, so it sees every increment the loop makes.
        final q7.Provider clock = () -> framesFed * 1000 / rate;
        final SpectrumAnalyzer analyzer = new SpectrumAnalyzer(FFT_SIZE, BAND_COUNT, EMIT_INTERVAL_MS, clock);
        final FftPump pump = new FftPump();
        final byte[] chunk = new byte[CHUNK_FRAMES * format.getFrameSize()];
        int n;
        while ((n = in.read(chunk)) > 0) {
            // Integer division counts only whole frames, matching append, which leaves a trailing
            // partial frame undecoded.
            framesFed += n / format.getFrameSize();
            if (analyzer.append(ByteBuffer.wrap(chunk, 0, n), encoding, rate, channels)) {
                // A new array is made for each emit because the queued task reads it later, while
                // the loop keeps appending and may emit again.
                final float[] frame = new float[FFT_SIZE];
                analyzer.copyRingInto(frame);
                // The time is captured here on the reading thread, so the printed value is the
                // emit position and not the counter's value when the worker runs.
                final long timeMs = ((Number) clock.get()).longValue();
                submitUntilTaken(pump, () -> {
                    print(timeMs, rate, analyzer.analyzeOf(frame));
                    return null;
                });
            }
        }
        // 빈 태스크가 받아들여지면 마지막 분석이 끝난 것이다.
        submitUntilTaken(pump, () -> null);
        pump.shutdown();
    }

    /** WAV 포맷 → tap 인코딩. WAV 의 8bit 는 unsigned, 나머지는 little-endian 이다. */
    private static int encodingOf(final AudioFormat format) {
        final AudioFormat.Encoding e = format.getEncoding();
        final int bits = format.getSampleSizeInBits();
        // 8-bit is tested first because single-byte samples have no byte order, so the big-endian
        // check must not reject them.
        if (bits == 8 && AudioFormat.Encoding.PCM_UNSIGNED.equals(e)) return PcmEncoding.PCM_8BIT;
        if (format.isBigEndian()) return UNSUPPORTED;
        if (AudioFormat.Encoding.PCM_FLOAT.equals(e) && bits == 32) return PcmEncoding.PCM_FLOAT;
        if (!AudioFormat.Encoding.PCM_SIGNED.equals(e)) return UNSUPPORTED;
        switch (bits) {
            case 16:
                return PcmEncoding.PCM_16BIT;
            case 24:
                return PcmEncoding.PCM_24BIT_PACKED;
            case 32:
                return PcmEncoding.PCM_32BIT;
            default:
                return UNSUPPORTED;
        }
    }

    /** 분석 중이면 submit 이 거절되므로, 받아들여질 때까지 다시 넣는다 — emit 한 프레임은 모두 출력된다. */
    private static void submitUntilTaken(final FftPump pump, final q7.Provider task) throws InterruptedException {
        // Generation 0 against a supplier returning 0 never goes stale. A refusal is retried after
        // a 1 ms sleep instead of spinning.
        while (!pump.submit(0, () -> 0L, task)) {
            Thread.sleep(1);
        }
    }

    /**
     * Prints one emit: the strongest band (the lowest index wins a tie) converted to Hz through
     * its bin, plus four feature slots. For example, band 22 at 44100 Hz gives 23 × 44100 / 1024 ≈
     * 990.5 Hz.
     */
    private static void print(final long timeMs, final int rate, final SpectrumAnalyzer.Frame result) {
        final double[] bands = result.getBands();
        int peak = 0;
        for (int i = 1; i < bands.length; i++) {
            if (bands[i] > bands[peak]) peak = i;
        }
        final float[] f = result.getFeatures();
        // 밴드 i 는 FFT bin i+1 이다.
        System.out.printf("%6d ms  peak %7.1f Hz  rms %.4f  low %.4f  mid %.4f  high %.4f%n",
            timeMs, (peak + 1) * (double) rate / FFT_SIZE, f[SpectrumFeatures.INDEX_RMS],
            f[SpectrumFeatures.INDEX_LOW], f[SpectrumFeatures.INDEX_MID], f[SpectrumFeatures.INDEX_HIGH]);
    }
}
