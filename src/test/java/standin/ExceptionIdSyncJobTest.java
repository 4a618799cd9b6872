package standin;

import static org.junit.Assert.*;

import app.crash.util.AppDirUtil;
import com.oplus.eap.ExceptionIdentification;
import com.oplus.eap.IExceptionMonitorService;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The system's id lists and maps change the counts and limits that exceptions and exits then meet. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ExceptionIdSyncJobTest {
    private Host host;
    private IExceptionMonitorService binder;

    /** Sends the example crash; returns its id, how many crash zips were recorded and crash events sent. */
    private String crash() throws Exception {
        ExceptionIdentification id = binder.onAppException(E2e.shm(E2e.example("crash.txt")));
        host.idle();
        return id.getId() + " " + E2e.rows(host).stream().filter(r -> "anr_crash".equals(r.logType)).count() + " "
                + StatisticsService.received.stream().filter(e -> "java_crash".equals(e.data.get("eventType"))).count();
    }

    private int exitZips() {
        String[] zips = new File(host.app.getFilesDir(), "exit_info").list();
        return zips == null ? 0 : zips.length;
    }

    @Test
    public void idListsAndMapsChangeCountsAndLimits() throws Exception {
        host = new Host();
        host.boot();
        binder = host.binder();
        host.command("exit", "com.example.app", "com.example.app", "13");
        E2e.await(host, () -> exitZips() == 1);
        List<ExceptionIdentification> exits = E2e.off(binder::initExitInfoIdList);
        binder.initExitInfoIdMap(Collections.emptyMap()); // clears the exit counts, then takes the map's
        // The map's value 3 becomes the exit's count.
        binder.initExitInfoIdMap(Collections.singletonMap(exits.get(0), 3));
        host.command("exit", "com.example.app", "com.example.app", "13");
        host.idle();
        assertEquals(1, exitZips()); // 3 + 1 is past the limit (3)

        // The first crash records one zip and sends one event.
        String crashId = crash().split(" ")[0];
        ExceptionIdentification id = new ExceptionIdentification(crashId, 1);
        assertEquals(crashId + " 2 2", crash());
        assertEquals(crashId + " 2 3", crash()); // past the limit (2): not collected, still counted and sent
        binder.initExceptionIdMap(Collections.singletonMap(id, 1)); // counts held: the map is not taken
        assertEquals(crashId + " 2 4", crash());
        assertEquals(crashId + " 2 5", crash());
        assertEquals(crashId + " 2 5", crash()); // the sixth is not sent at once...
        binder.onExceptionIdAdjust(id); // ...but when the system adjusts it, as the count past five
        E2e.await(host, () -> StatisticsService.received.size() > 0
                && "1".equals(StatisticsService.received.get(StatisticsService.received.size() - 1).data.get("count")));
        File counts = new File(AppDirUtil.getBaseDir(host.app), "exception_list_record.json");
        // After the adjust the id is gone from the counts file.
        assertFalse(new String(Files.readAllBytes(counts.toPath())).contains(crashId));
        binder.initExceptionIdMap(Collections.emptyMap()); // an empty map resets the limit
        assertEquals(crashId + " 3 7", crash());
        // A crash after the reset writes its id to the counts file again.
        assertTrue(new String(Files.readAllBytes(counts.toPath())).contains(crashId));
        binder.initExceptionIdList(Collections.emptyList()); // an empty list drops the counts
        assertFalse(counts.exists());

        // a restart keeps the ids of today's record: each id recorded adds one to the server's count
        binder.initExceptionIdMap(Collections.emptyMap());
        // The day's record is a JSON array of id strings; crashId is one of them.
        Files.write(new File(AppDirUtil.getRecordDir(host.app), "exception_map_record.json").toPath(),
                ("[\"a\",\"" + crashId + "\"]").getBytes());
        binder.initExceptionIdMap(Collections.singletonMap(new ExceptionIdentification("b", 0), 0)); // nothing to take
        Map<ExceptionIdentification, Integer> map = new LinkedHashMap<>();
        map.put(new ExceptionIdentification("a", 1), 1);
        map.put(id, 1);
        // Both ids are in the record, so both counts are taken.
        binder.initExceptionIdMap(map);
        assertEquals(crashId + " 3 8", crash()); // 1 + 1 + this one is past the limit (2)
    }
}
