/*
 * Drives Facebook and Google sign-in for the screens that extend it. For Facebook,
 * loginWithFacebook registers a callback on the activity's CallbackManager and then opens the
 * login flow. The SDK's answer comes back through onActivityResult, which must forward it to that
 * manager. For Google, the result comes from a silent sign-in task, and no screen is shown.
 */
package go.dev.newui.objects;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import go.dev.newui.BaseActivity;
import go.dev.newui.utility.AppUtil;

import java.util.Arrays;

/**
 * A login screen with Facebook and Google sign-in: each hands the signed-in account to its
 * listener, whose caller sends the token or server auth code to the backend.
 */
public class SocialManagerActivity extends BaseActivity {
    public interface OnFacebookLoginListener {
        void onSuccess(LoginResult result);
    }

    public interface OnGoogleLoginListener {
        void onSuccess(GoogleSignInAccount account);
    }

    /**
     * There is one manager per activity instance, and it only dispatches the results that
     * onActivityResult passes in.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    public void loginWithFacebook(OnFacebookLoginListener listener) {
        // A cancel gives the listener nothing and an error is only logged, so the listener hears
        // about success alone.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                listener.onSuccess(result);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                AppUtil.printError(error);
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    public void loginWithGoogle(OnGoogleLoginListener listener) {
        // Only the server auth code reaches the backend.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getPackageName()).build();
        // Only a successful silent sign-in reaches the listener; a failed task calls nothing here.
        GoogleSignIn.getClient(this, options).silentSignIn().addOnSuccessListener(listener::onSuccess);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the Facebook callback registered in loginWithFacebook is never
        // run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
