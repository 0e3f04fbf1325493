/*
 * Turns each incoming push message into a meeting alarm. Title, body and meetUrl come from the
 * data payload with built-in defaults, and a notification payload's title or body overrides them.
 * It then wakes the screen, vibrates, and posts an ongoing full-screen notification on a
 * high-importance alarm channel whose intent opens RingActivity with those three extras; below
 * Android 10 it also starts that activity directly. createChannel is static and returns early when
 * the channel already exists, so other code can call it too. onNewToken stores each new push token
 * under "token" in csc_prefs.
 */
package com.daltafen.meetingreminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {

    public static final String CHANNEL_ID = "csc_alarm_channel";
    /**
     * One fixed id means a new alarm replaces the previous notification instead of stacking, and
     * it stays until something cancels this id.
     */
    public static final int    NOTIF_ID   = 9001;

    // ── CREATE HIGH-PRIORITY ALARM CHANNEL ────────────────────
    public static void createChannel(Context ctx) {
        // Notification channels exist only from Android 8.0; on earlier versions the builder's
        // priority and defaults apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Sound, vibration and importance cannot be changed by the app once a channel exists, so
        // edits below only reach devices where the channel is created fresh.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            "CSC Meeting Alarm",
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Mandatory CSC meeting ring alerts");
        ch.enableVibration(true);
        // Alternating off/on milliseconds: five 600 ms buzzes separated by 150 ms gaps.
        ch.setVibrationPattern(new long[]{
            0, 600, 150, 600, 150, 600, 150, 600, 150, 600
        });
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.enableLights(true);
        ch.setBypassDnd(true);

        // Use the system alarm sound, falling back to the ringtone
        Uri alarmUri = RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_ALARM);
        // If the device has no default alarm sound, the ringtone is used; the USAGE_ALARM
        // attributes still route it on the alarm stream.
        if (alarmUri == null) {
            alarmUri = RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_RINGTONE);
        }
        AudioAttributes aa = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setLegacyStreamType(AudioManager.STREAM_ALARM)
            .build();
        ch.setSound(alarmUri, aa);
        nm.createNotificationChannel(ch);
    }

    // ── FCM MESSAGE RECEIVED ──────────────────────────────────
    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> data = msg.getData();

        String title  = data.containsKey("title")
            ? data.get("title") : "CSC Meeting Reminder";
        String body   = data.containsKey("body")
            ? data.get("body")  : "Mandatory meeting starting — join immediately!";
        String meetUrl = data.containsKey("meetUrl")
            ? data.get("meetUrl") : "";

        // Also check notification payload for title/body
        if (msg.getNotification() != null) {
            // Notification-payload values win over data values, but only when they are non-null.
            if (msg.getNotification().getTitle() != null)
                title = msg.getNotification().getTitle();
            if (msg.getNotification().getBody() != null)
                body = msg.getNotification().getBody();
        }

        // 1) Wake screen
        wakeScreen();

        // 2) Vibrate immediately
        vibratePhone();

        // 3) Build full-screen intent → RingActivity
        Intent ringIntent = new Intent(this, RingActivity.class);
        ringIntent.putExtra("title",   title);
        ringIntent.putExtra("body",    body);
        ringIntent.putExtra("meetUrl", meetUrl);
        ringIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // FLAG_UPDATE_CURRENT with request code 0 makes a newer message overwrite the extras of
        // the pending intent already issued; FLAG_IMMUTABLE is added from Android 6.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE : 0);

        PendingIntent fullScreenPi = PendingIntent.getActivity(
            this, 0, ringIntent, piFlags);

        // 4) Build high-priority full-screen notification
        NotificationCompat.Builder nb =
            new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(fullScreenPi, true)   // full-screen on lock
            .setContentIntent(fullScreenPi)
            .setAutoCancel(false)
            .setOngoing(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL);

        NotificationManager nm =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // Ensures the channel exists before the first notify, since on Android 8+ a
            // notification posted to a missing channel is not shown.
            createChannel(this);
            nm.notify(NOTIF_ID, nb.build());
        }

        // 5) Below Android 10, also launch the activity directly
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // From Android 10, background services cannot normally start activities, so those
            // versions rely on the full-screen intent alone.
            startActivity(ringIntent);
        }
    }

    // ── WAKE SCREEN ───────────────────────────────────────────
    private void wakeScreen() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            // The lock object is not kept, so it is released only by the timeout passed to
            // acquire; ON_AFTER_RELEASE keeps the screen on briefly afterwards.
            PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE,
                "CSCReminder:WakeLock");
            wl.acquire(65000); // 65 sec max
        } catch(Exception ignored) {}
    }

    // ── VIBRATE ───────────────────────────────────────────────
    private void vibratePhone() {
        try {
            Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vib == null || !vib.hasVibrator()) return;
            // Seven 600 ms pulses with 150 ms gaps, about 5.1 s in total; -1 plays it once without
            // repeating.
            long[] pattern = {
                0, 600, 150, 600, 150, 600, 150, 600, 150, 600, 150, 600, 150, 600
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vib.vibrate(pattern, -1);
            }
        } catch(Exception ignored) {}
    }

    // ── TOKEN REFRESH ─────────────────────────────────────────
    @Override
    public void onNewToken(String token) {
        // apply writes asynchronously, and each new token replaces the previous one.
        getSharedPreferences("csc_prefs", MODE_PRIVATE)
            .edit().putString("token", token).apply();
    }
}
