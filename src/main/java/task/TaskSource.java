package task;

import diagnostics.model.TaskResult;

import java.util.List;

/**
 * Carries out the stored remote tasks of one kind and tells how each went: 200 done, 1001 or 1004
 * to try again later, any other code failed.
 */
public interface TaskSource {
    /**
     * The code in each result decides whether its task is tried again.
     */
    List<TaskResult> fetchTasks();
}
