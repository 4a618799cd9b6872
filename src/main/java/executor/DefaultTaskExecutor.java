package executor;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.SerialExecutor;

import java.util.concurrent.Executor;

/**
 * The main-thread executor posts to the main looper. Background work is serialized over the
 * supplied executor.
 */
public class DefaultTaskExecutor implements TaskExecutor {

  // Executor that runs a task on the main thread.
  final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Executor mMainThreadExecutor = new Executor() {
    @Override
    public void execute(Runnable command) {
      // The command is posted, not run inline, so it runs later even when called from the main
      // thread.
      mainHandler.post(command);
    }
  };

  private final SerialExecutor mSerialExecutor;

  public DefaultTaskExecutor(Executor backgroundExecutor) {
    // Tasks never overlap, even if backgroundExecutor has several threads.
    mSerialExecutor = new SerialExecutor(backgroundExecutor);
  }

  /**
   * @return A {@link Executor} that will execute its work on the main thread.
   */
  @Override
  public Executor getMainThreadExecutor() {
    return mMainThreadExecutor;
  }

  /**
   * @return The {@link SerialExecutor} designated for long-running tasks.
   */
  @Override
  public SerialExecutor getSerialExecutor() {
    return mSerialExecutor;
  }
}
