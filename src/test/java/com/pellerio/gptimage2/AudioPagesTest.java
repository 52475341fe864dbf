/*
 * Robolectric tests of the three audio pages on the music workbench: speech, transcription and
 * reference upload. Each test signs up, opens its page through openPage and drives it with clicks.
 * Picking and saving documents are answered through ShadowActivity results and
 * ShadowContentResolver streams, while ShadowMediaPlayer records every player it creates. The
 * files a page keeps are checked in a per-account directory named from the SHA-256 of the phone
 * number, and wav() builds the input audio.
 */
package com.pellerio.gptimage2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 10–12: the three AudioTaskPage variants opened from the music workbench. */
public class AudioPagesTest extends AppTest {
    /**
     * Filled by the create listener, so a test can count the players and check whether the first
     * one is playing.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private File audioDir;

    @Test
    public void speechIsGeneratedPlayedStoppedAndSaved() throws Exception {
        openPage("文字配音");
        waitUntil("catalog", () -> texts().contains("已连接"));
        String text = "你好，这是一段配音测试";
        field("朗读文本").setText(text);
        click("生成配音 · 免费");
        waitUntil("speech", () -> texts().contains("配音完成"));
        File wav = only("speech-");
        byte[] bytes = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        // Longer than the 44-byte header, so the file holds sample data and not just a header.
        assertTrue(bytes.length > 44);

        click("试听音频");
        waitUntil("playing", () -> players.size() == 1 && players.get(0).isPlaying());
        click("停止试听");
        // Stopping is expected to release the player, which reaches END and not only STOPPED.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        click("保存音频到手机");
        // The bytes written to the chosen location must equal the kept WAV file.
        assertArrayEquals(bytes, saveTo(1441));
        click("返回音乐工作台");
        assertNotNull(texts(), find("音频转文字"));
    }

    @Test
    public void transcriptIsMadeEditedCopiedAndSaved() throws Exception {
        openPage("音频转文字");
        waitUntil("catalog", () -> texts().contains("已连接"));
        // 8,000 samples at 16 kHz make 16,044 bytes and half a second, which the transcript must
        // report.
        byte[] wav = wav(8000);
        pick(wav, "talk.wav");
        assertNotNull(find("talk.wav"));
        click("开始转写 · 免费");
        waitUntil("transcript", () -> texts().contains("转写完成"));
        EditText result = field("转写结果 · 可校对修改");
        String heard = result.getText().toString();
        assertTrue(heard, heard.contains("stt-general") && heard.contains(wav.length + " 字节") && heard.contains("0.5 秒"));

        result.setText(heard + "（已校对）");
        click("复制文字");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(heard + "（已校对）", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click("保存TXT到手机");
        assertEquals(heard + "（已校对）", new String(saveTo(1442), StandardCharsets.UTF_8));
    }

    @Test
    public void uploadIsConfirmedCancelledRecoveredAndItsResultPlayed() throws Exception {
        openPage("上传音乐参考");
        waitUntil("jobs", () -> texts().contains("上传任务已同步"));
        byte[] wav = wav(4000);
        pick(wav, "ref.wav");
        // The first Spinner on screen is taken as the mode picker, and position 1 is the mode
        // whose button is clicked next.
        Spinner mode = (Spinner) views(root()).stream().filter(v -> v instanceof Spinner).findFirst().get();
        mode.setSelection(1);
        click("强化上传 · 50 积分");
        confirm();
        waitUntil("job row", () -> find("强化上传 · 执行中") != null);

        click("取消原任务并退款");
        confirm();
        // Cancelling must both mark the job cancelled and report the 50-point refund.
        waitUntil("cancelled", () -> find("强化上传 · 已取消") != null && texts().contains("已退款 50"));
        click("重新读取原结果");
        waitUntil("completed", () -> find("强化上传 · 已完成") != null);
        click("读取并试听处理结果");
        waitUntil("result", () -> find("已读取的强化上传成果") != null);
        // The kept result must hold exactly the uploaded bytes.
        assertArrayEquals(wav, Files.readAllBytes(only("upload-").toPath()));
        waitUntil("playing", () -> players.size() == 1 && players.get(0).isPlaying());
    }

    // ---- helpers ----

    private void openPage(String label) throws Exception {
        // A device decodes media; here every file plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
        String phone = signUp();
        StringBuilder scope = new StringBuilder();
        // Hex SHA-256 of the phone number. Its first 32 characters, 16 bytes, name the directory
        // that only() searches.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(phone.getBytes(StandardCharsets.UTF_8))) scope.append(String.format("%02x", b));
        audioDir = new File(activity.getFilesDir(), "audio-" + scope.substring(0, 32));
        click("音乐工作台");
        click(label);
    }

    private EditText field(String hint) {
        // Matches on the hint even when the field already holds text.
        for (View v : views(root())) if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        throw new AssertionError("no field " + hint);
    }

    /** The one local copy whose name starts with prefix. */
    private File only(String prefix) {
        File[] files = audioDir.listFiles((dir, name) -> name.startsWith(prefix));
        // A missing or duplicated copy fails here.
        assertEquals(1, files.length);
        return files[0];
    }

    /** Picks audio through the document picker, as a provider serving the bytes would. */
    private void pick(byte[] bytes, String name) {
        Uri uri = Uri.parse("content://media.test/audio/" + name);
        // The device's decoder reports the copy's duration once it is written.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                int n = super.read(b, off, len);
                if (n == -1) {
                    for (File copy : audioDir.listFiles((dir, file) -> file.startsWith("source-"))) {
                        // Milliseconds at 32,000 bytes per second: 16,044 bytes gives 16,000 *
                        // 1000 / 32,000 = 500. The 1000L keeps the product in long arithmetic.
                        ShadowMediaMetadataRetriever.addMetadata(copy.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf((bytes.length - 44) * 1000L / 32000));
                    }
                }
                return n;
            }
        });
        click("选择本地音频");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must be started with request code 1440, and its answer comes back as
        // RESULT_OK with the content URI.
        assertEquals(1440, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitUntil("picked", () -> texts().contains("音频已保留在本机"));
    }

    /** Answers the create-document screen with a location and returns what the page wrote there. */
    private byte[] saveTo(int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        Uri uri = Uri.parse("content://media.test/saved/" + requestCode);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is registered before the result is delivered, so the page's write lands in
        // out.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, out);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Waiting for the page's confirmation means the write has finished before the bytes are
        // read.
        waitUntil("saved", () -> texts().contains("已保存到手机所选位置"));
        return out.toByteArray();
    }

    /** A silent 16 kHz 16-bit mono WAV of the given number of samples. */
    static byte[] wav(int samples) {
        // A 44-byte header followed by two bytes per sample, little-endian as WAV requires. The
        // samples are left at zero, so the audio is silent.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the total minus 8. The fmt chunk is 16 bytes: PCM format 1, one
        // channel, 16,000 Hz, 32,000 bytes per second, block align 2 and 16 bits. The data chunk
        // follows, so 4,000 samples give 8,044 bytes.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        return b.array();
    }
}
