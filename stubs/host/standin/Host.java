// The host of this example run: it plays the device's part around the app, and no more. It boots
// the app's Application under Robolectric with the stand-ins (ROM-update provider, EAP and
// cloud-storage servers on 127.0.0.1, their hosts in the Settings keys the app reads), starts the
// services the app asks the system for, then reads host commands, one a line, from standard input
// until its end, and prints what comes back:
//   dumpsys <options>                 CrashMonitorService.dump, as `adb shell dumpsys activity service ...`
//   exception <file>                  the file's dropbox text in SharedMemory to onAppException
//   exit <package> <process> <reason> an ApplicationExitInfo to onAppExit
//   bundle <properties file>          a Bundle of those keys to onAppExceptionBundle (int:/bool: mark typed values)
//   ids <binder method> [id=count ...] the system's exception-id sync calls, with those ids
//   rus <filtername> <json file>      the row into the ROM-update provider, then its broadcast
//   third <extra=value ...>           ThirdExceptionReportService started with those extras
//   task <json file>                  a task queued on the EAP stand-in, then a task poll
//   work                              WorkManager's due work run now, each worker's result printed
//   settings                          SettingsActivity opened and its views listed
// Run: see README ("Start").
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import com.oplus.cloudconfig.config.polling.EapTaskFetchService;
import com.oplus.eap.ExceptionIdentification;
import com.oplus.eap.IExceptionMonitorService;
import com.oplus.jalmenix.CrashMonitorService;
import com.oplus.jalmenix.ExceptionMonitorService;
import com.oplus.jalmenix.ThirdExceptionReportService;
import com.oplus.jalmenix.activity.SettingsActivity;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import app.crash.util.CommonUtils;
import app.crash.util.SignatureUtils;

