/*
 * Shows an info screen with a close icon and a random-call image. Tapping the image asks
 * CallProcess.randomCall for a partner. The callback copies the session id, token, call key and
 * the other user's id, name and photo into static OpenTokConfig fields, then opens the video or
 * voice call screen according to call_type and finishes this screen. CacheUtil.setDialogOpen is
 * called once, when the screen is created.
 */
package go.dev.newui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import go.dev.matchandtalk.R;
import go.dev.newui.db.CacheUtil;
import go.dev.newui.services.CallProcess;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.OpenTokConfig;

import alsarex.callback.CallBackWithArgument;

import org.json.JSONException;
import org.json.JSONObject;

public class NDarkInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ndark_info);
        getSupportActionBar().hide();
        ImageView imgRandomCall = findViewById(R.id.imgRandomCall);
        View icClose = findViewById(R.id.ic_close);
        icClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NDarkInfoActivity.this.finish();
            }
        });
        CacheUtil.setDialogOpen(getApplicationContext());

        imgRandomCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallProcess.randomCall(new CallBackWithArgument<JSONObject>() {
                    @Override
                    public void Invoke(JSONObject arg) {
                        try {
                            // Any missing key throws a JSONException, which is logged. In that
                            // case no call screen opens, and this screen stays open.
                            JSONObject callInfo = arg.getJSONObject("callInfo");
                            String call_type = callInfo.getString("call_type");
                            OpenTokConfig.SESSION_ID = callInfo.getString("session_id");
                            OpenTokConfig.TOKEN = callInfo.getString("call_token");
                            OpenTokConfig.CALL_KEY = callInfo.getString("call_key");
                            OpenTokConfig.otherUserId = callInfo.getJSONObject("userInfo").getString("id");
                            OpenTokConfig.otherUsername = callInfo.getJSONObject("userInfo").getString("user_name");
                            OpenTokConfig.otherUserPhoto = callInfo.getJSONObject("userInfo").getString("photo");

                            // Set to me because this side started the random call.
                            OpenTokConfig.whoCall = OpenTokConfig.WhoCall.me;

                            // Any call_type other than "video" opens the voice call screen.
                            if (call_type.equals("video")) {
                                instance.startActivity(NVideoCallActivity.class);

                            } else {
                                instance.startActivity(NVoiceCallActivity.class);
                            }
                            finish();
                        } catch (JSONException e) {
                            AppUtil.printError(e);
                        }
                    }
                });
            }
        });
    }
}
