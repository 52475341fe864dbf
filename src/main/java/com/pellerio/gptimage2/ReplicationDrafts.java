/*
 * Keeps one replication draft per 11-digit phone key as JSON in SharedPreferences, and stores its
 * reference media as files in a directory per phone and per draft id. createDraft or
 * importContinuation writes a draft, applyPromptResult or markPromptFailed record the prompt step,
 * startVideoRequest assigns a video request id, and updateVideoPhase follows the remote video
 * status. Each update reloads the whole draft, changes it and writes it back under the class lock.
 * Results whose attempt or request id no longer matches are dropped. init must run first, since
 * prefs and draftsDir are only set there.
 */
package com.pellerio.gptimage2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ReplicationDrafts {
    private static SharedPreferences prefs;
    private static File draftsDir;

    /**
     * The phone argument is used as the preference key, so it must be the 11-digit key the draft
     * was saved under, or saveDraft throws. A result whose draftId differs from the stored id
     * belongs to a replaced draft and is ignored.
     */
    static synchronized void applyPromptResult(String phone, String draftId, String remoteId, String prompt) throws IOException, JSONException {
        JSONObject d = loadDraft(phone);
        if (!draftId.equals(d.optString("id"))) return;
        // A blank prompt is reported as still syncing rather than stored, so the phase is left as
        // it was and the caller can retry.
        if (prompt == null || prompt.trim().isEmpty()) throw new IOException("提示词结果正在同步");
        d.put("prompt", prompt).put("promptTaskId", remoteId);
        d.put("phase", DraftPhases.normalizePhase(d.optString("phase")));
        saveDraft(phone, d);
    }

    static synchronized String startVideoRequest(String phone, JSONObject videoSettings) throws IOException, JSONException {
        JSONObject d = loadDraft(phone);
        if (d.optString("prompt").trim().isEmpty()) throw new IOException("请先完成复刻准备");
        // A fresh id is generated on every call but used only in prompt_ready or video_failed. In
        // video_pending with an id on file, the same id comes back, so a repeated submit reuses
        // it. Any other phase throws IllegalStateException.
        String requestId = DraftPhases.pickVideoRequestId(d.optString("phase"), d.optString("videoRequestId"), TaskOutbox.newRequestId("replicate-video"));
        // The draft is rewritten only for a new id, and the old videoTaskId is cleared so the
        // previous task is no longer tracked.
        if (!requestId.equals(d.optString("videoRequestId"))) {
            d.remove("videoTaskId");
            d.put("videoRequestId", requestId).put("videoSettings", videoSettings).put("phase", "video_pending");
            saveDraft(phone, d);
        }
        return requestId;
    }

    static JSONObject createDraft(String phone, String draftId, JSONObject settings, List<ImageBytes> images, List<ImageBytes> videos, List<ImageBytes> audios) throws IOException, JSONException {
        if (!phone.matches("[0-9]{11}") || !draftId.matches("[a-zA-Z0-9_-]{1,128}")) throw new IOException("复刻记录编号无效");
        File dir = new File(new File(draftsDir, phone), draftId);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("参考素材保存失败");
        JSONArray refs = new JSONArray();
        for (ImageBytes image : images) writeReference(dir, refs, "image", image.bytes, image.mimeType, image.fileName);
        for (ImageBytes video : videos) writeReference(dir, refs, "video", video.bytes, video.mimeType, video.fileName);
        for (ImageBytes audio : audios) writeReference(dir, refs, "audio", audio.bytes, audio.mimeType, audio.fileName);
        // Saving under the phone key replaces any earlier draft for that phone, while each draftId
        // keeps its own directory of reference files.
        JSONObject draft = new JSONObject().put("id", draftId).put("phase", "prompt_pending").put("settings", settings).put("refs", refs).put("createdAt", System.currentTimeMillis());
        saveDraft(phone, draft);
        return draft;
    }

    static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("yunshu_replication_v2", Context.MODE_PRIVATE);
        draftsDir = new File(context.getFilesDir(), "replication-drafts");
    }

    /**
     * A missing key yields an empty object, so optString("id") is empty when no draft exists.
     */
    static synchronized JSONObject loadDraft(String phone) throws JSONException {
        return new JSONObject(prefs.getString(phone, "{}"));
    }

    static synchronized void markPromptFailed(String phone, String draftId) throws IOException, JSONException {
        JSONObject d = loadDraft(phone);
        if (!draftId.equals(d.optString("id"))) return;
        d.put("phase", "prompt_failed");
        saveDraft(phone, d);
    }

    static synchronized void importContinuation(String phone, JSONObject task, String prompt) throws IOException, JSONException {
        // Runs only when the phone has no draft yet, so an imported task never overwrites one.
        if (!loadDraft(phone).optString("id").isEmpty()) return;
        JSONObject meta = task.optJSONObject("metadata");
        JSONObject continuation = meta == null ? null : meta.optJSONObject("continuation");
        if (continuation == null) return;
        // Missing continuation fields fall back to 9:16, 720P and 15 seconds.
        JSONObject settings = new JSONObject().put("notes", "").put("model", continuation.optString("model")).put("aspect", continuation.optString("aspect_ratio", "9:16")).put("resolution", continuation.optString("resolution", "720P")).put("duration", continuation.optInt("duration_seconds", 15));
        saveDraft(phone, new JSONObject().put("id", task.optString("requestId")).put("promptTaskId", task.optString("taskId")).put("phase", "prompt_ready").put("prompt", prompt).put("settings", settings).put("legacyPayload", continuation).put("refs", new JSONArray()));
    }

    static byte[] readReferenceBytes(JSONObject ref) throws IOException, JSONException {
        File source = new File(ref.getString("path"));
        // Canonical paths resolve ".." and links, and the added separator stops a sibling
        // directory that only shares the name prefix from passing.
        if (!source.getCanonicalPath().startsWith(draftsDir.getCanonicalPath() + File.separator)) throw new IOException("参考素材路径无效");
        try (InputStream in = new FileInputStream(source); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192]; int read;
            while ((read = in.read(chunk)) != -1) out.write(chunk, 0, read);
            return out.toByteArray();
        }
    }

    static synchronized void saveDraft(String phone, JSONObject draft) throws IOException {
        // commit writes synchronously and returns false on failure, which becomes an IOException.
        if (!phone.matches("[0-9]{11}") || !prefs.edit().putString(phone, draft.toString()).commit()) throw new IOException("复刻记录保存失败，请检查设备存储");
    }

    static synchronized void updateVideoPhase(String phone, String requestId, String taskId, String status) throws IOException, JSONException {
        JSONObject d = loadDraft(phone);
        if (!requestId.equals(d.optString("videoRequestId"))) return;
        if (!taskId.isEmpty()) d.put("videoTaskId", taskId);
        // completed maps to video_completed, failed or timeout to video_failed, and any other
        // status to video_pending. An empty taskId keeps the stored one.
        d.put("phase", "completed".equals(status) ? "video_completed" : "failed".equals(status) || "timeout".equals(status) ? "video_failed" : "video_pending");
        saveDraft(phone, d);
    }

    static VideoJobParams loadVideoReverseRequest(JSONObject draft, String model, String aspect, String size, String resolution, int duration, String deviceId, String requestId, String scriptPrompt, boolean enableVideoRefs) throws IOException, JSONException {
        List<ImageBytes> images = new ArrayList<>(); List<ImageBytes> videos = new ArrayList<>(); List<ImageBytes> audios = new ArrayList<>();
        JSONArray refs = draft.optJSONArray("refs");
        if (refs != null) for (int i = 0; i < refs.length(); i++) {
            // Every ref is read in full before its kind is checked, so one missing or out-of-tree
            // file fails the whole request.
            JSONObject ref = refs.getJSONObject(i); byte[] bytes = readReferenceBytes(ref);
            // A video goes to videos only when enableVideoRefs is set. Otherwise it lands in
            // audios, as do audio and any other kind.
            if ("image".equals(ref.optString("kind"))) images.add(new ImageBytes(bytes, ref.optString("mime"), ref.optString("name"), ""));
            else if (!"video".equals(ref.optString("kind")) || !enableVideoRefs) audios.add(new ImageBytes(bytes, ref.optString("mime"), ref.optString("name"), ""));
            else videos.add(new ImageBytes(bytes, ref.optString("mime"), ref.optString("name"), ""));
        }
        return new VideoJobParams(scriptPrompt, model, aspect, size, resolution, duration, images, videos, audios, deviceId, requestId, "video_reverse");
    }

    private static void writeReference(File dir, JSONArray target, String kind, byte[] bytes, String mime, String name) throws IOException, JSONException {
        if (bytes.length == 0) return;
        // Files are numbered by the refs written so far, so two images and one audio give 0, 1 and
        // 2.reference. Empty payloads are skipped and take no number.
        File file = new File(dir, target.length() + ".reference");
        AtomicFile af = new AtomicFile(file); FileOutputStream out = af.startWrite();
        // failWrite discards the partial write before the exception is passed on, so no
        // half-written reference is kept.
        try { out.write(bytes); af.finishWrite(out); } catch (Exception e) { af.failWrite(out); throw e; }
        target.put(new JSONObject().put("path", file.getAbsolutePath()).put("kind", kind).put("mime", mime).put("name", name));
    }
}
