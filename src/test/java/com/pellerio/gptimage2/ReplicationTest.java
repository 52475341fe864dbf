/*
 * Tests video replication from the UI down to the draft rules that support it. The UI test picks
 * an image, a video and an audio reference, generates an editable prompt, then submits a video. It
 * checks the request stored in TaskOutbox, the saved MP4 and the refusal of a second run.
 * DraftPhases decides which request id a submit uses in each phase. ReplicationDrafts stores a
 * draft per phone and drops results that belong to other drafts or requests. The last test shows
 * how reference files are numbered, how they become a VideoJobParams, and that paths leaving the
 * draft tree are refused.
 */
package com.pellerio.gptimage2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 15: video replication from picked references, and the draft rules it rests on. */
public class ReplicationTest extends AppTest {
    @Test
    public void replicatesAVideoFromPickedReferences() throws Exception {
        start();
        // The phone returned by signUp is the key for the draft and for the outbox entries.
        String phone = signUp();
        click("视频复刻");
        byte[] look = "look-png-bytes".getBytes(StandardCharsets.UTF_8);
        pickReference("添加参考图片", "content://refs.test/look.png", look);
        pickReference("添加参考视频", "content://refs.test/walk.mp4", "walk-mp4-bytes".getBytes(StandardCharsets.UTF_8));
        pickReference("添加参考音频", "content://refs.test/beat.mp3", "beat-mp3-bytes".getBytes(StandardCharsets.UTF_8));
        fill("复刻说明（画面、节奏、风格）", "雨夜街头慢镜头");
        click("生成复刻提示词");
        EditText prompt = (EditText) find("复刻提示词（生成后可修改）");
        waitUntil("prompt", () -> prompt.getText().toString().contains("雨夜街头慢镜头"));
        assertEquals("prompt_ready", ReplicationDrafts.loadDraft(phone).getString("phase"));
        prompt.setText(prompt.getText() + "，结尾定格");

        click("生成复刻视频");
        waitUntil("video", () -> videoView() != null);
        JSONObject draft = ReplicationDrafts.loadDraft(phone);
        assertEquals("video_completed", draft.getString("phase"));
        // A task id is "gen_" followed by 32 lowercase hex digits.
        assertTrue(draft.getString("videoTaskId").matches("gen_[a-f0-9]{32}"));
        String requestId = draft.getString("videoRequestId");
        // The outbox stores each task by phone and request id, with its endpoint and payload.
        JSONObject body = TaskOutbox.loadTask(phone, requestId).getJSONObject("payload");
        assertTrue(TaskOutbox.loadTask(phone, requestId).getString("endpoint").endsWith("/v1/video/create")); // the video settings, not the form's image ones
        assertEquals("video_reverse", body.getString("feature"));
        assertTrue(body.getString("prompt").endsWith("，结尾定格"));
        assertEquals("720x1280", body.getString("size"));
        assertEquals(1, body.getJSONArray("video_urls").length());
        assertEquals(1, body.getJSONArray("audio_urls").length());
        // Opening the first reference image URL gives back exactly the bytes of the picked image.
        try (InputStream in = new URL(body.getJSONArray("reference_image_urls").getString(0)).openStream()) {
            assertArrayEquals(look, in.readAllBytes());
        }
        File saved = new File(activity.getFilesDir(), requestId + ".mp4");
        // Bytes 4 to 7 of an MP4 file hold the "ftyp" box type, so this confirms video data was
        // saved as <requestId>.mp4.
        assertEquals("ftyp", new String(Files.readAllBytes(saved.toPath()), 4, 4, java.nio.charset.StandardCharsets.US_ASCII));
        assertEquals(Uri.fromFile(saved).toString(), shadowOf(videoView()).getVideoURIString());

        // A finished draft takes no second video: the phase rule refuses it.
        click("生成复刻视频");
        // The refusal appears as a message on screen, not as a new request.
        waitUntil("refusal", () -> texts().contains("已完成的视频可在资产库查看"));
    }

