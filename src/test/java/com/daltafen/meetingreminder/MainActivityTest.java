/*
 * Robolectric tests of MainActivity, the registration screen. They cover registering a KO ID and
 * name with the backend, showing the done panel, unregistering, fetching remote config into cfg_
 * preferences and asking for the full-screen-intent permission. register fills the form, taps
 * Register and answers the notification permission request that the tap raises. Tests either run a
 * GasStandIn and inspect registrations.json or unregistrations.jsonl, or use answering for a fixed
 * not-ok reply.
 */
package com.daltafen.meetingreminder;

import static com.daltafen.meetingreminder.GasStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("csc_prefs", 0);

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the KO ID and name, taps Register and answers the notification permission request. */
    private static void register(MainActivity a, String koId, String name, int grant) {
        ((TextView) a.findViewById(R.id.et_koid)).setText(koId);
        ((TextView) a.findViewById(R.id.et_name)).setText(name);
        a.findViewById(R.id.btn_subscribe).performClick();
        // The tap must raise a permission request; if it raises none, the request is null and the
        // next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
    }

    @Test
    public void registerKeepsTokenAtBackendAndShowsDonePanel() throws Exception {
        try (GasStandIn gas = new GasStandIn()) {
            MainActivity a = Robolectric.setupActivity(MainActivity.class);
            // A denied notification permission does not stop the registration.
            register(a, " KO-1 ", "Ann", PackageManager.PERMISSION_DENIED);
            waitFor(() -> a.findViewById(R.id.layout_done).getVisibility() == View.VISIBLE);

            // registrations.json is one JSON object whose keys are KO IDs.
            JSONObject saved = new JSONObject(gas.read("registrations.json")).getJSONObject("KO-1");
            assertEquals("Ann", saved.getString("koName"));
            assertEquals(prefs.getString("token", null), saved.getString("token"));
            // The token the app makes and sends starts with "device-".
            assertTrue(saved.getString("token").startsWith("device-"));
            assertEquals("apk", saved.getString("source"));
            assertEquals(GasClient.deviceInfo(), saved.getString("device"));
            assertEquals("KO-1", text(a, R.id.tv_done_koid));
            assertEquals("Ann", text(a, R.id.tv_done_name));
            // The panel shows the date exactly as it is stored in prefs.
            assertEquals(prefs.getString("date", null), text(a, R.id.tv_done_date));
            assertEquals(GasClient.deviceInfo(), text(a, R.id.tv_done_device));
            assertEquals("Active", text(a, R.id.tv_done_status));
            assertFalse(prefs.contains("pending_ko_id"));
        }
    }

    @Test
    public void registerRefusesEmptyKoIdAndShowsBackendError() throws Exception {
        // Every post gets ok false with an error message, so the failure path is tested without
        // the Python backend.
        HttpServer backend = GasStandIn.answering("{\"ok\":false,\"error\":\"sheet locked\"}");
        try {
            MainActivity a = Robolectric.setupActivity(MainActivity.class);
            // An empty KO ID is refused before any permission request or post.
            a.findViewById(R.id.btn_subscribe).performClick();
            assertEquals("Please enter your KO ID", ShadowToast.getTextOfLatestToast());
            assertFalse(prefs.contains("pending_ko_id"));

            // An empty name is allowed; only the backend's error stops this registration.
            register(a, "KO-2", "", PackageManager.PERMISSION_GRANTED);
            waitFor(() -> text(a, R.id.tv_status).startsWith("Error"));
            // The status joins "Error: ", "Save failed: " and the backend's error text.
            assertEquals("Error: Save failed: sheet locked", text(a, R.id.tv_status));
            assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
            // ko_id is stored only after a successful save.
            assertFalse(prefs.contains("ko_id"));
        } finally {
            backend.stop(0);
        }
    }

    @Test
    public void registeredAppOpensOnDonePanel() {
        // A stored ko_id marks the app as registered, so setup opens straight on the done panel.
        prefs.edit().putString("ko_id", "KO-7").putString("name", "Ann")
            .putString("date", "01 Dec 2026").commit();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_done).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_form).getVisibility());
        assertEquals("KO-7", text(a, R.id.tv_done_koid));
        assertEquals("01 Dec 2026", text(a, R.id.tv_done_date));
    }

    @Test
    public void unregisterReachesConfiguredBackendAndResetsForm() throws Exception {
        try (GasStandIn gas = new GasStandIn()) {
            MainActivity a = Robolectric.setupActivity(MainActivity.class);
            register(a, "KO-3", "Bo", PackageManager.PERMISSION_GRANTED);
            waitFor(() -> a.findViewById(R.id.layout_done).getVisibility() == View.VISIBLE);
            // Kept to compare with the token the unregister post sends.
            String token = prefs.getString("token", null);

            a.findViewById(R.id.btn_unregister).performClick();
            // Unregister first shows a confirmation dialog, and only its positive button posts.
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> gas.read("unregistrations.jsonl").contains("KO-3"));

            // Only one unregistration has been written, so the trimmed file is a single JSON
            // object.
            JSONObject gone = new JSONObject(gas.read("unregistrations.jsonl").trim());
            assertEquals("Bo", gone.getString("name"));
            assertEquals(token, gone.getString("token"));
            // Every key except gas_url is cleared, so the backend address survives for the next
            // registration.
            assertEquals(Set.of("gas_url"), prefs.getAll().keySet());
            assertEquals(View.VISIBLE, a.findViewById(R.id.layout_form).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.layout_done).getVisibility());
            assertTrue(a.findViewById(R.id.btn_subscribe).isEnabled());
            assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
            assertEquals("Unregistered.", ShadowToast.getTextOfLatestToast());

            // Registering again after unregistering must reach the same backend.
            register(a, "KO-4", "Bo", PackageManager.PERMISSION_GRANTED);
            waitFor(() -> gas.read("registrations.json").contains("KO-4"));
        }
    }

    @Test
    public void startFetchesConfigAndShowsAppMessage() throws Exception {
        // The backend serves this config; ringDurationSecs 30 and appMessage are later read back
        // through GasClient.
        String config = "{\"requireDismissReason\":false,\"dismissMinChars\":20,\"requireGps\":false,"
            + "\"requirePhoto\":true,\"ringDurationSecs\":30,\"appMessage\":\"Bring your ID\"}";
        try (GasStandIn gas = new GasStandIn(config)) {
            // A query string is added to the stored URL. After the fetch, getUrl reports the plain
            // backend URL without it.
            prefs.edit().putString("gas_url", gas.url + "?from=setting").commit();
            Robolectric.setupActivity(MainActivity.class);
            // cfg_appMessage appearing shows that the background fetch has stored its values.
            waitFor(() -> prefs.contains("cfg_appMessage"));
            assertEquals(gas.url, GasClient.getUrl(RuntimeEnvironment.getApplication()));
            assertFalse(GasClient.requireDismissReason(RuntimeEnvironment.getApplication()));
            assertEquals(20, GasClient.dismissMinChars(RuntimeEnvironment.getApplication()));
            assertFalse(GasClient.requireGps(RuntimeEnvironment.getApplication()));
            assertEquals(30, GasClient.ringDurationSecs(RuntimeEnvironment.getApplication()));

            // A second screen shows the message stored by the first screen's fetch.
            MainActivity next = Robolectric.setupActivity(MainActivity.class);
            assertEquals(View.VISIBLE, next.findViewById(R.id.tv_app_msg).getVisibility());
            assertEquals("Bring your ID", text(next, R.id.tv_app_msg));
        }
        // The stand-in is gone now: a failed fetch keeps what was stored.
        GasClient.fetchConfig(RuntimeEnvironment.getApplication());
        // The fetch runs in the background; the sleep gives the failed attempt time to end before
        // checking that nothing was overwritten.
        Thread.sleep(500);
        assertEquals(30, GasClient.ringDurationSecs(RuntimeEnvironment.getApplication()));
        assertEquals("Bring your ID", GasClient.appMessage(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void fullScreenAlertPermissionIsAskedForUntilAllowed() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // Without full-screen-intent permission, start-up shows a dialog that offers to open
        // Settings.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Open Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        View warning = a.findViewById(R.id.tv_perm_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // The warning line can be tapped too, and it opens the system page for this package.
        warning.performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, opened.getAction());
        assertEquals("package:com.daltafen.meetingreminder", opened.getDataString());

        // The host's notification service allows full-screen intents from here on.
        Object service = ReflectionHelpers.callStaticMethod(NotificationManager.class, "getService");
        Class<?> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.app.INotificationManager");
        // NotificationManager caches its service in sService. The proxy answers
        // canUseFullScreenIntent with true and passes every other call to the real service.
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
            type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                method.getName().equals("canUseFullScreenIntent") ? true : method.invoke(service, args)));
        try {
            // Clears the earlier dialog, so a null result means the new screen showed none.
            ShadowDialog.reset();
            MainActivity allowed = Robolectric.setupActivity(MainActivity.class);
            assertEquals(View.GONE, allowed.findViewById(R.id.tv_perm_warning).getVisibility());
            assertEquals(null, ShadowDialog.getLatestDialog());
        } finally {
            // Restores the real service, so the override does not reach later code in this
            // process.
            ReflectionHelpers.setStaticField(NotificationManager.class, "sService", service);
        }
    }
}
