// Stand-in for the Android runtime's heap dump under the Robolectric host, where the app runs on
// the JVM: Debug.dumpHprofData writes the JVM's own heap (HotSpot's dump of the live objects) into
// the file the app names.
package standin;

import android.os.Debug;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

@Implements(Debug.class)
public class ShadowHeapDump extends ShadowDebug {
    @Implementation
    protected static void dumpHprofData(String fileName) throws IOException {
        Path dump = Files.createTempDirectory("heap").resolve("heap.hprof");
        // Dumps the whole host JVM's live objects, Robolectric's included, not only the app's.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.toString(), true);
        try (OutputStream out = new FileOutputStream(fileName)) {
            Files.copy(dump, out);
        }
        Files.delete(dump);
        Files.delete(dump.getParent());
    }
}
