/*
 * Lazily created singleton that checks its start arguments and passes them on to InternalManager.
 * The holder class is initialized only on the first getInstance call, and JVM class initialization
 * creates the instance once, even with concurrent callers.
 */
package app.synelix;

import android.content.Context;

import app.cloudconfig.internal.InternalManager;

public class SyneLixProvider {
    /**
     * singleton
     */
    private SyneLixProvider(){
    }
    /**
     * singleton
     */
    private static class InstanceHolder{
        private static SyneLixProvider instance = new SyneLixProvider();
    }
    /**
     * singleton
     *
     * @return the provider instance
     */
    public static SyneLixProvider getInstance(){
        return InstanceHolder.instance;
    }

    public void start(Context context, SyneLixBuilder builder,
            EapResultCallback callback) {
        // All three arguments are required, and any null throws IllegalArgumentException before
        // InternalManager is touched.
        if (context == null || builder == null || callback == null) {
            throw new IllegalArgumentException(
                    "Starting params of SyneLixProvider can be empty.");
        }
        InternalManager.getInstance().start(context, builder, callback);
    }
}
