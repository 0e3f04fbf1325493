/*
 * Runs the dismiss screen: the user must type a reason and, when the stored config flags require
 * it, provide a location fix and a camera photo before submitting. onCreate starts the location
 * and camera flows. Their results arrive through permission callbacks, a location listener,
 * onActivityResult and a photo-compression thread. Every path ends by setting gpsAcquired or
 * photoAcquired, including failures and denials, and then calling checkReady, which enables the
 * button. submit sends the reason, coordinates, Base64 photo and meeting title through
 * GasClient.post on a worker thread, and finishes the activity only when the reply has ok=true.
 */
package com.daltafen.meetingreminder;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * DismissActivity — KO dismiss flow.
 * Collects: reason text (min N chars), GPS location, camera photo.
 * Whether GPS and photo are required is controlled by the fetched config flags.
 * Submits everything to the GAS backend.
 */
public class DismissActivity extends AppCompatActivity {

    private EditText   etReason;
    private TextView   tvCharCount, tvGpsStatus, tvPhotoStatus;
    private Button     btnSubmit;
    private ImageView  ivThumb;
    /**
     * Written on the compression thread and read in submit; it stays null if no photo was
     * processed, and is then sent as an empty string.
     */
    private String     photoBase64 = null;
    /**
     * These stay 0 when no fix arrives, when location is denied or when it fails, and those zeros
     * are what gets submitted.
     */
    private double     gpsLat = 0, gpsLng = 0;
    /**
     * Each flag means "this step is finished", not "it succeeded"; failure paths set it too, so a
     * broken sensor cannot block submission.
     */
    private boolean    gpsAcquired = false, photoAcquired = false;
    /**
     * Read once in onCreate, so a config fetch that lands while the screen is open does not change
     * the threshold here.
     */
    private int        minChars;
    private String     meetingTitle = "";
    private File       photoFile;
    private Uri        photoUri;
    private LocationListener locationListener;
    /**
     * Set when the camera request was cancelled because the location request was still open.
     */
    private boolean    cameraInterrupted = false;

