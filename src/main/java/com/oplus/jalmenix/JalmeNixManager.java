/*
 * Coordinates crash and exit data collection: one instance wires a DataCollector to the exception,
 * exit-info and log-file managers, and exposes thin delegating methods for identification, config
 * syncing and report building. init configures WorkManager, schedules periodic uploads and posts
 * runDeferredInit to TaskDispatcher. runDeferredInit pushes ANR profiles to the platform,
 * registers a date-change receiver that releases the collector, and starts CrashMonitorService.
 * dispatchCommand serves the dumpsys commands described in its help text: it maps the first
 * argument to an option code, runs the matching action and prints results to the writer. Database
 * reads go through runAndWait, so they run on TaskDispatcher while the caller blocks.
 */
package com.oplus.jalmenix;

import android.app.ApplicationExitInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SharedMemory;
import android.text.TextUtils;

import androidx.work.Configuration;

import app.selbevio.AnrLogEnhanceProfile;
import app.selbevio.SelbeVioConfig;
import app.selbevio.ProfileUtils;

import app.crash.util.AppDirUtil;

import app.crash.DataCollector;
import app.crash.HprofCollector;

import com.oplus.jalmenix.compat.OplusActivityManagerWrapper;
import com.oplus.jalmenix.manager.fileupload.UploadCycleWorker;
import com.oplus.jalmenix.model.db.JalmeNixDatabase;
import com.oplus.eap.ExceptionIdentification;

import cta.CtaCheckScheduler;

import app.device.NumberUtils;

import jalmenix.manager.ExceptionInfoManager;
import jalmenix.manager.ExitInfoManager;
import jalmenix.manager.LogFileManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.remotetask.RemoteTaskManager;

import diagnostics.model.ExceptionInfoEntity;
import diagnostics.model.FileUploadCycle;

import upload.FileUploadDispatcher;

