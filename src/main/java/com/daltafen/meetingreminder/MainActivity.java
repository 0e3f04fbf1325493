/*
 * Registers this device for meeting alerts. The user enters an ID and an optional name, the
 * activity gets a Firebase Messaging token, and it posts both with device details to the backend
 * through GasClient. On an "ok" reply it stores them in the "csc_prefs" shared preferences and
 * swaps the form for a "done" panel. Those preferences hold all registration state: a non-empty
 * ko_id at start shows the done panel, pending_* keys carry the input across the notification
 * permission prompt, and unregistering clears the file. Network calls run on plain threads and
 * hand UI work back through runOnUiThread.
 */
package com.daltafen.meetingreminder;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * PERM_NOTIF is used both by the startup request and by subscribe(), so
     * onRequestPermissionsResult tells them apart by whether pending_ko_id is set.
     */
    private static final int PERM_NOTIF   = 1001;
    private static final int PERM_OVERLAY = 1002;

    /**
     * RingActivity reads ko_id from the same file by the literal "csc_prefs", so renaming it here
     * means changing it there too.
     */
    private static final String PREFS = "csc_prefs";

    private LinearLayout layoutForm, layoutDone;
    private EditText etKoId, etName;
    private Button   btnSubscribe, btnUnregister;
    private TextView tvStatus, tvAppMsg, tvPermWarning;
    private ProgressBar progress;
    private TextView tvDoneKoId, tvDoneName, tvDoneDate, tvDoneDevice, tvDoneStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FCMService.createChannel(this);
        // Runs before appMessage() is read below, so the notice shown is whatever GasClient
        // returns at this moment.
        GasClient.fetchConfig(this);
        bindViews();

        String appMsg = GasClient.appMessage(this);
        if (!appMsg.isEmpty()) { tvAppMsg.setText(appMsg); tvAppMsg.setVisibility(View.VISIBLE); }

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // An empty ko_id means no completed registration, so the form stays visible; a stored one
        // skips straight to the done panel.
        if (!prefs.getString("ko_id", "").isEmpty()) {
            showDone(prefs);
        }

        btnSubscribe.setOnClickListener(v -> subscribe());
        btnUnregister.setOnClickListener(v -> confirmUnregister());
        // Runs after the listeners are set. If this startup request shows a permission prompt, its
        // result finds no pending ID and does nothing more.
        requestAlarmPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume so the warning clears or appears after the user comes back
        // from the system settings screen.
        updatePermissionWarning();
    }

    /**
     * Asks for notification permission on API 33+ with a runtime prompt. On API 34+ the
     * full-screen intent permission can only be granted in Settings, so a dialog offers to open
     * that screen.
     */
    private void requestAlarmPermissions() {
        // POST_NOTIFICATIONS — Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERM_NOTIF);
            }
        }
        // USE_FULL_SCREEN_INTENT — Android 14+ (cannot request, only settings)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && !nm.canUseFullScreenIntent()) {
                new AlertDialog.Builder(this)
                    .setTitle("Allow full-screen alerts")
                    .setMessage("To ring your phone like an incoming call when a meeting starts, " +
                                "please allow this app to show full-screen notifications.\n\n" +
                                "Tap OK → find 'CSC Reminder' → turn it ON.")
                    .setPositiveButton("Open Settings", (d, w) -> {
                        Intent i = new Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + getPackageName()));
                        startActivity(i);
                    })
                    .setNegativeButton("Later", null)
                    .show();
            }
        }
        // SYSTEM_ALERT_WINDOW
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                updatePermissionWarning();
            }
        }
    }

    /**
     * hasFullScreen starts true, so below API 34 the warning is always hidden. Only the
     * full-screen result decides what is shown. The null checks keep this from failing if the
     * layout has no tv_perm_warning view.
     */
    private void updatePermissionWarning() {
        boolean hasFullScreen = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) hasFullScreen = nm.canUseFullScreenIntent();
        }
        boolean hasOverlay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasOverlay = Settings.canDrawOverlays(this);
        }

        if (!hasFullScreen && tvPermWarning != null) {
            tvPermWarning.setText("⚠ Full-screen alerts not permitted. Tap here to enable for alarm-style ringing.");
            tvPermWarning.setVisibility(View.VISIBLE);
            tvPermWarning.setOnClickListener(v -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                }
            });
        } else if (tvPermWarning != null) {
            tvPermWarning.setVisibility(View.GONE);
        }
    }

    private void bindViews() {
        layoutForm      = findViewById(R.id.layout_form);
        layoutDone      = findViewById(R.id.layout_done);
        etKoId          = findViewById(R.id.et_koid);
        etName          = findViewById(R.id.et_name);
        btnSubscribe    = findViewById(R.id.btn_subscribe);
        btnUnregister   = findViewById(R.id.btn_unregister);
        tvStatus        = findViewById(R.id.tv_status);
        tvAppMsg        = findViewById(R.id.tv_app_msg);
        tvPermWarning   = findViewById(R.id.tv_perm_warning);
        progress        = findViewById(R.id.progress);
        tvDoneKoId      = findViewById(R.id.tv_done_koid);
        tvDoneName      = findViewById(R.id.tv_done_name);
        tvDoneDate      = findViewById(R.id.tv_done_date);
        tvDoneDevice    = findViewById(R.id.tv_done_device);
        tvDoneStatus    = findViewById(R.id.tv_done_status);
    }

    /**
     * Reads the form and starts registration. An empty ID stops with a toast, while an empty name
     * is allowed.
     */
    private void subscribe() {
        String koId = etKoId.getText().toString().trim();
        String name = etName.getText().toString().trim();

        if (koId.isEmpty()) { Toast.makeText(this, "Please enter your KO ID", Toast.LENGTH_SHORT).show(); return; }

        // Save name and koId for after permission result
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString("pending_ko_id", koId).putString("pending_name", name).apply();

        // Saving the pending keys first is required: when the prompt is shown, the flow resumes in
        // onRequestPermissionsResult, which reads them back.
        setLoading(true, "Requesting permission...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERM_NOTIF);
                // Registration continues from the permission callback, not here. Without this
                // return it would run twice.
                return;
            }
        }
        getFcmAndRegister(koId, name);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERM_NOTIF) {
            // proceed regardless — notification denial won't block registration
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            String pendingKoId = sp.getString("pending_ko_id", "");
            // The startup request has no pending subscription to continue
            if (pendingKoId.isEmpty()) return;
            // The saved name falls back to an empty string if its key is missing.
            getFcmAndRegister(pendingKoId, sp.getString("pending_name", ""));
        }
    }

    /**
     * The token task calls back on the main thread. On failure the spinner is cleared before the
     * error is shown, so the subscribe button is enabled again.
     */
    private void getFcmAndRegister(String koId, String name) {
        setLoading(true, "Getting device token...");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                setLoading(false, "");
                showError("Token error. Check internet.");
                return;
            }
            String token = task.getResult();
            saveToGas(koId, name, token);
        });
    }

    /**
     * Builds the JSON request and posts it on a new thread, since GasClient.post is called
     * synchronously here.
     */
    private void saveToGas(String koId, String name, String token) {
        setLoading(true, "Saving...");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action",  "saveFcmToken");
                body.put("koId",    koId);
                body.put("koName",  name);
                body.put("token",   token);
                body.put("device",  GasClient.deviceInfo());
                body.put("source",  "apk");
                // savedAt is UTC with second precision and a literal Z suffix, independent of the
                // device time zone.
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                body.put("savedAt", utc.format(new Date()));

                JSONObject response = GasClient.post(GasClient.getUrl(this), body);
                // Local state is written only when the reply has ok set to true. Any other reply
                // leaves the user on the form with the server's error text, or "unknown".
                if (response.optBoolean("ok")) {
                    // The display date uses "dd MMM yyyy" in the device time zone. Removing the
                    // pending keys makes any later permission result return early instead of
                    // registering again.
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putString("ko_id", koId).putString("name", name)
                        .putString("token", token)
                        .putString("date", new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date()))
                        .remove("pending_ko_id").remove("pending_name").apply();
                    // setLoading posts itself to the UI thread, so it can be called from this
                    // background thread.
                    setLoading(false, "");
                    runOnUiThread(() -> showDone(getSharedPreferences(PREFS, MODE_PRIVATE)));
                } else {
                    runOnUiThread(() -> { setLoading(false, ""); showError("Save failed: " + response.optString("error","unknown")); });
                }
            } catch (Exception e) {
                // Covers JSON, network and GasClient exceptions alike; the exception message is
                // shown as-is.
                runOnUiThread(() -> { setLoading(false, ""); showError(e.getMessage()); });
            }
        }).start();
    }

    private void confirmUnregister() {
        new AlertDialog.Builder(this)
            .setTitle("Unregister Device")
            .setMessage("You will stop receiving meeting alerts on this device.")
            .setPositiveButton("Unregister", (d, w) -> doUnregister())
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * The backend call is fire-and-forget: its reply and any exception are ignored, and local
     * state is cleared whether or not the request succeeds.
     */
    private void doUnregister() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Values, the backend URL among them, are copied into locals before clear() below, because
        // the background thread still needs them.
        String koId  = sp.getString("ko_id", "");
        String name  = sp.getString("name", "");
        String token = sp.getString("token", "");
        String url   = GasClient.getUrl(this);
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "savefcmunregister");
                body.put("koId", koId); body.put("name", name); body.put("token", token);
                body.put("deviceInfo", GasClient.deviceInfo());
                GasClient.post(url, body);
            } catch (Exception ignored) {}
        }).start();
        // clear() empties the whole prefs file, including any pending_* keys and the stored date.
        // The backend URL is put back, so that a new registration reaches the same backend.
        sp.edit().clear().putString("gas_url", url).apply();
        // Switches back to the form without touching the text fields, so they still hold whatever
        // was typed before registering.
        runOnUiThread(() -> {
            layoutDone.setVisibility(View.GONE);
            layoutForm.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Unregistered.", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Any missing key shows a dash. The status line is always "Active" because this is only
     * reached with stored registration data.
     */
    private void showDone(SharedPreferences prefs) {
        layoutForm.setVisibility(View.GONE);
        layoutDone.setVisibility(View.VISIBLE);
        tvDoneKoId.setText(prefs.getString("ko_id", "—"));
        tvDoneName.setText(prefs.getString("name", "—"));
        tvDoneDate.setText(prefs.getString("date", "—"));
        tvDoneDevice.setText(GasClient.deviceInfo());
        tvDoneStatus.setText("Active");
    }

    /**
     * The subscribe button is disabled while loading to block a second submission. The status text
     * shows only when loading with a non-empty message, so setLoading(false, "") hides both it and
     * the spinner.
     */
    private void setLoading(boolean on, String msg) {
        runOnUiThread(() -> {
            progress.setVisibility(on ? View.VISIBLE : View.GONE);
            btnSubscribe.setEnabled(!on);
            tvStatus.setVisibility(on && !msg.isEmpty() ? View.VISIBLE : View.GONE);
            tvStatus.setText(msg);
        });
    }

    /**
     * Does not touch the spinner or the button; callers call setLoading(false, "") first.
     */
    private void showError(String msg) {
        runOnUiThread(() -> { tvStatus.setText("Error: " + msg); tvStatus.setVisibility(View.VISIBLE); });
    }
}
