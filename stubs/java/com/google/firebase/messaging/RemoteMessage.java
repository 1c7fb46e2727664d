// Stand-in for Firebase Messaging's RemoteMessage: built from a Bundle of data keys plus gcm.notification.title/body.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Keeps from, message_type and collapse_key and puts null for values that are not strings,
     * where Firebase's getData leaves all of these out.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet())
            if (!key.startsWith("gcm.") && !key.startsWith("google.")) data.put(key, bundle.getString(key));
        return data;
    }

    public Notification getNotification() {
        return bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body") ? new Notification() : null;
    }

    public class Notification {
        public String getTitle() {
            return bundle.getString("gcm.notification.title");
        }

        public String getBody() {
            return bundle.getString("gcm.notification.body");
        }
    }
}
