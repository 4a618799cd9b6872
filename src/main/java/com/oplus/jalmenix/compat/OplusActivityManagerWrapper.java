/*
 * Wraps one OplusActivityManager in a process-wide singleton and reaches its methods by
 * reflection. Each call looks the method up by name and exact parameter types on the manager's
 * runtime class, invokes it and casts the result. Any lookup or invocation failure is passed on to
 * the caller as a checked exception.
 */
package com.oplus.jalmenix.compat;

import android.app.OplusActivityManager;
import android.os.Build;
import android.os.SharedMemory;
import android.os.UserHandle;

import java.lang.reflect.InvocationTargetException;

/**
 * Wrapper for OPLUS activity manager
 *
 */
public class OplusActivityManagerWrapper {

    /**
     * Created once with the wrapper; because the holder builds only one wrapper, every caller
     * shares this manager.
     */
    private final OplusActivityManager activityManager = new OplusActivityManager();

    private OplusActivityManagerWrapper() { }

    /**
     * Below API 27 (O_MR1) this returns null without touching the manager; otherwise it invokes
     * the single-String-parameter method and casts its result to SharedMemory.
     */
    public SharedMemory getCpuLimitLatestInfos(String packageName) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            return null;
        }
        return (SharedMemory) this.activityManager.getClass().getDeclaredMethod("getCpuLimitLatestInfos", new Class[]{String.class}).invoke(this.activityManager, new Object[]{packageName});
    }

    /**
     * 获取应用程序的冻结状态
     *
     * @param packageName 应用程序的名
     * @return 如果应用程序被冻结，则返回true，否则返回false
     */
    public boolean isFrozenByHans(String packageName, int uid) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // Integer.TYPE matches a primitive int parameter, so the boxed uid is unboxed by the
        // reflective call.
        return ((Boolean) this.activityManager.getClass().getDeclaredMethod("isFrozenByHans", new Class[]{String.class, Integer.TYPE}).invoke(this.activityManager, new Object[]{packageName, Integer.valueOf(uid)})).booleanValue();
    }

    public boolean getPreloadStatus(String packageName) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // The user id comes from UserHandle.myUserId(), so callers pass only the package name
        // while the looked-up method takes two parameters.
        return ((Boolean) this.activityManager.getClass().getDeclaredMethod("getPreloadStatus", new Class[]{String.class, Integer.TYPE}).invoke(this.activityManager, new Object[]{packageName, Integer.valueOf(UserHandle.myUserId())})).booleanValue();
    }

    public void updateANRDumpState(SharedMemory sharedMemory) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        OplusActivityManager oplusActivityManager = this.activityManager;
        if (oplusActivityManager != null) {
            oplusActivityManager.getClass().getDeclaredMethod("updateANRDumpState", new Class[]{SharedMemory.class}).invoke(this.activityManager, new Object[]{sharedMemory});
        }
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, under the JVM's
     * class-initialization locking.
     */
    private static final class SingleHolder {
        private static final OplusActivityManagerWrapper INSTANCE = new OplusActivityManagerWrapper();
    }

    public static OplusActivityManagerWrapper getInstance() {
        return SingleHolder.INSTANCE;
    }
}
