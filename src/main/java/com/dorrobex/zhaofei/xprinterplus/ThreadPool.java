package com.dorrobex.zhaofei.xprinterplus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one pool shared by the module and its screens. Serial tasks run one at a time in the order
 * they were added, so a print queued after a connect runs once the connect is done.
 */
public class ThreadPool {

    private static ThreadPool threadPool;

    private final ExecutorService serialExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder("ThreadPool_serial"));

    private ThreadPool() {
    }

    /**
     * Locks on the class, as stopThreadPool does, so a get and a stop cannot interleave.
     */
    public static synchronized ThreadPool getInstantiation() {
        if (threadPool == null) {
            threadPool = new ThreadPool();
        }
        return threadPool;
    }

    public void addSerialTask(Runnable task) {
        serialExecutor.execute(task);
    }

    /** Ends this pool; the next getInstantiation() makes a new one. */
    public void stopThreadPool() {
        // Interrupts the running task and drops the queued ones. Later addSerialTask calls on this
        // instance are rejected.
        serialExecutor.shutdownNow();
        synchronized (ThreadPool.class) {
            // Only clears the shared pool if it is still this one, so stopping an old instance
            // never discards a newer pool.
            if (threadPool == this) {
                threadPool = null;
            }
        }
    }
}
