/*
 * Runs the in-app update flow for MainActivity. check() loads the signed manifest and the
 * installed version code on the activity's executor, then posts back to the main handler, which
 * either reports that no update is needed or builds an offer screen. The offer's action runs
 * start(), which on the executor gets the new APK, whole or rebuilt from a delta, and hands it to
 * a PackageInstaller session. offer() creates the progress and action views that show() and the
 * progress listener later update, so offer() must run before start().
 */
package com.pellerio.gptimage2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The update check (检查更新): the signed update manifest, download and install.
 */
final class UpdateCheck {
    private final MainActivity activity;
    /**
     * The pause and back buttons write this on the main thread, and the download reads it on the
     * executor through the cancel check in fetch(). It is volatile so that the background read
     * sees the change.
     */
    private volatile boolean paused;
    /**
     * Null until offer() builds the screen, and start(), show() and the progress listener all
     * dereference them.
     */
    private TextView progress;
    private Button action;

    UpdateCheck(MainActivity activity) {
        this.activity = activity;
    }

    void check() {
        // Both are read on the calling thread, and the background task and its posted callbacks
        // keep using these captured references.
        TextView status = activity.statusText;
        ApiConfig config = activity.config;
        status.setText("正在检查更新…");
        activity.executor.execute(() -> {
            try {
                JSONObject manifest = SignedConfigLoader.loadSignedConfig(config);
                @SuppressWarnings("deprecation")
                long installedVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                activity.handler.post(() -> offer(manifest, installedVersion, status));
            } catch (Exception e) {
                // Any failure, from loading the manifest or from the package lookup, ends as a
                // status line and a Toast that carry the exception message.
                activity.handler.post(() -> tell(status, "检查更新未完成：" + e.getMessage()));
            }
        });
    }

