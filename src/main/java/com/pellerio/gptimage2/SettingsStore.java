/*
 * Builds the app's ApiConfig from the "gpt_image2_config" preferences, after restoring the saved
 * session in SessionStore. Only model, quality, timeout, poll interval and max poll count come
 * from preferences. Endpoints are fixed, API keys start empty, and the client id is generated once
 * and reused afterwards.
 */
package com.pellerio.gptimage2;

import android.content.Context;
import android.content.SharedPreferences;

final class SettingsStore {
    private final SharedPreferences prefs;
    SettingsStore(Context context) { SessionStore.restoreSession(context); prefs = context.getSharedPreferences("gpt_image2_config", Context.MODE_PRIVATE); }
    /**
     * When no id is stored, or the stored one is blank, a random UUID is created and saved, so
     * later calls return that same id.
     */
    private String loadOrCreateClientId() {
        String stored = prefs.getString("clientId", "");
        if (stored == null || stored.trim().isEmpty()) {
            stored = java.util.UUID.randomUUID().toString();
            prefs.edit().putString("clientId", stored).apply();
        }
        return stored;
    }
    ApiConfig loadConfig() {
        String model = prefs.getString("model", "gpt-image-2");
        return new ApiConfig("https://studio-backend.example/apk/v1/images/generations",
                "https://studio-backend.example/apk/v1/video/query?id={task_id}", "", "", "", "", model,
                "https://studio-backend.example/apk/api/text-proxy", "Agent", "image_default", prefs.getString("quality", "high"),
                prefs.getInt("timeoutSeconds", 180), prefs.getInt("pollSeconds", 5), prefs.getInt("maxPollCount", 60),
                "https://studio-backend.example/apk/client/api-config", loadOrCreateClientId());
    }
}
