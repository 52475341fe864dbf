/*
 * Tests how TaskPanel caches state and reports failures, using a Probe subclass, and how
 * ApiRequests checks arguments and reports errors for speech, upload, transcription and job
 * results. The cache test changes the signed-in account by writing account_phone into shared
 * preferences, and expects each account to keep its own entries. The failure test passes startLoad
 * work and result steps that throw, then polls with waitUntil because the outcome arrives later
 * than the call. The request test calls start() and signUp() first, so the activity's config and a
 * session token exist before any request is made.
 */
package com.pellerio.gptimage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

/** Rules the audio pages rest on: TaskPanel's cache and failure hooks, ApiRequests' limits and error paths. */
public class AudioRulesTest extends AppTest {
    /**
     * Replaces refresh with a no-op and records each exception passed to onLoadFailed, so a test
     * can count failures without redrawing anything.
     */
    static final class Probe extends TaskPanel {
        final List<Exception> failures = new ArrayList<>();

        Probe(MainActivity a) {
            // Hands over the activity's own config, executor, handler and ui, so the probe's loads
            // run the same way as a real panel's.
            super(a, a.config, a.executor, a.handler, a.ui);
        }

        @Override
        void refresh() {}

        @Override
        void onLoadFailed(Exception error) {
            failures.add(error);
        }
    }

    /**
     * Uses commit rather than apply, so the new phone is written before the next cache call reads
     * it.
     */
    private void actAs(String phone) {
        activity.getSharedPreferences("gpt_image2_assets", Context.MODE_PRIVATE).edit().putString("account_phone", phone).commit();
    }

    @Test
    public void taskPanelCacheIsPerAccountAndNeverNull() {
        start();
        actAs("13800000001");
        Probe first = new Probe(activity);
        assertEquals(0, first.loadCached("draft").length());
        assertTrue(first.saveCached("draft", TaskPanel.buildJson("input", "你好")));
        // Removing a field from one result and reading again shows that each loadCached call
        // returns a separate object, so callers cannot change the stored entry by editing a
        // result.
        first.loadCached("draft").remove("input");
        assertEquals("你好", first.loadCached("draft").optString("input"));
        // Another account keeps its own entries under the same key.
        actAs("13800000002");
        assertEquals(0, new Probe(activity).loadCached("draft").length());
        // A corrupt entry reads as empty; null or clearCached removes an entry.
        activity.getSharedPreferences("task_panel_cache", Context.MODE_PRIVATE).edit().putString("13800000001/bad", "{not json").commit();
        assertEquals(0, first.loadCached("bad").length());
        first.saveCached("draft", null);
        assertFalse(first.loadCached("draft").has("input"));
        first.saveCached("other", TaskPanel.buildJson("a", 1));
        first.clearCached("other");
        assertEquals(0, first.loadCached("other").length());
    }

    @Test
    public void taskPanelFailuresReachTheStatusAndTheHookButNotAClosedPanel() {
        start();
        Probe panel = new Probe(activity);
        // Checking busy right after the call shows that it is set before the work runs, not when
        // the work finishes.
        panel.startLoad("读取中", () -> { throw new IOException("网络中断"); }, r -> fail());
        assertTrue(panel.busy);
        waitUntil("failure", () -> !panel.failures.isEmpty());
        assertEquals("网络中断", panel.statusText.getText().toString());
        assertFalse(panel.busy);
        // A failing result step and a message-less failure go the same way.
        panel.startLoad("读取中", () -> new JSONObject(), r -> { throw new IllegalStateException(); });
        waitUntil("second failure", () -> panel.failures.size() == 2);
        assertEquals("请求失败", panel.statusText.getText().toString());
        // After shutdown a late result is dropped.
        boolean[] ran = {false};
        panel.startLoad("读取中", () -> new JSONObject(), r -> ran[0] = true);
        // Shutdown happens while the third load may still be running; because ran stays false and
        // the failure count stays at two, the late result is neither delivered nor reported.
        panel.shutdown();
        waitUntil("load finished", () -> !panel.busy);
        assertFalse(ran[0]);
        assertEquals(2, panel.failures.size());
    }

    @Test
    public void apiRequestsEnforceLimitsAndReportErrors() throws Exception {
        start();
        signUp();
        ApiConfig config = activity.config;
        String token = SessionStore.getToken();
        // Checked before anything is sent.
        expect("朗读文本为1—4096字符，请按章节分段。", () -> ApiRequests.synthesizeSpeech(config, TaskPanel.buildJson("input", " "), new ByteArrayOutputStream(), token));
        expect("朗读文本为1—4096字符，请按章节分段。", () -> ApiRequests.synthesizeSpeech(config, TaskPanel.buildJson("input", "字".repeat(4097)), new ByteArrayOutputStream(), token));
        // The id "short" and the mode "fast" are each refused, while the request-number ids and
        // the ordinary mode in the other calls get through this check.
        expect("上传编号或方式无效", () -> ApiRequests.upload(config, audio(10), "short", "ordinary", token));
        expect("上传编号或方式无效", () -> ApiRequests.upload(config, audio(10), "request-0001", "fast", token));
        expect("请选择转写模型", () -> ApiRequests.transcribe(config, "stt\"general", audio(10), token));
        expect("音频任务编号无效", () -> ApiRequests.fetchJobResult(config, "upload_1", new ByteArrayOutputStream(), token));
        // Empty and oversized sources fail while streaming; a stale login fails before sending.
        expect("文件内容为空，请重新选择", () -> ApiRequests.transcribe(config, "stt-general", audio(0), token));
        // This is one byte over 50 MiB. audio() generates the bytes as they are read, so no array
        // of that size is ever allocated.
        expect("音频内容超过大小限制，请选择50MB以内文件", () -> ApiRequests.upload(config, audio(50 * 1024 * 1024 + 1), "request-0002", "ordinary", token));
        expect("登录已变化，请重新进入功能", () -> ApiRequests.transcribe(config, "stt-general", audio(10), "stale"));
        // A server error's own message is passed on, with its status.
        try {
            ApiRequests.synthesizeSpeech(config, TaskPanel.buildJson("input", "你好", "model", "none", "voice", "clear"), new ByteArrayOutputStream(), token);
            fail();
        } catch (TaskApiClient.HttpStatusException e) {
            assertEquals(400, e.statusCode);
            assertEquals("请选择目录中的配音模型与音色", e.getMessage());
        }
        // An id made of upload_ and 32 zeros passes the local format check, so the error comes
        // from the server.
        expect("上传任务不存在", () -> ApiRequests.fetchJobResult(config, "upload_" + "0".repeat(32), new ByteArrayOutputStream(), token));
    }

    /** n zero bytes, produced as read. */
    private static InputStream audio(long n) {
        // Small sizes use a real array. Larger ones use a stream that counts down in left, so
        // memory use does not grow with n.
        if (n < 1024) return new ByteArrayInputStream(new byte[(int) n]);
        return new InputStream() {
            long left = n;

            @Override
            public int read() {
                return left-- > 0 ? 0 : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (left <= 0) return -1;
                // Each read is capped at the bytes left. For example, with left at 10 and len at
                // 8192 it fills 10 bytes, and the next call returns -1.
                int count = (int) Math.min(len, left);
                java.util.Arrays.fill(b, off, off + count, (byte) 0);
                left -= count;
                return count;
            }
        };
    }
}
