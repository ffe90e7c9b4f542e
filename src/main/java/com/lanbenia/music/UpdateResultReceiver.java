/*
 * Handles the status broadcast of a package-installer session and acts only when its session ID
 * equals the one saved under session in the updates preferences. A request for user confirmation
 * is launched on the activity held by MainActivity.visible when it is not finishing, or else
 * posted as a notification. Any other outcome is stored as result text, with the session cleared
 * and resumeAllowed set, then announced by a notification that opens MainActivity.
 */
package com.lanbenia.music;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Reports the result of an install session the user requested. A pending confirmation is shown
 * directly when the app is visible, otherwise through a notification.
 */
public class UpdateResultReceiver extends BroadcastReceiver {
    /**
     * Used as both the notification ID and the PendingIntent request code, so each new notice
     * replaces the previous one and its target.
     */
    static final int NOTICE = 7302;

    @Override public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        int expected = prefs.getInt("session", -1);
        // -1 means no session is awaited and a missing extra reads as -2, so neither can match a
        // stored ID.
        if (expected < 0 || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2) != expected) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                Activity visible = MainActivity.visible.get();
                if (visible != null && !visible.isFinishing()) {
                    // If starting the confirmation throws, control falls through to the
                    // notification below.
                    try { visible.startActivity(confirm); return; } catch (Exception ignored) {}
                }
                notify(context, "Confirm your Jester Music update", "Tap to finish installing the verified update.", confirm);
                return;
            }
        }
        // Any status other than STATUS_SUCCESS, including a pending action without a confirmation
        // intent, is reported as a failed update.
        boolean success = status == PackageInstaller.STATUS_SUCCESS;
        String text = success ? "Updated to " + prefs.getString("installVersion", "") : "Update not installed. Your current app and music are still here.";
        // commit writes synchronously, so the result and cleared session are stored before the
        // notice appears; with session removed, later broadcasts for it return early.
        prefs.edit().putBoolean("resumeAllowed", true).remove("session").putString("result", text).commit();
        notify(context, success ? "Jester Music is updated" : "Jester Music update paused",
            success ? "Tap to open and continue where you left off." : "Tap to return to your music and retry later.",
            new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private void notify(Context context, String title, String message, Intent destination) {
        // Without notification permission on Android 13 and later nothing is shown, though the
        // stored result remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel("app-updates", "Update results", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false); channel.setDescription("A quiet notice when an update you requested finishes.");
        // Creating a channel that already exists is allowed, so this runs for every notice.
        manager.createNotificationChannel(channel);
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
        // request code.
        PendingIntent action = PendingIntent.getActivity(context, NOTICE, destination, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(NOTICE, new Notification.Builder(context, "app-updates")
            .setSmallIcon(R.drawable.ic_music).setContentTitle(title).setContentText(message)
            .setContentIntent(action).setAutoCancel(true).setOnlyAlertOnce(true).build());
    }
}
