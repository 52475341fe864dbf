/*
 * Implements one audio task screen in three variants: text-to-speech, transcription of a picked
 * file, or an upload to a remote music-workshop job list. Each variant keeps its inputs in a
 * cached draft object, persists server state and results under "audio:" keys, and redraws the
 * whole form from that state through rebuildPage after every change. Remote work goes through
 * startLoad as a work step plus a result step, and failures reach onLoadFailed. Audio is copied
 * into a per-account private directory whose file names must pass localAudioFile's pattern.
 * Uploads keep a pending request id until the server history or a definite client error clears it.
 */
package com.pellerio.gptimage2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page owns one MediaPlayer and the local audio copies it names in its caches. It releases the
 * player on stop, shutdown and cancelled refresh.
 */
final class AudioTaskPage extends TaskPanel {
    /**
     * Request codes for the document pick and create intents. onSaveLocationPicked checks
     * CREATE_TEXT to tell a text save from an audio copy.
     */
    static final int PICK_AUDIO = 1440;
    static final int CREATE_AUDIO = 1441;
    static final int CREATE_TEXT = 1442;

    /**
     * Always exactly "speech", "transcript" or "upload". The constructor rejects anything else,
     * and the value picks the page builder, cache keys and endpoints.
     */
    final String taskType;
    private final Runnable onDone;
    /**
     * Holds the form inputs plus the picked file's "file", "filename", "bytes" and "sha256". It is
     * stored under "audio:<taskType>:draft".
     */
    private JSONObject draftJson;
    private JSONObject catalogJson;
    private JSONObject healthJson;
    private JSONObject historyJson;
    private EditText inputText;
    private EditText speedInput;
    private Spinner modelSpinner;
    private Spinner voiceSpinner;
    private Spinner modeSpinner;
    private Button actionButton;
    private TextView countText;
    private EditText transcriptText;
    /**
     * Snapshot of the transcript taken by saveTxt. It is read later by onSaveLocationPicked, after
     * the create-document screen returns.
     */
    private String transcriptDraft = "";
    /**
     * Source for the next audio save. saveAudioCopy sets it and onSaveLocationPicked reads it.
     */
    private File savedFile;
    private MediaPlayer mediaPlayer;
    /**
     * True only while an upload submission is in flight. onLoadFailed uses it to decide whether a
     * failure clears the pending request id.
     */
    private boolean submitting;

    AudioTaskPage(Activity activity, ApiConfig config, ExecutorService executor,
                  Handler mainHandler, DialogBuilder theme, String taskType,
                  Runnable onDone) {
        super(activity, config, executor, mainHandler, theme);
        // String.matches needs a whole-string match, so a value like "speech2" is rejected too.
        if (!taskType.matches("speech|transcript|upload")) {
            throw new IllegalArgumentException();
        }
        this.taskType = taskType;
        this.onDone = onDone;
        // Cached state is loaded before the first rebuildPage. The page can draw from the last
        // saved catalog and history while reloadRemote fetches fresh copies.
        this.draftJson = loadCached("audio:" + taskType + ":draft");
        this.catalogJson = loadCached("audio:catalog");
        this.healthJson = loadCached("audio:upload:health");
        this.historyJson = loadCached("audio:upload:history");
        rebuildPage();
        reloadRemote();
    }

    private void reloadRemote() {
        String status = taskType.equals("upload")
            ? "正在同步上传价格与原任务…" : "正在连接语音服务…";
        startLoad(status, this::fetchRemoteState, this::applyRemoteState);
    }

    /**
     * Runs as startLoad's work step. Upload pages fetch the workshop status and job list, and the
     * other pages fetch the voice catalog. Each response is wrapped under the key applyRemoteState
     * reads back.
     */
    private JSONObject fetchRemoteState()
        throws IOException, JSONException {
        return taskType.equals("upload")
            ? buildJson("health", fetchJson("/api/music-workshop/status"),
            "history", fetchJson("/api/music-workshop/jobs"))
            : buildJson("catalog", fetchJson("/api/voice-studio/catalog"));
    }

    /**
     * Caches the fetched objects before redrawing, so a later constructor starts from this state.
     * For uploads, checkPendingUpload runs before rebuildPage so the redrawn button label already
     * reflects whether a pending request is still outstanding.
     */
    private void applyRemoteState(JSONObject result) throws JSONException {
        if (taskType.equals("upload")) {
            healthJson = result.getJSONObject("health");
            historyJson = result.getJSONObject("history");
            saveCached("audio:upload:health", healthJson);
            saveCached("audio:upload:history", historyJson);
            checkPendingUpload();
        } else {
            catalogJson = result.getJSONObject("catalog");
            saveCached("audio:catalog", catalogJson);
        }
        rebuildPage();
        statusText.setText(taskType.equals("upload")
            ? "上传任务已同步 · 可离页后回来刷新"
            : "已连接 · 输入草稿仅保存在本机");
    }

