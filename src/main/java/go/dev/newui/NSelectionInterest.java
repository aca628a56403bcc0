/*
 * Completes registration by collecting the user's own gender and the gender they are interested in
 * and sending both to the server through UserProcess.profileUpdate. onCreate preselects both
 * groups from the selected_gender extra. onClickComplete checks the choices, adds any saved
 * location from MyPreference and sends the update. On a successful response it records a
 * registration event with AppsFlyer, loads the returned user info into NUserData and replaces this
 * screen with NMainActivity.
 */
package go.dev.newui;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.appsflyer.AppsFlyerLib;

import go.dev.matchandtalk.R;
import go.dev.newui.objects.NTextView;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MyPreference;

import alsarex.callback.CallBackWithArgument;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NSelectionInterest extends BaseActivity implements View.OnClickListener {
    private RadioButton checkMale, checkFemale, checkMaleInterest, checkFemaleInterest, checkBothInterest;
    NTextView txtPrivacyPolicies, txtTermOfUse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nselection_interest);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        checkMale = findViewById(R.id.checkMale);
        checkFemale = findViewById(R.id.checkFemale);

        checkMaleInterest = findViewById(R.id.checkMaleInterest);
        checkFemaleInterest = findViewById(R.id.checkFemaleInterest);
        checkBothInterest = findViewById(R.id.checkBothInterest);

        txtTermOfUse = findViewById(R.id.txtTermOfUse);
        txtTermOfUse.setOnClickListener(this);

        txtPrivacyPolicies = findViewById(R.id.txtPrivacyPolicies);
        txtPrivacyPolicies.setOnClickListener(this);

        // "1" checks male and female interest, and "2" checks female and male interest; an empty
        // or missing extra, or any other value, leaves both groups unchecked. The early return is
        // harmless because the views and link listeners are already set up.
        String gender = getIntent().getStringExtra("selected_gender");
        if (StringUtils.isEmpty(gender)) return;

        if (gender.equals("1")) {
            checkMale.setChecked(true);
            checkFemaleInterest.setChecked(true);
        } else if (gender.equals("2")) {
            checkFemale.setChecked(true);
            checkMaleInterest.setChecked(true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == txtTermOfUse) openTermOfUse();
        else if (view == txtPrivacyPolicies) openPrivacy();

        // The base class handling still runs after the link clicks.
        super.onClick(view);
    }

    /**
     * Does nothing unless both an own gender and an interest are chosen, and shows no message when
     * it returns.
     */
    public void onClickComplete(View v) {
        if (!(checkMale.isChecked() || checkFemale.isChecked())) return;
        if (!(checkMaleInterest.isChecked() || checkFemaleInterest.isChecked() || checkBothInterest.isChecked())) return;

        Map<String, String> values = new HashMap<>();
        // Own gender is 1 for male and otherwise 2; interest is 1, 2 or 3 for male, female or
        // both.
        values.put("gender", (checkMale.isChecked() ? "1" : "2"));
        values.put("interest_gender", checkMaleInterest.isChecked() ? "1" : (checkFemaleInterest.isChecked() ? "2" : "3"));

        String location = MyPreference.getInstance().getString(this, "keep_user_location", "");
        String latitude = MyPreference.getInstance().getString(this, "keep_user_location_latitude", "");
        String longitude = MyPreference.getInstance().getString(this, "keep_user_location_longitude", "");

        // The location fields are added only when the stored location text is present; latitude
        // and longitude are then sent as stored, even if empty.
        if (!StringUtils.isEmpty(location)) {
            values.put("location", location);
            values.put("latitude", latitude);
            values.put("longitude", longitude);
        }

        UserProcess.profileUpdate(values, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg) {
                try {
                    // A false result leaves the user on this screen; a missing result key throws
                    // and is only printed.
                    boolean result = arg.getBoolean("result");
                    if (result) {
                        Map<String, Object> eventValues = new HashMap<>();
                        eventValues.put("af_registration_method", AppParameters.currentLoginType);
                        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_complete_registration", eventValues);

                        NUserData.getInstance().loadUserInfo(arg);

                        // Finishing removes this screen, so pressing back from the main screen
                        // does not return here.
                        startActivity(NMainActivity.class);
                        finish();
                    }
                } catch (Exception ex) {
                    AppUtil.printError(ex);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Set before super.onResume() so the value is already in place when the base class
        // resumes.
        setNecessaryTokenInClass(false);
        super.onResume();
    }
}
