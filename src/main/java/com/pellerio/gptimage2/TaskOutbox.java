/*
 * Keeps a persistent outbox of submitted requests so one can be resumed after a dropped connection
 * instead of being sent twice. Each task is a JSON record in SharedPreferences under a key built
 * from the account phone and request id; createTask stores it before submission, and pollUntilDone
 * claims it in an in-memory set, then calls queryTaskStatus every five seconds. queryTaskStatus
 * hands TaskResolver three lookups (by task id, by request id, or resubmission) and writes a
 * learned task id or terminal state back into the record. init must run first, since saveTask,
 * loadTask and removeTask use the preferences without a null check.
 */
package com.pellerio.gptimage2;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class TaskOutbox {
    /**
     * Both are set only by init; until then getAccountPhone returns an empty string and listTasks
     * an empty list.
     */
    private static SharedPreferences outboxPrefs;
    private static SharedPreferences accountPrefs;
    /**
     * Keys in taskKey format of tasks currently being polled; every method touching the set is
     * static synchronized, so the class lock guards it. Entries live only in memory, so a process
     * restart clears all claims.
     */
    private static final Set activeClaims = new HashSet<>();

    /**
     * An IOException subtype meaning the task must not be polled or submitted from here now, for
     * example the claim is held, the account or token changed, or the resubmission window passed;
     * callers catching IOException also catch it.
     */
    static final class ReconnectPendingException
            extends IOException {
        ReconnectPendingException() {
            super("连接恢复后将继续查询原任务，请勿重复提交");
        }
    }

    /**
     * Carries the request id of a task that ended in a non-successful terminal state or was
     * permanently rejected; the message is the server's error text or a default.
     */
    static final class TaskFailedException
            extends Exception {
        final String requestId;

        TaskFailedException(String requestId, String statusError) {
            super(statusError);
            this.requestId = requestId;
        }
    }

    /**
     * Receives the server task id for a request once it is known; pollUntilDone calls it at most
     * once per call.
     */
    interface TaskIdListener {
        void onTaskId(String requestId, String taskId);
    }

    /**
     * Accepts either id or task_id and either state or status; the second key is read only when
     * the first is missing, so a present but empty id stays empty.
     */
    private static TaskResolver.TaskResult parseTask(JSONObject task) {
        return new TaskResolver.TaskResult(task.optString("id", task.optString("task_id")), task.optString("state", task.optString("status")), task.optString("error"), task);
    }

    /**
     * Every ownership check in this class compares a task's phone against this stored account
     * phone.
     */
    static String getAccountPhone() {
        return accountPrefs != null ? accountPrefs.getString("account_phone", "") : "";
    }

    // Polls the task every 5 seconds until it reaches a terminal state; the claim is released unless it became ready.
    static JSONObject pollUntilDone(ApiConfig config, JSONObject task, TaskIdListener listener) throws TaskFailedException, IOException, JSONException, InterruptedException {
        // One poller per phone and request id: a second concurrent call fails fast instead of
        // querying the same task twice.
        if (!TaskOutbox.tryClaim(task)) {
            throw new ReconnectPendingException();
        }
        // Captured once so the catch below can tell whether the session changed during polling.
        String token = SessionStore.getToken();
        boolean ready = false;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    JSONObject status = TaskOutbox.queryTaskStatus(config, task, token);
                    // queryTaskStatus may have written a newly learned task id into this task
                    // object through saveWithTaskId, so it is reread after each query.
                    String taskId = task.optString("taskId");
                    if (!taskId.isEmpty() && listener != null) {
                        listener.onTaskId(task.optString("requestId"), taskId);
                        // Clearing the listener makes the notification fire only on the first
                        // round with a non-empty task id.
                        listener = null;
                    }
                    if (status != null && TaskOutbox.isTerminalState(status)) {
                        // Set before the failure check so the throw below still keeps the claim;
                        // saveTask also merges any terminal state already on disk.
                        ready = true;
                        task.put("ready", true);
                        TaskOutbox.saveTask(task);
                        if (!TaskOutbox.isCompletedState(status)) {
                            throw new TaskFailedException(task.optString("requestId"),
                                    status.optString("error",
                                    "\u4efb\u52a1\u672a\u5b8c\u6210\uff0c\u51bb\u7ed3\u989d\u5ea6\u5df2\u91ca\u653e\u6216\u9000\u56de"));
                        }
                        return status;
                    }
                } catch (TaskFailedException e) {
                    throw e;
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        throw (InterruptedException) e;
                    }
                    // A changed session or account ends polling rather than querying with stale
                    // credentials.
                    if (!SessionStore.isCurrentToken(token) || !task.optString("phone").equals(TaskOutbox.getAccountPhone())) {
                        throw new ReconnectPendingException();
                    }
                    // A record already stored as ready and completed means the result was recorded
                    // by another path, so polling stops instead of retrying.
                    JSONObject stored = TaskOutbox.loadTask(task.optString("phone"), task.optString("requestId"));
                    if (stored != null && stored.optBoolean("ready")
                            && "completed".equals(stored.optString("terminalState"))) {
                        throw new ReconnectPendingException();
                    }
                }
                // An interrupt during this sleep throws InterruptedException straight to the outer
                // catch, which releases the claim.
                Thread.sleep(5000L);
            }
            // Reached when the interrupt flag is seen at the loop check, so callers get the same
            // exception as an interrupted sleep.
            throw new InterruptedException();
        } catch (Throwable e) {
            // A task that reached a terminal state keeps its claim; releaseReadyClaims,
            // releaseClaimsByTaskId or removeTask frees it later.
            if (!ready) {
                TaskOutbox.releaseClaim(task);
            }
            throw e;
        }
    }

    /**
     * Returns false when the key is already claimed, because Set.add leaves the set unchanged for
     * a duplicate.
     */
    static synchronized boolean tryClaim(JSONObject task) {
        return activeClaims.add(TaskOutbox.taskKey(task.optString("phone"), task.optString("requestId")));
    }

    static synchronized void removeTask(String phone, String requestId) {
        // commit writes synchronously; the claim is dropped only when the record is really gone,
        // so a failed write leaves the task claimed.
        if (TaskOutbox.outboxPrefs.edit().remove(TaskOutbox.taskKey(phone, requestId)).commit()) {
            activeClaims.remove(TaskOutbox.taskKey(phone, requestId));
        }
    }

    /**
     * Removes every record of the current account whose stored task id matches; records of other
     * accounts are not listed and stay.
     */
    static synchronized void removeTaskById(String taskId) {
        if (taskId == null || taskId.isEmpty()) {
            return;
        }
        for (JSONObject task : TaskOutbox.listTasks()) {
            if (!taskId.equals(task.optString("taskId"))) continue;
            TaskOutbox.removeTask(task.optString("phone"), task.optString("requestId"));
        }
    }

    /**
     * Compares scheme and authority (user info, host and port) as exact strings, so a port written
     * out in one URL and left implicit in the other counts as a different origin. A malformed or
     * null URL, or a base without scheme or authority, ends in the catch and returns false.
     */
    static boolean isSameOrigin(ApiConfig config, String url) {
        try {
            URI base = URI.create(config.configUrl);
            URI target = URI.create(url);
            return base.getScheme().equals(target.getScheme()) && base.getAuthority().equals(target.getAuthority());
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Calling it again replaces both preference handles.
     */
    static synchronized void init(Context context, String accountPrefsName) {
        // The application context avoids holding on to the caller's context.
        outboxPrefs = context.getApplicationContext().getSharedPreferences("yunshu_task_outbox_v1", Context.MODE_PRIVATE);
        accountPrefs = context.getApplicationContext().getSharedPreferences(accountPrefsName, Context.MODE_PRIVATE);
    }

    /**
     * Example: phone P and request R give task:P:R; listTasks filters records by the same task:P:
     * prefix.
     */
    private static String taskKey(String phone, String requestId) {
        return "task:" + phone + ":" + requestId;
    }

    /**
     * Passed to TaskResolver.resolveTask as the task-id callback; storing the id lets later rounds
     * hand it to resolveTask instead of an empty one.
     */
    private static void saveWithTaskId(JSONObject task, String taskId) throws IOException, JSONException {
        task.put("taskId", taskId);
        TaskOutbox.saveTask(task);
    }

    static synchronized JSONObject loadTask(String phone, String requestId) throws JSONException {
        // A missing key reads as an empty string and yields null; a stored value that is not valid
        // JSON throws JSONException.
        String value = TaskOutbox.outboxPrefs.getString(TaskOutbox.taskKey(phone, requestId), "");
        return value.isEmpty() ? null : new JSONObject(value);
    }

    /**
     * Example: prefix img gives img_ followed by the 32 lowercase hex digits of a random UUID with
     * its dashes removed.
     */
    static String newRequestId(String prefix) {
        return prefix + "_" + UUID.randomUUID().toString().replace("-", "");
    }

    // Marks local unfinished image/video tasks as ready when the server list shows them in a terminal state.
    static synchronized ArrayList<JSONObject> matchRecoveredTasks(JSONArray remoteTasks, String phone, String token) throws IOException, JSONException {
        ArrayList<JSONObject> result = new ArrayList<>();
        // Nothing is matched unless the token owns this phone and the phone is the current
        // account; otherwise the list comes back empty.
        if (SessionStore.isOwner(phone, token) && phone.equals(TaskOutbox.getAccountPhone()) && remoteTasks != null) {
            for (JSONObject task : TaskOutbox.listTasks()) {
                if (task.optBoolean("ready")) continue;
                String kind = task.optString("kind");
                String requestId = task.optString("requestId");
                String capturedId = task.optString("taskId");
                // Tasks of any other kind are never reconciled against the server list.
                if (!"image".equals(kind) && !"video".equals(kind)) continue;
                for (int i = 0; i < remoteTasks.length(); ++i) {
                    JSONObject remote = remoteTasks.optJSONObject(i);
                    if (remote == null || !TaskOutbox.isTerminalState(remote) || !kind.equals(remote.optString("kind"))) continue;
                    String remoteId = remote.optString("id");
                    String remoteRequestId = remote.optString("requestId");
                    // A remote entry matches when its id has the gen_ plus 32 hex form and either
                    // equals the captured task id or, with no captured id, carries the same
                    // non-empty request id; a remote request id, when present, must also equal the
                    // local one. The first such entry wins.
                    if (remoteId.matches("gen_[a-f0-9]{32}")
                            && (!capturedId.isEmpty() ? capturedId.equals(remoteId) : !requestId.isEmpty() && requestId.equals(remoteRequestId))
                            && (remoteRequestId.isEmpty() || requestId.equals(remoteRequestId))) {
                        // Any success synonym is stored as completed; other states are stored raw,
                        // not normalized, so a remote Timed-Out stays Timed-Out.
                        task.put("taskId", remoteId).put("ready", true).put("terminalState", TaskOutbox.isCompletedState(remote) ? "completed" : remote.optString(remote.has("state") ? "state" : "status")).put("terminalError", remote.optString("error"));
                        TaskOutbox.saveTask(task);
                        result.add(task);
                        break;
                    }
                }
            }
            return result;
        }
        return result;
    }

    static synchronized JSONObject createTask(String requestId, String kind, String promptType, String endpoint, JSONObject payload, JSONObject params) throws IOException, JSONException {
        String phone = TaskOutbox.getAccountPhone();
        // Requires the current token to own the current account phone; otherwise nothing is
        // stored.
        if (!SessionStore.isOwner(phone, SessionStore.getToken())) {
            throw new ReconnectPendingException();
        }
        // Idempotent per request id: a stored record is returned unchanged, so a retry never
        // overwrites the first payload or creation time.
        JSONObject task = TaskOutbox.loadTask(phone, requestId);
        if (task != null) {
            return task;
        }
        // createdAt feeds the two-minute resubmission window in queryTaskStatus, and the empty
        // taskId means no server id is known yet.
        task = new JSONObject().put("requestId", requestId).put("phone", phone).put("kind", kind).put("feature", promptType).put("endpoint", endpoint).put("createdAt", System.currentTimeMillis()).put("model", payload.optString("model", "")).put("payload", payload).put("metadata", params == null ? new JSONObject() : params).put("taskId", "");
        // JSONObject.put keeps a reference, so fields added here still reach the saved record,
        // which saveTask serializes only below; the caller's payload is changed as well.
        payload.put("request_id", requestId).put("feature", promptType);
        TaskOutbox.saveTask(task);
        return task;
    }

    static synchronized ArrayList<JSONObject> listTasks() {
        ArrayList<JSONObject> result = new ArrayList<>();
        if (outboxPrefs == null) {
            return result;
        }
        // Only records of the current account are returned, by key prefix; records that fail to
        // parse are skipped, and no sorting is applied.
        String prefix = "task:" + TaskOutbox.getAccountPhone() + ":";
        for (String key : outboxPrefs.getAll().keySet()) {
            if (!key.startsWith(prefix)) continue;
            try {
                result.add(new JSONObject(outboxPrefs.getString(key, "")));
            }
            catch (Exception exception) {}
        }
        return result;
    }

    static synchronized void releaseClaim(JSONObject task) {
        activeClaims.remove(TaskOutbox.taskKey(task.optString("phone"), task.optString("requestId")));
    }

    /**
     * Frees the claims of each ready task of the current account, which pollUntilDone leaves held.
     */
    static synchronized void releaseReadyClaims() {
        for (JSONObject task : TaskOutbox.listTasks()) {
            if (!task.optBoolean("ready")) continue;
            TaskOutbox.releaseClaim(task);
        }
    }

    /**
     * Matches only the current account's records by stored task id.
     */
    static synchronized void releaseClaimsByTaskId(String taskId) {
        for (JSONObject task : TaskOutbox.listTasks()) {
            if (!taskId.equals(task.optString("taskId"))) continue;
            TaskOutbox.releaseClaim(task);
        }
    }

    // Persists the task, keeping an already stored terminal state for the same task id.
    static synchronized void saveTask(JSONObject task) throws IOException, JSONException {
        // If the stored record is ready under the same task id, its ready flag and terminal fields
        // are copied in, so saving an older copy of the task never undoes a recorded terminal
        // state; a different task id skips the merge and overwrites.
        JSONObject current = TaskOutbox.loadTask(task.optString("phone"), task.optString("requestId"));
        if (current != null && current.optBoolean("ready") && current.optString("taskId").equals(task.optString("taskId"))) {
            task.put("ready", true);
            if (current.has("terminalState")) {
                task.put("terminalState", current.getString("terminalState"));
            }
            if (current.has("terminalError")) {
                task.put("terminalError", current.getString("terminalError"));
            }
        }
        // commit blocks until written and reports failure, which becomes an IOException so callers
        // do not continue without a recovery record.
        if (!outboxPrefs.edit().putString(TaskOutbox.taskKey(task.optString("phone"), task.optString("requestId")), task.toString()).commit()) {
            throw new IOException("任务恢复记录保存失败，请检查设备存储空间");
        }
    }

    static JSONObject queryTaskStatus(ApiConfig config, JSONObject task, String token) throws TaskFailedException, IOException, JSONException {
        // The task must belong to the current account and the token must own it; either mismatch
        // stops the query before any network call.
        if (!task.optString("phone").equals(TaskOutbox.getAccountPhone())) throw new ReconnectPendingException();
        if (!SessionStore.isOwner(task.optString("phone"), token)) throw new ReconnectPendingException();
        JSONObject current = TaskOutbox.loadTask(task.optString("phone"), task.optString("requestId"));
        // A stored terminal state wins: it is copied into the task, and a non-completed one is
        // answered locally with no request, while a completed one falls through so the result can
        // still be fetched.
        if (current != null && current.optBoolean("ready") && current.has("terminalState")) {
            task.put("ready", true).put("taskId", current.optString("taskId")).put("terminalState", current.getString("terminalState")).put("terminalError", current.optString("terminalError"));
            if (!"completed".equals(current.optString("terminalState"))) return new JSONObject().put("id", task.optString("taskId")).put("state", current.getString("terminalState")).put("error", current.optString("terminalError"));
        }
        // Set by resubmit after a permanent HTTP error; such a task is reported failed from its
        // stored error without contacting the server again.
        if (task.optBoolean("rejected")) {
            task.put("ready", true);
            TaskOutbox.saveTask(task);
            return new JSONObject().put("state", "failed").put("error", task.optString("error"));
        }
        final TaskApiClient client = new TaskApiClient();
        TaskResolver.TaskResult result = TaskResolver.resolveTask(task.optString("requestId"), task.optString("taskId"), new TaskResolver.TaskLookup(){

            @Override
            public TaskResolver.TaskResult fetchByTaskId(String taskId) throws IOException, JSONException {
                JSONObject fetched = client.fetchTask(config, taskId, token);
                return TaskOutbox.parseTask(fetched);
            }

            @Override
            public TaskResolver.TaskResult findByRequestId(String requestId) throws IOException, JSONException {
                JSONObject response = client.queryTaskByRequestId(config, requestId, token);
                JSONArray tasks = response.optJSONArray("tasks");
                if (tasks == null) return null;
                // Only the first entry of "tasks" is used. A missing or empty array means the
                // request was not submitted yet.
                if (tasks.length() != 0) return TaskOutbox.parseTask(tasks.getJSONObject(0));
                return null;
            }

            @Override
            public TaskResolver.TaskResult resubmit(String requestId) throws TaskFailedException, IOException, JSONException {
                String kind = task.optString("kind");
                long createdAt = task.optLong("createdAt", 0L);
                // Example: created 90 s ago gives age 90000, below 120000, so it resubmits; at 150
                // s, or with createdAt zero, or a clock moved back so age is negative, it stops
                // with ReconnectPendingException. Other kinds have no age limit.
                long age = System.currentTimeMillis() - createdAt;
                // Image and video tasks are only resubmitted within two minutes of creation.
                if (("image".equals(kind) || "video".equals(kind)) && (createdAt <= 0L || age < 0L || age >= 120000L)) {
                    throw new ReconnectPendingException();
                }
                try {
                    return TaskOutbox.parseTask(client.requestUrl(config, task.optString("endpoint"), task.getJSONObject("payload"), token));
                }
                catch (TaskApiClient.HttpStatusException e) {
                    // Only errors TaskResolver.isPermanentHttpError treats as permanent mark the
                    // task rejected and ready; others propagate, and pollUntilDone retries them.
                    if (!TaskResolver.isPermanentHttpError(e.statusCode)) throw e;
                    task.put("rejected", true).put("ready", true).put("error", e.getMessage());
                    TaskOutbox.saveTask(task);
                    throw new TaskFailedException(requestId, e.getMessage());
                }
            }
        }, taskId -> TaskOutbox.saveWithTaskId(task, taskId));
        JSONObject response = (JSONObject) result.payload;
        // A completed status without a result object is refetched by task id to get the full
        // result.
        if (TaskOutbox.isCompletedState(response) && response.optJSONObject("result") == null) {
            response = client.fetchTask(config, result.taskId, token);
        }
        // Only the ready flag is set here; terminalState comes from matchRecoveredTasks or the
        // stored record, and saveTask preserves it once present.
        if (result.isTerminal()) {
            task.put("ready", true);
            TaskOutbox.saveTask(task);
        }
        return response;
    }

    static boolean isTerminalState(JSONObject status) {
        // Reads state, or status when state is absent, then trims, lowercases with Locale.US and
        // turns dashes and spaces into underscores; example: Timed-Out becomes timed_out and
        // counts as terminal, while a record with neither key reads as empty and does not.
        String state = status.optString(status.has("state") ? "state" : "status", "").trim().toLowerCase(Locale.US).replace('-', '_').replace(' ', '_');
        return "completed".equals(state) || "complete".equals(state) || "succeeded".equals(state) || "success".equals(state) || "done".equals(state) || "finished".equals(state) || "failed".equals(state) || "error".equals(state) || "cancelled".equals(state) || "canceled".equals(state) || "cancelled_by_user".equals(state) || "canceled_by_user".equals(state) || "aborted".equals(state) || "aborted_by_user".equals(state) || "expired".equals(state) || "timeout".equals(state) || "timed_out".equals(state) || "prompt_failed".equals(state) || "rejected".equals(state) || "submission_failed".equals(state) || "terminated".equals(state) || "permanently_failed".equals(state);
    }

    // The successful ones among the terminal states, read as isTerminalState reads them.
    static boolean isCompletedState(JSONObject status) {
        // Example: " Succeeded " becomes succeeded and counts as completed, while failed is
        // terminal but not completed.
        String state = status.optString(status.has("state") ? "state" : "status", "").trim().toLowerCase(Locale.US).replace('-', '_').replace(' ', '_');
        return "completed".equals(state) || "complete".equals(state) || "succeeded".equals(state) || "success".equals(state) || "done".equals(state) || "finished".equals(state);
    }

}
