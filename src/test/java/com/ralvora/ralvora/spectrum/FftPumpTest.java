package com.ralvora.ralvora.spectrum;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FftPumpTest {

    /** submit 을 받아줄 때까지 최대 1초 재시도한다. */
    private static boolean submitWithin(final FftPump pump, final q7.Provider task) throws InterruptedException {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
        while (System.nanoTime() < deadline) {
            if (pump.submit(0, () -> 0L, task)) return true;
            Thread.sleep(1);
        }
        return false;
    }

    @Test
    public void taskQueuedAtShutdownDoesNotBlockLaterSubmits() throws Exception {
        // 유휴 worker 에 넣은 직후 shutdown 하면 태스크는 거의 매번 큐에 남은 채 버려진다.
        // 여러 번 시도해 그 경우를 확실히 만든다.
        for (int attempt = 0; attempt < 20; attempt++) {
            final FftPump pump = new FftPump();
            final CountDownLatch first = new CountDownLatch(1);
            assertTrue(pump.submit(0, () -> 0L, () -> { first.countDown(); return null; }));
            assertTrue(first.await(1, TimeUnit.SECONDS));
            assertTrue(submitWithin(pump, () -> null));
            pump.shutdown();

            pump.ensureAlive();
            final CountDownLatch ran = new CountDownLatch(1);
            assertTrue("attempt " + attempt, submitWithin(pump, () -> { ran.countDown(); return null; }));
            assertTrue(ran.await(1, TimeUnit.SECONDS));
            pump.shutdown();
        }
    }
}
