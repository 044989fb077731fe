/*
 * Stand-in for Firebase Messaging's RemoteMessage: one pushed message. No push service exists
 * here, so only a test makes these, as data messages through the public constructor; they carry
 * no notification part.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(
                data == null ? new HashMap<String, String>() : new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Always null: these messages are data-only. */
    public Notification getNotification() {
        return null;
    }

    /** The shown part of a message; the stand-in never makes one. */
    public static final class Notification {
        private Notification() { }

        public String getBody() {
            return null;
        }
    }
}
