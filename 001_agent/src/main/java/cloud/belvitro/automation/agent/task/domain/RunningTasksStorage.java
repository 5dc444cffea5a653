/*
 * Process-wide synchronized set of the ids of tasks being executed; TaskExecution adds and removes
 * ids, and the keep-alive ping reports them.
 */
package cloud.belvitro.automation.agent.task.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RunningTasksStorage {
    private static final Set<String> taskIds = Collections.synchronizedSet(new HashSet<>());
    private RunningTasksStorage() {}
    public static void add(String taskId) {
        taskIds.add(taskId);
    }
    public static void remove(String taskId) {
        taskIds.remove(taskId);
    }
    public static List<String> getTaskIds() {
        // Returns a copy, so later changes to the set do not show in it.
        return new ArrayList<>(taskIds);
    }
}
