/*
 * Robolectric UI tests of the video enhancement panel. The first picks a video through a faked
 * document provider and media metadata, confirms the cost, and follows the job to a finished row
 * that can be downloaded. The second seeds a cached catalog and draft, then checks the per-second
 * and total price as model, resolution, frame rate and version change. The third checks that a
 * submission the server refuses drops the pending request id, while a failure before sending keeps
 * it and offers recovery. The helpers read the visible price line and drive a spinner found by its
 * caption.
 */
package com.pellerio.gptimage2;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Job 13: video enhancement (VideoEnhancePanel) against the stand-in. */
public class VideoEnhanceTest extends AppTest {
    @Test
    public void enhancesAPickedVideoToAFinishedRow() throws Exception {
        start();
        signUp();
        click("视频超分");
        waitUntil("models", () -> find("模型与任务已同步") != null);
        // The picked video as a document provider hands it over; its metadata as the device decodes it.
        Uri uri = Uri.parse("content://com.example.documents/video/7");
        byte[] bytes = "stand-in source video".getBytes(StandardCharsets.UTF_8);
        // The shadow resolver serves the bytes for this URI, and its cursor supplies the display
        // name and size the panel shows.
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
        cursor.setResults(new Object[][] {{"holiday.mp4", (long) bytes.length}});
        resolver.setCursor(uri, cursor);
        // The metadata is keyed by the same DataSource the panel's retriever will be given; 12300
        // ms appears as "12.30 秒".
        DataSource source = DataSource.toDataSource(activity, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, "12300");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, "720");

        click("选择本地视频");
        // Captures the picker the click launched and answers it with RESULT_OK carrying the URI,
        // just as a picker would return it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        waitUntil("source", () -> find("12.30 秒 · 1280 × 720") != null);
        assertNotNull(find("holiday.mp4"));
        // Stand-in model 通用超分 at its defaults 1080P / 30: 0.05 × 2 per second, 13 seconds billed.
        assertTrue(texts(), texts().contains("0.1000 积分 / 秒 · 预计 1.3000 积分"));

        click("确认费用并开始超分");
        // Accepts the cost confirmation dialog; the job starts only after it.
        confirm();
        waitUntil("finished row", () -> find("播放超分成果") != null);
        assertTrue(texts(), texts().contains("已完成 · 1080P · 30"));
        assertNotNull(find("播放原片对比"));
        assertNotNull("pending request cleared", find("选择本地视频"));

