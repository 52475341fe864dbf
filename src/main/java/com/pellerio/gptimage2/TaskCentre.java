package com.pellerio.gptimage2;

import app.bridge.TaskRunnable;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The task centre (任务中心): the server's task list; finished tasks are taken in like a live generation.
 * Also the recovery on start (recoverTasks): each local unfinished task that ends goes to
 * MainActivity.handleTaskResult through a TaskRunnable.
 */
final class TaskCentre {
    /** The list's filters and their features: null lists all tasks, "" the web studio's list. */
    private static final String[] FILTERS = {"全部", "图片", "视频", "视频复刻", "网页任务"};
    private static final String[] FEATURES = {null, "image", "video", "video_reverse", ""};
    private final MainActivity activity;
    private LinearLayout list;
    private TextView status;
    private Button more;
    private String feature;
    private int page;

    TaskCentre(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * On start with a session: the server's list marks local tasks it shows finished (matchRecoveredTasks), and
     * those are taken in under a claim; the other unfinished image and video tasks are polled again.
     */
    static void recoverTasks(MainActivity activity) {
        ApiConfig config = activity.config;
        String token = SessionStore.getToken(), phone = activity.accountPhone();
        activity.executor.execute(() -> {
            try {
                JSONArray remote = new TaskApiClient().listTasks(config, 1, token).optJSONArray("tasks");
                for (JSONObject task : TaskOutbox.matchRecoveredTasks(remote, phone, token)) {
                    // A task another poller holds is finished by that poller.
                    if (!TaskOutbox.tryClaim(task)) continue;
                    for (int i = 0; i < remote.length(); i++) {
                        JSONObject status = remote.getJSONObject(i);
                        if (status.optString("id").equals(task.optString("taskId")))
                            activity.handler.post(new TaskRunnable(activity, task.optString("requestId"), task.optString("taskId"), task, status));
                    }
                }
            } catch (Exception e) {
                // Without the server's list the tasks are still polled below.
            }
            TaskOutbox.releaseReadyClaims();
            for (JSONObject task : TaskOutbox.listTasks()) {
                String kind = task.optString("kind");
                if (task.optBoolean("ready") || !"image".equals(kind) && !"video".equals(kind)) continue;
                activity.executor.execute(() -> {
                    try {
                        JSONObject status = TaskOutbox.pollUntilDone(config, task, null);
                        activity.handler.post(new TaskRunnable(activity, task.optString("requestId"), task.optString("taskId"), task, status));
                    } catch (TaskOutbox.TaskFailedException e) {
                        activity.handler.post(() -> activity.statusText.setText("任务 " + task.optString("taskId") + " 未完成：" + e.getMessage()));
                    } catch (Exception e) {
                        // Handed back (another poller, a new login) or stopped: the next start asks again.
                    }
                });
            }
        });
    }

    void show() {
        DialogBuilder ui = activity.ui;
        LinearLayout column = activity.showColumn();
        column.addView(ui.createTitle("任务中心"));
        Spinner filter = new Spinner(activity);
        filter.setContentDescription("任务类型");
        filter.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, FILTERS));
        ui.addSpaced(column, filter);
        status = ui.createText("", 13, MainActivity.HINT);
        ui.addSpaced(column, status);
        list = ui.createColumn();
        column.addView(list);
        more = ui.createButton("加载更多", false);
        more.setOnClickListener(v -> load(page + 1));
        ui.addSpaced(column, more);
        activity.addEntry(column, "返回首页", activity::showHome);
        filter.setOnItemSelectedListener(MainActivity.onPick(() -> {
            if (Objects.equals(feature, FEATURES[filter.getSelectedItemPosition()])) return;
            feature = FEATURES[filter.getSelectedItemPosition()];
            list.removeAllViews();
            load(1);
        }));
        load(1);
    }

    /** Adds page n of the filter's list: all tasks through listTasks, the others through listTaskPage. */
    private void load(int n) {
        String wanted = feature, token = SessionStore.getToken();
        ApiConfig config = activity.config;
        status.setText("任务读取中…");
        more.setVisibility(View.GONE);
        activity.executor.execute(() -> {
            try {
                TaskApiClient client = new TaskApiClient();
                JSONObject response = wanted == null ? client.listTasks(config, n, token) : client.listTaskPage(config, n, wanted);
                activity.handler.post(() -> {
                    if (!Objects.equals(wanted, feature)) return;
                    page = n;
                    JSONArray tasks = response.optJSONArray("tasks");
                    for (int i = 0; tasks != null && i < tasks.length(); i++) addRow(tasks.optJSONObject(i));
                    status.setText(list.getChildCount() == 0 ? "暂无任务" : "");
                    more.setVisibility(response.optBoolean("hasMore") ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                activity.handler.post(() -> status.setText("任务读取失败：" + e.getMessage()));
            }
        });
    }

    /** One task: kind and state, its request id and error; a finished one can be opened; any can be removed. */
    private void addRow(JSONObject row) {
        DialogBuilder ui = activity.ui;
        LinearLayout box = ui.createColumn();
        box.setBackground(ui.roundedBox(MainActivity.FILL));
        box.setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(12));
        String kind = row.optString("kind"), state = row.optString("state", row.optString("status"));
        boolean done = TaskOutbox.isCompletedState(row);
        String shown = done ? "已完成" : TaskOutbox.isTerminalState(row) ? "未完成（" + state + "）" : "进行中";
        box.addView(ui.createText(("video".equals(kind) ? "视频" : "text".equals(kind) ? "文本" : "图片") + "任务 · " + shown, 15, MainActivity.TEXT));
        String error = row.optString("error");
        box.addView(ui.createText(row.optString("requestId") + (error.isEmpty() ? "" : "\n" + error), 12, MainActivity.HINT));
        if (done) activity.addEntry(box, "查看结果", () -> open(row));
        activity.addEntry(box, "移除", () -> {
            String taskId = row.optString("id");
            TaskOutbox.releaseClaimsByTaskId(taskId);
            TaskOutbox.removeTaskById(taskId);
            list.removeView(box);
        });
        ui.addSpaced(list, box);
    }

    /** Hands a finished task to handleTaskResult with its local record (metadata such as a continuation) when there is one. */
    private void open(JSONObject row) {
        JSONObject task = row;
        for (JSONObject local : TaskOutbox.listTasks()) if (local.optString("requestId").equals(row.optString("requestId"))) task = local;
        activity.showHome();
        MainActivity.handleTaskResult(activity, row.optString("requestId"), row.optString("id"), task, row);
    }
}
