/*
 * Full-screen alarm for a meeting. It wakes the screen and shows over the lock screen, fills the
 * title and body from intent extras or defaults, loops the alarm sound, pulses three rings and
 * counts down for GasClient.ringDurationSecs seconds. It ends in one of three ways: join opens
 * meetUrl, dismiss may open DismissActivity, and expiry posts a missed record. Each exit sets
 * dismissed, stops sound and timer, and cancels the FCMService.NOTIF_ID notification before
 * finish().
 */
package com.daltafen.meetingreminder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.json.JSONObject;

/**
 * RingActivity — full-screen ring UI.
 */
public class RingActivity extends AppCompatActivity {

    /**
     * Normally only one of mediaPlayer and ringtone is non-null; the Ringtone is used only when
     * MediaPlayer setup throws.
     */
    private MediaPlayer mediaPlayer;
    private Ringtone ringtone;
    private CountDownTimer timer;
    private String meetUrl = "";
    private String title   = "";
    private String body    = "";
    /**
     * Set by every exit path and by onDestroy; the countdown's onFinish and the pulse restart loop
     * both stop once it is true.
     */
    private boolean dismissed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ── Show over lock screen ──────────────────────────────────────────────
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27+ uses the activity methods; older versions use the equivalent window flags.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }
        // Keep-screen-on is added on every version, because the API 27+ branch above does not set
        // it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // On a secure lock screen the system still asks the user to authenticate before the
            // keyguard goes away.
            if (km != null) km.requestDismissKeyguard(this, null);
        }

        setContentView(R.layout.activity_ring);

        // ── Extract intent extras ──────────────────────────────────────────────
        title   = getIntent().getStringExtra("title");
        body    = getIntent().getStringExtra("body");
        meetUrl = getIntent().getStringExtra("meetUrl");
        // Missing extras get defaults. An empty meetUrl makes Join just close the screen.
        if (title   == null) title   = "CSC Meeting Reminder";
        if (body    == null) body    = "Mandatory meeting is starting now.";
        if (meetUrl == null) meetUrl = "";

        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_body)).setText(body);

        // ── Pulse animation + alarm ────────────────────────────────────────────
        startPulseAnimation();
        startAlarm();

        // ── Auto-expire countdown ──────────────────────────────────────────────
        startCountdown();

        // ── Wire buttons ───────────────────────────────────────────────────────
        wireButtons();
    }

    /**
     * Handles an intent delivered to the running instance. Only non-empty values replace the
     * current ones; the alarm and countdown keep running from the first start and are not reset.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String t = intent.getStringExtra("title");
        String b = intent.getStringExtra("body");
        String m = intent.getStringExtra("meetUrl");
        if (t != null && !t.isEmpty()) { title = t; TextView tv = findViewById(R.id.tv_title); if (tv != null) tv.setText(t); }
        if (b != null && !b.isEmpty()) { body  = b; TextView tv = findViewById(R.id.tv_body);  if (tv != null) tv.setText(b); }
        if (m != null && !m.isEmpty()) { meetUrl = m; }
    }

    // ── Button wiring ─────────────────────────────────────────────────────────

    private void wireButtons() {
        Button btnJoin    = findViewById(R.id.btn_join);
        btnJoin.setOnClickListener(v -> joinMeeting());
        Button btnDismiss = findViewById(R.id.btn_dismiss);
        btnDismiss.setOnClickListener(v -> dismiss());
    }

    // ── Join meeting ──────────────────────────────────────────────────────────

    private void joinMeeting() {
        dismissed = true;
        stopAlarm();
        cancelNotification();

        // With no URL nothing is launched. A launch failure, such as no app handling the URL, is
        // ignored, and the screen still finishes.
        if (!meetUrl.isEmpty()) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(meetUrl));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception ignored) {}
        }
        finish();
    }

    // ── Dismiss Button Clicked ────────────────────────────────────────────────────

    private void dismiss() {
        dismissed = true;
        stopAlarm();
        cancelNotification();
        // DismissActivity is opened only when the backend config asks for a reason; it receives
        // the title and meeting URL.
        if (GasClient.requireDismissReason(this)) {
            Intent i = new Intent(this, DismissActivity.class);
            i.putExtra("title", title);
            i.putExtra("meetUrl", meetUrl);
            startActivity(i);
        }
        finish();
    }

    // ── Auto-expire ───────────────────────────────────────────────────────────

    private void startCountdown() {
        int durationSecs = GasClient.ringDurationSecs(this);
        TextView tvTimer = findViewById(R.id.tv_timer);

        // Ticks once per second. For example, 75000 ms remaining gives s = 75, shown as "1:15".
        timer = new CountDownTimer((long) durationSecs * 1000, 1000) {
            @Override public void onTick(long millisUntilFinished) {
                int s = (int)(millisUntilFinished / 1000);
                tvTimer.setText(String.format(Locale.US, "%d:%02d", s/60, s%60));
            }
            @Override public void onFinish() {
                // stopAlarm already cancels the timer on the other exits; this guard also skips
                // expiry if dismissed was set first.
                if (!dismissed) autoExpire();
            }
        }.start();
    }

    /**
     * The koId comes from the prefs MainActivity writes and is empty if the device is not
     * registered. postAsync gets no callback, so the result is not checked, and the screen closes
     * right away.
     */
    private void autoExpire() {
        dismissed = true;
        stopAlarm();
        cancelNotification();
        // Record as missed
        try {
            JSONObject p = new JSONObject();
            p.put("action",       "saveDismissReason");
            p.put("koId",         getSharedPreferences("csc_prefs", MODE_PRIVATE).getString("ko_id", ""));
            p.put("reason",       "[AUTO-EXPIRED: no response within ring duration]");
            p.put("meetingTitle", title);
            p.put("deviceInfo",   GasClient.deviceInfo());
            GasClient.postAsync(this, p, null);
        } catch (Exception ignored) {}
        finish();
    }

    // ── Alarm ─────────────────────────────────────────────────────────────────

    private void startAlarm() {
        // Falls back to the ringtone URI when no default alarm is set. USAGE_ALARM plays the sound
        // on the alarm stream rather than the ringer stream.
        try {
            Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarmUri == null) alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, alarmUri);
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mediaPlayer.setAudioAttributes(attrs);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // If MediaPlayer setup fails, the player is released and the default alarm plays once
            // through Ringtone instead.
            if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
            try {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                ringtone = RingtoneManager.getRingtone(this, uri);
                if (ringtone != null) ringtone.play();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Also cancels the countdown, so every exit stops the timer. Calling it again does nothing,
     * since each field is set to null after use.
     */
    private void stopAlarm() {
        try {
            if (mediaPlayer != null) { mediaPlayer.stop(); mediaPlayer.release(); mediaPlayer = null; }
        } catch (Exception ignored) {}
        if (ringtone != null) { ringtone.stop(); ringtone = null; }
        if (timer != null) { timer.cancel(); timer = null; }
    }

    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(FCMService.NOTIF_ID);
    }

    // ── Pulse animation ───────────────────────────────────────────────────────

    private void startPulseAnimation() {
        // Only pulse1 is checked for null; the other two views are assumed present when it is.
        final View pulse1 = findViewById(R.id.pulse1);
        final View pulse2 = findViewById(R.id.pulse2);
        final View pulse3 = findViewById(R.id.pulse3);
        if (pulse1 == null) return;

        // The stagger is applied twice, by postDelayed and by setStartDelay. pulse2 first grows at
        // 1200 ms and pulse3 at 2400 ms; later cycles restart with no delay.
        new Handler(Looper.getMainLooper()).postDelayed(() -> animatePulse(pulse1, 0), 0);
        new Handler(Looper.getMainLooper()).postDelayed(() -> animatePulse(pulse2, 600), 600);
        new Handler(Looper.getMainLooper()).postDelayed(() -> animatePulse(pulse3, 1200), 1200);
    }

    /**
     * Scale and alpha are reset first because the previous cycle leaves the view at 2.8x and fully
     * transparent. Each cycle lasts 1800 ms and restarts from onAnimationEnd until dismissed is
     * set.
     */
    private void animatePulse(final View view, long delay) {
        view.setScaleX(1f); view.setScaleY(1f); view.setAlpha(0.6f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
            ObjectAnimator.ofFloat(view, "scaleX", 1f, 2.8f).setDuration(1800),
            ObjectAnimator.ofFloat(view, "scaleY", 1f, 2.8f).setDuration(1800),
            ObjectAnimator.ofFloat(view, "alpha",  0.6f, 0f).setDuration(1800)
        );
        set.setStartDelay(delay);
        set.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                if (!dismissed) animatePulse(view, 0);
            }
        });
        set.start();
    }

    /**
     * Covers closing by back or by the system, so the sound and timer stop even when no button was
     * pressed.
     */
    @Override protected void onDestroy() { dismissed = true; stopAlarm(); super.onDestroy(); }
}
