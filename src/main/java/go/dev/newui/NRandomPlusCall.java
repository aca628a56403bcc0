/*
 * Shows a random-call offer built from intent extras: a user photo, two lines of text and a button
 * label. The button sends the user to NPurchaseActivity and the close icon just finishes. Tapping
 * the random-call image asks CallProcess.randomCall for a call, copies the session, token, key and
 * other user's details into static OpenTokConfig fields, and opens the video or voice call screen,
 * which reads those fields.
 */
package go.dev.newui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import go.dev.matchandtalk.R;
import go.dev.newui.services.CallProcess;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.OpenTokConfig;

import alsarex.callback.CallBackWithArgument;

import org.json.JSONException;
import org.json.JSONObject;

public class NRandomPlusCall extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nrandom_plus_call);
        getSupportActionBar().hide();

        ImageButton ic_close = findViewById(R.id.ic_close);
        ImageView imgUser = findViewById(R.id.imgUser);
        ImageView imgRandomCall = findViewById(R.id.imgRandomCall);
        TextView txtCallW1 = findViewById(R.id.txtCallW1);
        TextView txtCallW2 = findViewById(R.id.txtCallW2);
        Button btnCallWButton = findViewById(R.id.btnCallWButton);

        // Defaults to false, so a launch without the extra gets the fake toolbar added below.
        boolean isMain = getIntent().getBooleanExtra("is_main",false);
        String photo = getIntent().getStringExtra("call_photo");
        String text1 = getIntent().getStringExtra("call_w_1");
        String text2 = getIntent().getStringExtra("call_w_2");
        String buttonText = getIntent().getStringExtra("call_w_button");

        Picasso.get().load(photo).into(imgUser);
        txtCallW1.setText(text1);
        txtCallW2.setText(text2);
        btnCallWButton.setText(buttonText);

        // When not opened from the main screen, a fake main toolbar is inflated into linearAdd.
        if(!isMain) {
            LinearLayout linearAdd = findViewById(R.id.linearAdd);

            linearAdd.addView(getLayoutInflater().inflate(R.layout.toolbar_main_fake ,null));
        }

        btnCallWButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(NPurchaseActivity.class);

                // Finishing after starting the purchase screen keeps this offer out of the back
                // stack.
                finish();
            }
        });

        imgRandomCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CallProcess.randomCall(new CallBackWithArgument<JSONObject>() {
                    @Override
                    public void Invoke(JSONObject arg) {


                        System.out.println("arg = " + arg);

                        try {

                            // All keys below are required; a missing one throws JSONException,
                            // leaves the fields assigned so far set, and keeps this screen open.
                            JSONObject obj = arg.getJSONObject("callInfo");

                            String callType = obj.getString("call_type");

                            System.out.println("MatchAndTalk : " + obj);

                            // These static fields are the hand-off to the call activities and must
                            // be filled before either one is started.
                            OpenTokConfig.SESSION_ID = obj.getString("session_id");
                            OpenTokConfig.TOKEN = obj.getString("call_token");
                            OpenTokConfig.CALL_KEY = obj.getString("call_key");

                            OpenTokConfig.otherUserId = obj.getJSONObject("userInfo").getString("id");
                            OpenTokConfig.otherUsername = obj.getJSONObject("userInfo").getString("user_name");
                            OpenTokConfig.otherUserPhoto = obj.getJSONObject("userInfo").getString("photo");

                            // Marks the local user as the caller for the call screen.
                            OpenTokConfig.whoCall = OpenTokConfig.WhoCall.me;

                            // Any call_type other than exactly "video" opens the voice call
                            // screen.
                            if (callType.equals("video"))
                                instance.startActivity(NVideoCallActivity.class);
                            else
                                instance.startActivity(NVoiceCallActivity.class);

                            finish();

                        } catch (JSONException e) {
                            AppUtil.printError(e);
                        }

                    }
                });
            }
        });

        ic_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