/**
 * run is the only test method, so main runs the whole interactive host as one JUnit test. The test
 * classes instead call boot, command and idle directly and never read standard input.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = {ShadowInotify.class, ShadowHeapDump.class})
public class Host {
    // The print writer flushes automatically on println, and dumpsys writes to the same writer, so
    // command output and dump text keep their order.
    final PrintWriter out = new PrintWriter(System.out, true);
    // The host keeps its own reference to the provider, so the rus command can write rows directly
    // while the app reads them through the registered authority.
    private final RomUpdateProvider provider = new RomUpdateProvider();
    EapServer eap;
    CloudStorageServer cloud;
    Application app;
    // The default handler may set this from any thread, so the field is volatile; nothing in this
    // file reads it.
    volatile Throwable died;
    /** The running CrashMonitorService, which dumpsys reaches. */
    private Service monitor;
    // All binder calls share one thread, so calls from successive commands run one at a time, in
    // order.
    private final java.util.concurrent.ExecutorService binderThread = java.util.concurrent.Executors.newSingleThreadExecutor();

    public static void main(String[] args) {
        // The exit code is 0 only when run passes. An exception that escapes run (boot failing,
        // for example) gives 1.
        System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // Blank lines are skipped without an echo or an idle.
            if (line.trim().isEmpty()) {
                continue;
            }
            out.println("> " + line);
            try {
                // Splitting on runs of whitespace allows any spacing. For example, "exit
                // com.example.app com.example.app 13" becomes four arguments.
                command(line.trim().split("\\s+"));
            } catch (Exception e) {
                // A failing command is printed and the loop goes on, so one bad line does not end
                // the session.
                out.println("failed: " + e);
                e.printStackTrace();
            }
            // Idling after every line lets started services and posted work settle before the next
            // command runs.
            idle();
        }
    }

    // With LazyApplication on, Robolectric builds the Application only when it is first asked for.
    // The handler, servers, Settings keys, disk stats and provider are therefore all in place
    // before getApplication runs the app's onCreate.
    void boot() throws Exception {
        // The runtime's own handler for an app thread's uncaught exception: the app's handler hands on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            died = e;
            out.println("process died: " + e);
        });
        // Robolectric's log goes to standard error, which keeps it apart from the command results
        // on standard output.
        org.robolectric.shadows.ShadowLog.stream = System.err;
        // The app's own log switch, as `setprop log.tag.jalmeNixLogConfig V` turns it on.
        org.robolectric.shadows.ShadowLog.setLoggable("jalmeNixLogConfig", android.util.Log.VERBOSE);
        eap = new EapServer();
        cloud = CloudStorageServer.start(0);
        // The release key and the pre key both point at the same server, so whichever one the app
        // reads reaches it.
        for (String key : new String[] {"com.oplus.eap.release_host", "com.oplus.eap.pre_host"}) {
            Settings.System.putString(null, key, eap.getUrl());
        }
        Settings.System.putString(null, "com.oplus.eap.cloud_storage_release_host_v3", cloud.baseUrl());
        Settings.System.putString(null, "com.oplus.eap.anr_crash.statistics.switch", "1");
        Settings.System.putString(null, "com.oplus.eap.anr_crash.logfile.switch", "1");
        // The device's data partition: 64 GB, half of it free.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 16_000_000, 8_000_000, 8_000_000);
        // onCreate runs before registration, so the provider is ready when the app first queries
        // it.
        provider.onCreate();
        ShadowContentResolver.registerProviderInternal(RomUpdateProvider.AUTHORITY, provider);
        app = RuntimeEnvironment.getApplication();
        // The package can only be installed once the app exists, since it goes through the app's
        // package manager.
        installExampleApp();
        out.println("started " + app.getClass().getName() + " (EAP " + eap.getUrl() + ", cloud storage "
                + cloud.baseUrl() + ")");
        // Idling here starts any services the app asked for during onCreate.
        idle();
    }

    /** An app of the device's whose exceptions the examples report, signed with a fixed certificate. */
    private void installExampleApp() {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.example.app";
        info.versionName = "1.2";
        info.setLongVersionCode(12);
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.name = "Example";
        // The printed hash is whatever SignatureUtils computes from this one signature; this file
        // only shows the hash, never checks it.
        info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("c0ffee")};
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        out.println("installed com.example.app, signature hash "
                + SignatureUtils.getSignatureHash(app, "com.example.app"));
    }

    /** Lets the main looper and the app's background work settle, and starts what the app asked to start. */
    void idle() throws InterruptedException {
        // There are ten rounds. Each runs due main-looper tasks, starts the services the app
        // queued, sleeps 100 ms of real time for background threads, then advances the looper 100
        // ms. One idle therefore takes about a second of each clock.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent;
            // Robolectric records startService calls instead of starting them. Services started
            // here may queue more, so the queue is drained until it is empty.
            while ((intent = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
            }
            // The device's clock runs with the host's.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private Service startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        // The component's class name picks the type by its ending. A name ending in
        // ThirdExceptionReportService is checked first, one ending in ExceptionMonitorService
        // comes next, and any other name falls to CrashMonitorService.
        Class<? extends Service> type = name.endsWith("ThirdExceptionReportService") ? ThirdExceptionReportService.class
                : name.endsWith("ExceptionMonitorService") ? ExceptionMonitorService.class : CrashMonitorService.class;
        out.println("system starts " + type.getSimpleName());
        // Each start builds a new instance and runs onCreate, then onStartCommand with flags 0 and
        // startId 1.
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        if (service instanceof CrashMonitorService) {
            // Only a CrashMonitorService is kept, so dumpsys reaches the instance the system last
            // started.
            monitor = service;
        }
        return service;
    }

    void command(String... args) throws Exception {
        switch (args[0]) {
            case "dumpsys":
                if (monitor == null) {
                    // If dumpsys comes before any start, a monitor is created (with no start
                    // command) and kept for later dumps.
                    monitor = Robolectric.buildService(CrashMonitorService.class).create().get();
                }
                // dump is protected in Service, so it is called by reflection. The arguments after
                // dumpsys become dump's arguments; for example, "dumpsys --fucat 15" passes
                // ["--fucat", "15"].
                Method dump = Service.class.getDeclaredMethod("dump", FileDescriptor.class, PrintWriter.class, String[].class);
                dump.setAccessible(true);
                dump.invoke(monitor, FileDescriptor.out, out, Arrays.copyOfRange(args, 1, args.length));
                out.flush();
                break;
            case "exception":
                String text = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
                // Every binder() call creates a fresh ExceptionMonitorService and binds it; the
                // service is not shared between commands.
                IExceptionMonitorService reporting = binder();
                out.println("returned " + onBinderThread(() -> reporting.onAppException(CommonUtils.createSharedMemory(text))));
                break;
            case "exit":
                ApplicationExitInfo info = new ApplicationExitInfo();
                info.setPackageName(args[1]);
                info.setProcessName(args[2]);
                info.setReason(Integer.parseInt(args[3]));
                // The pid is fixed at 4242 and the timestamp is the host's current time, so the
                // only inputs are the package, the process and the reason.
                info.setPid(4242);
                info.setTimestamp(System.currentTimeMillis());
                info.setDescription("host exit " + args[3]);
                IExceptionMonitorService exiting = binder();
                out.println("returned " + onBinderThread(() -> exiting.onAppExit(info)));
                break;
            case "bundle":
                java.util.Properties keys = new java.util.Properties();
                keys.load(Files.newBufferedReader(Paths.get(args[1])));
                android.os.Bundle bundle = new android.os.Bundle();
                for (String key : keys.stringPropertyNames()) {
                    String value = keys.getProperty(key);
                    // The prefix is stripped by its length, 4 for "int:" and 5 for "bool:". For
                    // example, "count=int:3" gives putInt("count", 3), and any value without a
                    // prefix stays a string.
                    if (value.startsWith("int:")) {
                        bundle.putInt(key, Integer.parseInt(value.substring(4)));
                    } else if (value.startsWith("bool:")) {
                        bundle.putBoolean(key, Boolean.parseBoolean(value.substring(5)));
                    } else {
                        bundle.putString(key, value);
                    }
                }
                IExceptionMonitorService bundling = binder();
                out.println("returned " + onBinderThread(() -> bundling.onAppExceptionBundle(bundle)));
                break;
            case "ids":
                // ExceptionIdentification is equal by id alone. For duplicate ids such as "a=1
                // a=2", HashMap therefore keeps the first key object (count 1) and takes the later
                // value 2.
                java.util.Map<ExceptionIdentification, Integer> ids = new java.util.HashMap<>();
                for (int i = 2; i < args.length; i++) {
                    // With a limit of 2, the split keeps everything after the first "=" as the
                    // count. An argument without "=" throws, and run prints that as a failure.
                    String[] idCount = args[i].split("=", 2);
                    ids.put(new ExceptionIdentification(idCount[0], Integer.parseInt(idCount[1])), Integer.parseInt(idCount[1]));
                }
                IExceptionMonitorService service = binder();
                String method = args[1];
                Object returned = onBinderThread(() -> {
                    switch (method) {
                        case "initExceptionIdList": service.initExceptionIdList(new ArrayList<>(ids.keySet())); return null;
                        case "initExceptionIdMap": service.initExceptionIdMap(ids); return null;
                        case "initExitInfoIdMap": service.initExitInfoIdMap(ids); return null;
                        // This takes the first key in HashMap order. With no ids, next() throws,
                        // and the failure is printed.
                        case "onExceptionIdAdjust": service.onExceptionIdAdjust(ids.keySet().iterator().next()); return null;
                        case "initExitInfoIdList": return service.initExitInfoIdList();
                        case "onUploadExitInfoList": service.onUploadExitInfoList(); return null;
                        default: return "unknown binder method " + method;
                    }
                });
                // Void methods return null and print nothing, so only initExitInfoIdList's result
                // or the unknown-method text is shown.
                if (returned != null) {
                    out.println("returned " + returned);
                }
                break;
            case "rus":
                ContentValues values = new ContentValues();
                values.put("filtername", args[1]);
                values.put("xml", new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
                Uri uri = Uri.parse("content://" + RomUpdateProvider.AUTHORITY + "/update_list");
                // The update runs first and the insert only when no row matched, so repeating rus
                // for a filtername replaces its row instead of adding another.
                if (provider.update(uri, values, "filtername = ? ", new String[] {args[1]}) == 0) {
                    provider.insert(uri, values);
                }
                // The broadcast names the changed filtername in its list extra and carries a
                // receiver permission, so only receivers holding that permission get it.
                app.sendBroadcast(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")
                        .putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", new ArrayList<>(Arrays.asList(args[1]))),
                        "oplus.permission.OPLUS_COMPONENT_SAFE");
                break;
            case "third":
                Intent intent = new Intent(app, ThirdExceptionReportService.class);
                for (int i = 1; i < args.length; i++) {
                    String[] extra = args[i].split("=", 2);
                    // Digit-only values, with an optional minus sign, become int extras; "pid=5"
                    // gives an int and "rootpkgname=com.other" a string. A value too large for an
                    // int throws NumberFormatException.
                    if (extra[1].matches("-?\\d+")) {
                        intent.putExtra(extra[0], Integer.parseInt(extra[1]));
                    } else {
                        intent.putExtra(extra[0], extra[1]);
                    }
                }
                // The intent goes straight to startService instead of through the app's
                // started-service queue.
                startService(intent);
                break;
            case "task":
                eap.queueTask(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8).trim());
                // The queued task is fetched at once instead of waiting for a polling period.
                EapTaskFetchService.a(app);
                break;
            case "work":
                runDueWork();
                break;
            case "settings":
                // setup takes the activity through create, start and resume and makes it visible,
                // so the view tree is laid out when it is listed.
                Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
                listViews(activity.getWindow().getDecorView(), "");
                break;
            default:
                out.println("unknown host command " + args[0]);
        }
    }

    /** Runs a call as the system's binder call reaches the app: on a binder thread, the main looper going on. */
    private <T> T onBinderThread(java.util.concurrent.Callable<T> call) throws Exception {
        // The main looper is idled every 10 ms while the call runs. App code on the binder thread
        // that posts to the main thread and waits for it can therefore finish.
        java.util.concurrent.Future<T> future = binderThread.submit(call);
        while (!future.isDone()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // A call that threw surfaces here wrapped in ExecutionException.
        return future.get();
    }

    IExceptionMonitorService binder() {
        return (IExceptionMonitorService) Robolectric.buildService(ExceptionMonitorService.class).create().get()
                .onBind(new Intent());
    }

    /** Runs each unfinished work now, whatever its delay or constraints, as the scheduler would once due. */
    private void runDueWork() throws Exception {
        // The cast to WorkManagerImpl gives access to its processor and to startWork, which the
        // public WorkManager API does not offer.
        WorkManagerImpl workManager = (WorkManagerImpl) WorkManager.getInstance(app);
        List<WorkInfo> infos = workManager.getWorkInfos(WorkQuery.Builder
                .fromStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED)).build()).get();
        for (WorkInfo info : infos) {
            String id = info.getId().toString();
            // The attempt count before the run is kept so that a rescheduled work can be classed
            // as a retry or as not due.
            int attempts = info.getRunAttemptCount();
            java.util.concurrent.CompletableFuture<Boolean> executed = new java.util.concurrent.CompletableFuture<>();
            androidx.work.impl.ExecutionListener listener = (workSpecId, needsReschedule) -> {
                // Only this work's own completion settles the future; other works finishing at the
                // same time are ignored.
                if (workSpecId.equals(id)) {
                    executed.complete(needsReschedule);
                }
            };
            workManager.getProcessor().addExecutionListener(listener);
            workManager.startWork(id);
            // The wait is at most 2000 × 100 ms, which is 200 seconds, with the main looper idled
            // on each round.
            for (int i = 0; i < 2000 && !executed.isDone(); i++) {
                ShadowLooper.idleMainLooper();
                TimeUnit.MILLISECONDS.sleep(100);
            }
            String result = "still running";
            WorkInfo after = workManager.getWorkInfoById(info.getId()).get();
            if (after == null) {
                // A null WorkInfo means the id no longer exists, so the work was replaced or
                // removed while it ran.
                result = "replaced by a newer request";
            } else if (executed.isDone()) {
                WorkInfo.State state = after.getState();
                boolean retried = after.getRunAttemptCount() > attempts;
                // If the work needs a reschedule and its attempt count rose, the result is
                // "retry"; if it needs one without a rise, "not due". Otherwise SUCCEEDED gives
                // "success" and FAILED gives "failure". Any other state, such as a periodic work
                // back in ENQUEUED, gives "ran (periodic, next period)".
                result = executed.get() ? (retried ? "retry" : "not due") : state == WorkInfo.State.SUCCEEDED ? "success"
                        : state == WorkInfo.State.FAILED ? "failure" : "ran (periodic, next period)";
            }
            // The listener is removed before the next work, so completions from later works do not
            // reach it.
            workManager.getProcessor().removeExecutionListener(listener);
            out.println("work " + info.getTags() + " -> " + result);
            ShadowLooper.idleMainLooper();
        }
    }

    private void listViews(View view, String indent) {
        out.println(indent + view.getClass().getSimpleName()
                + (view.getId() != View.NO_ID ? " #" + app.getResources().getResourceEntryName(view.getId()) : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level adds two spaces of indent, so the printed tree mirrors the view
                // hierarchy.
                listViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