    @Test
    public void phaseRulesPickTheVideoRequestId() throws Exception {
        // Arguments are phase, existing id, new id. A pending video with an id keeps that id, so a
        // repeated submit reuses the same request.
        assertEquals("old", DraftPhases.pickVideoRequestId("video_pending", "old", "new"));
        assertEquals("new", DraftPhases.pickVideoRequestId("prompt_ready", "old", "new"));
        assertEquals("new", DraftPhases.pickVideoRequestId("video_failed", "old", "new"));
        // Each case throws IllegalStateException: pending with no id, a prompt that is pending or
        // failed, and a finished video.
        for (String[] refused : new String[][] {{"video_pending", ""}, {"prompt_pending", ""}, {"prompt_failed", ""}, {"video_completed", "old"}}) {
            try {
                DraftPhases.pickVideoRequestId(refused[0], refused[1], "new");
                fail(refused[0]);
            } catch (IllegalStateException expected) {
            }
        }
        // A failed prompt counts as ready; other phases, such as video_pending, stay as they are.
        assertEquals("prompt_ready", DraftPhases.normalizePhase("prompt_failed"));
        assertEquals("video_pending", DraftPhases.normalizePhase("video_pending"));

        ReplicationDrafts.init(RuntimeEnvironment.getApplication());
        String phone = freshPhone();
        // A new draft has no prompt yet, so starting a video throws IOException.
        ReplicationDrafts.createDraft(phone, "draft-a", new JSONObject(), List.of(), List.of(), List.of());
        try {
            ReplicationDrafts.startVideoRequest(phone, new JSONObject());
            fail("no prompt yet");
        } catch (IOException expected) {
        }
        // The draft id does not match draft-a, so this result is dropped and the prompt stays
        // empty.
        ReplicationDrafts.applyPromptResult(phone, "draft-old", "gen_x", "stale"); // another attempt: dropped
        assertEquals("", ReplicationDrafts.loadDraft(phone).optString("prompt"));
        ReplicationDrafts.markPromptFailed(phone, "draft-a");
        assertEquals("prompt_failed", ReplicationDrafts.loadDraft(phone).getString("phase"));
        // A later result for the matching draft moves prompt_failed to prompt_ready.
        ReplicationDrafts.applyPromptResult(phone, "draft-a", "gen_p", "雨夜");
        assertEquals("prompt_ready", ReplicationDrafts.loadDraft(phone).getString("phase"));

        String first = ReplicationDrafts.startVideoRequest(phone, new JSONObject());
        assertTrue(first.startsWith("replicate-video_"));
        assertEquals(first, ReplicationDrafts.startVideoRequest(phone, new JSONObject())); // repeated submit while pending
        // The request id does not match, so this update is ignored.
        ReplicationDrafts.updateVideoPhase(phone, "replicate-video_other", "gen_z", "completed"); // not this request: dropped
        ReplicationDrafts.updateVideoPhase(phone, first, "gen_v", "running");
        assertEquals("video_pending", ReplicationDrafts.loadDraft(phone).getString("phase"));
        // A timeout marks the video failed, and an empty task id leaves the earlier gen_v in
        // place.
        ReplicationDrafts.updateVideoPhase(phone, first, "", "timeout");
        JSONObject failed = ReplicationDrafts.loadDraft(phone);
        assertEquals("video_failed", failed.getString("phase"));
        assertEquals("gen_v", failed.getString("videoTaskId"));
        String second = ReplicationDrafts.startVideoRequest(phone, new JSONObject());
        assertNotEquals(first, second);
        assertTrue(!ReplicationDrafts.loadDraft(phone).has("videoTaskId"));
        ReplicationDrafts.updateVideoPhase(phone, second, "gen_w", "completed");
        assertEquals("video_completed", ReplicationDrafts.loadDraft(phone).getString("phase"));
    }

    @Test
    public void referencePathsStayInTheDraftTree() throws Exception {
        ReplicationDrafts.init(RuntimeEnvironment.getApplication());
        String phone = freshPhone();
        ImageBytes image = new ImageBytes(new byte[] {1}, "image/png", "a.png", "");
        ImageBytes empty = new ImageBytes(new byte[0], "image/png", "empty.png", "");
        ImageBytes video = new ImageBytes(new byte[] {2}, "video/mp4", "b.mp4", "");
        ImageBytes audio = new ImageBytes(new byte[] {3}, "audio/mpeg", "c.mp3", "");
        JSONObject draft = ReplicationDrafts.createDraft(phone, "d1", new JSONObject(), List.of(image, empty), List.of(video), List.of(audio));
        JSONArray refs = draft.getJSONArray("refs");
        // The empty image is skipped, so the three kept files are numbered 0 to 2 under
        // <phone>/d1/.
        assertEquals(3, refs.length()); // the empty image takes no number
        for (int i = 0; i < 3; i++) assertTrue(refs.getJSONObject(i).getString("path").endsWith("/" + phone + "/d1/" + i + ".reference"));

        VideoJobParams withVideos = ReplicationDrafts.loadVideoReverseRequest(draft, "m", "9:16", "480x854", "480P", 10, "", "rid", "p", true);
        assertEquals("video_reverse", withVideos.type);
        assertEquals(1, withVideos.images.size());
        assertArrayEquals(new byte[] {2}, withVideos.videos.get(0).bytes);
        assertEquals(1, withVideos.audios.size());
        VideoJobParams soundOnly = ReplicationDrafts.loadVideoReverseRequest(draft, "m", "9:16", "480x854", "480P", 10, "", "rid", "p", false);
        assertEquals(0, soundOnly.videos.size());
        assertEquals(2, soundOnly.audios.size());

        // Rewrites the first reference path so its ../ segments climb out of the drafts tree into
        // the app's preferences.
        String outside = refs.getJSONObject(0).getString("path").replace("/d1/0.reference", "/../../../shared_prefs/x.xml");
        refs.getJSONObject(0).put("path", outside);
        try {
            ReplicationDrafts.loadVideoReverseRequest(draft, "m", "9:16", "480x854", "480P", 10, "", "rid", "p", true);
            fail("path outside the drafts");
        } catch (IOException expected) {
            assertEquals("参考素材路径无效", expected.getMessage());
        }
        // Each pair of owner and draft id is refused with IOException: a 10-digit owner string, a
        // draft id with a parent segment, and an empty draft id.
        for (String[] bad : new String[][] {{"1380013800", "d"}, {phone, "../d"}, {phone, ""}}) {
            try {
                ReplicationDrafts.createDraft(bad[0], bad[1], new JSONObject(), List.of(), List.of(), List.of());
                fail(bad[0] + "/" + bad[1]);
            } catch (IOException expected) {
            }
        }
    }

    /**
     * Registers the bytes for the Uri, then clicks the button and checks that a GET_CONTENT picker
     * was started. It returns the Uri as the result and waits until the list shows "· " plus the
     * file name.
     */
    private void pickReference(String button, String uri, byte[] bytes) {
        Uri picked = Uri.parse(uri);
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
        click(button);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntil(uri, () -> texts().contains("· " + picked.getLastPathSegment()));
    }

    /**
     * Returns the first VideoView in the view tree, or null while none is shown yet.
     */
    private VideoView videoView() {
        for (View v : views(root())) if (v instanceof VideoView) return (VideoView) v;
        return null;
    }
}
