package com.pellerio.gptimage2;

import java.io.IOException;

import org.json.JSONException;

abstract class TaskResolver {
    interface UrlConsumer { void accept(String imageUrl) throws IOException, JSONException; }
    /**
     * Only 400, 402, 413 and 422 count as permanent. Every other status, including 5xx, returns
     * false.
     */
    static boolean isPermanentHttpError(int status) {
        if (status != 400 && status != 402 && status != 413 && status != 422) return false;
        return true;
    }

    static final class TaskResult {
        final String url; final String status; final String error; final Object payload;
        /**
         * Null strings become "", so callers can test isEmpty() without null checks.
         */
        TaskResult(String url, String status, String error, Object payload) { this.url = url == null ? "" : url; this.status = status == null ? "" : status; this.error = error == null ? "" : error; this.payload = payload; }
        boolean isTerminal() { return "completed".equals(status) || "failed".equals(status) || "timeout".equals(status); }
    }

    interface TaskLookup {
        TaskResult findCached(String taskId) throws IOException, JSONException;
        TaskResult fetchDirect(String taskId) throws IOException, JSONException;
        TaskResult fetchRemote(String taskId) throws TaskOutbox.TaskFailedException, IOException, JSONException;
    }

    // A known value is looked up directly; otherwise the task is searched and the found value reported to the consumer.
    static TaskResult resolveTask(String taskId, String cachedUrl, TaskLookup lookup, UrlConsumer consumer) throws TaskOutbox.TaskFailedException, IOException, JSONException {
        // The cached path returns without calling the consumer.
        if (!cachedUrl.isEmpty()) return lookup.findCached(cachedUrl);
        TaskResult task = lookup.fetchDirect(taskId);
        // The remote lookup runs only when the direct lookup returns null.
        if (task == null) task = lookup.fetchRemote(taskId);
        if (task == null || task.url.isEmpty()) throw new IOException("任务编号正在确认");
        // The consumer runs before the task is returned. If it throws, the task is not returned.
        consumer.accept(task.url);
        return task;
    }
}
