/*
 * Handles PackageInstaller status broadcasts. A pending user action starts the confirmation screen
 * and returns; success does nothing; any other outcome, including a missing status, no
 * confirmation intent or a failed launch, sets a retry flag in the app-update-install preferences
 * and shows a long toast.
 */
package com.pellerio.gptimage2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public final class AppUpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmIntent != null) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                    // activity.
                    context.startActivity(confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (Exception ignored) {
                }
            }
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            return;
        }
        context.getSharedPreferences("app-update-install", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("retry", true)
                .apply();
        Toast.makeText(context, "安装尚未完成，可返回更新页面重试", Toast.LENGTH_LONG).show();
    }
}
