package app.lorridex;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import app.crash.util.CrashLog;

/**
 * Periodic uploader for "exit_info" records; type 6 maps to business id "83".
 */
public class ExitInfoUploadStrategy extends PeriodUploadStrategy {


    public ExitInfoUploadStrategy(Context context) {
        super(context, 6);
    }

    @Override
    public void startWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        completer.set(ListenableWorker.Result.retry());
        // The tag here is AnrLorriDexStrategy, so log lines from this class appear under that
        // name.
        CrashLog.debug("AnrLorriDexStrategy", "This work will retry!");
    }
}
