package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager (Facebook cannot be reached here). There is one
 * local account and no login screen: logInWithReadPermissions makes that account's token the
 * current AccessToken and posts onSuccess, on the main looper, to the callback last registered.
 * The token is the same on every login, so the backend finds the same account again.
 */
public class LoginManager {
    static final String LOCAL_ACCOUNT_TOKEN = "local-facebook-account-token";

    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken token = new AccessToken(LOCAL_ACCOUNT_TOKEN);
        AccessToken.setCurrentAccessToken(token);
        FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target != null)
                target.onSuccess(new LoginResult(token));
        });
    }
}
