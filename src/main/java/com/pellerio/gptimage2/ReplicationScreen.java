/*
 * Builds the video replication form and runs its two slow steps on activity.executor, posting
 * every view change back through activity.handler. Picks arrive in three in-memory lists through
 * onPicked, which show() installs as the activity's result listener. preparePrompt copies those
 * lists and the form values into a new ReplicationDrafts draft and asks TextClient for a prompt.
 * submitVideo reads the saved draft settings back, runs the video job and writes the downloaded
 * bytes to a file named after the request id. The draft store is what links the two steps and lets
 * show() restore the last session.
 */
package com.pellerio.gptimage2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video replication (视频复刻): a video replicated from reference media through a prompt step and a video step.
 * Picked references and settings become a draft (ReplicationDrafts); a text task writes the prompt,
 * shown for review; the reviewed prompt drives a video_reverse job whose video is downloaded into
 * the app's files and played.
 */
final class ReplicationScreen {
    /**
     * Request codes for the three pickers; onPicked accepts any code from PICK_IMAGE to
     * PICK_AUDIO, so the three must stay consecutive.
     */
    private static final int PICK_IMAGE = 1501, PICK_VIDEO = 1502, PICK_AUDIO = 1503;
    private final MainActivity activity;
    /**
     * References picked while this instance lives, in pick order; preparePrompt copies them into a
     * draft, and nothing in this class removes entries.
     */
    private final List<ImageBytes> images = new ArrayList<>(), videos = new ArrayList<>(), audios = new ArrayList<>();
    private TextView refsText, statusText;
    private EditText notes, model, prompt;
    private Spinner aspect, resolution, duration;
    private CheckBox videoRefs;
    private LinearLayout resultBox;

    ReplicationScreen(MainActivity activity) {
        this.activity = activity;
    }

    void show() {
        DialogBuilder ui = activity.ui;
        LinearLayout column = activity.showColumn();
        // Picker results come back through the activity's result listener; the back entry sets it
        // to null again so later results are no longer routed to onPicked.
        activity.resultListener = this::onPicked;
        column.addView(ui.createTitle("视频复刻"));
        refsText = ui.createText("", 13, MainActivity.HINT);
        ui.addSpaced(column, refsText);
        activity.addEntry(column, "添加参考图片", () -> pick("image/*", PICK_IMAGE));
        activity.addEntry(column, "添加参考视频", () -> pick("video/*", PICK_VIDEO));
        activity.addEntry(column, "添加参考音频", () -> pick("audio/*", PICK_AUDIO));
        notes = ui.createEditText("复刻说明（画面、节奏、风格）", 3);
        model = ui.createEditText("视频模型（留空用默认）", 1);
        ui.addSpaced(column, notes);
        ui.addSpaced(column, model);
        aspect = addChoice(column, "画面比例", "9:16", "16:9", "1:1");
        resolution = addChoice(column, "清晰度", "720P", "480P", "1080P");
        duration = addChoice(column, "时长（秒）", "10", "5", "15");
        videoRefs = new CheckBox(activity);
        videoRefs.setText("参考视频用作画面参考（不勾选则只取声音）");
        videoRefs.setTextColor(MainActivity.TEXT);
        videoRefs.setChecked(true);
        ui.addSpaced(column, videoRefs);
        activity.addEntry(column, "生成复刻提示词", this::preparePrompt);
        prompt = ui.createEditText("复刻提示词（生成后可修改）", 4);
        ui.addSpaced(column, prompt);
        activity.addEntry(column, "生成复刻视频", this::submitVideo);
        statusText = ui.createText("", 13, MainActivity.HINT);
        ui.addSpaced(column, statusText);
        resultBox = ui.createColumn();
        ui.addSpaced(column, resultBox);
        activity.addEntry(column, "返回首页", () -> { activity.resultListener = null; activity.showHome(); });
        // The lists may already hold picks if this instance was shown before, so the summary is
        // drawn before the draft is restored.
        showRefs();
        // The account's last draft comes back: its prompt for the video step, and its video once finished.
        try {
            JSONObject draft = ReplicationDrafts.loadDraft(activity.accountPhone());
            prompt.setText(draft.optString("prompt"));
            JSONObject settings = draft.optJSONObject("settings");
            if (settings != null) {
                model.setText(settings.optString("model"));
                // select leaves the spinner on its first item when the saved text matches none,
                // such as an empty string from a draft without that key.
                select(aspect, settings.optString("aspect"));
                select(resolution, settings.optString("resolution"));
                // The duration is stored as an int, so it is turned back into text to match a
                // spinner item; a missing value gives "0", which matches nothing.
                select(duration, String.valueOf(settings.optInt("duration")));
            }
            // The video is only shown when the draft's phase is completed and the file written by
            // submitVideo's download is still on disk.
            File done = videoFile(draft.optString("videoRequestId"));
            if ("video_completed".equals(draft.optString("phase")) && done.isFile()) showVideo(done);
        } catch (JSONException e) {
            statusText.setText("复刻记录读取失败：" + e.getMessage());
        }
    }

