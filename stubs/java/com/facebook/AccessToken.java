// Stand-in for Facebook's AccessToken: its token carries the account as URL-encoded claims (sub, email, name, picture).
package com.facebook;

public class AccessToken {
    private final String token, userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
