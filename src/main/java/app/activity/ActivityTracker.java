/*
 * Keeps a stack of weak references to activities, fed by lifecycle callbacks once register
 * attaches them to an Application. Creation pushes an entry and destruction removes the matching
 * one, so the stack follows creation order with the newest on top. Nothing is tracked until
 * register has been called. The weak references let destroyed or collected activities be freed
 * even while an entry remains.
 */
package app.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class ActivityTracker {

    /**
     * Entries whose activity has been collected stay here, because removal only matches live
     * references.
     */
    private final Stack<WeakReference<Activity>> activityStack = new Stack<>();

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            pushActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            removeActivity(activity);
        }
    };

    /**
     * Shares the instance lock with removeActivity, so a push never interleaves with a scan.
     */
    private synchronized void pushActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activityStack.push(new WeakReference<>(activity));
    }

    /**
     * Scans from the top and removes the entry of this activity instance. Cleared references are
     * skipped and left in place.
     */
    private synchronized void removeActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        // Matches by identity from the top and removes only the first hit, so if the same instance
        // was pushed twice, one entry stays.
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            try {
                WeakReference<Activity> reference = activityStack.get(i);
                if (reference != null) {
                    Activity activity1 = reference.get();
                    if (activity1 == activity) {
                        activityStack.remove(i);
                        return;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Activities created before this call are never pushed, and a null application is ignored.
     */
    public void register(Application application) {
        if (application != null) {
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }
}