    /** The outcome also as a Toast: the home's status line is far above 检查更新. */
    private void tell(TextView status, String message) {
        status.setText(message);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private SharedPreferences installPrefs() {
        return activity.getSharedPreferences("app-update-install", Context.MODE_PRIVATE);
    }

    /**
     * optLong yields 0 for a missing versionCode, so such a manifest never counts as newer. An
     * update is offered only when the manifest's code is strictly greater, for example 12 against
     * an installed 11, but not 11 against 11.
     */
    private void offer(JSONObject manifest, long installedVersion, TextView status) {
        // A disabled manifest carries no version fields, so enabled is read first.
        if (!manifest.optBoolean("enabled") || manifest.optLong("versionCode") <= installedVersion) {
            tell(status, "已是最新版本");
            return;
        }
        // Set by AppUpdateInstallReceiver when the last install did not complete.
        boolean retry = installPrefs().getBoolean("retry", false);
        DialogBuilder ui = activity.ui;
        LinearLayout column = activity.showColumn();
        column.addView(ui.createTitle("发现新版本 " + manifest.optString("versionName")));
        ui.addSpaced(column, ui.createText(manifest.optString("notes"), 14, MainActivity.TEXT));
        // The retry flag only changes the starting wording, and both labels lead to the same
        // start().
        progress = ui.createText(retry ? "上次安装未完成，可重试安装" : "", 13, MainActivity.HINT);
        action = ui.createButton(retry ? "重试安装" : "下载并安装", true);
        Button pause = ui.createButton("暂停", false);
        Button back = ui.createButton("返回", false);
        ui.addSpaced(column, progress);
        ui.addSpaced(column, action);
        ui.addSpaced(column, pause);
        ui.addSpaced(column, back);
        action.setOnClickListener(v -> start(manifest, installedVersion));
        // Pause only sets the flag. The running download notices it through the cancel check and
        // ends in PausedException, which relabels the action so the download can continue.
        pause.setOnClickListener(v -> paused = true);
        // Back also pauses, so leaving the screen stops a download in progress.
        back.setOnClickListener(v -> { paused = true; activity.showHome(); });
    }

    private void start(JSONObject manifest, long installedVersion) {
        // The flag is cleared first so that a resumed download is not cancelled at once by the
        // last pause. Disabling the action until show() runs keeps a second tap from starting a
        // parallel download.
        paused = false;
        action.setEnabled(false);
        progress.setText("正在下载更新…");
        activity.executor.execute(() -> {
            try {
                install(fetch(manifest, installedVersion));
                // Reached after session.commit returns, while the outcome of the install itself
                // arrives later at AppUpdateInstallReceiver.
                show("安装请求已提交，请按系统提示完成安装", null);
            } catch (UpdateFiles.PausedException e) {
                show(e.getMessage(), "继续下载");
            } catch (Exception e) {
                show("更新未完成：" + e.getMessage(), "重试");
            }
        });
    }

    private void show(String message, String actionLabel) {
        activity.handler.post(() -> {
            progress.setText(message);
            // A null label means success: the text is kept and the button stays disabled. Any
            // other label re-enables the button for a resume or retry.
            if (actionLabel != null) action.setText(actionLabel);
            action.setEnabled(actionLabel != null);
        });
    }

    /** The verified new APK: downloaded whole, or rebuilt from the installed APK with a matching delta. */
    private File fetch(JSONObject manifest, long installedVersion) throws Exception {
        File dir = new File(activity.getFilesDir(), "updates");
        String sha256 = manifest.getString("sha256");
        long bytes = manifest.getLong("bytes");
        // The file is named by its expected hash, so each manifest build gets its own file, and
        // the .part sibling and the final name are both passed to downloadFile.
        File apk = new File(dir, "app-client-" + sha256 + ".apk");
        File installedApk = new File(activity.getApplicationInfo().sourceDir);
        UpdateFiles.CancelCheck cancel = () -> paused;
        // Integer percent, posted to the main handler: 3,000 of 8,000 bytes shows 37%.
        UpdateFiles.ProgressListener listener = (done, total) -> activity.handler.post(() -> progress.setText("已下载 " + done * 100 / total + "%"));
        JSONObject delta = null;
        JSONArray deltas = manifest.optJSONArray("deltas");
        if (deltas != null) {
            // The installed APK is hashed only when the manifest lists deltas.
            String installedSha256 = UpdateFiles.sha256Hex(installedApk);
            for (int i = 0; i < deltas.length() && delta == null; i++) {
                JSONObject candidate = deltas.getJSONObject(i);
                // A delta is chosen only when both its base hash and its base version code equal
                // the installed APK's, and the loop stops at the first match.
                if (candidate.getString("baseSha256").equals(installedSha256) && candidate.getLong("baseVersionCode") == installedVersion) delta = candidate;
            }
        }
        if (delta == null) {
            UpdateFiles.downloadFile(new URL(manifest.getString("downloadUrl")), new File(dir, apk.getName() + ".part"), apk, bytes, sha256, cancel, listener);
        } else {
            File patch = new File(dir, "app-client-" + delta.getString("sha256") + ".kpatch");
            UpdateFiles.downloadFile(new URL(delta.getString("downloadUrl")), new File(dir, patch.getName() + ".part"), patch, delta.getLong("bytes"), delta.getString("sha256"), cancel, listener);
            // The patch is downloaded against its own size and hash, then applied to the installed
            // APK, with the manifest's full-APK size and hash passed for the rebuilt file.
            UpdateFiles.applyDelta(installedApk, patch, apk, bytes, sha256, cancel, listener);
        }
        return apk;
    }

    /** Hands the APK to a PackageInstaller session; its status goes to AppUpdateInstallReceiver. */
    private void install(File apk) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // MODE_FULL_INSTALL means the session carries the complete APK.
        int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream input = new FileInputStream(apk); OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                // fsync runs before the streams close, so the written bytes are persisted before
                // commit.
                session.fsync(output);
            }
            // The retry flag is cleared before commit, so any new flag can only come from the
            // receiver's report on this session.
            installPrefs().edit().remove("retry").apply();
            // Mutable, so the installer can add its status extras.
            Intent status = new Intent(activity, AppUpdateInstallReceiver.class);
            // The session id serves as the request code, so each session gets its own
            // PendingIntent.
            session.commit(PendingIntent.getBroadcast(activity, sessionId, status, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        } catch (Exception e) {
            // Any failure while writing or committing abandons the session rather than leaving it
            // open, and the exception is rethrown so that start() shows it with a retry label.
            installer.abandonSession(sessionId);
            throw e;
        }
    }
}
