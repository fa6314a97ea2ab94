// Stand-in for the threadpool4j library (cn.aofeng.threadpool4j, not on Maven Central):
// the pool handed out by ThreadPoolManager, backed by java.util.concurrent.
package cn.aofeng.threadpool4j;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    /** As ExecutorService.invokeAll, without the checked InterruptedException. */
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {
        try {
            return executor.invokeAll(tasks, timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
