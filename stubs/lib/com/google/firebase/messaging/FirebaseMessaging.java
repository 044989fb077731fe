/*
 * Stand-in for Firebase Messaging's FirebaseMessaging: hands out this device's push token. No
 * push service exists here, so the token is made on the device, once per process, from a random
 * UUID, and getToken answers with an already finished task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final String token = "local-" + UUID.randomUUID();

    private FirebaseMessaging() { }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return new DoneTask(token);
    }

    /** A task that finished successfully before anyone could listen. */
    private static final class DoneTask extends Task<String> {
        private final String result;

        DoneTask(String result) {
            this.result = result;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public String getResult() {
            return result;
        }

        @Override
        public Task<String> addOnCompleteListener(OnCompleteListener<String> listener) {
            listener.onComplete(this);
            return this;
        }
    }
}
