// Stand-in for Facebook's LoginManager: the account is whatever the run hands back in the login result intent's extras.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Map;
import java.util.WeakHashMap;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 0xface;
    /** Result extras: the Facebook user id (required), e-mail, display name, photo URL, or a ready token. */
    public static final String EXTRA_USER_ID = "user_id", EXTRA_EMAIL = "email", EXTRA_DISPLAY_NAME = "display_name",
            EXTRA_PHOTO_URL = "photo_url", EXTRA_TOKEN = "token";
    private static final LoginManager INSTANCE = new LoginManager();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    /**
     * Does nothing in this stub, while Facebook's logOut clears the current access token and
     * profile.
     */
    public void logOut() {
    }

    public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        if (requestCode != REQUEST_CODE || callback == null) return false;
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra(EXTRA_USER_ID)) {
            callback.onCancel();
            return true;
        }
        String token = data.getStringExtra(EXTRA_TOKEN);
        if (token == null) {
            Uri.Builder claims = new Uri.Builder().appendQueryParameter("sub", data.getStringExtra(EXTRA_USER_ID));
            String[][] optional = {{"email", EXTRA_EMAIL}, {"name", EXTRA_DISPLAY_NAME}, {"picture", EXTRA_PHOTO_URL}};
            for (String[] claim : optional)
                if (data.hasExtra(claim[1])) claims.appendQueryParameter(claim[0], data.getStringExtra(claim[1]));
            token = claims.build().getEncodedQuery();
        }
        callback.onSuccess(new LoginResult(new AccessToken(token, data.getStringExtra(EXTRA_USER_ID))));
        return true;
    }
}
