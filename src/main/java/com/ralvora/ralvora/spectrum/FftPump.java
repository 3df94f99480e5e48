package com.ralvora.ralvora.spectrum;

/**
 * FFT 분석 전용 single-thread executor.
 *
 * 분석 작업을 이름 달린 daemon 스레드 하나에 격리해 호출 스레드를 막지 않는다.
 *
 * - submit 은 {@code inFlight} 가 true 면 제출하지 않는다 — 한 번에 하나만 분석하고,
 *   분석 중에 온 프레임은 버린다.
 * - shutdown 후에도 {@link #ensureAlive} 로 새 executor 를 만들어 재기동할 수 있다.
 */
public final class FftPump {

    /**
     * Set while one task is queued or running. It is cleared in the task's finally, after a
     * rejected execute, or by shutdown when it discards the queued task; a lost clear would drop
     * every later frame.
     */
    private final java.util.concurrent.atomic.AtomicBoolean inFlight =
        new java.util.concurrent.atomic.AtomicBoolean(false);

    private final String workerName;

    private volatile java.util.concurrent.ExecutorService executor;

    private volatile boolean stopped;

    public FftPump(final String workerName) {
        this.workerName = workerName;
        this.executor = newExecutor();
    }

    public FftPump() {
        this("SpectrumFFT");
    }

    private java.util.concurrent.ExecutorService newExecutor() {
        return java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, workerName);
            t.setPriority(Thread.NORM_PRIORITY);
            // Daemon, so an idle worker never keeps the process alive.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * 죽은 상태면 새 executor 로 재기동한다 (sticky shutdown 방지).
     * @return 이 호출로 executor 가 재기동됐으면 true
     */
    public boolean ensureAlive() {
        synchronized (this) {
            if (stopped) {
                // The old executor stays shut down; only submits after this point reach the new
                // one.
                executor = newExecutor();
                stopped = false;
                return true;
            }
        }
        return false;
    }

    public boolean isShutdown() {
        return stopped;
    }

    public void shutdown() {
        java.util.concurrent.ExecutorService exec;
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            exec = executor;
        }
        // Runs outside the lock; shutdownNow interrupts a running task and discards queued ones.
        // A discarded task never runs its finally, and only one task holds the flag, so clear it.
        if (!exec.shutdownNow().isEmpty()) inFlight.set(false);
    }

    /**
     * 세대가 일치할 때만 analyze 태스크를 제출한다.
     * 이미 분석 중(inFlight)이면 프레임을 버린다.
     * @return 실제로 제출했으면 true
     */
    public boolean submit(
        final long myGeneration,
        final q7.Provider getGeneration,
        final q7.Provider task
    ) {
        if (stopped) return false;
        if (myGeneration != ((Number) getGeneration.get()).longValue()) return false;
        if (!inFlight.compareAndSet(false, true)) return false;
        // Read once so that the check and the execute use one executor even if ensureAlive swaps
        // it meanwhile.
        final java.util.concurrent.Executor exec = executor;
        try {
            // execute throws once the executor is shut down. The catch below clears inFlight so
            // later submits are not blocked.
            exec.execute(() -> {
                // 실행 시점에 세대가 바뀌었으면 건너뛴다
                try {
                    // The generation is checked again at run time, so work queued before a
                    // generation change is skipped.
                    if (myGeneration == ((Number) getGeneration.get()).longValue()) {
                        task.get();
                    }
                } finally {
                    inFlight.set(false);
                }
            });
            return true;
        } catch (RuntimeException ignored) {
            // 제출 실패(예: stop 과 경쟁) — 버리고 플래그 해제
            inFlight.set(false);
            return false;
        }
    }
}
