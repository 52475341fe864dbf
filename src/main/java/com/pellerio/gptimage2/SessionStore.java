/*
 * Holds the session token and the phone that owns it, both in memory and in SharedPreferences, and
 * attaches the token to HTTP requests as a header. Readers take one read of the volatile fields,
 * while writes go through synchronized methods. Changes persist only after restoreSession has set
 * prefs.
 */
package com.pellerio.gptimage2;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;

abstract class SessionStore {
    private static SharedPreferences prefs;
    private static volatile String token = "";
    private static volatile String ownerPhone = "";

    static void applySession(HttpURLConnection connection) {
        // Reading the volatile field once keeps the check and the header on the same value.
        String current = token;
        if (current != null && !current.isEmpty()) connection.setRequestProperty("X-Yunshu-Session", current);
    }

    /**
     * The caller passes the token it read earlier. If that token was cleared or replaced since,
     * the request is refused instead of going out with another account's token.
     */
    static void applySessionFor(HttpURLConnection connection, String checked) throws IOException {
        if (!isCurrentToken(checked)) throw new IOException("账户已切换，请重新打开当前功能");
        connection.setRequestProperty("X-Yunshu-Session", checked);
    }

    static String getToken() {
        return token;
    }

    static synchronized void clearSession() {
        setSession("");
    }

    static boolean hasSession() {
        String current = token;
        return current != null && !current.isEmpty();
    }

    static synchronized void restoreSession(Context ctx) {
        if (prefs == null) prefs = ctx.getApplicationContext().getSharedPreferences("gpt_image2_session", Context.MODE_PRIVATE);
        token = prefs.getString("token", "");
        // Without a stored owner, the signed-in phone from the asset store
        // is treated as the owner of the restored token.
        ownerPhone = prefs.getString("owner_phone", ctx.getApplicationContext().getSharedPreferences("gpt_image2_assets", Context.MODE_PRIVATE).getString("account_phone", ""));
    }

    static boolean isOwner(String phone, String checked) {
        // True only while checked is still the live token and the phone matches the stored owner.
        return isCurrentToken(checked) && phone != null && !phone.isEmpty() && phone.equals(ownerPhone);
    }

    static boolean isCurrentToken(String checked) {
        return checked != null && !checked.isEmpty() && checked.equals(token);
    }

    static synchronized void setSession(String value) {
        // Clearing the token also clears the owner, while a non-empty token keeps the current
        // owner.
        storeSession(value, value == null || value.trim().isEmpty() ? "" : ownerPhone);
    }

    static synchronized void storeSession(String value, String phone) {
        ownerPhone = phone == null ? "" : phone;
        token = value == null ? "" : value.trim();
        if (prefs != null) prefs.edit().putString("token", token).putString("owner_phone", ownerPhone).commit();
    }
}
