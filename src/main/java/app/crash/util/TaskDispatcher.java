package app.crash.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's one background pool. Tasks wait on tasks they submit themselves (a collect task on its
 * parse task and log runnables), so the pool grows with the work instead of queueing it.
 */
public final class TaskDispatcher {
    private static final AtomicInteger COUNT = new AtomicInteger();
    /**
     * A cached pool has no thread bound, so tasks waiting on their own subtasks cannot starve it;
     * idle threads end after about a minute.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "crash-box#" + COUNT.incrementAndGet());
        // Daemon threads do not keep the process alive, so work still running is cut off when it
        // exits.
        thread.setDaemon(true);
        return thread;
    });

    private TaskDispatcher() {
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }

    /**
     * An exception thrown by the task is held in the returned future and seen only through get.
     */
    public static Future<?> execute(Runnable task) {
        return EXECUTOR.submit(task);
    }

    public static Future<?> submit(Runnable task) {
        return EXECUTOR.submit(task);
    }

    public static <T> Future<T> submit(Callable<T> task) {
        return EXECUTOR.submit(task);
    }

    public static void dispatch(Runnable task) {
        // Unlike submit, an exception here reaches the thread's uncaught-exception handler.
        EXECUTOR.execute(task);
    }

    public static void post(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void runAsync(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void runInBackground(Runnable task) {
        EXECUTOR.execute(task);
    }
}
