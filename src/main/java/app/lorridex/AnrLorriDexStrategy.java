package app.lorridex;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import app.crash.util.CrashLog;

/**
 * Periodic uploader for records stored under the "anr_crash" key; type 2 maps to business id "23"
 * in the parent class.
 */
public class AnrLorriDexStrategy extends PeriodUploadStrategy {

    public AnrLorriDexStrategy(Context context) {
        super(context, 2);
    }

    @Override
    public void startWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        // Unlike the parent, which completes with Result.failure(), this completes with Result.retry(), as
        // the log line reports a retry.
        completer.set(ListenableWorker.Result.retry());
        CrashLog.debug("AnrLorriDexStrategy", "This work will retry!");
    }
}
