/*
 * An ANR report creates file_upload_cycle rows. With StatisticsService unavailable, dumpsys
 * --fucat must keep every row and send no log_file_cycle_trace event. Once the service is
 * available again and the worker is rescheduled, the test waits until the rows are gone. The trace
 * events must then equal the rows in number, and each row must match one event by fileId and by
 * its status as a string.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import diagnostics.model.FileUploadCycle;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Each file_upload_cycle row sent as a statistics event and removed; refused events keep their rows. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UploadCycleJobTest {
    /**
     * received is static and collects every event the service got, so only the cycle-trace events
     * are kept here for counting and matching.
     */
    private static List<StatisticsService.Event> traces() {
        return StatisticsService.received.stream().filter(e -> e.eventId.equals("log_file_cycle_trace"))
                .collect(Collectors.toList());
    }

    @Test
    public void cycleRowsAreSentAndRemovedUnlessTheServiceRefuses() throws Exception {
        Host host = new Host();
        host.boot();
        host.command("exception", "stubs/host/examples/anr.txt");
        // The cycle rows are read only after a record exists and the host has idled, so the rows
        // written for that record are included.
        E2e.await(host, () -> !E2e.rows(host).isEmpty());
        host.idle();
        List<FileUploadCycle> cycles = E2e.db(host, d -> d.fileUploadCycleDao().getAll());
        assertTrue(cycles.size() > 0);

        StatisticsService.setAvailable(false);
        host.command("dumpsys", "--fucat");
        host.idle();
        // An equal count means no row was deleted while the service refused events.
        assertEquals(cycles.size(), E2e.db(host, d -> d.fileUploadCycleDao().getAll()).size());
        assertTrue(traces().isEmpty());

        StatisticsService.setAvailable(true);
        host.command("dumpsys", "--fucat", "15"); // rescheduled: the worker's first run is due at once
        E2e.await(host, () -> E2e.db(host, d -> d.fileUploadCycleDao().getAll()).isEmpty());
        assertEquals(cycles.size(), traces().size());
        for (FileUploadCycle cycle : cycles) {
            // The status is compared as text because the event data holds strings; for example, a
            // status of 60000 must appear as "60000".
            assertTrue(traces().stream().anyMatch(e -> cycle.fileId.equals(e.data.get("fileId"))
                    && String.valueOf(cycle.status).equals(e.data.get("status"))));
        }
    }
}
