// Stand-in for the kernel's file notifications (inotify) under the Robolectric host, which gives
// no CLOSE_WRITE: the JVM's WatchService reports the watched directory's changes, and a file that
// was created empty, or that was changed and then left alone for a second, counts as closed after
// writing. Only CLOSE_WRITE is told, the one event the app's observers ask for.
package standin;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import android.os.FileObserver;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(FileObserver.class)
public class ShadowInotify {
    @RealObject
    private FileObserver real;
    private File dir;
    private volatile boolean watching;

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        // Only the first listed path is watched, and the mask is ignored; FileObserver watches
        // every listed path and reports only the events in its mask.
        dir = files.get(0);
    }

    @Implementation
    protected synchronized void startWatching() {
        if (!watching) {
            watching = true;
            Thread thread = new Thread(this::watch, "inotify " + dir);
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Implementation
    protected void stopWatching() {
        watching = false;
    }

    private void watch() {
        try (WatchService service = FileSystems.getDefault().newWatchService()) {
            dir.toPath().register(service, ENTRY_CREATE, ENTRY_MODIFY);
            Map<String, Long> changed = new HashMap<>();
            while (watching) {
                WatchKey key = service.poll(200, TimeUnit.MILLISECONDS);
                if (key != null) {
                    for (WatchEvent<?> event : key.pollEvents()) {
                        String name = String.valueOf(event.context());
                        if (event.kind() == ENTRY_CREATE && new File(dir, name).length() == 0) {
                            real.onEvent(FileObserver.CLOSE_WRITE, name);
                        } else {
                            changed.put(name, System.currentTimeMillis());
                        }
                    }
                    key.reset();
                }
                for (Iterator<Map.Entry<String, Long>> it = changed.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Long> entry = it.next();
                    if (System.currentTimeMillis() - entry.getValue() > 1000) {
                        it.remove();
                        real.onEvent(FileObserver.CLOSE_WRITE, entry.getKey());
                    }
                }
            }
        } catch (Exception e) {
            watching = false;
        }
    }
}