    /**
     * onRequestPermissionsResult and onActivityResult use these codes to tell the camera
     * permission, location permission and photo capture results apart.
     */
    private static final int REQ_CAMERA   = 201;
    private static final int REQ_LOCATION = 202;
    private static final int REQ_PHOTO    = 203;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_dismiss);

        // A missing "title" extra becomes "", so the submitted meetingTitle is never null.
        meetingTitle = getIntent().getStringExtra("title") != null
                ? getIntent().getStringExtra("title") : "";
        minChars = GasClient.dismissMinChars(this);

        etReason      = findViewById(R.id.et_reason);
        tvCharCount   = findViewById(R.id.tv_char_count);
        tvGpsStatus   = findViewById(R.id.tv_gps_status);
        tvPhotoStatus = findViewById(R.id.tv_photo_status);
        ivThumb       = findViewById(R.id.iv_thumb);
        btnSubmit     = findViewById(R.id.btn_submit);

        tvCharCount.setText("0 / " + minChars + " required");
        // Submit stays off until checkReady sees all three conditions met.
        btnSubmit.setEnabled(false);

        // Char count watcher
        etReason.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Leading and trailing spaces are trimmed before counting; with minChars 150,
                // typing "  hello  " shows "5 / 150 required".
                int len = s.toString().trim().length();
                tvCharCount.setText(len + " / " + minChars + " required");
                // The label colour switches once the trimmed length reaches minChars.
                tvCharCount.setTextColor(len >= minChars ? 0xFF27AE60 : 0xFFC0392B);
                checkReady();
            }
        });

        btnSubmit.setOnClickListener(v -> submit());

        // Acquire GPS + photo immediately
        startGps();

        // Open the camera after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(this::requestCameraAndCapture, 500);
    }

    // ── GPS ───────────────────────────────────────────────────
    private void startGps() {
        // onCreate calls this before posting the camera request 500 ms later, so a location
        // permission dialog may still be open when the camera permission is asked for.
        tvGpsStatus.setText("Acquiring GPS...");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, REQ_LOCATION);
        } else {
            acquireGps();
        }
    }

    private void acquireGps() {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // With no location service, the step is marked done without a fix, so the submit gate
            // is not held up.
            if (lm == null) { tvGpsStatus.setText("GPS unavailable"); gpsAcquired = true; checkReady(); return; }

            // Try last known first
            Location loc = null;
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // A cached fix avoids waiting; the GPS provider is tried first, then the network
                // provider.
                loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc == null) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (loc != null) { onGpsResult(loc); return; }

            // Single update listener
            tvGpsStatus.setText("Acquiring GPS location...");
            // The one listener is registered on both providers, so whichever provider reports
            // first supplies the result.
            locationListener = new LocationListener() {
                public void onLocationChanged(Location l) {
                    // removeUpdates drops this listener from both providers, so a second
                    // provider's fix does not overwrite the first.
                    onGpsResult(l); lm.removeUpdates(this);
                }
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                public void onProviderEnabled(String provider) {}
                public void onProviderDisabled(String provider) {}
            };
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // A null looper delivers callbacks on the calling thread's looper; this method
                // runs on the main thread, from onCreate or the permission callback.
                lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
                lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            }
        } catch(Exception e) {
            // Any exception, such as a disabled provider, marks the step done so the user can
            // still submit.
            tvGpsStatus.setText("GPS error: " + e.getMessage());
            gpsAcquired = true; checkReady();
        }
    }

    private void onGpsResult(Location loc) {
        // The fields are set before the UI post, so a checkReady that runs in between already sees
        // gpsAcquired.
        gpsLat = loc.getLatitude();
        gpsLng = loc.getLongitude();
        gpsAcquired = true;
        runOnUiThread(() -> {
            tvGpsStatus.setText(String.format(Locale.US, "GPS: %.5f, %.5f", gpsLat, gpsLng));
            tvGpsStatus.setTextColor(0xFF27AE60);
            checkReady();
        });
    }

    // ── CAMERA ────────────────────────────────────────────────
    private void requestCameraAndCapture() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_CAMERA);
        } else {
            launchCamera();
        }
    }

    private void launchCamera() {
        try {
            // The timestamp gives each capture its own file name inside cache/photos.
            String ts   = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File dir    = new File(getCacheDir(), "photos");
            dir.mkdirs();
            photoFile   = new File(dir, "dismiss_" + ts + ".jpg");
            // getUriForFile throws if no provider is declared with this authority covering the
            // cache directory; the catch below then treats the photo as skipped.
            photoUri    = FileProvider.getUriForFile(this,
                    "com.daltafen.meetingreminder.fileprovider", photoFile);

            Intent ci = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ci.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The camera app writes the full-size image to photoUri; onActivityResult receives no
            // image data of its own.
            startActivityForResult(ci, REQ_PHOTO);
            tvPhotoStatus.setText("Camera opening...");
        } catch(Exception e) {
            tvPhotoStatus.setText("Camera unavailable — skip");
            photoAcquired = true;
            checkReady();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_PHOTO) {
            // Both the result code and the file's existence are checked; a cancelled capture, or
            // one that wrote nothing, counts as skipped and still sets photoAcquired.
            if (res == RESULT_OK && photoFile != null && photoFile.exists()) {
                processPhoto();
            } else {
                tvPhotoStatus.setText("Photo skipped");
                photoAcquired = true;
                checkReady();
            }
        }
    }

    private void processPhoto() {
        // Decoding and compressing run off the main thread; only the final UI update is posted
        // back.
        new Thread(() -> {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Decodes at a quarter of each dimension, so a 4000x3000 photo becomes 1000x750
                // (1/16 of the pixels).
                opts.inSampleSize = 4;
                Bitmap bmp = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), opts);
                // Compress
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // If decodeFile returned null, this call throws, and the catch below reports a
                // processing error.
                bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                // Keep under 150KB
                while (baos.size() > 150000) {
                    baos.reset();
                    // Each pass halves both sides and recompresses at quality 50: 1000x750 →
                    // 500x375 → 250x187, until the JPEG is at most 150000 bytes.
                    bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/2, bmp.getHeight()/2, true);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                }
                // NO_WRAP keeps the Base64 text free of line breaks, so it is a single JSON string
                // value.
                photoBase64 = Base64.encodeToString(baos.toByteArray(),
                        Base64.NO_WRAP);

                // bmp is reassigned in the loop, so a final copy is needed for the lambda.
                Bitmap finalBmp = bmp;
                runOnUiThread(() -> {
                    ivThumb.setImageBitmap(finalBmp);
                    ivThumb.setVisibility(View.VISIBLE);
                    tvPhotoStatus.setText("Photo captured");
                    tvPhotoStatus.setTextColor(0xFF27AE60);
                    photoAcquired = true;
                    checkReady();
                });
            } catch(Exception e) {
                runOnUiThread(() -> {
                    tvPhotoStatus.setText("Photo processing error");
                    photoAcquired = true;
                    checkReady();
                });
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(req, permissions, grantResults);
        // The camera branch launches the camera on a grant, and on a denial marks the photo step
        // done so submission is not blocked.
        if (req == REQ_CAMERA) {
            // An empty result array means the request was interrupted by the location request. The
            // camera is asked for again once that one is answered.
            if (grantResults.length == 0) cameraInterrupted = true;
            else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) launchCamera();
            else { tvPhotoStatus.setText("Camera permission denied — photo skipped"); photoAcquired = true; checkReady(); }
        } else if (req == REQ_LOCATION) {
            // A location result arriving from an interrupted or cancelled request has an empty
            // array, which takes the denied branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) acquireGps();
            else { tvGpsStatus.setText("Location denied — GPS skipped"); gpsAcquired = true; checkReady(); }
            // The camera request is repeated only after the location outcome is handled, so the
            // two permission dialogs are never open at once.
            if (cameraInterrupted) { cameraInterrupted = false; requestCameraAndCapture(); }
        }
    }

    /**
     * A live location request that got no fix is dropped with the screen.
     */
    @Override
    protected void onDestroy() {
        // removeUpdates is harmless here if the listener already removed itself after a fix.
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm != null && locationListener != null) lm.removeUpdates(locationListener);
        super.onDestroy();
    }

    // ── VALIDATE + SUBMIT ─────────────────────────────────────
    private void checkReady() {
        int len = etReason.getText().toString().trim().length();
        boolean reasonOk = len >= minChars;
        // Each step passes if it finished or if the config flag does not require it; the flags are
        // re-read from preferences on every call.
        boolean gpsOk    = gpsAcquired    || !GasClient.requireGps(this);
        boolean photoOk  = photoAcquired  || !GasClient.requirePhoto(this);
        btnSubmit.setEnabled(reasonOk && gpsOk && photoOk);
        // The dimmed alpha is the only visual cue that the button is disabled.
        btnSubmit.setAlpha(btnSubmit.isEnabled() ? 1f : 0.5f);
    }

    private void submit() {
        String reason = etReason.getText().toString().trim();
        if (reason.length() < minChars) {
            Toast.makeText(this, "Minimum " + minChars + " characters required",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabling the button before the thread starts prevents a second tap from sending a
        // duplicate submission.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("Submitting...");

        SharedPreferences p = getSharedPreferences("csc_prefs", MODE_PRIVATE);
        // The KO id comes from shared preferences; if it was never stored, "" is sent.
        String koId = p.getString("ko_id", "");

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action",       "saveDismissReason");
                body.put("koId",         koId);
                body.put("reason",       reason);
                body.put("gpsLat",       gpsLat);
                body.put("gpsLng",       gpsLng);
                // The backend always receives a photoBase64 field, empty when there is no photo.
                body.put("photoBase64",  photoBase64 != null ? photoBase64 : "");
                body.put("meetingTitle", meetingTitle);
                body.put("deviceInfo",   GasClient.deviceInfo());

                // This call blocks on the network for up to 20 s to connect plus 20 s per read,
                // which is why it runs on this worker thread.
                JSONObject result = GasClient.post(GasClient.getUrl(this), body);
                runOnUiThread(() -> {
                    // Only an explicit ok=true closes the screen; a missing or false flag restores
                    // the button for a retry.
                    if (result.optBoolean("ok", false)) {
                        Toast.makeText(this, "Submitted. Your response has been recorded.", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        btnSubmit.setEnabled(true);
                        btnSubmit.setText("Submit");
                        Toast.makeText(this, "Submission failed. Try again.", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch(Exception e) {
                // Network, HTTP error and JSON parse failures all land here, and the button is
                // re-enabled with the exception message shown.
                runOnUiThread(() -> {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("Submit");
                    Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }
}
