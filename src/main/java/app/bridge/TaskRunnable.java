/*
 * Runnable that hands a request id, task id, task record and status object to
 * MainActivity.handleTaskResult when run. The JSON objects are held by reference, so changes made
 * to them before it runs reach the handler.
 */
package app.bridge;

import com.pellerio.gptimage2.MainActivity;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    public final MainActivity activity;
    public final String requestId;
    public final String taskId;
    public final JSONObject task;
    public final JSONObject status;

    public TaskRunnable(MainActivity activity, String requestId, String taskId, JSONObject task, JSONObject status) {
        this.activity = activity;
        this.requestId = requestId;
        this.taskId = taskId;
        this.task = task;
        this.status = status;
    }

    @Override
    public final void run() {
        MainActivity.handleTaskResult(activity, requestId, taskId, task, status);
    }
}
