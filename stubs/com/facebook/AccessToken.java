package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessToken (Facebook cannot be reached here). The only user is
 * the one local account that the LoginManager stand-in signs in; the current token is null until
 * then, for the life of the process.
 */
public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }
}