        click("下载超分视频");
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        // The download button queues exactly one DownloadManager request, and it is for an https
        // URL.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString().startsWith("https://"));
    }

    @Test
    public void priceFollowsModelResolutionFpsAndVersion() throws Exception {
        start(); // signed out: the panel renders from its cached catalog, its refresh fails
        VideoEnhancePanel seed = newPanel();
        // Model a has a base cost of 0.1 per second, a frame-rate table entry of 0.7 only for
        // 1080p at 60, and a resolution table entry of 0.3 for 1080p. Model b has no cost at all.
        seed.saveCached("enhancement:catalog", new JSONObject("{\"models\":["
                + "{\"id\":\"a\",\"name\":\"A\",\"customerCost\":0.1,\"config\":{\"resolutions\":[\"1080P\",\"4K\",\"8K\"],"
                + "\"enhancement\":{\"fps\":[\"30\",\"60\",\"120\"],\"versions\":[\"standard\",\"professional\"],"
                + "\"scenes\":[\"general\"],\"styles\":[\"natural\"]},"
                + "\"frameRatePricing\":{\"1080p\":{\"60\":{\"customerCost\":0.7}}},"
                + "\"resolutionPricing\":{\"1080p\":{\"customerCost\":0.3}}}},"
                + "{\"id\":\"b\",\"name\":\"B\",\"config\":{\"resolutions\":[\"1080P\"],\"enhancement\":{\"fps\":[\"30\"],"
                + "\"versions\":[\"standard\"],\"scenes\":[\"general\"],\"styles\":[\"natural\"]}}}]}"));
        // 12.3 seconds is billed as 13, the factor behind every total below.
        seed.saveCached("enhancement:draft", new JSONObject().put("uri", "content://x/1").put("duration", 12.3));
        // The seed only writes the cache and is shut down; the panel actually shown is built
        // afterwards and so starts from that cache.
        seed.shutdown();
        activity.showPanel(newPanel());
        settle();
        // Expands the extra options so the version and scene spinners can be used.
        click("更多参数 · 版本、场景与风格");
        // Defaults 1080P and 30 fps have no frame-rate entry, so the resolution table gives 0.3
        // per second, and 0.3 × 13 = 3.9.
        assertEquals("resolution table", "0.3000 积分 / 秒 · 预计 3.9000 积分", price());
        choose("输出帧率", "60");
        // At 1080p and 60 fps both tables match and the frame-rate entry 0.7 wins: 0.7 × 13 = 9.1.
        assertEquals("frame-rate table first", "0.7000 积分 / 秒 · 预计 9.1000 积分", price());
        choose("输出清晰度", "4K");
        // 4K at 60 fps matches no table entry, so the base 0.1 is multiplied: × 8 for 4K and × 2
        // for 60 fps gives 1.6 per second, × 13 = 20.8.
        assertEquals("base cost × 8 × 2", "1.6000 积分 / 秒 · 预计 20.8000 积分", price());
        choose("增强版本", "professional");
        // professional multiplies by a further 10: 16 per second, 208 in total.
        assertEquals("professional × 10", "16.0000 积分 / 秒 · 预计 208.0000 积分", price());
        assertFalse("no scene for professional", spinner("视频场景").isEnabled());
        choose("输出清晰度", "8K");
        choose("输出帧率", "120");
        // 0.1 × 32 (8K) × 4 (120 fps) × 10 (professional) = 128 per second, × 13 = 1664.
        assertEquals("8K × 32, 120 fps × 4", "128.0000 积分 / 秒 · 预计 1664.0000 积分", price());
        choose("超分模型", "B");
        // Model b has no price, so the line becomes the refresh notice and the submit button, here
        // labelled 请先选择本地视频, is disabled.
        assertEquals("当前价格尚未读取，请刷新模型后提交。", price());
        assertFalse(find("请先选择本地视频").isEnabled());
    }

    @Test
    public void aRefusedSubmissionDropsThePendingRequestOtherFailuresKeepIt() throws Exception {
        start();
        signUp();
        click("视频超分");
        waitUntil("models", () -> find("模型与任务已同步") != null);
        // A draft whose staged upload the server does not hold: the submission is refused with 400.
        activity.panel.saveCached("enhancement:draft", new JSONObject().put("uri", "content://x/1")
                .put("duration", 5).put("width", 1280).put("height", 720).put("stage", new JSONObject()
                        .put("url", "https://studio.example/media/staged/0123456789abcdef0123456789abcdef")
                        .put("expiresAt", System.currentTimeMillis() + 3_600_000)));
        // Leaving and re-entering the feature makes the panel shown next start from the draft just
        // written.
        click("返回");
        click("视频超分");
        waitUntil("models", () -> find("模型与任务已同步") != null);
        // Kept because the later checks read this panel's cache after the UI has changed.
        TaskPanel panel = activity.panel;
        click("确认费用并开始超分");
        confirm();
        waitUntil("refusal", () -> find("原片地址无效，请重新上传") != null);
        // After a 400 refusal the pending record has no clientRequestId, so the next submission
        // gets a new one.
        assertFalse(panel.loadCached("enhancement:pending").has("clientRequestId"));
        assertNotNull("form unlocked", find("选择本地视频"));

        // A failure that is no refusal (here the login changes before the request goes out) keeps it.
        SessionStore.clearSession();
        click("确认费用并开始超分");
        confirm();
        waitUntil("failure", () -> find("登录已变化，请重新进入功能") != null);
        // The kept id starts with android-enh-, and the two buttons let the user query the
        // original job or retry with the same id.
        assertTrue(panel.loadCached("enhancement:pending").optString("clientRequestId").startsWith("android-enh-"));
        assertNotNull(find("查询原超分任务"));
        assertNotNull(find("明确重试同一请求"));
    }

    private VideoEnhancePanel newPanel() {
        return new VideoEnhancePanel(activity, activity.config, activity.executor, activity.handler, activity.ui, null);
    }

    /** The price line, without its fixed second sentence. */
    private String price() {
        // Returns the first shown text in the order views walks the tree, so an earlier visible
        // text with the same unit would be picked instead; null if none is shown.
        for (android.view.View v : views(root())) {
            if (!(v instanceof TextView) || !v.isShown()) continue;
            String text = ((TextView) v).getText().toString();
            // Only the first line is returned, which drops the fixed second sentence of the price
            // text.
            if (text.contains("积分 / 秒") || text.startsWith("当前价格")) return text.split("\n")[0];
        }
        return null;
    }

    /** The spinner under a caption. */
    private Spinner spinner(String caption) {
        TextView label = find(caption);
        ViewGroup parent = (ViewGroup) label.getParent();
        // Relies on the layout placing the spinner as the next sibling of its caption in the same
        // parent; any other layout breaks the cast.
        return (Spinner) parent.getChildAt(parent.indexOfChild(label) + 1);
    }

    private void choose(String caption, String value) {
        Spinner spinner = spinner(caption);
        // Items are matched with String.equals; if no item matches, the selection is left
        // unchanged without failing, and the price asserts then catch it.
        for (int i = 0; i < spinner.getCount(); i++) if (value.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        // Lets the panel handle the selection change and recompute the price before the caller
        // reads it.
        settle();
    }
}
