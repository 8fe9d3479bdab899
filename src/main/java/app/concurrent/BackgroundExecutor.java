/*
 * Fixed-size daemon thread pools: a static shared pool of four threads for SDK work, and a factory
 * for more pools built the same way.
 */
package app.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's shared background pool, and named pools for its API calls.
 */
public final class BackgroundExecutor {

    public static final ThreadPoolExecutor shared = newThreadPool(4, "SDK Background");

    public static void execute(Runnable runnable) {
        shared.execute(runnable);
    }

    public static void submit(Runnable runnable) {
        // submit wraps the task in a Future that is discarded, so an exception from the task stays
        // in it unreported; execute lets it reach the thread.
        shared.submit(runnable);
    }

    public static ThreadPoolExecutor newThreadPool(int threads, final String name) {
        final AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        // Threads are numbered per pool, such as SDK Background #1 and #2, and as
                        // daemon threads they don't keep the process alive.
                        Thread t = new Thread(r, name + " #" + count.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                });
        // With core equal to maximum and an unbounded queue, the pool never grows past threads;
        // this setting also lets idle threads exit after 30 seconds.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
