// Stand-in for the vendor framework's android.app.OplusWhiteListManager (the device's stage-protect
// white list): it keeps the protected packages and their deadlines and answers the connection at once.
package android.app;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

import com.oplus.app.IOplusProtectConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OplusWhiteListManager {
    private static final Map<String, Long> PROTECTED = new ConcurrentHashMap<>();

    public OplusWhiteListManager(Context context) {
    }

    public void addStageProtectInfo(String packageName, String description, long timeout,
            IOplusProtectConnection connection) {
        PROTECTED.put(packageName, SystemClock.elapsedRealtime() + timeout);
        try {
            connection.onSuccess();
        } catch (RemoteException e) {
            PROTECTED.remove(packageName);
        }
    }

    public void removeStageProtectInfo(String packageName) {
        PROTECTED.remove(packageName);
    }

    /** Whether the package is under stage protection now. */
    public static boolean isProtected(String packageName) {
        Long deadline = PROTECTED.get(packageName);
        return deadline != null && deadline > SystemClock.elapsedRealtime();
    }
}
