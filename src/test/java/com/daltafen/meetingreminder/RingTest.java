/*
 * Robolectric tests of the ring path. FCMService turns a push into a high-importance call
 * notification whose full-screen intent opens RingActivity. RingActivity plays a looping alarm,
 * pulses and counts down from cfg_ringDurationSecs. It then opens the meeting link, hands off to
 * DismissActivity, or expires and reports to the backend. host pauses the choreographer so time
 * moves only through pass(n), which moves on n seconds. It also locks the keyguard and registers
 * an alarm sound, and the create listener keeps the newest MediaPlayer in alarm.
 */
package com.daltafen.meetingreminder;

import static com.daltafen.meetingreminder.GasStandIn.waitFor;
import static com.daltafen.meetingreminder.StartApp.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingTest {

    private final SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("csc_prefs", 0);
    private final NotificationManager nm =
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    /**
     * Always the most recently created player, so a test must read it before code that may create
     * another.
     */
    private MediaPlayer alarm;

    @Before
    public void host() {
        // Time passes only when a test lets it, the phone is locked, and it has an alarm sound.
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // MediaInfo(3000, 0) makes the default alarm URI a 3000 ms sound that prepares with no
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
            Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarm = player);
    }

    /** Hands a push to FCMService, as the messaging service would; returns its full-screen intent. */
    private static Intent push(Map<String, String> data, RemoteMessage.Notification notification) {
        // The service is set up by Robolectric and its handler is called directly with a built
        // RemoteMessage.
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data, notification));
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // getSavedIntent unwraps the intent held by the notification's full-screen PendingIntent.
        return shadowOf(shadowOf(nm).getNotification(FCMService.NOTIF_ID).fullScreenIntent).getSavedIntent();
    }

    private static ActivityController<RingActivity> ring(Map<String, String> data) {
        // Starts RingActivity with that full-screen intent, as the system would.
        return Robolectric.buildActivity(RingActivity.class, push(data, null)).setup();
    }

    private static String text(RingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pushPostsFullScreenRingAndNewTokenIsStored() {
        // The notification payload's title wins over the data title. Its body is null, so the body
        // comes from the data.
        Intent ring = push(Map.of("title", "Data title", "body", "Data body", "meetUrl", "https://meet.example/a"),
            new RemoteMessage.Notification("Payload title", null));
        Notification n = shadowOf(nm).getNotification(FCMService.NOTIF_ID);
        assertEquals(FCMService.CHANNEL_ID, n.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        NotificationChannel channel = nm.getNotificationChannel(FCMService.CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(AudioAttributes.USAGE_ALARM, channel.getAudioAttributes().getUsage());
        assertEquals(RingActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals("Payload title", ring.getStringExtra("title"));
        assertEquals("Data body", ring.getStringExtra("body"));
        assertEquals("https://meet.example/a", ring.getStringExtra("meetUrl"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        // The vibration pattern has 14 entries.
        assertEquals(14, shadowOf(vibrator).getPattern().length);

        // With an empty push, defaults fill title and body, and meetUrl is "" rather than null.
        Intent plain = push(Map.of(), null);
        assertEquals("CSC Meeting Reminder", plain.getStringExtra("title"));
        assertEquals("Mandatory meeting starting — join immediately!", plain.getStringExtra("body"));
        assertEquals("", plain.getStringExtra("meetUrl"));

        Robolectric.setupService(FCMService.class).onNewToken("token-2");
        assertEquals("token-2", prefs.getString("token", null));
    }

    @Test
    public void ringScreenCountsDownAndTakesASecondPush() {
        // 75 seconds is shown as 1:15.
        prefs.edit().putInt("cfg_ringDurationSecs", 75).commit();
        ActivityController<RingActivity> c = ring(Map.of("title", "Standup", "body", "Now"));
        RingActivity a = c.get();
        assertEquals("Standup", text(a, R.id.tv_title));
        assertEquals("Now", text(a, R.id.tv_body));
        assertEquals("1:15", text(a, R.id.tv_timer));
        assertTrue(alarm.isPlaying());
        assertTrue(alarm.isLooping());
        pass(1);
        // After one second the pulse animation has scaled the ring past 1.5 times its size.
        assertTrue(a.findViewById(R.id.pulse1).getScaleX() > 1.5f);
        pass(9);
        // 1 + 9 = 10 seconds have passed, and 75 - 10 = 65 seconds shows as 1:05.
        assertEquals("1:05", text(a, R.id.tv_timer));

        // A second push to the open screen replaces the title. Its empty body keeps "Now", and the
        // countdown goes on without restarting.
        c.newIntent(push(Map.of("title", "Standup moved", "body", ""), null));
        assertEquals("Standup moved", text(a, R.id.tv_title));
        assertEquals("Now", text(a, R.id.tv_body));
        pass(5);
        // 65 - 5 = 60 seconds shows as 1:00, so the timer did not reset.
        assertEquals("1:00", text(a, R.id.tv_timer));
        assertTrue(alarm.isPlaying());

        // Leaving without an answer (the back key, or the system closing the screen) ends the pulses.
        c.pause().stop().destroy();
        // The scale is read after destroy and again a second later; if the two are equal, the
        // pulses have stopped.
        pass(2);
        float scale = a.findViewById(R.id.pulse1).getScaleX();
        pass(1);
        assertEquals(scale, a.findViewById(R.id.pulse1).getScaleX(), 0f);
    }

    @Test
    public void joinOpensMeetingLinkAndCloses() {
        RingActivity a = ring(Map.of("meetUrl", "https://meet.example/abc")).get();
        a.findViewById(R.id.btn_join).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://meet.example/abc", opened.getDataString());
        // The link opens in a new task, since the ring screen closes at once.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Joining cancels the ring notification.
        assertNull(shadowOf(nm).getNotification(FCMService.NOTIF_ID));
        assertTrue(a.isFinishing());

        // With no meetUrl, Join starts nothing and only closes the screen.
        RingActivity noLink = ring(Map.of()).get();
        noLink.findViewById(R.id.btn_join).performClick();
        assertNull(shadowOf(noLink).getNextStartedActivity());
        assertTrue(noLink.isFinishing());
    }

    @Test
    public void dismissAsksForReasonOnlyWhenConfigured() {
        RingActivity a = ring(Map.of("title", "Standup", "meetUrl", "https://meet.example/abc")).get();
        a.findViewById(R.id.btn_dismiss).performClick();
        Intent reason = shadowOf(a).getNextStartedActivity();
        assertEquals(DismissActivity.class.getName(), reason.getComponent().getClassName());
        assertEquals("Standup", reason.getStringExtra("title"));
        assertEquals("https://meet.example/abc", reason.getStringExtra("meetUrl"));
        // Dismiss cancels the notification before handing off to the reason screen.
        assertNull(shadowOf(nm).getNotification(FCMService.NOTIF_ID));
        assertTrue(a.isFinishing());

        // With the reason waived, Dismiss only stops the alarm and closes.
        prefs.edit().putBoolean("cfg_requireDismissReason", false).commit();
        RingActivity plain = ring(Map.of()).get();
        // The player of this ring, read before the click.
        MediaPlayer playing = alarm;
        plain.findViewById(R.id.btn_dismiss).performClick();
        assertNull(shadowOf(plain).getNextStartedActivity());
        // END shows the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertTrue(plain.isFinishing());
    }

    @Test
    public void unansweredRingExpiresAndReportsToBackend() throws Exception {
        try (GasStandIn gas = new GasStandIn()) {
            // A 30-second ring for KO-9.
            prefs.edit().putString("ko_id", "KO-9").putInt("cfg_ringDurationSecs", 30).commit();
            RingActivity a = ring(Map.of("title", "Standup")).get();
            // 31 seconds is one past the duration, so the expiry has surely run.
            pass(31);
            assertTrue(a.isFinishing());
            assertNull(shadowOf(nm).getNotification(FCMService.NOTIF_ID));
            // The report is posted in the background, so the test waits for the backend's file.
            waitFor(() -> !gas.read("dismiss_reasons.jsonl").isEmpty());

            JSONObject kept = new JSONObject(gas.read("dismiss_reasons.jsonl").trim());
            assertEquals("KO-9", kept.getString("koId"));
            // An expired ring sends this fixed text as its reason.
            assertEquals("[AUTO-EXPIRED: no response within ring duration]", kept.getString("reason"));
            assertEquals("Standup", kept.getString("meetingTitle"));
            assertEquals(GasClient.deviceInfo(), kept.getString("deviceInfo"));
        }
    }
}
