/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. A real token needs Google's servers
 * and Play services, which can't be had here: this one makes a token on this device, once per
 * process, and hands it out through a real play-services Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = "device-" + UUID.randomUUID();

    /**
     * Needs no initialized FirebaseApp, unlike the real one, which throws without it.
     */
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
