package go.dev.newui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import go.dev.matchandtalk.R;
import go.dev.newui.models.NUser;
import go.dev.newui.objects.ActivityTail;
import go.dev.newui.services.CallProcess;
import go.dev.newui.services.NewServiceList;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.LocaleHelper;
import go.dev.newui.utility.OpenTokConfig;

import alsarex.callback.CallBack;
import alsarex.utility.AppControl;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of every screen: it is the current activity for the alsarex helpers from onCreate on,
 * registers itself with ActivityTail, and holds what the screens share.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    public static BaseActivity instance;
    // Static, so the flags survive the change of screen between the one that sets and the one that reads them.
    public static boolean isVipRandomCall, isLive, isLiveFake, isLiveFakeHadCall;

    private boolean necessaryToken = true;
    private View currentBackButton;
    private CallBack permissionGranted;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setCurrent();
        ActivityTail.getInstance().add(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        setCurrent();
        super.onResume();
        // A screen that needs a session goes back to the start without one.
        if (necessaryToken && AppControl.Token.isEmpty()) {
            startActivity(NSplashActivity.class);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityTail.getInstance().remove(this);
        super.onDestroy();
    }

    private void setCurrent() {
        instance = this;
        AppControl.ActiveActivity = this;
    }

    /**
     * Screens that work without a session (login, register, terms) call this with false before
     * super.onResume().
     */
    public void setNecessaryTokenInClass(boolean necessaryToken) {
        this.necessaryToken = necessaryToken;
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void startActivity(Class<?> cls, Bundle extras) {
        startActivity(new Intent(this, cls).putExtras(extras));
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void setCurrentBackButton(View backButton) {
        currentBackButton = backButton;
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view != null && view == currentBackButton) onBackPressed();
    }

    public void openTermOfUse() {
        openInfoPage("terms", getString(R.string.help_term_of_user), NewServiceList.termsOfUse);
    }

    public void openPrivacy() {
        openInfoPage("privacy", getString(R.string.help_privacy_policies), NewServiceList.privacy);
    }

    private void openInfoPage(String type, String title, String url) {
        Bundle extras = new Bundle();
        extras.putString("type", type);
        extras.putString("title", title);
        extras.putString("url", url);
        startActivity(NPrivacyActivity.class, extras);
    }

    /**
     * Runs onGranted at once when the permission is held, else after the user grants it.
     */
    public void checkPermission(String permission, CallBack onGranted) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            onGranted.Invoke();
        } else {
            permissionGranted = onGranted;
            ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionGranted != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionGranted.Invoke();
        }
        permissionGranted = null;
    }

    /**
     * No ad is served here, so the screen goes on at once.
     */
    public void showAd(CallBack afterAd) {
        afterAd.Invoke();
    }

    /**
     * Starts an outgoing call to the user and opens the call screen of its type ("video" or
     * "voice") on the session the backend gives.
     */
    public void callToUser(NUser user, String callType) {
        HashMap<String, String> post = new HashMap<>();
        post.put("id", user.id);
        CallProcess.callToUser(post, callType, response -> {
            try {
                JSONObject callInfo = response.getJSONObject("callInfo");
                OpenTokConfig.SESSION_ID = callInfo.getString("session_id");
                OpenTokConfig.TOKEN = callInfo.getString("call_token");
                OpenTokConfig.CALL_KEY = callInfo.getString("call_key");
                OpenTokConfig.isReversed = callInfo.optBoolean("is_reversed");
                OpenTokConfig.otherUserId = user.id;
                OpenTokConfig.otherUsername = user.name;
                OpenTokConfig.otherUserPhoto = user.photoUrl;
                startActivity(callType.equals("video") ? NVideoCallActivity.class : NVoiceCallActivity.class);
            } catch (JSONException e) {
                AppUtil.printError(e);
            }
        });
    }
}
