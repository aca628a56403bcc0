/*
 * Shows a text document fetched from a URL given by the caller. onCreate reads the "type", "title"
 * and "url" intent extras, then init puts the title in the toolbar header and calls makeRequest.
 * makeRequest asks ConfigProcess for a JSON object at that URL and renders, as HTML, the field
 * whose key is the "type" extra.
 */
package go.dev.newui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import go.dev.matchandtalk.R;
import go.dev.newui.services.ConfigProcess;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBackWithArgument;

import org.json.JSONException;
import org.json.JSONObject;

public class NPrivacyActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private String type, title, url;
    private TextView txtContent;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nprivacy);

        type = getIntent().getStringExtra("type");
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");

        init();
    }

    private void init() {

        setCurrentBackButton(findViewById(R.id.btnBack));

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(title);

        txtContent = findViewById(R.id.txtContent);

        makeRequest();
    }

    private void makeRequest() {

        // The callback writes to txtContent, so init must have looked up the view before this
        // request is made.
        ConfigProcess.termOfUseAndPrivacy(url, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg) {
                try {
                    // The "type" extra picks which key of the response is shown; if the key is
                    // absent, getString throws JSONException, the error is only logged and the
                    // content view stays as laid out.
                    txtContent.setText(Html.fromHtml(arg.getString(type)));
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        setNecessaryTokenInClass(false);

        super.onResume();
    }

}
