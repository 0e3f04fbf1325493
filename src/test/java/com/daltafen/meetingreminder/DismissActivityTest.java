/*
 * Robolectric tests that drive DismissActivity through its location, camera, reason-length and
 * submit steps. Each test opens the screen through build or open, which first stores a
 * 20-character minimum in csc_prefs. Tests grant or deny permissions through the shadow
 * application and answer the screen's own requests with answer. camera lets the screen's
 * one-second delay run and then collects its image capture request. Submissions go to a GasStandIn
 * backend, and the test reads back its dismiss_reasons.jsonl to check what was posted.
 */
package com.daltafen.meetingreminder;

import static com.daltafen.meetingreminder.GasStandIn.waitFor;
import static com.daltafen.meetingreminder.StartApp.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DismissActivityTest {

    /**
     * The spaces at both ends check that the screen trims before it counts and sends. Trimmed, the
     * text is 35 characters, above the 20 minimum.
     */
    private static final String LONG_REASON = "  Stuck in a client call that overran  ";

    /**
     * This is the preferences file the app reads its settings from. Tests write cfg_ keys and
     * ko_id here before opening a screen.
     */
    private final SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("csc_prefs", 0);
    /**
     * The shadowed LocationManager, used to preset a last known location or to push a live update.
     */
    private final LocationManager location =
        RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);

    /** Opens the reason screen as RingActivity does, with a 20-character minimum. */
    private DismissActivity open() {
        // setup runs the whole start-up lifecycle, so onCreate's permission requests and first
        // status texts are in place when this returns.
        return build().setup().get();
    }

    /**
     * Returns the controller before setup, so a test can change the activity's base context before
     * onCreate runs.
     */
    private ActivityController<DismissActivity> build() {
        // FileProvider caches its roots across tests, and each test gets a new cache folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // commit writes synchronously, so the minimum is stored before onCreate reads it.
        prefs.edit().putInt("cfg_dismissMinChars", 20).commit();
        // These are the same extras RingActivity hands over; RingTest checks title and meetUrl on
        // that intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DismissActivity.class)
            .putExtra("title", "Standup").putExtra("meetUrl", "https://meet.example/abc");
        return Robolectric.buildActivity(DismissActivity.class, intent);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits the screen's delay before it opens the camera; returns the camera request. */
    private static ShadowActivity.IntentForResult camera(Activity a) {
        // idleFor moves the main looper's clock on by one second, which runs the screen's delayed
        // camera step. Without camera permission, that step asks for the permission instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This pops the request from the shadow's queue, so a second call will not see it again.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private static void answer(Activity a, int grant) {
        // Answers only the latest request, with a single result, so that request must have asked
        // for exactly one permission.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
    }

    @Test
    public void submitSendsReasonLocationAndPhotoToBackend() throws Exception {
        // try-with-resources ends the backend process when the test ends.
        try (GasStandIn gas = new GasStandIn()) {
            // Without a stored ko_id the backend answers not ok, as the short-reason test shows.
            prefs.edit().putString("ko_id", "KO-5").commit();
            // Granting both permissions before open means the screen raises no permission requests
            // and reads the last known location at once.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
            shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(12.97, 77.59));
            DismissActivity a = open();
            // Coordinates are shown to five decimals, so 12.97 appears as "12.97000".
            assertEquals("GPS: 12.97000, 77.59000", text(a, R.id.tv_gps_status));

            // The camera, the host's part, writes its picture to the Uri it was handed.
            ShadowActivity.IntentForResult capture = camera(a);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            // The screen passes the Uri it wants written in EXTRA_OUTPUT. StartApp.takePicture
            // writes an image there in place of a real camera.
            Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            StartApp.takePicture(out);
            // The result data is null, so the screen must read the picture from its own Uri, not
            // from the result intent.
            shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
            // The status changes only after work off the main thread, hence waitFor rather than a
            // direct check.
            waitFor(() -> text(a, R.id.tv_photo_status).equals("Photo captured"));
            // GPS and photo are done, yet Submit stays off because the reason is still empty.
            assertFalse(a.findViewById(R.id.btn_submit).isEnabled());

            ((TextView) a.findViewById(R.id.et_reason)).setText(LONG_REASON);
            // The counter uses the trimmed length, giving "35 / 20 required".
            assertEquals(LONG_REASON.trim().length() + " / 20 required", text(a, R.id.tv_char_count));
            assertTrue(a.findViewById(R.id.btn_submit).isEnabled());
            a.findViewById(R.id.btn_submit).performClick();
            // The post runs in the background, and the screen finishes only once the backend has
            // answered.
            waitFor(a::isFinishing);
            assertEquals("Submitted. Your response has been recorded.", ShadowToast.getTextOfLatestToast());

            // The file holds one JSON object per line. One submission gives one line, which trim
            // turns into a single parsable object.
            JSONObject kept = new JSONObject(gas.read("dismiss_reasons.jsonl").trim());
            assertEquals("KO-5", kept.getString("koId"));
            assertEquals(LONG_REASON.trim(), kept.getString("reason"));
            assertEquals("Standup", kept.getString("meetingTitle"));
            assertEquals(12.97, kept.getDouble("gpsLat"), 1e-9);
            assertEquals(77.59, kept.getDouble("gpsLng"), 1e-9);
            // The photo field holds a path relative to the backend's data folder.
            Bitmap sent = BitmapFactory.decodeFile(gas.data.resolve(kept.getString("photo")).toString());
            assertNotNull(sent);
            assertEquals(400, sent.getWidth());
        }
    }

    @Test
    public void deniedSkippedOrWaivedStepsLetTheReasonThrough() {
        // No permissions are granted here, so the screen asks for location first.
        DismissActivity a = open();
        // A denied location ends the GPS step as skipped instead of leaving it open.
        answer(a, PackageManager.PERMISSION_DENIED);
        assertEquals("Location denied — GPS skipped", text(a, R.id.tv_gps_status));
        // After the delay the screen asks for camera permission, since it has none.
        camera(a);
        answer(a, PackageManager.PERMISSION_DENIED);
        assertEquals("Camera permission denied — photo skipped", text(a, R.id.tv_photo_status));
        ((TextView) a.findViewById(R.id.et_reason)).setText(LONG_REASON);
        // The denied steps count as finished, so the reason alone decides whether Submit is
        // enabled.
        assertTrue(a.findViewById(R.id.btn_submit).isEnabled());

        // With no fix known yet, a live update is awaited; config can waive both steps meanwhile.
        prefs.edit().putBoolean("cfg_requireGps", false).putBoolean("cfg_requirePhoto", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Permissions are granted but no last known location is set, so the screen waits for a
        // live update.
        DismissActivity waived = open();
        assertEquals("Acquiring GPS location...", text(waived, R.id.tv_gps_status));
        ((TextView) waived.findViewById(R.id.et_reason)).setText(LONG_REASON);
        // With both requirements waived, Submit is enabled while GPS is still pending and no photo
        // exists.
        assertTrue(waived.findViewById(R.id.btn_submit).isEnabled());
        // The shadow delivers the update, and idle runs the listener callback on the main looper.
        shadowOf(location).simulateLocation(fix(51.5, -0.12));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS: 51.50000, -0.12000", text(waived, R.id.tv_gps_status));
        // A cancelled capture marks the photo step as skipped.
        shadowOf(waived).receiveResult(camera(waived).intent, Activity.RESULT_CANCELED, null);
        assertEquals("Photo skipped", text(waived, R.id.tv_photo_status));
    }

    @Test
    public void locationDialogAndMissingGpsDoNotSkipOrBlockSteps() {
        // The camera is asked for while the location dialog is open: the system cancels that
        // request, and the camera is asked for again once location is answered.
        DismissActivity a = open();
        // The location request from onCreate is kept so it can be answered after the camera
        // request has replaced it.
        ShadowActivity.PermissionsRequest locationAsk = shadowOf(a).getLastRequestedPermission();
        camera(a);
        ShadowActivity.PermissionsRequest cameraAsk = shadowOf(a).getLastRequestedPermission();
        // Empty arrays are how a cancelled request arrives. The screen must not read this as a
        // denial of the camera.
        a.onRequestPermissionsResult(cameraAsk.requestCode, new String[0], new int[0]);
        ((TextView) a.findViewById(R.id.et_reason)).setText(LONG_REASON);
        // Answering the location request is what makes the screen ask for the camera again.
        a.onRequestPermissionsResult(locationAsk.requestCode, locationAsk.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED});
        // The photo step is still open, so Submit stays off even with a long reason and location
        // settled.
        assertFalse(a.findViewById(R.id.btn_submit).isEnabled());
        // A new request object shows that the camera permission was asked for a second time.
        assertNotSame(cameraAsk, shadowOf(a).getLastRequestedPermission());

        // A phone without a location service finishes the required GPS step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Builds without setup, so the service can be removed before onCreate looks it up.
        ActivityController<DismissActivity> c = build();
        // Removing LOCATION_SERVICE from the activity's own base context makes the lookup fail
        // only for this screen.
        Shadow.<ShadowContextImpl>extract(c.get().getBaseContext()).removeSystemService(Context.LOCATION_SERVICE);
        DismissActivity noGps = c.setup().get();
        assertEquals("GPS unavailable", text(noGps, R.id.tv_gps_status));
        // A cancelled photo together with unavailable GPS still lets the reason through.
        shadowOf(noGps).receiveResult(camera(noGps).intent, Activity.RESULT_CANCELED, null);
        ((TextView) noGps.findViewById(R.id.et_reason)).setText(LONG_REASON);
        assertTrue(noGps.findViewById(R.id.btn_submit).isEnabled());
    }

    @Test
    public void shortReasonIsRefusedAndFailedSubmitCanBeRetried() throws Exception {
        // Waiving both steps leaves only the reason and submit paths under test.
        prefs.edit().putBoolean("cfg_requireGps", false).putBoolean("cfg_requirePhoto", false).commit();
        try (GasStandIn gas = new GasStandIn()) {
            DismissActivity a = open();
            ((TextView) a.findViewById(R.id.et_reason)).setText("  too short          ");
            // Trimmed, "too short" is 9 characters.
            assertEquals("9 / 20 required", text(a, R.id.tv_char_count));
            assertFalse(a.findViewById(R.id.btn_submit).isEnabled());
            // performClick runs the listener even on a disabled view, so the toast comes from the
            // handler's own length check.
            a.findViewById(R.id.btn_submit).performClick();
            assertEquals("Minimum 20 characters required", ShadowToast.getTextOfLatestToast());

            // No KO ID is stored, so the backend answers not ok.
            ((TextView) a.findViewById(R.id.et_reason)).setText(LONG_REASON);
            a.findViewById(R.id.btn_submit).performClick();
            waitFor(() -> "Submission failed. Try again.".equals(ShadowToast.getTextOfLatestToast()));
            // After a not-ok answer the button is re-enabled and its label restored, so the user
            // can retry.
            assertTrue(a.findViewById(R.id.btn_submit).isEnabled());
            assertEquals("Submit", text(a, R.id.btn_submit));
            // The backend kept nothing, so the file does not exist and read returns "".
            assertEquals("", gas.read("dismiss_reasons.jsonl"));

            // Ending the process makes the next post fail at the connection, a path apart from a
            // not-ok answer.
            gas.close();
            a.findViewById(R.id.btn_submit).performClick();
            // A connection failure shows a toast starting with "Error: ", not the "Submission
            // failed" text.
            waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Error: "));
            assertTrue(a.findViewById(R.id.btn_submit).isEnabled());
            assertFalse(a.isFinishing());
        }
    }
}
