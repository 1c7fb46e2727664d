// Stand-in for Google sign-in's GoogleSignInApi: the account is whatever the run hands back in the result intent's extras.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Result extras: the account id (required unless id_token is given), e-mail, display name, photo URL, or a ready id token. */
    public static final String EXTRA_ACCOUNT_ID = "account_id", EXTRA_EMAIL = "email", EXTRA_DISPLAY_NAME = "display_name",
            EXTRA_PHOTO_URL = "photo_url", EXTRA_ID_TOKEN = "id_token";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** No intent or no account id/id token = a failed (cancelled) sign-in. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !(data.hasExtra(EXTRA_ACCOUNT_ID) || data.hasExtra(EXTRA_ID_TOKEN))) return new GoogleSignInResult(null);
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            Uri.Builder claims = new Uri.Builder().appendQueryParameter("sub", data.getStringExtra(EXTRA_ACCOUNT_ID));
            String[][] optional = {{"email", EXTRA_EMAIL}, {"name", EXTRA_DISPLAY_NAME}, {"picture", EXTRA_PHOTO_URL}};
            for (String[] claim : optional)
                if (data.hasExtra(claim[1])) claims.appendQueryParameter(claim[0], data.getStringExtra(claim[1]));
            idToken = claims.build().getEncodedQuery();
        }
        return new GoogleSignInResult(new GoogleSignInAccount(idToken));
    }

    public void signOut(GoogleApiClient client) {
    }
}
