/*
 * Exercises FftPump's single-slot submit: a stale generation is refused, tasks run on the named
 * worker thread, a shut-down pump refuses work, and ensureAlive restarts it. submitWithin retries
 * for up to one second, because a submit can be refused while the previous task still holds the
 * worker.
 */
package com.ralvora.ralvora.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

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
    public void runsOnWorkerRefusesStaleGenerationAndRestartsAfterShutdown() throws Exception {
        final FftPump pump = new FftPump("worker");
        // The supplier returns 2 against generation 1, so submit refuses at once and the throwing
        // task never runs.
        assertFalse(pump.submit(1, () -> 2L, () -> { throw new AssertionError("stale"); }));
        // 제출 뒤 실행 전에 세대가 바뀌면 건너뛰고, 플래그는 풀린다.
        final AtomicLong generation = new AtomicLong();
        final AtomicLong staleRuns = new AtomicLong();
        // incrementAndGet returns 1 when submit checks it and 2 on the check before running. The
        // task is therefore accepted but skipped, and staleRuns must stay 0.
        assertTrue(pump.submit(1, generation::incrementAndGet, staleRuns::incrementAndGet));

        final AtomicReference<String> ranOn = new AtomicReference<>();
        final CountDownLatch ran = new CountDownLatch(1);
        assertTrue(submitWithin(pump, () -> {
            ranOn.set(Thread.currentThread().getName());
            ran.countDown();
            return null;
        }));
        assertTrue(ran.await(1, TimeUnit.SECONDS));
        assertEquals("worker", ranOn.get());
        assertEquals(0, staleRuns.get());

        pump.shutdown();
        assertFalse(pump.submit(0, () -> 0L, () -> null));
        // ensureAlive reports true for the stopped worker, and the next submit runs again.
        assertTrue(pump.ensureAlive());
        final CountDownLatch again = new CountDownLatch(1);
        assertTrue(submitWithin(pump, () -> { again.countDown(); return null; }));
        assertTrue(again.await(1, TimeUnit.SECONDS));
        pump.shutdown();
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
            // This task is queued on an idle worker and is usually dropped by the shutdown that
            // follows. If its busy flag stayed set, every later submit would be refused and the
            // attempt would fail.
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
