// Stand-in for Firebase Auth: signs in whoever the credential's token names (claims sub, email, name, picture, URL-encoded).
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

/**
 * Firebase keeps the signed-in user across app restarts, but here the user lives only in this
 * object, so each JVM starts signed out.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** The token is a query string such as "sub=123&email=ann%40mail.com&name=Ann&picture=https%3A%2F%2F..."; sub is the uid. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        Uri claims = Uri.parse("?" + credential.token);
        String uid = claims.getQueryParameter("sub");
        if (uid == null || uid.isEmpty()) return new Task<>(new Exception("The supplied auth credential is malformed."));
        String picture = claims.getQueryParameter("picture");
        currentUser = new FirebaseUser(uid, claims.getQueryParameter("email"), claims.getQueryParameter("name"),
                picture == null || picture.isEmpty() ? null : Uri.parse(picture));
        return new Task<>(null);
    }
}