    // Drops the pending request once the server history lists it.
    private void checkPendingUpload() {
        JSONObject pending = loadCached("audio:upload:pending");
        if (!pending.has("id")) {
            return;
        }
        JSONArray rows = arrayOrEmpty(historyJson, "rows");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            JSONArray ids = arrayOrEmpty(row, "clientRequestIds");
            if (pending.optString("id").equals(
                row.optString("clientRequestId"))) {
                clearCached("audio:upload:pending");
                return;
            }
            for (int item = 0; item < ids.length(); item++) {
                if (pending.optString("id").equals(ids.optString(item))) {
                    clearCached("audio:upload:pending");
                    return;
                }
            }
        }
    }

    /**
     * Every widget reference is nulled before rebuilding, so saveDraft and updateUploadButton skip
     * widgets that the current variant does not draw. The action button sits in statusBar rather
     * than formLayout, so it must be removed separately or each rebuild would add another one.
     */
    private void rebuildPage() {
        formLayout.removeAllViews();
        if (actionButton != null) {
            statusBar.removeView(actionButton);
        }
        actionButton = null;
        inputText = speedInput = null;
        modelSpinner = voiceSpinner = modeSpinner = null;
        transcriptText = null;
        addPageHeader(taskType.equals("speech") ? "文字配音"
                : taskType.equals("transcript") ? "音频转文字" : "上传音乐参考",
            taskType.equals("upload") ? "上传到官网音乐账号；原任务与网站同步。"
                : "免费测试 · 不扣积分。重要成果请保存到手机。",
            "返回音乐工作台", onDone);
        if (taskType.equals("speech")) {
            buildSpeechPage();
        } else if (taskType.equals("transcript")) {
            buildTranscriptPage();
        } else {
            buildUploadPage();
        }
        addButton("停止试听", false, this::stopPreview);
        addButton("清除本机音频副本", false, this::confirmClear);
        addButton(taskType.equals("upload")
                ? "刷新原上传任务" : "重新连接语音服务", false,
            this::reloadRemote);
    }

    /**
     * Restores input, model, voice and speed from the draft. Speed defaults to "1" when none was
     * saved.
     */
    private void buildSpeechPage() {
        inputText = addTextField("朗读文本", draftJson.optString("input"), 6);
        // The 4096-character cap matches the counter text shown below the field.
        inputText.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(4096)
        });
        countText = theme.createText(inputText.length() + " / 4096 字符",
            13, theme.hintColor);
        theme.addSpaced(formLayout, countText);
        // Only catalog models with kind "tts" are offered here. buildSpinner preselects the
        // draft's model id when it is still in the list.
        modelSpinner = buildSpinner("配音模型",
            filterModels("tts"), draftJson.optString("model"));
        voiceSpinner = buildSpinner("音色", arrayOrEmpty(catalogJson, "voices"),
            draftJson.optString("voice"));
        speedInput = addTextField("语速（0.25—4，1为正常）",
            draftJson.optString("speed", "1"), 1);
        speedInput.setInputType(InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addChangeListener(inputText, this::updateCharCount);
        addChangeListener(speedInput, this::saveDraft);
        bindSpinner(modelSpinner);
        bindSpinner(voiceSpinner);
        actionButton = theme.createButton("生成配音 · 免费", true);
        // Generation stays disabled until the catalog provides at least one model and one voice.
        actionButton.setEnabled(modelSpinner.getCount() > 0
            && voiceSpinner.getCount() > 0);
        actionButton.setOnClickListener(this::onGenerateClick);
        theme.addSpaced(statusBar, actionButton);
        // A previous result is shown only while its cached entry still names a file. Clearing
        // local copies removes that entry.
        JSONObject result = loadCached("audio:speech:result");
        if (result.has("file")) {
            theme.addSpaced(formLayout, theme.createTitle("上次配音成果"));
            addSampleActions(result.optString("file"), "配音成果.wav");
        }
    }

    /**
     * The draft is saved before validation, so rejected input still survives a rebuild.
     */
    private void generateSpeech() {
        if (busy) {
            statusText.setText("正在生成，请稍候；当前输入仍保留。");
            return;
        }
        saveDraft();
        double speed;
        // Unparsable text becomes 0, which then fails the range check. For example, "abc" gives 0
        // and "Infinity" is above 4, so both are rejected.
        try {
            speed = Double.parseDouble(speedInput.getText().toString());
        } catch (Exception ignored) {
            speed = 0;
        }
        // The isNaN test is needed because the text "NaN" parses to NaN, and every comparison with
        // NaN is false, so the range checks alone would let it through.
        if (inputText.getText().toString().trim().isEmpty()
            || speed < 0.25 || speed > 4 || Double.isNaN(speed)
            || selectedValue(modelSpinner).isEmpty()
            || selectedValue(voiceSpinner).isEmpty()) {
            statusText.setText("请输入朗读文本、选择音色，语速为0.25—4。");
            return;
        }
        JSONObject body = buildJson(
            "input", inputText.getText().toString(),
            "model", selectedValue(modelSpinner),
            "voice", selectedValue(voiceSpinner),
            "speed", speed, "response_format", "wav");
        startLoad("正在生成配音，可继续编辑草稿；完成后请保存音频…",
            () -> synthesizeRemote(body), this::onSpeechReady);
    }

    /**
     * Streams the generated audio into a new "speech-<uuid>.wav" file. The file is deleted on any
     * failure, including the user leaving the page before the response finished, so no partial
     * file remains.
     */
    private JSONObject synthesizeRemote(JSONObject body)
        throws IOException, NoSuchAlgorithmException {
        File file = localAudioFile("speech-" + UUID.randomUUID() + ".wav");
        try {
            ApiRequests.synthesizeSpeech(config, body,
                new FileOutputStream(file),
                sessionToken);
            if (!isActive()) {
                throw new IOException("已离开配音页面");
            }
            return buildJson("file", file.getName());
        } catch (Exception error) {
            file.delete();
            throw error;
        }
    }

    /**
     * The new result is cached before the old file is deleted. If the delete fails, the cache
     * still points at a valid file.
     */
    private void onSpeechReady(JSONObject result) {
        JSONObject previous = loadCached("audio:speech:result");
        saveCached("audio:speech:result", result);
        if (!previous.optString("file").isEmpty()) {
            try {
                localAudioFile(previous.optString("file")).delete();
            } catch (Exception ignored) {
                // Best-effort removal of the previous local copy.
            }
        }
        rebuildPage();
        statusText.setText("配音完成 · 已保存在本机，可试听或保存到手机。");
    }

    /**
     * Transcription accepts only catalog models of kind "stt". The start button needs both a
     * stored source file and at least one model.
     */
    private void buildTranscriptPage() {
        buildSourceSection();
        theme.addSpaced(formLayout, theme.createText(
            "支持WAV / MP3 / FLAC / OGG，最长10分钟。", 13, theme.hintColor));
        modelSpinner = buildSpinner("转写模型", filterModels("stt"),
            draftJson.optString("model"));
        bindSpinner(modelSpinner);
        actionButton = theme.createButton("开始转写 · 免费", true);
        actionButton.setEnabled(!draftJson.optString("file").isEmpty()
            && modelSpinner.getCount() > 0);
        actionButton.setOnClickListener(this::onTranscribeClick);
        theme.addSpaced(statusBar, actionButton);
        // The result field is itself the editable transcript. Every edit is written back to
        // "audio:transcript:result" through saveTranscriptDraft.
        transcriptText = addTextField("转写结果 · 可校对修改",
            loadCached("audio:transcript:result").optString("text"), 8);
        transcriptText.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(262144)
        });
        addChangeListener(transcriptText, this::saveTranscriptDraft);
        addButton("复制文字", false, this::copyTranscript);
        addButton("保存TXT到手机", false, this::saveTxt);
    }

    /**
     * Returns silently while another load runs. The field's text is captured before the request so
     * onTranscribed can tell whether the user edited during the wait.
     */
    private void transcribe() {
        if (busy) {
            return;
        }
        saveDraft();
        String model = selectedValue(modelSpinner);
        String fileName = draftJson.optString("file");
        if (model.isEmpty() || fileName.isEmpty()) {
            statusText.setText("请先选择音频与转写模型");
            return;
        }
        String current = transcriptText.getText().toString();
        startLoad("正在转写音频，请稍候；原有结果仍保留…",
            () -> transcribeRemote(model, fileName),
            result -> onTranscribed(current, result));
    }

    private JSONObject transcribeRemote(String model, String fileName)
        throws IOException, NoSuchAlgorithmException {
        return ApiRequests.transcribe(config, model,
            new FileInputStream(localAudioFile(fileName)), sessionToken);
    }

    /**
     * If the field no longer equals the captured text, the user's edit wins. The new text goes to
     * "audio:transcript:previous", and a button lets them view and optionally adopt it. Otherwise
     * the new text replaces the field and the cached result. An empty text gets the "no speech
     * recognised" status.
     */
    private void onTranscribed(String current, JSONObject result)
        throws JSONException {
        String text = result.getString("text");
        if (!transcriptText.getText().toString().equals(current)) {
            saveCached("audio:transcript:previous", buildJson("text", text));
            addButton("查看新转写结果", false,
                () -> showNewTranscript(text));
            statusText.setText("转写完成 · 你刚才的改稿已保留，可查看并选择新结果。");
        } else {
            saveCached("audio:transcript:result", buildJson("text", text));
            transcriptText.setText(text);
            statusText.setText(text.isEmpty()
                ? "未识别到语音，请检查所选音频；本次未扣积分。"
                : "转写完成 · 可校对、复制或保存TXT。");
        }
    }

    private void showNewTranscript(String text) {
        new AlertDialog.Builder(activity)
            .setTitle("新转写结果（当前改稿保留）")
            .setMessage(text)
            .setPositiveButton("采用新结果",
                (dialog, which) -> transcriptText.setText(text))
            .setNegativeButton("保留当前稿", null)
            .show();
    }

    private void saveTranscriptDraft() {
        saveCached("audio:transcript:result",
            buildJson("text", transcriptText.getText().toString()));
    }

    private void copyTranscript() {
        ClipboardManager clipboard = (ClipboardManager)
            activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(
            "转写结果", transcriptText.getText()));
        statusText.setText("转写文字已复制");
    }

    /**
     * The text is copied into transcriptDraft now because the actual write happens later, after
     * the user picks a location.
     */
    private void saveTxt() {
        transcriptDraft = transcriptText.getText().toString();
        if (transcriptDraft.isEmpty()) {
            statusText.setText("请先转写或输入需要保存的文字");
            return;
        }
        createDocument(CREATE_TEXT, "text/plain", "KESTREL-转写结果.txt");
    }

    /**
     * The mode comes from the pending request first, then the draft, then "ordinary". A retry
     * therefore shows the mode it was first submitted with.
     */
    private void buildUploadPage() {
        buildSourceSection();
        JSONObject pending = loadCached("audio:upload:pending");
        String savedMode = pending.optString("mode",
            draftJson.optString("mode", "ordinary"));
        modeSpinner = addChoiceRow("上传方式",
            new String[]{"ordinary", "enhanced"}, savedMode);
        bindSpinner(modeSpinner);
        // The displayed price falls back to 50 when the status response has no price.
        theme.addSpaced(formLayout, theme.createText(
            "普通上传免费，原音频直传。强化上传 "
                + healthJson.optInt("price", 50)
                + " 积分/次，变速上传并恢复时长；成功后5天内同一音频复用不重复扣费。",
            14, theme.hintColor));
        if (pending.has("id")) {
            theme.addSpaced(formLayout, theme.createText(
                "原提交待核对：" + pending.optString("id")
                    + "。先刷新任务；明确重试沿用原编号和文件。",
                13, theme.hintColor));
        }
        actionButton = theme.createButton("上传", true);
        actionButton.setOnClickListener(this::onUploadClick);
        theme.addSpaced(statusBar, actionButton);
        updateUploadButton();
        theme.addSpaced(formLayout, theme.createTitle("上传任务与结果"));
        JSONArray rows = arrayOrEmpty(historyJson, "rows");
        if (rows.length() == 0) {
            theme.addSpaced(formLayout, theme.createText(
                "暂无上传记录，网站受理的任务也会同步显示在这里。", 14,
                theme.hintColor));
        }
        // Each history row shows its job id, stage and percentage only while processing, and the
        // charge. The charge uses "charged" and falls back to "price". Any refund and the error
        // text follow. Extra buttons depend on the row's status, mode and the server's
        // canCancel/canRecover flags.
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            String jobId = row.optString("jobId");
            String mode = row.optString("mode");
            String status = row.optString("status");
            theme.addSpaced(formLayout, theme.createTitle(
                (mode.equals("ordinary") ? "普通上传" : "强化上传")
                    + " · " + statusLabel(status)));
            theme.addSpaced(formLayout, theme.createText(
                jobId + "\n"
                    + (status.equals("processing") ? row.optString("stage")
                    + " · " + row.optInt("progress") + "%\n" : "")
                    + "费用 " + row.optInt("charged", row.optInt("price"))
                    + " 积分"
                    + (row.optInt("refunded") > 0
                    ? " · 已退款 " + row.optInt("refunded") : "")
                    + "\n" + row.optString("error"),
                13, status.equals("processing")
                    ? theme.accentColor : theme.hintColor));
            if (status.equals("completed") && mode.equals("ordinary")) {
                theme.addSpaced(formLayout, theme.createText(
                    "原音频已上传到官网账号，本次不扣积分。",
                    14, theme.textColor));
            }
            if (status.equals("completed") && mode.equals("enhanced")) {
                addButton("读取并试听处理结果", false,
                    () -> loadEnhancedResult(jobId));
            }
            if (row.optBoolean("canCancel")) {
                addButton("取消原任务并退款", false,
                    () -> confirmCancelJob(jobId));
            }
            if (row.optBoolean("canRecover")) {
                addButton("重新读取原结果", false,
                    () -> recoverJob(jobId));
            }
        }
        JSONObject result = loadCached("audio:upload:result");
        if (result.has("file")) {
            theme.addSpaced(formLayout, theme.createTitle("已读取的强化上传成果"));
            addSampleActions(result.optString("file"), "强化上传成果.mp3");
        }
    }

    /**
     * Returns early when called before the button or mode spinner exists, for example from a
     * spinner callback during rebuild.
     */
    private void updateUploadButton() {
        if (actionButton == null || modeSpinner == null) {
            return;
        }
        String mode = selectedValue(modeSpinner);
        // Enhanced mode needs a positive price from the status response, and here the
        // missing-price default is 0, not 50. Until that price arrives, enhanced stays disabled
        // even though its label shows 50.
        boolean ready = !draftJson.optString("file").isEmpty()
            && (!mode.equals("enhanced") || healthJson.optInt("price") > 0);
        actionButton.setEnabled(ready);
        // A stored pending id turns the button into an explicit retry of that same request,
        // whatever mode is selected.
        actionButton.setText(loadCached("audio:upload:pending").has("id")
            ? "明确重试原提交" : mode.equals("ordinary")
            ? "普通上传 · 免费"
            : "强化上传 · " + healthJson.optInt("price", 50) + " 积分");
    }

    /**
     * Only shows the confirmation dialog. The actual submit starts from the dialog's positive
     * button through onConfirmUpload.
     */
    private void confirmUpload() {
        if (busy) {
            return;
        }
        saveDraft();
        String mode = selectedValue(modeSpinner);
        JSONObject pending = loadCached("audio:upload:pending");
        // A pending request may only be retried with the same mode and file.
        if (pending.has("id")
            && (!mode.equals(pending.optString("mode"))
            || !draftJson.optString("sha256").equals(pending.optString("sha256")))) {
            statusText.setText("请保持原上传方式和同一文件，先刷新核对原任务。");
            return;
        }
        // Without a picked file there is nothing to confirm, so it returns without a message.
        if (draftJson.optString("file").isEmpty()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(pending.has("id") ? "确认核对原上传" : "确认音乐上传");
        String message = mode.equals("ordinary")
            ? "普通上传免费，将原音频上传到官网账号。"
            : "强化上传按当前价格 " + healthJson.optInt("price")
                + " 积分/次；成功后5天内同一音频复用不重复扣费。响应待核对时不会自动重提。";
        builder.setMessage(message)
            .setPositiveButton("确认上传", this::onConfirmUpload)
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Re-checks busy and isActive because the dialog may be answered after a load started or the
     * page closed.
     */
    private void submitUpload() {
        if (busy || !isActive()) {
            return;
        }
        // A draft may still name a file that was already deleted, so the file is checked before
        // submitting. A missing file, or a name localAudioFile rejects, leads to the same message.
        try {
            if (!localAudioFile(draftJson.optString("file")).isFile()) {
                throw new IOException();
            }
        } catch (Exception ignored) {
            statusText.setText("本机原文件已清理，请重新选择同一音频后核对原任务。");
            return;
        }
        // A fresh request id is stored before anything is sent. Any retry after an unclear failure
        // then reuses this id, hash and mode. If the store fails, nothing is submitted.
        JSONObject pending = loadCached("audio:upload:pending");
        if (!pending.has("id")) {
            pending = buildJson("id", UUID.randomUUID().toString(),
                "sha256", draftJson.optString("sha256"),
                "mode", selectedValue(modeSpinner));
            if (!saveCached("audio:upload:pending", pending)) {
                return;
            }
        }
        String jobId = pending.optString("id");
        String mode = pending.optString("mode");
        String fileName = draftJson.optString("file");
        // Set just before startLoad so onLoadFailed can tell a submission failure apart from the
        // page's other loads.
        submitting = true;
        startLoad("正在提交原音频，请保留原编号，勿重复购买…",
            () -> uploadSubmit(fileName, jobId, mode),
            this::onSubmitted);
    }

    private JSONObject uploadSubmit(String fileName, String jobId,
                                    String mode)
        throws IOException, NoSuchAlgorithmException, JSONException {
        return ApiRequests.upload(config,
            new FileInputStream(localAudioFile(fileName)),
            jobId, mode, sessionToken);
    }

    /**
     * On success the pending id is always cleared. The returned job is put first in the history,
     * and any older row with the same jobId is dropped. For example, rows A,B plus result B become
     * B,A.
     */
    private void onSubmitted(JSONObject result) {
        submitting = false;
        clearCached("audio:upload:pending");
        JSONArray rows = new JSONArray().put(result);
        JSONArray old = arrayOrEmpty(historyJson, "rows");
        for (int index = 0; index < old.length(); index++) {
            JSONObject row = old.optJSONObject(index);
            if (!row.optString("jobId").equals(result.optString("jobId"))) {
                rows.put(row);
            }
        }
        historyJson = buildJson("rows", rows);
        saveCached("audio:upload:history", historyJson);
        rebuildPage();
        statusText.setText(result.optBoolean("reused")
            ? "已复用原任务，新增费用0积分。"
            : "上传已受理 · 可切换页面，回来刷新原任务。");
    }

    private void loadEnhancedResult(String jobId) {
        loadUploadResult(jobId);
    }

    /**
     * Asks for confirmation before posting the cancel action. Keeping the task simply closes the
     * dialog.
     */
    private void confirmCancelJob(String jobId) {
        new AlertDialog.Builder(activity)
            .setMessage("仅按后台允许的条件取消此原任务并退款。")
            .setPositiveButton("确认取消",
                (dialog, which) -> runJobAction(jobId, "cancel"))
            .setNegativeButton("保留任务", null)
            .show();
    }

    private void recoverJob(String jobId) {
        runJobAction(jobId, "recover");
    }

    private void runJobAction(String jobId, String action) {
        startLoad("正在核对原上传任务…",
            () -> postJobAction(jobId, action),
            this::onVerified);
    }

    /**
     * Posts an empty JSON body to "/api/music-workshop/jobs/<jobId>/<action>", with action
     * "cancel" or "recover".
     */
    private JSONObject postJobAction(String jobId, String action)
        throws IOException, JSONException {
        return postRequest("/api/music-workshop/jobs/" + jobId
                + "/" + action, buildJson());
    }

    /**
     * The action's response is not used directly. The whole status and history are fetched again
     * so the rows match the server.
     */
    private void onVerified(JSONObject result) {
        reloadRemote();
    }

    /**
     * Shared by the transcript and upload variants. It shows the stored display name, or the 50 MB
     * hint when none was picked.
     */
    private void buildSourceSection() {
        addButton("选择本地音频", false, this::pickAudioFile);
        theme.addSpaced(formLayout, theme.createText(
            draftJson.optString("filename",
                "尚未选择音频 · 最多50MB"), 14, theme.textColor));
        if (!draftJson.optString("file").isEmpty()) {
            addButton("试听所选音频", false, this::previewSelected);
        }
    }

    /**
     * Opens the system document picker for any audio type. The result comes back with request code
     * PICK_AUDIO.
     */
    private void pickAudioFile() {
        if (busy) {
            statusText.setText("正在处理，请等待当前响应。");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, PICK_AUDIO);
    }

    /**
     * Ignores the result if the page closed, nothing was chosen, or another load is running.
     */
    void onAudioPicked(Intent data) {
        if (!isActive() || data == null || data.getData() == null || busy) {
            return;
        }
        Uri uri = data.getData();
        startLoad("正在检查并保留本机音频…", () -> readPickedAudio(uri),
            this::onPickedAudio);
    }

    /**
     * Runs as a work step. It picks a display name, checks size and extension, copies the stream
     * into a new "source-<uuid>.audio" file while hashing it, checks duration for transcripts, and
     * returns the fields onPickedAudio copies into the draft.
     */
    private JSONObject readPickedAudio(Uri uri)
        throws IOException, NoSuchAlgorithmException {
        // The Uri's last path segment is only a fallback. A non-null DISPLAY_NAME from the
        // provider replaces it.
        String name = uri.getLastPathSegment() == null
            ? "所选音频" : uri.getLastPathSegment();
        try (Cursor cursor = activity.getContentResolver().query(uri,
            new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
            null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    name = cursor.getString(0);
                }
                // The provider's SIZE column lets an oversized file be refused before copying. The
                // limit is 50 × 1024 × 1024 = 52,428,800 bytes.
                if (!cursor.isNull(1)
                    && cursor.getLong(1) > 50L * 1024 * 1024) {
                    throw new TaskApiClient.HttpStatusException(
                        413, "音频超过50MB，请重新选择");
                }
            }
        }
        // The extension test uses the display name lower-cased with the US locale, so "Talk.MP3"
        // passes and "talk.m4a" does not. This check applies to transcription only.
        if (taskType.equals("transcript")
            && !name.toLowerCase(Locale.US)
            .matches(".*\\.(wav|mp3|flac|ogg)")) {
            throw new TaskApiClient.HttpStatusException(
                400, "转写请选择WAV、MP3、FLAC或OGG文件");
        }
        File destination = localAudioFile(
            "source-" + UUID.randomUUID() + ".audio");
        long bytes = 0;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input =
                 activity.getContentResolver().openInputStream(uri);
             OutputStream output =
                 new FileOutputStream(destination)) {
            byte[] buffer = new byte[65536];
            int length;
            // The byte count is checked again while copying, because SIZE can be missing or wrong.
            // The session token is checked per 64 KB chunk, so an account switch stops the copy
            // partway.
            while ((length = input.read(buffer)) != -1) {
                if (!SessionStore.isCurrentToken(sessionToken)) {
                    throw new IOException("账户已切换");
                }
                bytes += length;
                if (bytes > 50L * 1024 * 1024) {
                    throw new TaskApiClient.HttpStatusException(
                        413, "音频超过50MB，请重新选择");
                }
                digest.update(buffer, 0, length);
                output.write(buffer, 0, length);
            }
            if (bytes == 0) {
                throw new TaskApiClient.HttpStatusException(
                    400, "请选择有内容的音频文件");
            }
        } catch (Exception error) {
            destination.delete();
            throw error;
        }
        // Duration metadata is in milliseconds, so 600000 is ten minutes. Missing metadata, a
        // non-number, or a longer file all go through the catch. The catch deletes the copy and
        // replaces even the specific 400 above with its generic message.
        if (taskType.equals("transcript")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(destination.getAbsolutePath());
                String value = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (value == null
                    || Double.parseDouble(value) > 600000) {
                    throw new TaskApiClient.HttpStatusException(
                        400, "音频须为10分钟以内的有效音频");
                }
            } catch (Exception error) {
                destination.delete();
                throw new TaskApiClient.HttpStatusException(
                    400, "请检查音频格式与时长，最长10分钟");
            } finally {
                retriever.release();
            }
        }
        // Masking with 0xff turns each signed byte into its unsigned value, so a byte of -1 prints
        // as "ff". The digest becomes 64 lowercase hex characters.
        StringBuilder sha256 = new StringBuilder();
        for (byte value : digest.digest()) {
            sha256.append(String.format(
                Locale.US, "%02x", value & 0xff));
        }
        return buildJson("file", destination.getName(),
            "filename", name, "bytes", bytes,
            "sha256", sha256.toString());
    }

    /**
     * For uploads with a pending request, only the same file is accepted. A copy whose hash
     * differs is deleted at once, so the pending id is never sent with different bytes.
     */
    private void onPickedAudio(JSONObject result)
        throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject pending = loadCached("audio:upload:pending");
        if (taskType.equals("upload") && pending.has("id")
            && !pending.optString("sha256").equals(
            result.optString("sha256"))) {
            localAudioFile(result.getString("file")).delete();
            statusText.setText("原提交仍待核对，请选择同一原文件或先刷新任务。");
            return;
        }
        // The draft is updated and saved before the replaced copy is deleted. A failed delete
        // leaves an orphan file, not a draft pointing at a missing file.
        String previous = draftJson.optString("file");
        for (String key : new String[]{"file", "filename", "bytes", "sha256"}) {
            draftJson.put(key, result.get(key));
        }
        saveCached("audio:" + taskType + ":draft", draftJson);
        if (!previous.isEmpty()) {
            try {
                localAudioFile(previous).delete();
            } catch (Exception ignored) {
                // Best-effort removal of the replaced local copy.
            }
        }
        rebuildPage();
        statusText.setText("音频已保留在本机，请确认后提交。");
    }

    private void previewSelected() {
        playLocalAudio(draftJson.optString("file"));
    }

    private void loadUploadResult(String jobId) {
        startLoad("正在读取原上传成果…",
            () -> downloadJobResult(jobId),
            this::onUploadResult);
    }

    /**
     * Same ordering as onSpeechReady: cache the new file, then delete the previous one. Playback
     * starts right after the rebuild.
     */
    private void onUploadResult(JSONObject result) {
        JSONObject previous = loadCached("audio:upload:result");
        saveCached("audio:upload:result", result);
        if (!previous.optString("file").isEmpty()) {
            try {
                localAudioFile(previous.optString("file")).delete();
            } catch (Exception ignored) {
                // Best-effort removal of the previous local copy.
            }
        }
        rebuildPage();
        statusText.setText("成果已读入，可试听并保存到手机。");
        playLocalAudio(result.optString("file"));
    }

    /**
     * Downloads the job's processed audio into a new "upload-<uuid>.audio" file. The file is
     * deleted on failure or when the page closed during the download.
     */
    private JSONObject downloadJobResult(String jobId)
        throws IOException, NoSuchAlgorithmException {
        File file = localAudioFile("upload-" + UUID.randomUUID() + ".audio");
        try {
            ApiRequests.fetchJobResult(config, jobId,
                new FileOutputStream(file), sessionToken);
            if (!isActive()) {
                throw new IOException("已离开音频页面");
            }
            return buildJson("file", file.getName());
        } catch (Exception error) {
            file.delete();
            throw error;
        }
    }

    private void playSample(String fileName) {
        playLocalAudio(fileName);
    }

    /**
     * Any earlier player is released first, so only one preview plays at a time. Preparation is
     * asynchronous, and playback starts in onPrepared. A missing or rejected file lands in the
     * catch with a message.
     */
    private void playLocalAudio(String fileName) {
        try {
            File file = localAudioFile(fileName);
            if (!file.isFile()) {
                throw new IOException();
            }
            releasePlayer();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.setOnPreparedListener(this::onPrepared);
            mediaPlayer.setOnCompletionListener(this::onCompletion);
            mediaPlayer.setOnErrorListener(this::onPlayError);
            mediaPlayer.prepareAsync();
            statusText.setText("正在试听音频");
        } catch (Exception error) {
            statusText.setText("音频暂未读入，请重新选择或刷新原成果。");
        }
    }

    /**
     * Playback starts only if the page is still active and autoRefresh is set when preparation
     * ends. Otherwise the player is released without playing.
     */
    private void onPrepared(MediaPlayer player) {
        if (isActive() && autoRefresh) {
            player.start();
        } else {
            releasePlayer();
        }
    }

    private void onCompletion(MediaPlayer player) {
        releasePlayer();
        statusText.setText("试听结束");
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener.
     */
    private boolean onPlayError(MediaPlayer player, int what, int extra) {
        releasePlayer();
        statusText.setText("试听未完成，请保存后使用系统播放器");
        return true;
    }

    private void stopPreview() {
        releasePlayer();
        statusText.setText("已停止试听");
    }

    /**
     * Nulling the field after release keeps later calls harmless, since each path checks for null
     * first.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception ignored) {
                // Release failures are ignored.
            }
            mediaPlayer = null;
        }
    }

    /**
     * While an upload is pending, the source copy is needed for the retry with the same hash, so
     * clearing is refused.
     */
    private void confirmClear() {
        if (loadCached("audio:upload:pending").has("id")
            && taskType.equals("upload")) {
            statusText.setText("原上传仍待核对，请先刷新原任务。");
            return;
        }
        new AlertDialog.Builder(activity)
            .setMessage("只清除此功能保存在手机内的源音频和上次音频副本，"
                + "云端原任务与已导出文件保持。")
            .setPositiveButton("清除副本",
                this::clearLocalCopies)
            .setNegativeButton("保留", null)
            .show();
    }

    /**
     * Deletes the file named in the draft and in "audio:<taskType>:result", then drops the file
     * fields from the draft. The transcript's result entry holds text, not a file, so it is kept.
     * For the other variants the result entry is removed so its actions disappear.
     */
    private void clearLocalCopies(DialogInterface dialog, int which) {
        releasePlayer();
        for (JSONObject state : new JSONObject[]{draftJson,
            loadCached("audio:" + taskType + ":result")}) {
            try {
                if (state.has("file")) {
                    localAudioFile(state.optString("file")).delete();
                }
            } catch (Exception ignored) {
                // Best-effort removal of local copies.
            }
        }
        for (String key : new String[]{"file", "filename", "sha256", "bytes"}) {
            draftJson.remove(key);
        }
        saveCached("audio:" + taskType + ":draft", draftJson);
        if (!taskType.equals("transcript")) {
            clearCached("audio:" + taskType + ":result");
        }
        rebuildPage();
        statusText.setText("本机音频副本已清除，文字草稿和云端原任务保留。");
    }

    @Override
    void onLoadFailed(Exception error) {
        if (submitting && error instanceof TaskApiClient.HttpStatusException) {
            int status = ((TaskApiClient.HttpStatusException) error).statusCode;
            // Client errors other than timeout and conflict drop the pending request.
            if (status >= 400 && status < 500 && status != 408 && status != 409) {
                clearCached("audio:upload:pending");
            }
        }
        submitting = false;
    }

    @Override
    void refresh() {
        if (!taskType.equals("upload")) {
            return;
        }
        boolean active = loadCached("audio:upload:pending").has("id");
        JSONArray rows = arrayOrEmpty(historyJson, "rows");
        for (int index = 0; index < rows.length(); index++) {
            if (Arrays.asList("processing", "waiting_login")
                .contains(rows.optJSONObject(index).optString("status"))) {
                active = true;
            }
        }
        if (active) {
            reloadRemote();
        }
    }

    @Override
    void cancelScheduledRefresh() {
        super.cancelScheduledRefresh();
        releasePlayer();
    }

    @Override
    void shutdown() {
        releasePlayer();
        super.shutdown();
    }

    /**
     * Each keystroke also saves the draft, so the text survives any rebuild.
     */
    private void updateCharCount() {
        saveDraft();
        countText.setText(inputText.length() + " / 4096 字符");
    }

    /**
     * Each field is saved only if its widget exists on the current variant. Fields from an earlier
     * save stay in the draft untouched.
     */
    private void saveDraft() {
        try {
            if (inputText != null) {
                draftJson.put("input", inputText.getText().toString());
            }
            if (speedInput != null) {
                draftJson.put("speed", speedInput.getText().toString());
            }
            if (modelSpinner != null) {
                draftJson.put("model", selectedValue(modelSpinner));
            }
            if (voiceSpinner != null) {
                draftJson.put("voice", selectedValue(voiceSpinner));
            }
            if (modeSpinner != null) {
                draftJson.put("mode", selectedValue(modeSpinner));
            }
        } catch (Exception ignored) {
            // Draft fields are saved best-effort.
        }
        saveCached("audio:" + taskType + ":draft", draftJson);
    }

    /**
     * Keeps catalog models whose "kind" equals the given value, either "tts" or "stt", in catalog
     * order.
     */
    private JSONArray filterModels(String kind) {
        JSONArray result = new JSONArray();
        JSONArray models = arrayOrEmpty(catalogJson, "models");
        for (int index = 0; index < models.length(); index++) {
            JSONObject model = models.optJSONObject(index);
            if (kind.equals(model.optString("kind"))) {
                result.put(model);
            }
        }
        return result;
    }

    /**
     * Labels come from each option's "name", falling back to its id. The parallel id array is
     * stored as the spinner's tag. A selectedId not in the list leaves the label empty.
     */
    private Spinner buildSpinner(String label, JSONArray options,
                                 String selectedId) {
        String[] labels = new String[options.length()];
        String[] ids = new String[labels.length];
        String selectedLabel = "";
        for (int index = 0; index < ids.length; index++) {
            JSONObject option = options.optJSONObject(index);
            ids[index] = option.optString("id");
            labels[index] = option.optString("name", ids[index]);
            if (ids[index].equals(selectedId)) {
                selectedLabel = labels[index];
            }
        }
        Spinner spinner = addChoiceRow(label, labels, selectedLabel);
        spinner.setTag(ids);
        return spinner;
    }

    /**
     * Selecting an item saves the draft. On upload pages it also updates the button, whose
     * enablement and label depend on the mode.
     */
    private void bindSpinner(Spinner spinner) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                saveDraft();
                if (taskType.equals("upload")) {
                    updateUploadButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void addSampleActions(String fileName, String saveName) {
        addButton("试听音频", false, () -> playSample(fileName));
        addButton("保存音频到手机", false,
            () -> saveAudioCopy(fileName, saveName));
    }

    /**
     * The MIME type follows the save name: a name ending in "wav" gives audio/wav, and any other,
     * such as the ".mp3" result, gives audio/mpeg.
     */
    private void saveAudioCopy(String fileName, String saveName) {
        try {
            savedFile = localAudioFile(fileName);
            if (!savedFile.isFile()) {
                throw new IOException();
            }
            createDocument(CREATE_AUDIO, saveName.endsWith("wav")
                    ? "audio/wav" : "audio/mpeg",
                "KESTREL-" + saveName);
        } catch (Exception error) {
            statusText.setText("本机音频已清理，请重新制作或读取原成果。");
        }
    }

    private void createDocument(int requestCode, String mimeType,
                                String title) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Values are copied into locals before startLoad, so the work step uses what was set when this
     * save began.
     */
    void onSaveLocationPicked(int requestCode, Uri uri) {
        if (!isActive() || uri == null) {
            return;
        }
        File file = savedFile;
        String text = transcriptDraft;
        startLoad("正在保存到所选位置…",
            () -> writeToUri(uri, requestCode, text, file),
            this::onSaved);
    }

    /**
     * CREATE_TEXT writes the snapshot text as UTF-8. Any other code copies the source file in 64
     * KB chunks. The copy stops if the session token changes mid-copy.
     */
    private JSONObject writeToUri(Uri uri, int requestCode, String text,
                                  File source) throws IOException {
        try (OutputStream output =
                 activity.getContentResolver().openOutputStream(uri)) {
            if (requestCode == CREATE_TEXT) {
                output.write(text.getBytes(StandardCharsets.UTF_8));
            } else {
                if (source == null) {
                    throw new IOException();
                }
                try (InputStream input = new FileInputStream(source)) {
                    byte[] buffer = new byte[65536];
                    int length;
                    while ((length = input.read(buffer)) != -1) {
                        if (!SessionStore.isCurrentToken(sessionToken)) {
                            throw new IOException("账户已切换");
                        }
                        output.write(buffer, 0, length);
                    }
                }
            }
        }
        return buildJson();
    }

    private void onSaved(JSONObject result) {
        statusText.setText("已保存到手机所选位置");
    }

    private void onGenerateClick(View view) {
        generateSpeech();
    }

    private void onTranscribeClick(View view) {
        transcribe();
    }

    private void onUploadClick(View view) {
        confirmUpload();
    }

    private void onConfirmUpload(DialogInterface dialog, int which) {
        submitUpload();
    }

    /**
     * Only names of lowercase letters, a hyphen, then hex digits and hyphens, ending in .wav or
     * .audio, are accepted. "speech-<uuid>.wav" passes, and a name containing "/" or ".." never
     * does.
     */
    private File localAudioFile(String fileName)
        throws IOException, NoSuchAlgorithmException {
        if (!fileName.matches("[a-z]+-[a-f0-9-]+\\.(wav|audio)")) {
            throw new IOException("本机文件已失效，请重新选择");
        }
        return new File(audioCacheDir(), fileName);
    }

    // Per-account directory named from a hash of the storage scope.
    private File audioCacheDir()
        throws IOException, NoSuchAlgorithmException {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
            .digest(storageScope.getBytes(StandardCharsets.UTF_8));
        StringBuilder scope = new StringBuilder();
        for (byte value : bytes) {
            scope.append(String.format(
                Locale.US, "%02x", value & 0xff));
        }
        File directory = new File(activity.getFilesDir(),
            "audio-" + scope.substring(0, 32));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("手机存储暂未就绪");
        }
        return directory;
    }

    /**
     * Any status not listed, such as "waiting_login", gets the default "to be checked" label.
     */
    private String statusLabel(String status) {
        switch (status) {
            case "completed": return "已完成";
            case "failed": return "未完成";
            case "processing": return "执行中";
            case "expired": return "文件已到期";
            case "cancelled": return "已取消";
            default: return "待核对";
        }
    }
}
