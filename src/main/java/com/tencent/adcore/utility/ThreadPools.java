/*
 * Holds one eagerly built cached thread pool shared by the library. Idle threads are reused, and
 * new ones are named ad-pool-1, ad-pool-2 and so on from the counter.
 */
package com.tencent.adcore.utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The library's shared background threads. */
public class ThreadPools {
    private static final ThreadPools INSTANCE = new ThreadPools();
    private final AtomicInteger count = new AtomicInteger();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ad-pool-" + count.incrementAndGet());
        // Daemon threads never keep the JVM alive at exit.
        t.setDaemon(true);
        return t;
    });

    public static ThreadPools getInstance() {
        return INSTANCE;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
