package com.pellerio.gptimage2;

import java.io.IOException;

import org.json.JSONException;

abstract class TaskResolver {
    interface TaskIdConsumer { void accept(String taskId) throws IOException, JSONException; }
    /**
     * Only 400, 402, 413 and 422 count as permanent. Every other status, including 5xx, returns
     * false.
     */
    static boolean isPermanentHttpError(int status) {
        return status == 400 || status == 402 || status == 413 || status == 422;
    }

    static final class TaskResult {
        final String taskId; final String status; final String error; final Object payload;
        /**
         * Null strings become "", so callers can test isEmpty() without null checks.
         */
        TaskResult(String taskId, String status, String error, Object payload) { this.taskId = taskId == null ? "" : taskId; this.status = status == null ? "" : status; this.error = error == null ? "" : error; this.payload = payload; }
        boolean isTerminal() { return "completed".equals(status) || "failed".equals(status) || "timeout".equals(status); }
    }

    interface TaskLookup {
        TaskResult fetchByTaskId(String taskId) throws IOException, JSONException;
        TaskResult findByRequestId(String requestId) throws IOException, JSONException;
        TaskResult resubmit(String requestId) throws TaskOutbox.TaskFailedException, IOException, JSONException;
    }

    // A known task id is looked up directly; otherwise the task is searched by request id and the found id reported to the consumer.
    static TaskResult resolveTask(String requestId, String knownTaskId, TaskLookup lookup, TaskIdConsumer consumer) throws TaskOutbox.TaskFailedException, IOException, JSONException {
        // The known-id path returns without calling the consumer.
        if (!knownTaskId.isEmpty()) return lookup.fetchByTaskId(knownTaskId);
        TaskResult task = lookup.findByRequestId(requestId);
        // The request is resubmitted only when the search by request id returns null.
        if (task == null) task = lookup.resubmit(requestId);
        if (task == null || task.taskId.isEmpty()) throw new IOException("任务编号正在确认");
        // The consumer runs before the task is returned. If it throws, the task is not returned.
        consumer.accept(task.taskId);
        return task;
    }
}