import app.crash.util.DumpUtils;
import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;
import app.crash.util.DcsStatsUtil;
import app.crash.util.FileUtils2;
import app.crash.util.TaskDispatcher;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class JalmeNixManager {
    /**
     * Created lazily by getInstance and only assigned while it is null, so a non-null instance is
     * never replaced.
     */
    private static JalmeNixManager instance;
    /**
     * Registered for DATE_CHANGED only in runDeferredInit, after construction has finished. It
     * reads dataCollector only when a broadcast arrives, so being created before that field is set
     * is harmless.
     */
    private final BroadcastReceiver dateChangeReceiver;
    private final Context context;
    private final DataCollector dataCollector;
    private final ExceptionInfoManager exceptionInfoManager;
    private final ExitInfoManager exitInfoManager;
    private final LogFileManager logFileManager;

    private JalmeNixManager(Context context) {
        this.dateChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Only the date-change action releases collector state; any other intent delivered
                // here is ignored.
                if ("android.intent.action.DATE_CHANGED".equals(intent.getAction()))
                    JalmeNixManager.this.dataCollector.release();
            }
        };
        this.context = context;
        this.dataCollector = new DataCollector(context);
        this.exceptionInfoManager = new ExceptionInfoManager(context);
        this.exitInfoManager = new ExitInfoManager(context);
        this.logFileManager = new LogFileManager(context);
        // Wiring happens in the constructor, so all three listeners are attached before any accept
        // call on this instance can reach the collector.
        this.dataCollector.addCrashListener(this.exceptionInfoManager);
        this.dataCollector.addExitInfoListener(this.exitInfoManager);
        this.dataCollector.addLogListener(this.logFileManager);
        // Remote task processing starts as a side effect of creating the first instance.
        RemoteTaskManager.getInstance(context).start();
    }

    /**
     * Submits task to TaskDispatcher and blocks the calling thread until it completes. An
     * interruption or a failure inside the task is printed to writer and yields null, which the
     * command cases check before printing.
     */
    private <V> V runAndWait(Callable<V> task, PrintWriter writer) {
        try {
            return TaskDispatcher.submit(task).get();
        } catch (InterruptedException | java.util.concurrent.ExecutionException exception) {
            writer.println(exception);
            return null;
        }
    }

    public static JalmeNixManager getInstance(Context context) {
        if (instance == null)
            if (Looper.myLooper() == Looper.getMainLooper()) {
                instance = new JalmeNixManager(context);
            } else {
                // The instance is always created on the main thread
                Callable<JalmeNixManager> callable = () -> getInstanceOnMain(context);
                // getInstanceOnMain re-enters getInstance on the main thread, where the direct
                // branch builds the object.
                FutureTask<JalmeNixManager> futureTask = new FutureTask<>(callable);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(futureTask);
                try {
                    // If the wait is interrupted or the task throws, the stack trace is printed
                    // and instance keeps its previous value, which may still be null.
                    instance = futureTask.get();
                } catch (InterruptedException | java.util.concurrent.ExecutionException exception) {
                    exception.printStackTrace();
                }
            }
        return instance;
    }

    /**
     * Works in two passes: the first switch turns args[0] into an option code and the second runs
     * the action. args[1], when present, is the optional parameter, and later arguments are
     * ignored except that --cc treats any count other than two as a status query. Example:
     * "--fucat 30" gives code 0 with parameter "30".
     */
    public void dispatchCommand(FileDescriptor fileDescriptor, PrintWriter writer, String[] args) {
        if (args.length < 1) {
            writer.println("Illegal arguments!");
            return;
        }
        String parameter = null;
        // Starts at 2, the code for the --other usage text, so that case needs no assignment.
        // Unknown options become -1 and reach the default branch.
        int optionCode = 2;
        if (args.length >= 2)
            parameter = args[1];
        String option = args[0];
        // This one Gson serves the list-printing cases 7, 10 and 12.
        Gson helper = (new GsonBuilder()).create();
        switch (option) {
            case "--fucat":
                optionCode = 0;
                break;
            case "--hprof":
                optionCode = 1;
                break;
            case "--other":
                break;
            case "--setprop":
                optionCode = 3;
                break;
            case "--cc":
                optionCode = 4;
                break;
            case "--cd":
                optionCode = 5;
                break;
            case "--ds":
                optionCode = 6;
                break;
            case "--wl":
                optionCode = 7;
                break;
            case "--aep":
                optionCode = 8;
                break;
            case "--c2s":
                optionCode = 9;
                break;
            case "--fid":
                optionCode = 10;
                break;
            case "--fuc":
                optionCode = 11;
                break;
            case "--log":
                optionCode = 12;
                break;
            case "--rus":
                optionCode = 13;
                break;
            case "--duac":
                optionCode = 14;
                break;
            case "--duei":
                optionCode = 15;
                break;
            case "--help":
                optionCode = 16;
                break;
            case "--kill":
                optionCode = 17;
                break;
            case "--mcet":
                optionCode = 18;
                break;
            case "--user":
                optionCode = 19;
                break;
            case "--region":
                optionCode = 20;
                break;
            case "--repeat":
                optionCode = 21;
                break;
            default:
                optionCode = -1;
                break;
        }
        switch (optionCode) {
            case 0:
                // A numeric parameter is read as minutes: "30" becomes 30 × 1000 × 60 = 1,800,000
                // ms and replaces the existing periodic task. Without one, stats collection is
                // triggered at once.
                if (parameter != null && NumberUtils.isNumeric(parameter)) {
                    UploadCycleWorker.schedulePeriodicTask(this.context, Long.parseLong(parameter) * 1000L * 60L, ExistingPeriodicWorkPolicy.REPLACE);
                    writer.println(" Modified upload interval to " + parameter + ", minimum 15 minutes.");
                    break;
                }
                UploadCycleWorker.collectCycleStatsAsync(this.context);
                writer.println(" Upload cycle from database now. ");
                break;
            case 1:
                writer.println("Begin dumping hprof...");
                HprofCollector.getInstance(this.context).dump(true);
                break;
            case 2:
                writer.println("Usage: [options] [filterspecs]\n\npm clear com.oplus.jalmenix           clear jalmenix logs  \n\"ps | grep com.oplus.jalmenix\"        View jalmenix process \npm clear com.heytap.mcs               clear mcs App cached data");
                break;
            case 3:
                writer.println("Usage: setprop [options] [filterspecs]\n\nGeneral options\njalmeNixFwDumpSize           Set the maximum memory when grabbing the fwdump log  \njalmeNixFwDumpNum            Set the maximum number of files when grabbing the fwdump log, if it exceeds, \n                             it will not be uploaded.\njalmeNixMaxFilesCount        Set the maximum number of logs.\njalmeNixMaxLifeTimeMills     Maximum time to live for modification logs.\njalmeNixLowStorageSize       Modify the minimum storage size in bytes. When the mobile phone storage is\n                             lower than this amount, the action of deleting the log will be triggered.\nlog.tag.jalmeNixLogConfig V  Turn on the jalmenix switch.\nlog.tag.debugConfig VERBOSE  Turn on the debug switch.\nlog.tag.switchOCloud V       Turn on the OCloud switch.\nlog.tag.switchDump V         Turn on the dump data switch.\n\n        **Note: The above command operations need to restart JalmeNix to take effect. **");
                break;
            case 4:
                // The full args array is passed so that handleCtaCommand can read the on/off value
                // in args[1] itself.
                handleCtaCommand(writer, args);
                break;
            case 5:
                // Performs the same release as the date-change receiver, but on demand.
                this.dataCollector.release();
                break;
            case 6:
                writer.println(CommonUtils.getAvailableStorageBytes());
                break;
            case 7: {
                // The table read runs on TaskDispatcher through runAndWait. A null result means
                // the read failed and its exception has already been printed.
                List list = runAndWait(() -> getImportantAppList(), writer);
                if (list != null) {
                    writer.println(helper.toJson(list));
                }
                break;
            }
            case 8: {
                // Prints every entry of the ANR preferences as key and value text; an empty map
                // prints nothing.
                Map<String, ?> all = CommonUtils.getAnrPrefs(this.context).getAll();
                if (all.entrySet().size() > 0) {
                    for (Map.Entry entry : all.entrySet()) {
                        writer.println("key :" + (String) entry.getKey() + "value :" + (String) entry.getValue());
                    }
                }
                break;
            }
            case 9:
                // Prints true or false from the copy, or null when the task failed. copyLogFiles
                // is handed the same writer.
                writer.println("\ncopy log files to external: " + runAndWait(() -> copyLogFiles(writer), writer));
                break;
            case 10: {
                List list = runAndWait(() -> getFidList(), writer);
                if (list != null) {
                    writer.println(helper.toJson(list));
                }
                break;
            }
            case 11:
                // The parameter is the status code to insert. It is checked with isNumeric before
                // insertTestRecord parses it as an int, and the confirmation prints only after
                // runAndWait returns.
                if (parameter != null && NumberUtils.isNumeric(parameter)) {
                    String status = parameter;
                    runAndWait(() -> insertTestRecord(status), writer);
                    writer.println("The statusCode " + parameter + " has been randomly inserted into the database. ");
                    break;
                }
                writer.println(" Parameter error, you can use --help. ");
                break;
            case 12: {
                List list = runAndWait(() -> getLogList(), writer);
                if (list != null) {
                    writer.println(helper.toJson(list));
                }
                break;
            }
            case 13: {
                String result = "rusProfile is null";
                // With no parameter, prints the ANR dump profile as JSON. "ab" prints
                // beta_ab_config_profile.txt from the profile directory. Any other value, or an
                // empty result, leaves the "rusProfile is null" text.
                if (TextUtils.isEmpty(parameter)) {
                    SelbeVioConfig config = ProfileUtils.loadAnrDumpProfile(this.context);
                    if (config != null) {
                        result = config.toJson();
                    }
                } else if ("ab".equals(parameter)) {
                    String abProfile = FileUtils2.readFileToString(new File(AppDirUtil.getProfileDir(this.context), "beta_ab_config_profile.txt"));
                    if (!TextUtils.isEmpty(abProfile)) {
                        result = abProfile;
                    }
                }
                writer.println(result);
                break;
            }
            case 14:
                // Upload type 3 is passed to FileUploadDispatcher unchanged; --duei uses type 7
                // instead.
                FileUploadDispatcher.getInstance(this.context).scheduleInstantUpload(3);
                break;
            case 15:
                FileUploadDispatcher.getInstance(this.context).scheduleInstantUpload(7);
                break;
            case 16:
                writer.println("Usage: dumpsys activity service CrashMonitorService [options] [filterspecs]\n\nGeneral options\n--cc                       Remove restrictions on CTA networking permissions.\n--cd                       View the log copy limit for the day.\n--c2s                      Export log files to the application external storage directory.\n                           LogFileRootDir: Indicates the root directory of the log file, \n                           which can be copied directly.\n                           SingleLogFilePath: indicates the path of a single log file, \n                           which can directly copy a single specific log file.\n                           copy log files to external: true indicates that the log is successfully copied, \n                           and false indicates that the copy fails.\n--fuc statusCode           Randomly generate data according to statusCode and insert it into the database. \n--fucat time               If there is no parameter, the full link buried point will be uploaded immediately.                            If with parameter, modify the full link buried point upload time, at least 15 minutes. \n--log                      View log list.\n--wl                       View a list of key app versions.\n--fid                      View the list of fid to be uploaded in time.\n--duac                     Upload all exception logs.\n--cc 1/0                   1:Open CTA network permission check.\n                           0:Disable CTA network permission verification.\n                           CTA check opened! will be printed out, indicating that the CTA network access \n                           restriction.\n                           (cannot connect to the network within 24 hours) condition detection has been opened.\n--rus                      Print the complete list of RUS received by jalmeNix.\n--user                     Switch user type key.\n--mcet                     The maximum command execute time.\n--hprof                    Begin dumping hprof.\n--kill                     kill JalmeNix.\n--ds                       Get the current remaining storage space of the Data partition.\n                           When testing the minimum storage deletion log, you can set the minimum storage \n                           size to this value.\n                           Then the next time a log is generated, it will trigger the deletion of old logs \n                           due to insufficient storage space.\n--duei                     Upload the log file by debug way that will instantly upload all exitinfo files.\n--aep                      Print the list of all configurations of the ANR log enhancement service.\n--region                   Print the mobile phone dot are.\n                           For example, if the region is India, it will print **The region mark is IN**.\n--repeat                   Adjust the anrcrash log automatic upload log interval.\n--other                    Test adb commands that may be used: for example, clear jalmenix logs.\n--setprop                  View the properties of setting jalmenix related functions.");
                break;
            case 17:
                android.os.Process.killProcess(android.os.Process.myPid());
                writer.println("JalmeNix was killed!");
                break;
            case 18:
                // A missing parameter is null, which parseInt rejects like any other non-number.
                writer.println("The maximum command execute time: " + parameter + " seconds.");
                try {
                    // Converts seconds to milliseconds: "5" gives 5 × 1000L = 5000 ms, and the
                    // long literal keeps the product out of int range. A rejected value leaves
                    // defaultTimeoutMs unchanged.
                    DumpUtils.defaultTimeoutMs = Integer.parseInt(parameter, 10) * 1000L;
                } catch (NumberFormatException exception) {
                    CrashLog.warn("JalmeNixAppState", parameter + " is not number.");
                }
                break;
            case 19: {
                SharedPreferences preferences = CommonUtils.getCommonPrefs(this.context);
                // Only "1" and "0" are stored under user_type_dump. apply() writes asynchronously,
                // so the value may reach disk after the message prints.
                if (!"1".equals(parameter) && !"0".equals(parameter)) {
                    writer.println("Invalid user dump.");
                    break;
                }
                preferences.edit().putString("user_type_dump", parameter).apply();
                writer.println("Switch to:" + ("1".equals(parameter) ? "ro.oplusupgrade.user.type" : "persist.sys.oplusupgrade.user.type"));
                break;
            }
            case 20:
                writer.println("The region mark is " + CommonUtils.getRegion());
                break;
            case 21:
                // Like --mcet, a missing parameter is null and parseInt rejects it.
                writer.println("schedule periodic interval: " + parameter + " minute.");
                try {
                    // Converts minutes to milliseconds: "30" gives 30 × 60000L = 1,800,000 ms.
                    // 900000L, fifteen minutes, is passed as the last argument, and REPLACE swaps
                    // out any existing work.
                    long interval = Integer.parseInt(parameter, 10) * 60000L;
                    FileUploadDispatcher.getInstance(this.context).enqueuePeriodicWork(2, ExistingPeriodicWorkPolicy.REPLACE, interval, 900000L);
                } catch (NumberFormatException exception) {
                    CrashLog.warn("JalmeNixAppState", parameter + " is not a number.");
                }
                break;
            default:
                writer.println("Unkown command please try : adb shell dumpsys activity service CrashMonitorService --help");
                break;
        }
    }

    void init() {
        CrashLog.debug("JalmeNixAppState", "Start initialize JalmeNixAppState");
        // WorkManager is initialized manually with a configuration that limits its JobScheduler
        // job IDs to 10000–11000. A second WorkManager.initialize in one process throws
        // IllegalStateException, so init must run only once, and this call comes before every
        // scheduling call in the method.
        Configuration config = (new Configuration.Builder()).setJobSchedulerJobIdRange(10000, 11000).build();
        WorkManager.initialize(context, config);
        // The remaining setup is handed to TaskDispatcher, so it may still be running after init
        // returns.
        TaskDispatcher.post(() -> runDeferredInit());
        UploadCycleWorker.schedulePeriodicUpload(this.context);
    }

    private void runDeferredInit() {
        // ANR profile pushing and enhance-entry rescheduling run only on API 27 (O_MR1) and above.
        // Upload scheduling, the receiver and the service start happen on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            updateAnrDumpState();
            rescheduleLogs();
        }
        FileUploadDispatcher.getInstance(this.context).schedulePeriodicUpload(2);
        FileUploadDispatcher.getInstance(this.context).schedulePeriodicUpload(6);
        this.context.registerReceiver(this.dateChangeReceiver, new IntentFilter("android.intent.action.DATE_CHANGED"));
        this.context.startService(new Intent(this.context, CrashMonitorService.class));
        // Deletes the whole /data/persist_log/jalmenix/ directory tree on each deferred init.
        FileUtils2.deleteRecursively(new File("/data/persist_log/jalmenix/"));
    }

    public void updateAnrDumpState() {
        SelbeVioConfig profile = ProfileUtils.loadAnrDumpProfile(this.context);
        try {
            // The profile snapshot is passed as JSON inside SharedMemory. Only reflection failures
            // from the wrapper call are caught here, and they are logged rather than thrown.
            SharedMemory parameter = CommonUtils.createSharedMemory(profile.toSnapshot().toJson());
            OplusActivityManagerWrapper.getInstance().updateANRDumpState(parameter);
        } catch (java.lang.NoSuchMethodException | java.lang.reflect.InvocationTargetException | java.lang.IllegalAccessException exception) {
            CrashLog.warn("JalmeNixAppState", "updateANRDumpState failed! " + exception);
        }
    }

    public void rescheduleLogs() {
        // Saves each enhance profile through saveEnhanceEntry in load order; an empty list saves
        // nothing.
        for (AnrLogEnhanceProfile profile : ProfileUtils.loadAnrLogEnhanceProfile(this.context)) {
            ProfileUtils.saveEnhanceEntry(this.context, profile);
        }
    }

    public ExceptionIdentification identify(ApplicationExitInfo info) {
        // ApplicationExitInfo exists from API 30 (R) onward, so older releases get null instead of
        // an identification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return dataCollector.acceptExitInfo(info);
        return null;
    }

    public void saveIdentification(ExceptionIdentification identification) {
        // Reports a single identification; saveIdentifications sends a whole list to
        // syncExceptionList instead.
        exceptionInfoManager.reportAggregated(identification);
    }

    public void saveIdentifications(List<ExceptionIdentification> identifications) {
        exceptionInfoManager.syncExceptionList(identifications);
    }

    /**
     * updateConfig feeds the exception map and applyConfig feeds the exit-info map, both into the
     * same DataCollector.
     */
    public void updateConfig(Map config) {
        this.dataCollector.syncExceptionMap(config);
    }

    public void clearPending() {
        // Only delegates to exitInfoManager.scheduleFlush, so the work it triggers may happen
        // after this returns.
        this.exitInfoManager.scheduleFlush();
    }

    public List<ExceptionIdentification> getPending() {
        return this.exitInfoManager.getExitIdentifications();
    }

    public void applyConfig(Map config) {
        this.dataCollector.syncExitInfoMap(config);
    }

    /**
     * Both build methods hand the raw input to the DataCollector and return its entity as is.
     */
    public ExceptionInfoEntity buildFromSharedMemory(SharedMemory sharedMemory) {
        return this.dataCollector.acceptSharedMemory(sharedMemory);
    }

    public ExceptionInfoEntity buildFromBundle(Bundle bundle) {
        return this.dataCollector.acceptBundle(bundle);
    }

    private void handleCtaCommand(PrintWriter writer, String[] args) {
        // Reached only for option --cc, so args[0] is always present. Exactly two arguments set
        // the state, and any other count prints the current one. Example: "--cc 1" enables the
        // check and schedules it.
        if (args.length >= 1) {
            if (args.length == 2) {
                byte b = -1;
                String str = args[1];
                // Matches "0" and "1" by their string hash codes, 48 and 49, then confirms with
                // equals because different strings can share a hash. Anything else stays -1 and is
                // reported as unknown.
                switch (str.hashCode()) {
                    default:
                        b = -1;
                        break;
                    case 48:
                        if (str.equals("0"))
                            b = 0;
                        break;
                    case 49:
                        if (str.equals("1"))
                            b = 1;
                        break;
                }
                switch (b) {
                    default:
                        writer.println("Unknown args: " + args[1]);
                        break;
                    case 1:
                        CommonUtils.setCtaEnabledState(context, true);
                        // Enabling also schedules a CTA check, while disabling only clears the
                        // stored state.
                        CtaCheckScheduler.scheduleCheck(this.context);
                        writer.println("CTA check opened!");
                        break;
                    case 0:
                        CommonUtils.setCtaEnabledState(context, false);
                        writer.println("CTA check is closed!");
                        break;
                }
            } else {
                writer.println("Is CTA check opened? " + CommonUtils.isCtaEnabled(context));
            }
        }
    }

    private static Object insertTestRecord(String status) {
        // The report id gets a random suffix from 0 to 9999, so repeated test inserts usually
        // differ.
        String clientReport = "test-v2_1e84bda3-b31b-4da9-8163-" + ((int) (Math.random() * 10000.0d));
        DcsStatsUtil.reportUploadStatus(new FileUploadCycle(clientReport, Integer.parseInt(status), "", "23", System.currentTimeMillis(), -1L), "test code +" + status);
        // Returns null only so that the method fits the Callable passed to runAndWait.
        return null;
    }

    /**
     * Each of these list reads returns a DAO's full table and is called only through runAndWait
     * from dispatchCommand.
     */
    private List getFidList() {
        return JalmeNixDatabase.getInstance(this.context).logFileDao().getAll();
    }

    private List getLogList() {
        return JalmeNixDatabase.getInstance(this.context).fileCollectionDao().getAll();
    }

    private List getImportantAppList() {
        return JalmeNixDatabase.getInstance(this.context).importantAppDao().getAll();
    }

    private Boolean copyLogFiles(PrintWriter writer) {
        return FileUtils2.dumpLogFiles(this.context, writer);
    }

    /**
     * Used by the lambda posted from getInstance. Running on the main looper, the nested
     * getInstance call either returns an existing instance or constructs one directly.
     */
    private static JalmeNixManager getInstanceOnMain(Context context) {
        return getInstance(context);
    }
}
