package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's GoogleSignInClient (Google cannot be reached here). The device has
 * one local Google account, already signed in, so silentSignIn() always succeeds: its task (Play
 * services' own) gives that account to each success listener on the main looper.
 */
public class GoogleSignInClient {
    static final String LOCAL_SERVER_AUTH_CODE = "local-google-server-auth-code";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = new GoogleSignInAccount(options.serverClientId != null ? LOCAL_SERVER_AUTH_CODE : null);
        return Tasks.forResult(account);
    }
}
