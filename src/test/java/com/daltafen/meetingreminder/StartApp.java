/*
 * Drives the app through one Robolectric test method: start() reads the system properties, opens
 * the launcher activity through show(), then runs each step and ends it with settle(). The fields
 * carry state between these calls: controller and screen always hold the last activity opened,
 * answered keeps one permission request from being answered twice, and lastToast keeps one toast
 * from being printed twice. settle() advances the main looper, prints the screen and its dialog,
 * and follows whatever activity the screen started, so show() and settle() call each other until
 * the app opens no more screens. push() stands in for the push service and ends in show() or
 * settle() itself.
 */
package com.daltafen.meetingreminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, Robolectric; the README's start command runs it, the test suite
 * does not. It points the app's gas_url setting at the backend stand-in (-Dgas.url), gives the
 * phone's location service a fix when -Dlocation=lat,lng is set, opens the
 * activity that the manifest marks as launcher and prints what the screen shows. -Dsteps="a;b;..."
 * then does what a person would, printing the screen after each step:
 *   et_koid=KO-1   types into the view with that id      btn_subscribe  taps the view with that id
 *   Unregister     taps the dialog button with that text  restart        opens the app anew
 *   push=title|body|meetUrl  a meeting push reaches FCMService
 *   wait=60        lets 60 seconds pass
 * The host's part and no more: it allows what the app asks for, hands a push to FCMService, opens
 * the app's own screens that the app starts, takes a picture when the camera is asked for, and
 * prints the other screens outside the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private ShadowActivity.PermissionsRequest answered;
    private String lastToast;

    @Test
    public void start() throws Exception {
        // Without -Dgas.url the loopback address on port 8765 is used.
        GasStandIn.pointAppAt(System.getProperty("gas.url", "http://127.0.0.1:8765/exec"));
        if (System.getProperty("location") != null) {
            // -Dlocation=52.5,13.4 gives {"52.5","13.4"}; Double.parseDouble trims spaces, so
            // "52.5, 13.4" works as well.
            String[] latLng = System.getProperty("location").split(",");
            shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
        }
        // Kept for the whole run, so restart builds a new activity from the same launcher intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show(launch);
        // With no -Dsteps the split yields one empty string, which the empty check skips, as it
        // does a trailing ";".
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            // The limit of 2 keeps any further "=" in the value: "et_note=a=b" gives
            // {"et_note","a=b"}.
            String[] kv = step.split("=", 2);
            // getIdentifier gives 0 when no view id has that name, which sends a bare word such as
            // a button text to the dialog branch.
            int id = app.getResources().getIdentifier(kv[0], "id", app.getPackageName());
            // Checked first because "restart" has no "=" and no id, and would otherwise be looked
            // for as a dialog button.
            if (step.equals("restart")) {
                show(launch);
                continue;
            } else if (kv[0].equals("push")) {
                // The -1 limit keeps empty trailing fields: "push=Standup||" gives three fields,
                // body and meetUrl being "". push settles on its own, hence the continue.
                push(kv[1].split("\\|", -1));
                continue;
            } else if (kv[0].equals("wait")) {
                // The settle that follows adds two more seconds, so wait=60 advances the clock 62
                // seconds in all.
                pass(Integer.parseInt(kv[1]));
            } else if (kv.length == 2) {
                ((TextView) screen.findViewById(id)).setText(kv[1]);
            } else if (id != 0) {
                // Only steps without "=" whose name is a view id reach this click.
                screen.findViewById(id).performClick();
            } else {
                // Looks only in the latest dialog shown.
                click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), step);
            }
            settle();
        }
    }

    private void push(String[] fields) throws Exception {
        Map<String, String> data = new HashMap<>();
        String[] keys = {"title", "body", "meetUrl"};
        for (int i = 0; i < fields.length && i < keys.length; i++) data.put(keys[i], fields[i]);
        // The phone is locked when the meeting rings; animation frames come only as time passes.
        ShadowChoreographer.setPaused(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // setupService creates the service before the message is handed over; the null second
        // argument means a data-only push.
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data, null));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Relies on FCMService having posted its notification under NOTIF_ID.
        android.app.Notification n = shadowOf(nm).getNotification(FCMService.NOTIF_ID);
        System.out.println("notification " + FCMService.NOTIF_ID + ": " + n.extras.getString("android.title")
            + " / " + n.extras.getString("android.text"));
        // The intent wrapped in the full-screen PendingIntent, which a locked phone opens
        // directly.
        Intent ring = shadowOf(n.fullScreenIntent).getSavedIntent();
        if (screen instanceof RingActivity && !screen.isFinishing()) {
            // The ring screen is single-top: a running one gets the new push.
            controller.newIntent(ring);
            settle();
        } else {
            show(ring);
        }
    }

    /**
     * The intent must name an explicit component whose class is an Activity; asSubclass throws
     * ClassCastException otherwise.
     */
    private void show(Intent intent) throws Exception {
        Class<? extends Activity> type =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and makes the window visible, so the
        // screen is ready to print.
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        settle();
    }

    /** Lets two seconds pass, answers permission requests, prints the screen. */
    private void settle() throws Exception {
        // 40 idles of 50 ms move the main looper two seconds; the real 50 ms sleep gives other
        // threads time to post their results back.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            // The shadow keeps returning its last request, so comparing identity with answered
            // stops each request being granted on every pass.
            if (asked != null && asked != answered) {
                answered = asked;
                // Granting on the shadow app makes later permission checks pass as well as the
                // callback.
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            Thread.sleep(50);
        }
        System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closed)" : ""));
        if (!screen.isFinishing()) print(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && owner != screen) owner = ((ContextWrapper) owner).getBaseContext();
        if (owner == screen && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView());
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // The same text twice in a row prints once.
        if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
        lastToast = toast;
        // Takes one intent off the started-activity queue.
        Intent next = shadowOf(screen).getNextStartedActivity();
        // A permission request is the system's dialog, answered above.
        if (next == null || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) return;
        // The app's own screens are opened in turn, and show() settles again.
        if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
            show(next);
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())) {
            takePicture(next.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            System.out.println("  camera: took a picture");
            // RESULT_OK with null data: the picture reaches the app only through the output Uri,
            // already written.
            shadowOf(screen).receiveResult(next, Activity.RESULT_OK, null);
            settle();
        } else {
            // An intent without data prints "null" here.
            System.out.println("  opens outside the app: " + next.getAction() + " " + next.getDataString());
        }
    }

    /**
     * The host's parts below serve the tests too. Time passes in small steps, so that animation
     * frames and countdown ticks come as on a phone.
     */
    static void pass(int seconds) {
        // seconds × 10 idles of 100 ms each: wait=60 makes 600 steps.
        for (int i = 0; i < seconds * 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The camera writes its picture to the Uri it was handed. */
    static void takePicture(Uri out) throws Exception {
        // Every pixel gets the same colour, so the JPEG is small yet keeps the full 1600×1200
        // size.
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 120, 40));
        // try-with-resources closes the stream even when compress fails.
        try (OutputStream os = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
    }

    /** A GPS fix, as the phone's location service gives it. */
    static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Without this, the fix's time would stay 0.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private void print(View v) {
        // A view that is not visible is skipped with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // App resource ids have 0x7f in their top byte (0x7f0a0012 >>> 24 == 0x7f); framework
            // and generated ids fall back to the class name.
            String name = v.getId() > 0 && v.getId() >>> 24 == 0x7f
                ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
            // An empty EditText shows its hint in brackets, "[null]" when it has none; other empty
            // texts print nothing.
            String text = tv.getText().length() > 0 || !(v instanceof EditText)
                ? tv.getText().toString() : "[" + tv.getHint() + "]";
            if (!text.isEmpty()) System.out.println("  " + name + ": " + text + (v.isEnabled() ? "" : " (disabled)"));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    private static boolean click(View v, String text) {
        // The match ignores case, so the step "unregister" finds "Unregister". performClick
        // returns false when the button has no listener, and the search then goes on.
        if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(text)) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