    /**
     * The first item given becomes the default selection, so 9:16, 720P and 10 seconds are
     * preselected unless a draft overrides them.
     */
    private Spinner addChoice(LinearLayout column, String label, String... items) {
        activity.ui.addSpaced(column, activity.ui.createText(label, 13, MainActivity.HINT));
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        column.addView(spinner);
        return spinner;
    }

    private static void select(Spinner spinner, String item) {
        // The loop does not stop at a match, so if an item appeared twice the last one would be
        // selected.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
    }

    /**
     * CATEGORY_OPENABLE limits the picker to content that openInputStream can read; the request
     * code tells onPicked which list receives the result.
     */
    private void pick(String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        activity.startActivityForResult(intent, requestCode);
    }

    private void onPicked(int requestCode, int resultCode, Intent data) {
        // Ignores codes from other screens, cancelled picks and intents without a URI.
        if (requestCode < PICK_IMAGE || requestCode > PICK_AUDIO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Example: code 1502 fails the PICK_IMAGE test and matches PICK_VIDEO, so the bytes go to
        // videos; 1503 falls through to audios.
        List<ImageBytes> target = requestCode == PICK_IMAGE ? images : requestCode == PICK_VIDEO ? videos : audios;
        statusText.setText("正在读取素材…");
        // The file is read on the executor, but the list is only changed inside the posted
        // runnable, so the three lists are touched on the main thread alone.
        activity.executor.execute(() -> {
            try {
                ImageBytes picked = readPicked(uri);
                activity.handler.post(() -> { target.add(picked); showRefs(); statusText.setText("已添加 " + picked.fileName); });
            } catch (Exception e) {
                activity.handler.post(() -> statusText.setText("素材读取失败：" + e.getMessage()));
            }
        });
    }

    /** The picked file's bytes, type and display name, read through the ContentResolver. */
    private ImageBytes readPicked(Uri uri) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        // The URI's last path segment, or a fixed label when it has none, is the name used if the
        // provider gives no display name.
        String name = uri.getLastPathSegment() == null ? "参考素材" : uri.getLastPathSegment();
        // query may return null; try-with-resources skips closing a null resource, and the null
        // check keeps the fallback name.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
        }
        // The whole file is held in memory, read in 64 KiB chunks, so a long video becomes one
        // large byte array.
        try (InputStream input = resolver.openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("素材已失效，请重新选择");
            byte[] chunk = new byte[65536]; int read;
            while ((read = input.read(chunk)) != -1) output.write(chunk, 0, read);
            // An empty file is rejected so no zero-length reference reaches a draft.
            if (output.size() == 0) throw new IOException("所选文件没有内容");
            return new ImageBytes(output.toByteArray(), resolver.getType(uri), name, uri.toString());
        }
    }

    private void showRefs() {
        // Rebuilt from scratch each time: the counts line, then one line per file name, images
        // first, then videos, then audios.
        StringBuilder text = new StringBuilder("参考素材：图片 " + images.size() + " 张，视频 " + videos.size() + " 段，音频 " + audios.size() + " 段");
        for (List<ImageBytes> list : java.util.Arrays.asList(images, videos, audios)) for (ImageBytes ref : list) text.append("\n· ").append(ref.fileName);
        refsText.setText(text);
    }

    /** Saves the draft with the references, then asks a text task for the replication prompt. */
    private void preparePrompt() {
        String phone = activity.accountPhone();
        ApiConfig config = activity.config;
        // All view values are read here on the main thread; the background work only uses these
        // captured copies.
        String notesText = notes.getText().toString().trim(), modelName = model.getText().toString().trim();
        String ratio = (String) aspect.getSelectedItem(), res = (String) resolution.getSelectedItem();
        // Every duration item is a numeric string, so parseInt cannot fail on a spinner value.
        int seconds = Integer.parseInt((String) duration.getSelectedItem());
        // Copies, so picks added while the draft is being saved don't change what is written.
        List<ImageBytes> pickedImages = new ArrayList<>(images), pickedVideos = new ArrayList<>(videos), pickedAudios = new ArrayList<>(audios);
        // One id names both the draft and the text task, so TaskOutbox.loadTask can find the task
        // record once generateText returns.
        String draftId = TaskOutbox.newRequestId("replicate-prompt");
        // The message text carries only counts and settings, not the reference bytes.
        String message = "请根据参考素材写一段用于视频生成的复刻提示词，只输出提示词。\n复刻说明：" + notesText
                + "\n参考素材：图片 " + pickedImages.size() + " 张，视频 " + pickedVideos.size() + " 段，音频 " + pickedAudios.size() + " 段"
                + "\n视频模型：" + (modelName.isEmpty() ? "默认" : modelName) + "\n画面比例：" + ratio + "\n清晰度：" + res + "\n时长：" + seconds + " 秒";
        statusText.setText("正在保存参考素材并生成提示词…");
        activity.executor.execute(() -> {
            try {
                JSONObject settings = new JSONObject().put("notes", notesText).put("model", modelName).put("aspect", ratio).put("resolution", res).put("duration", seconds);
                ReplicationDrafts.createDraft(phone, draftId, settings, pickedImages, pickedVideos, pickedAudios);
            } catch (Exception e) {
                activity.handler.post(() -> statusText.setText("复刻记录保存失败：" + e.getMessage()));
                return;
            }
            try {
                // The continuation uses the job's key names (aspect_ratio, duration_seconds) while
                // the draft settings use the form's names (aspect, duration).
                JSONObject continuation = new JSONObject().put("model", modelName).put("aspect_ratio", ratio).put("resolution", res).put("duration_seconds", seconds);
                // The draft id is the text task's request id, as importContinuation takes it back.
                String text = new TextClient().generateText(config, message, config.agentName, draftId, new JSONObject().put("continuation", continuation));
                JSONObject task = TaskOutbox.loadTask(phone, draftId);
                // A missing task record gives an empty task id; the prompt text is stored either
                // way.
                ReplicationDrafts.applyPromptResult(phone, draftId, task == null ? "" : task.optString("taskId"), text);
                activity.handler.post(() -> { prompt.setText(text); statusText.setText("提示词已生成，可修改后生成复刻视频"); });
            } catch (Exception e) {
                // A failure to mark the draft is swallowed so the user still sees the original
                // error.
                try { ReplicationDrafts.markPromptFailed(phone, draftId); } catch (Exception ignored) { }
                activity.handler.post(() -> statusText.setText("提示词生成失败：" + e.getMessage()));
            }
        });
    }

    /** Runs the draft's video_reverse job with the reviewed prompt, then downloads and plays the video. */
    private void submitVideo() {
        String phone = activity.accountPhone();
        ApiConfig current = activity.config;
        // Read from the field, so edits made after the prompt step are what the job uses.
        String script = prompt.getText().toString().trim();
        boolean enableVideoRefs = videoRefs.isChecked();
        // An empty prompt stops here, before any request id is created or the draft is touched.
        if (script.isEmpty()) { statusText.setText("请先生成复刻提示词"); return; }
        statusText.setText("正在提交复刻视频…");
        activity.executor.execute(() -> {
            String requestId = "";
            AssetRef video;
            ApiConfig config;
            try {
                // The video settings, as the home form loads them for 视频, whatever kind it shows.
                config = new ConfigFetcher().fetchConfig(current, "video");
                // Settings come from the saved draft, not the spinners, so form changes made after
                // the prompt step don't reach the video job.
                JSONObject settings = ReplicationDrafts.loadDraft(phone).optJSONObject("settings");
                // Once a request id exists, a failure below can mark the draft failed, and the
                // downloaded file is named after this id.
                requestId = ReplicationDrafts.startVideoRequest(phone, settings);
                // These defaults, and the 15 seconds below, apply only when the draft lacks the
                // value.
                String id = requestId, ratio = settings.optString("aspect", "9:16"), res = settings.optString("resolution", "720P");
                VideoJobParams params = ReplicationDrafts.loadVideoReverseRequest(ReplicationDrafts.loadDraft(phone), settings.optString("model"), ratio, MainActivity.pixelSize(ratio, res), res,
                        settings.optInt("duration", 15), "", requestId, script, enableVideoRefs);
                // The callback records the task id as pending while the job runs; a failure to
                // record it does not stop generation.
                video = new VideoGenerationClient().generateWithCallback(config, params, taskId -> {
                    try { ReplicationDrafts.updateVideoPhase(phone, id, taskId, "pending"); } catch (Exception ignored) { }
                });
                ReplicationDrafts.updateVideoPhase(phone, requestId, video.taskId, "completed");
            } catch (Exception e) {
                // A task handed back (another poll holds it, or the login changed) stays pending,
                // so the next submit asks for it again under the same request id.
                boolean handedBack = e instanceof TaskOutbox.ReconnectPendingException || e instanceof InterruptedException;
                // Without a request id there is no video entry in the draft to mark failed.
                if (!requestId.isEmpty() && !handedBack) {
                    try { ReplicationDrafts.updateVideoPhase(phone, requestId, "", "failed"); } catch (Exception ignored) { }
                }
                activity.handler.post(() -> statusText.setText("复刻视频未完成：" + e.getMessage()));
                return;
            }
            activity.handler.post(() -> statusText.setText("复刻视频已完成，正在下载…"));
            try {
                byte[] bytes = CreativeServiceApi.downloadAsset(config, video.videoUrl, "video", SessionStore.getToken());
                // show() looks the video up under this same name; if the download or write fails
                // the draft stays completed without a file, and show() then shows no player.
                File file = videoFile(requestId);
                try (OutputStream output = new FileOutputStream(file)) { output.write(bytes); }
                activity.handler.post(() -> { showVideo(file); statusText.setText("复刻视频已完成"); });
            } catch (Exception e) {
                activity.handler.post(() -> statusText.setText("复刻视频下载失败：" + e.getMessage()));
            }
        });
    }

    private File videoFile(String requestId) {
        return new File(activity.getFilesDir(), requestId + ".mp4");
    }

    private void showVideo(File file) {
        // Only one player is shown at a time; an earlier one is removed first.
        resultBox.removeAllViews();
        VideoView player = new VideoView(activity);
        player.setMediaController(new MediaController(activity));
        player.setVideoURI(Uri.fromFile(file));
        // Playback starts by itself once the file is prepared.
        player.setOnPreparedListener(media -> player.start());
        resultBox.addView(player, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.ui.dp(320)));
    }
}
