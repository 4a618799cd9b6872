package executor;

import androidx.work.impl.utils.SerialExecutor;

import java.util.concurrent.Executor;

/**
 * Abstracts main-thread and serial background execution.
 */
public interface TaskExecutor {
  /**
   * Executes the {@link Runnable} on a thread designated for long-running background work.
   *
   * @param runnable {@link Runnable} to be executed.
   */
  default void execute(Runnable runnable) {
    // Runnables go through the serial executor, so they run one at a time in submission order.
    getSerialExecutor().execute(runnable);
  }

  /**
   * Returns a {@link Executor} that will execute its work on the main thread.
   *
   * @return An {@link Executor} that will execute its work on the main thread.
   */
  Executor getMainThreadExecutor();

  /**
   * Returns a serial {@link Executor} designated for long-running background tasks.
   * Will be the same thread which background tasks from {@link #execute(Runnable)} will
   * execute on.
   *
   * @return The {@link SerialExecutor} designated for long-running tasks.
   */
  SerialExecutor getSerialExecutor();

}
