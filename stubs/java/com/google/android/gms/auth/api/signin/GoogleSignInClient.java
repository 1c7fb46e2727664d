// Stand-in for Google sign-in's GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /**
     * Clears no signed-in account, unlike Google's signOut; it only wraps null in a new Task.
     */
    public Task<Void> signOut() {
        return new Task<>(null);
    }
}
