/*
 * Shows subscription details as title and content rows: onCreate sets up the header, then one
 * request fetches subscriptionInfo and its callback inflates a row per entry into the root layout.
 */
package go.dev.newui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import go.dev.matchandtalk.R;
import go.dev.newui.services.SubscribeProcess;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBackWithArgument;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NPackageInfo extends BaseActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_npackage_info);

        setCurrentBackButton(findViewById(R.id.btnBack));

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.settings_package_info));
        makeRequest();
    }

    private void makeRequest() {
        final LinearLayout root = findViewById(R.id.root);
        SubscribeProcess.subscriptionInfo(new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject object) {
                try {
                    JSONArray jsonArray = object.getJSONArray("subscriptionInfo");
                    // Rows are appended in array order; a JSONException stops the loop, leaving
                    // rows already added on screen.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemJson = jsonArray.getJSONObject(i);
                        View row = getLayoutInflater().inflate(R.layout.row_sub_info_content, null);

                        TextView txtTitle = row.findViewById(R.id.txtTitle);
                        TextView txtContent = row.findViewById(R.id.txtContent);

                        txtTitle.setText(itemJson.getString("title"));
                        txtContent.setText(itemJson.getString("content"));
                        root.addView(row);
                    }
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            }
        });
    }
}
