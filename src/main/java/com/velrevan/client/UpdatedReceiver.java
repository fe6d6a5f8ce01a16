/*
 * Reacts only to the broadcast sent after this app's own package is replaced. On Android 8.0+ it
 * makes sure the mu_update channel exists, then posts a high-priority notification with the new
 * versionName. Tapping the notification opens UpdaterActivity in a new task. Any failure, such as
 * missing package info or a null manager, is logged and swallowed, so the receiver never throws.
 */
package com.velrevan.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

public final class UpdatedReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "mu_update";

    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(CompatHelper.createUpdateChannel());
            }
            // Before API 26, urgency comes from the builder's priority. From 26 it comes from the
            // importance of the channel created above.
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? CompatHelper.createUpdateNotificationBuilder(context)
                : new Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH);
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated updates reuse and refresh one
            // PendingIntent. FLAG_IMMUTABLE keeps the receiving side from altering it.
            PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0,
                new Intent(context, UpdaterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            // The fixed id 1 makes each update notification replace the previous one. Auto-cancel
            // removes it once tapped.
            nm.notify(1, b
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getApplicationInfo()
                    .loadLabel(context.getPackageManager()))
                .setContentText("Đã cập nhật lên phiên bản " + pi.versionName
                    + ". Bấm để mở game.")
                .setContentIntent(contentIntent)
                .setAutoCancel(true).build());
        } catch (Exception e) {
            Log.w("MuUpdater", "notify failed", e);
        }
    }
}
