/*
 * On each launch, onCreate records whether the app has been opened before and sends the stored
 * token, if there is one, to ConfigProcess.init. The reply decides which screen openNextScreen
 * opens. When the stored versions are out of date, the Variables reload runs first and calls
 * openNextScreen only when it has finished.
 */
package go.dev.newui;

import android.content.Intent;
import android.os.Bundle;

import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.ConfigProcess;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.LocaleHelper;
import go.dev.newui.utility.MyPreference;
import go.dev.newui.utility.Variables;

import alsarex.utility.AppControl;

import java.util.HashMap;

/**
 * The launcher: restores the stored session through /service/initiate, loads the lookup tables
 * when the stored versions differ from this build's, then opens the login, completion or main
 * screen.
 */
public class NSplashActivity extends BaseActivity {
    public static NSplashActivity splashActivity;
    public boolean isApptrackedBefore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashActivity = this;
        MyPreference preference = MyPreference.getInstance();
        // The flag is read before it is written below, so isApptrackedBefore is false only while
        // nothing is stored yet. Every later launch reads "1".
        isApptrackedBefore = !preference.getString(this, MyPreference.IS_APP_TRACKING_FIRST_OPEN).isEmpty();
        preference.setString(this, MyPreference.IS_APP_TRACKING_FIRST_OPEN, "1");
        AppControl.CurrentLanguage = LocaleHelper.getLanguage(this);

        HashMap<String, String> post = new HashMap<>();
        DBModel.User user = MatDB.getInstance(this).getUser();
        if (user != null) post.put("token", user.token);
        ConfigProcess.init(post, response -> {
            NUserData.getInstance().loadUserInfo(response);
            boolean signedIn = response.has("user");
            // The reload is skipped only when both stored values match: the app version code and
            // the database version "5", which is also MatDB's DB_VERSION. A mismatch in either one
            // sends the flow through Variables.
            if (preference.getString(this, MyPreference.LAST_APP_VERSION).equals(AppUtil.getVersionCode())
                    && preference.getString(this, MyPreference.LAST_DB_VERSION).equals("5")) {
                openNextScreen(signedIn);
            } else {
                ConfigProcess.variables(variables ->
                        new Variables(this, () -> openNextScreen(signedIn)).setJsonObject(variables).start());
            }
        });
    }

    @Override
    protected void onResume() {
        // This must come before super.onResume(), because that is where BaseActivity checks for a
        // token and, without one, starts this same splash screen.
        setNecessaryTokenInClass(false);
        super.onResume();
    }

    private void openNextScreen(boolean signedIn) {
        if (!signedIn) {
            startActivity(NLoginActivity.class);
        } else if (!NUserData.getInstance().getAuth().isProfileComplete()) {
            startActivity(NCompleteActivity.class);
        } else {
            // A push opens the app here: its action and extras go on to the main screen.
            startActivity(new Intent(this, NMainActivity.class).setAction(getIntent().getAction()).putExtras(getIntent()));
        }
        // Every branch finishes the splash, so back from the next screen does not return here.
        finish();
    }
}
