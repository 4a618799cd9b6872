package app.crash;

import app.crash.util.CrashLog;

import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Bundle;
import android.os.SharedMemory;

import com.oplus.eap.ExceptionIdentification;

import diagnostics.model.AnrRecord;
import diagnostics.model.ExceptionInfoEntity;
import diagnostics.model.ExitInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * DataCollector is used to collect anr/native/hprof exception and log
 */
public class DataCollector {
    private AnrCrashCollector anrCollector;
    private ExitInfoCollector exitInfoCollector;
    private HprofCollector hprofCollector;
    private ListenerDispatcher dispatcher = new ListenerDispatcher();

    /**
     * All three collectors feed the one dispatcher. Hprof log events use an empty module name,
     * while the ANR path passes "23".
     */
    public DataCollector(Context context) {
        anrCollector = new AnrCrashCollector(context);
        anrCollector.setCallback(new AnrCrashCollector.ExceptionCallback() {
            @Override
            public void onLogFile(AnrRecord info, String module) {
                dispatcher.notifyLog(info, module);
            }

            @Override
            public void onExceptionInfo(ExceptionInfoEntity exceptionInfo) {
                dispatcher.notifyCrash(exceptionInfo);
            }
        });
        exitInfoCollector = new ExitInfoCollector(context);
        exitInfoCollector.setListener(new ExitInfoCollector.ExitInfoCallback() {
            @Override
            public void onExitInfoPackaged(AnrRecord anrInfo, String module) {
                dispatcher.notifyLog(anrInfo, module);
            }

            @Override
            public void onExitInfoRecorded(ExitInfo exitInfo) {
                dispatcher.notifyExitInfo(exitInfo);
            }
        });
        // 初始化增加 Hprof 错误收集
        hprofCollector = HprofCollector.getInstance(context);
        hprofCollector.setCallback(new HprofCollector.HprofCallback() {
            @Override
            public void onHprofCollected(ExceptionInfoEntity exceptionInfo) {
                dispatcher.notifyCrash(exceptionInfo);
            }

            @Override
            public void onHprofUploaded(AnrRecord anrLog) {
                dispatcher.notifyLog(anrLog, "");
            }
        });
    }

    /**
     * Resets the log records of the ANR collector and the exit info collector.
     */
    public void release() {
        anrCollector.onDateChanged();
        exitInfoCollector.resetLog();
    }

    /**
     * Passes the shared memory to the ANR collector.
     *
     * @param sharedMemory The shared memory to be received.
     */
    public ExceptionInfoEntity acceptSharedMemory(SharedMemory sharedMemory) {
        CrashLog.debug("DataCollector", "JalmeNix accepted the exception data!");
        return anrCollector.collectSharedMemory(sharedMemory);
    }

    /**
     * Collects the intercepted exception information and constructs JSON and log file in bundle.
     *
     * @param bundle The Bundle object containing the exception information.
     */
    public ExceptionInfoEntity acceptBundle(Bundle bundle) {
        CrashLog.debug("DataCollector", "JalmeNix accepted the exception Bundledata!");

        // Rejects a null or empty bundle here, because collectBundle reads from the bundle without
        // a null check.
        if (bundle == null || bundle.size() == 0) {
            CrashLog.debug("DataCollector", "bundle data is null or empty");
            return null;
        }
        return anrCollector.collectBundle(bundle);
    }

    /**
     * Collects the intercepted exception information via ApplicationExitInfo.
     *
     * @param exitInfo The exit information about the exception.
     */
    public ExceptionIdentification acceptExitInfo(ApplicationExitInfo exitInfo) {
        CrashLog.debug("DataCollector", "JalmeNix accepted the Exitinfo reason : " + exitInfo.getReason());
        return exitInfoCollector.collect(exitInfo);
    }

    /**
     * Adds a CrashListener.
     *
     * @param listener The CrashListener to be registered.
     */
    public void addCrashListener(ExceptionInfoRecorder listener) {
        dispatcher.addCrashListener(listener);
    }

    /**
     * Adds an exit info listener.
     *
     * @param listener The exit info listener to be registered.
     */
    public void addExitInfoListener(ExitInfoRecorder listener) {
        dispatcher.addExitInfoListener(listener);
    }

    /**
     * Adds a log listener.
     *
     * @param listener The log listener to be registered.
     */
    public void addLogListener(LogFileSaver listener) {
        dispatcher.addLogListener(listener);
    }

    /**
     * Synchronizes the cache of exit information with the exit info collector.
     *
     * @param cache The map containing the exit information cache.
     */
    public void syncExitInfoMap(Map cache) {
        exitInfoCollector.initExitInfoMap(cache);
    }

    /**
     * Synchronizes the exception map with the ANR collector.
     *
     * @param crashMap The map containing the exception information to be synchronized.
     */
    public void syncExceptionMap(Map crashMap) {
        anrCollector.syncExceptionMap(crashMap);
    }


    /**
     * ListenerDispatcher is used to diapatch listeners' events
     */
    private static class ListenerDispatcher {
        private final List<LogFileSaver> logListeners = new ArrayList<>();
        private final List<ExceptionInfoRecorder> crashListeners = new ArrayList<>();
        private final List<ExitInfoRecorder> exitInfoListeners = new ArrayList<>();
        private final Object crashLock = new Object();
        private final Object exitInfoLock = new Object();
        private final Object logLock = new Object();

        private void addCrashListener(ExceptionInfoRecorder listener) {
            synchronized (crashLock) {
                crashListeners.add(listener);
            }
        }

        private void addExitInfoListener(ExitInfoRecorder listener) {
            synchronized (exitInfoLock) {
                exitInfoListeners.add(listener);
            }
        }

        private void addLogListener(LogFileSaver listener) {
            synchronized (logLock) {
                logListeners.add(listener);
            }
        }

        private void notifyCrash(ExceptionInfoEntity info) {
            synchronized (crashLock) {
                for (ExceptionInfoRecorder listener : crashListeners) {
                    listener.recordException(info);
                }
            }
        }

        private void notifyExitInfo(ExitInfo exitInfo) {
            synchronized (exitInfoLock) {
                for (ExitInfoRecorder listener : exitInfoListeners) {
                    listener.addExitInfo(exitInfo);
                }
            }
        }

        private void notifyLog(AnrRecord info, String module) {
            synchronized (logLock) {
                for (LogFileSaver listener : logListeners) {
                    listener.saveLogFile(info, module);
                }
            }
        }
    }
}
