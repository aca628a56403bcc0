package com.google.android.gms.auth.api.signin;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Sign-In's GoogleSignInClient (Google cannot be reached here). The device has
 * one local Google account, already signed in, so silentSignIn() always succeeds: its task gives
 * that account to each success listener, posted to the main looper.
 */
public class GoogleSignInClient {
    static final String LOCAL_SERVER_AUTH_CODE = "local-google-server-auth-code";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = new GoogleSignInAccount(options.serverClientId != null ? LOCAL_SERVER_AUTH_CODE : null);
        return new Task<GoogleSignInAccount>() {
            @Override
            public Task<GoogleSignInAccount> addOnSuccessListener(OnSuccessListener<? super GoogleSignInAccount> listener) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(account));
                return this;
            }
        };
    }
}
