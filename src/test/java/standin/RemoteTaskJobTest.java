/*
 * Runs two tasks end to end, the first with distributionType 1 and the second with
 * distributionType 2, each naming a file in a temporary folder. runTask writes the task JSON and
 * queues it through the host's task command. It then runs due work until the EAP server records a
 * completion for the file id. Finally it checks four things: the completion's key is in cloud
 * storage, the local file is gone, the task row is deleted and the file's status is 60000. Both
 * distribution collection tables must be empty at the end.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Tasks fetched, stored, dispatched, carried out, and their files uploaded by types 4 and 5. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RemoteTaskJobTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private void runTask(Host host, String json, String taskId, String fid, File file) throws Exception {
        File task = dir.newFile(taskId + ".json");
        // The example task names files under /tmp/scan; replacing that with the temporary folder's
        // path points the task at the files this test wrote.
        Files.write(task.toPath(), json.replace("/tmp/scan", dir.getRoot().getPath()).getBytes());
        host.command("task", task.getPath());
        // Four rounds cap the loop, so a task that never completes fails the assertions below
        // instead of looping forever.
        for (int i = 0; i < 4 && !host.eap.completed.containsKey(fid); i++) {
            host.command("work"); // the task source, then the upload it starts
        }
        // completed maps a file id to the key its upload was stored under.
        assertTrue(host.cloud.stored.containsKey(host.eap.completed.get(fid)));
        assertFalse(file.exists());
        assertNull(E2e.db(host, d -> d.taskDao().getTaskById(taskId)));
        assertEquals(60000, E2e.status(host, fid));
    }

    @Test
    public void distributionOneAndTwoTasksEndInUploadedFiles() throws Exception {
        Host host = new Host();
        host.boot();
        // UploadJobTest gives this same option before its uploads succeed; its earlier run without
        // the option records 40002.
        host.command("dumpsys", "--cc", "0");
        String json = new String(Files.readAllBytes(Paths.get("stubs/host/examples/task.json")));
        File one = dir.newFile("fid1.log");
        File two = dir.newFile("fid2.txt");
        Files.write(one.toPath(), "one".getBytes());
        Files.write(two.toPath(), "two".getBytes());
        runTask(host, json, "task-1", "fid1", one);
        // The second task is the first with its task id, file id and distribution type rewritten.
        runTask(host, json.replace("task-1", "task-2").replace("fid1", "fid2")
                .replace("\"distributionType\":1", "\"distributionType\":2"), "task-2", "fid2", two);
        assertTrue(E2e.db(host, d -> d.fileCollectionDao().getDistribution1Collections().isEmpty()
                && d.fileCollectionDao().getDistribution2Collections().isEmpty()));
    }
}
