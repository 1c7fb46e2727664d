// Stand-in for Firebase Instance ID: one made-up registration token per JVM.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = "stand-in-token-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, while Firebase's getToken returns null until a token has been made.
     */
    public String getToken() {
        return token;
    }
}
