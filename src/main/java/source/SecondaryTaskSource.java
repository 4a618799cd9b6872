package source;

import android.content.Context;

import com.oplus.jalmenix.model.db.JalmeNixDatabase;

import diagnostics.model.CalFileEntity;
import diagnostics.model.ImportantApp;
import diagnostics.model.TaskResult;

import java.util.List;

import upload.FileUploadDispatcher;

/**
 * Data tasks (data type 1): each names an important app, kept in important_app for its time
 * range so that its ANR and crash logs are uploaded (upload type 1, started here when it has any).
 */
public class SecondaryTaskSource extends DefaultTaskSource {
    /**
     * The context is kept by the parent class and used here to reach the database and the upload
     * dispatcher.
     */
    public SecondaryTaskSource(Context context) {
        super(context);
    }

    @Override
    protected List<CalFileEntity> getTasks() {
        return JalmeNixDatabase.getInstance(context).taskDao().getDataTasks();
    }

    @Override
    protected TaskResult runTask(CalFileEntity task) {
        ImportantApp app;
        // Task data that throws while parsing, or parses to null, ends with code 1002, which
        // counts as failed and is not tried again.
        try {
            app = ImportantApp.parse(task.taskData);
        } catch (RuntimeException e) {
            app = null;
        }
        if (app == null) {
            return new TaskResult(1002, "bad task data: " + task.taskId);
        }
        long count = JalmeNixDatabase.getInstance(context).importantAppDao().countAnrCrashes(app, context);
        // The task is stored again with state 1 whether the app has logs or not.
        task.state = 1;
        JalmeNixDatabase.getInstance(context).taskDao().insertTask(task);
        // Nothing is scheduled when the count is zero.
        if (count > 0) {
            // The app's logs already recorded go up as important-app uploads (type 1).
            FileUploadDispatcher.getInstance(context).scheduleInstantUpload(1);
        }
        return new TaskResult(200, "important app " + app.pkgNameAndVersion + " has " + count + " logs");
    }
}
