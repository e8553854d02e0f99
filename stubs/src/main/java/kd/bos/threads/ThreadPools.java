/* Stand-in for the platform's thread-pool factory (plain stand-in: a real fixed pool of daemon threads). */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates named thread pools.
 */
public final class ThreadPools {

    private ThreadPools() {
    }

    /** A fixed pool of {@code size} daemon threads named {@code poolName-N}. */
    public static ExecutorService newExecutorService(String poolName, int size) {
        AtomicInteger seq = new AtomicInteger();
        return Executors.newFixedThreadPool(Math.max(1, size), runnable -> {
            Thread thread = new Thread(runnable, poolName + "-" + seq.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
