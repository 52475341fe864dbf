/*
 * Turns picked audio URIs into data-URL entries with their length in seconds, and fails the whole
 * batch at the first entry that breaks a rule. Each entry is checked for type, then for duration
 * from media metadata, then for size while it is read, and only then encoded as Base64. Checked
 * exceptions are rethrown unchecked, so callers receive them unchanged.
 */
package com.pellerio.gptimage2;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class AudioRefs {
    static JSONArray encodeAudioRefs(Activity activity, JSONArray raw) {
        try {
            JSONArray result = new JSONArray();
            for (int i = 0; i < raw.length(); i++) {
                Uri uri = Uri.parse(raw.getJSONObject(i).getString("uri"));
                String mime = activity.getContentResolver().getType(uri);
                if (mime == null) mime = "";
                mime = mime.toLowerCase(Locale.ROOT);
                // audio/x-wav is renamed audio/wav so the allow-list and the data URL use one
                // name.
                if (mime.equals("audio/x-wav")) mime = "audio/wav";
                if (!mime.matches("audio/(wav|mpeg|mp3|pcm|ogg)")) throw new Exception("参考音频支持 MP3、WAV、PCM 或 OGG，请重新选择");
                double duration;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(activity, uri);
                    // Metadata duration is in milliseconds, so 12500 becomes 12.5 seconds.
                    duration = Double.parseDouble(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                } finally { retriever.release(); }
                // Zero, negative, non-finite or over-30-second lengths are refused, and exactly 30
                // seconds passes.
                if (Double.isNaN(duration) || Double.isInfinite(duration) || duration <= 0 || duration > 30) throw new Exception("参考音频须在 30 秒以内，请剪辑后重新选择");
                try (InputStream input = activity.getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    if (input == null) throw new Exception("参考音频已失效，请重新选择");
                    byte[] chunk = new byte[16384]; int read;
                    while ((read = input.read(chunk)) != -1) {
                        // The 10,485,760-byte cap is checked before each chunk is kept, so a file
                        // of exactly that size passes and a larger one fails without being read in
                        // full.
                        if (output.size() + read > 10 * 1024 * 1024) throw new Exception("单条参考音频须小于 10MB");
                        output.write(chunk, 0, read);
                    }
                    result.put(new JSONObject().put("data", "data:" + mime + ";base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)).put("duration", duration));
                }
            }
            return result;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
