package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's GoogleSignInAccount (Google cannot be reached here): the one local
 * account (see GoogleSignInClient). Its server auth code is given only when the options asked for
 * one, and is the same on every sign-in, so the backend finds the same account again. No id token
 * was asked for, so getIdToken() is null.
 */
public class GoogleSignInAccount {
    static final String LOCAL_ID = "local-google-account";

    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return LOCAL_ID;
    }

    public String getDisplayName() {
        return "Local User";
    }

    public String getEmail() {
        return "local.user@localhost";
    }

    public String getIdToken() {
        return null;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
