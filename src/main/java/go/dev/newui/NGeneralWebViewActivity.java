/*
 * Full-screen, title-less screen that loads the URL passed in the "url" intent extra into a
 * transparent, JavaScript-enabled WebView. A progress dialog stays up until a page finishes
 * loading. The page can call logEvent to forward an analytics event name, and closeScreen to close
 * this screen and route the app based on the value it passes.
 */
package go.dev.newui;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import go.dev.matchandtalk.R;
import go.dev.newui.fragments.BaseFragment;
import go.dev.newui.fragments.NUserListFragment;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;

import alsarex.utility.AppControl;
import alsarex.utility.MyProgress;

public class NGeneralWebViewActivity extends Activity {
    Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ngeneral);
        // Lock to portrait before Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The page reaches this object as "JSInterface", and only its @JavascriptInterface methods
        // can be called from script.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface");
        dialog = new MyProgress(this, false);
        dialog.show();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, including later navigations, not only the first
                // load.
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        System.out.println();
        // getExtras() returns null when the intent has no extras, and this line would then throw,
        // so callers must always supply "url".
        webView.loadUrl(getIntent().getExtras().getString("url"));
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen at once instead of stepping back through the WebView's history.
        finish();
    }

    class JavaScriptInterface {
        private Activity activity;

        public JavaScriptInterface(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void logEvent(String value) {
            // The string from the page is passed unchanged as the analytics action name.
            AnalyticsController.getInstance().sendActionToFirebase(value);
        }

        @JavascriptInterface
        public void closeScreen(String value) {
            // The screen closes first; the routing below acts on BaseActivity.instance, on the UI
            // thread (the page calls in on WebView's own thread). A null value throws at equals.
            // "Menu" or "Logs" falls through to the last branch unless instance is an NMainActivity.
            finish();
            activity.runOnUiThread(() -> {
            if (value.equals("Menu") && BaseActivity.instance instanceof NMainActivity) {
                ((NMainActivity)BaseActivity.instance).goToMenu();
            } else if (value.equals("Logs") && BaseActivity.instance instanceof NMainActivity) {
                // Opens the records screen from the current BaseActivity, which the instanceof
                // check confirmed is an NMainActivity.
                BaseActivity.instance.startActivity(NRecordsActivity.class);
            } else if (value.equals("AppRate")) {
                // The flag is set before the market opens, so it is already in place when the app
                // regains focus.
                AppControl.isShowAfterRatePopup = true;
                AppUtil.openMarket(BaseActivity.instance);
            } else {
                if (BaseFragment.instance instanceof NUserListFragment)
                    ((NUserListFragment) BaseFragment.instance).requestForUpdateViews();
            }
            });
        }
    }
}
