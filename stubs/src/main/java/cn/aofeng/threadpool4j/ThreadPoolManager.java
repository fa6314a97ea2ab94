// Stand-in for the threadpool4j library (cn.aofeng.threadpool4j, not on Maven Central):
// one shared pool of daemon threads, only the members the project uses.
package cn.aofeng.threadpool4j;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadPoolManager {
    private static final ThreadPoolManager singleton = new ThreadPoolManager();

    private ThreadPool threadPool;

    public static ThreadPoolManager getSingleton() {
        return singleton;
    }

    /** Builds the pool with ThreadPoolConfig.CorePoolSize_1 threads on the first call; later calls keep it. */
    public synchronized void init() {
        if (threadPool != null) {
            return;
        }
        threadPool = new ThreadPool(Executors.newFixedThreadPool(ThreadPoolConfig.CorePoolSize_1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "threadpool4j");
                t.setDaemon(true);
                return t;
            }
        }));
    }

    public synchronized ThreadPool getThreadPool() {
        return threadPool;
    }
}
