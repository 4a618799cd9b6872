// Stand-in for the vendor framework's android.app.OplusActivityManager, which only the device's ROM
// has: the members the app calls by reflection. It keeps the last ANR dump state it was given, so a
// run can read what the app pushed; nothing is preloaded, frozen or CPU-limited here.
package android.app;

import android.os.SharedMemory;
import android.system.ErrnoException;

import java.nio.ByteBuffer;

public class OplusActivityManager {
    private static volatile byte[] lastAnrDumpState;

    public OplusActivityManager() {
    }

    public void updateANRDumpState(SharedMemory sharedMemory) throws ErrnoException {
        ByteBuffer buffer = sharedMemory.mapReadOnly();
        try {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            lastAnrDumpState = bytes;
        } finally {
            SharedMemory.unmap(buffer);
        }
    }

    /** The bytes of the shared memory last given to updateANRDumpState, or null. */
    public static byte[] getLastAnrDumpState() {
        return lastAnrDumpState;
    }

    public boolean getPreloadStatus(String packageName, int userId) {
        return false;
    }

    public boolean isFrozenByHans(String packageName, int uid) {
        return false;
    }

    public SharedMemory getCpuLimitLatestInfos(String packageName) {
        return null;
    }
}
