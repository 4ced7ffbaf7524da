/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (stubs/, not the real library): the
 * real device token comes from Google's servers, which can't be reached here. getToken() gives a
 * token made once per install and kept in the app's own preferences.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /** When set, getToken fails with it, as on a device without Play services or offline. */
    public static Exception failure;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        if (failure != null) {
            return Tasks.forException(failure);
        }
        try {
            // The real library learns the application context from its own content provider.
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            SharedPreferences preferences = app.getSharedPreferences("firebase_messaging_stub", Context.MODE_PRIVATE);
            String token = preferences.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString("token", token).apply();
            }
            return Tasks.forResult(token);
        } catch (ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
    }
}
