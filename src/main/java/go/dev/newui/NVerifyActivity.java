/*
 * Confirms a registration code for either the phone or the email sign-up flow, chosen by the
 * "register_type" extra, and closes at once if that extra names no RegisterType. onCreate reads
 * the sign-up data from the intent. A confirm tap, the Enter key or the IME Done action sends the
 * typed code through UserProcess.verifyRegisterByRegisterType. A reply that yields a token
 * replaces the stored user row, starts NSelectionInterest and closes the activities held by
 * ActivityTail. The "send again" link repeats the registration call with the same name, gender,
 * birthdate and contact data.
 */
package go.dev.newui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import go.dev.matchandtalk.R;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;
import go.dev.newui.objects.ActivityTail;
import go.dev.newui.objects.NTextView;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.NAppParameters;
import go.dev.newui.utility.NAppParameters.RegisterType;

import alsarex.callback.CallBackWithArgument;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NVerifyActivity extends BaseActivity implements View.OnClickListener {

    private Button    btnConfirm;
    private ImageButton btnBack;
    private EditText    editCode;
    private NTextView txtMessage;
    private Toolbar toolbar;
    private NTextView txtSendAgain;

    /**
     * Set only when the extra exactly matches an enum name, and onCreate finishes when it stays
     * null, so the click handlers reached through init can rely on it being non-null.
     */
    private RegisterType registerType;

    /**
     * These three values are kept only so sendAgain can resend them; gender is also passed on to
     * the interest screen.
     */
    private String user_name;
    private String gender;
    private String birthdate;

    //mail satırı
    private String email;

    //telefon satırları
    private String countryId;
    private String msisdn;

    private MatDB matDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_nverify);

        // The extra is matched against each constant by exact, case-sensitive name; e.g. "phone"
        // selects RegisterType.phone, while "Phone" leaves registerType null.
        String registerTypeString = getIntent().getStringExtra("register_type");
        if (registerTypeString != null && !registerTypeString.equals("")) {
            for (NAppParameters.RegisterType eType : NAppParameters.RegisterType.values()) {
                if (eType.name().equals(registerTypeString))
                    registerType = eType;
            }
        }
        // Neither the verify nor the resend request can be built without a known type, so the
        // screen closes before any findViewById or init call and every view field stays null.
        if (registerType == null) {
            finish();
            return;
        }

        txtMessage = findViewById(R.id.txtMessage);

        user_name = getIntent().getStringExtra("user_name");
        gender = getIntent().getStringExtra("gender");
        birthdate = getIntent().getStringExtra("birthdate");

        // Only the fields of the chosen flow are read, and the others stay null; the title string
        // is picked to match the flow.
        if(registerType == RegisterType.phone){
            countryId = getIntent().getStringExtra("country_id");
            msisdn = getIntent().getStringExtra("msisdn");
            txtMessage.setText(getString(R.string.verify_title_phone));
        }
        else if(registerType == RegisterType.email){
            email = getIntent().getStringExtra("email");
            txtMessage.setText(getString(R.string.verify_title_mail));
        }

        matDB = MatDB.getInstance(this);

        init();
    }
    private void init() {

        editCode = findViewById(R.id.editCode);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        txtSendAgain = findViewById(R.id.txtSendAgain);
        txtSendAgain.setOnClickListener(this);
        txtSendAgain.addUnderLine();

        editCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // keyEvent is null for IME actions, so the Enter check is guarded and Done is
                // tested on its own; both cases reuse the confirm button's click path, and
                // returning false lets the editor also run its default handling.
                if((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
                    btnConfirm.performClick();

                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by identity because this activity is the single listener for all
        // three clickable views wired in init.
        if(view == btnBack)
            finish();
        else if(view == btnConfirm)
            verifyRegister();
        else if(view == txtSendAgain)
            sendAgain();
    }

    private void verifyRegister(){
        // An empty code sends no request and shows the user no message.
        if (StringUtils.isEmpty(editCode.getText().toString()))
            return;

        Map<String, String> parameters = new HashMap<>();

        // The phone flow sends country_id, msisdn and code, while the email flow sends email and
        // code; both read the code from the field again.
        if(registerType == RegisterType.phone) {
            parameters.put("country_id", countryId);
            parameters.put("msisdn", msisdn);
            parameters.put("code", editCode.getText().toString());
        }
        else if(registerType == RegisterType.email){
            parameters.put("email", email);
            parameters.put("code", editCode.getText().toString());
        }

        // The callback checks no result flag; success is decided only by whether loadUserInfo
        // leaves a non-empty token.
        UserProcess.verifyRegisterByRegisterType(registerType, parameters, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg) {
                System.out.println("arg = " + arg);
                if(registerType == RegisterType.email) {
                    AnalyticsController.getInstance().sendActionToFirebase("mail_login");
                }else if(registerType == RegisterType.phone) {
                    AnalyticsController.getInstance().sendActionToFirebase("phone_login");
                }
                NUserData userData = NUserData.getInstance();
                // The user table is emptied before the reply is loaded, so it holds at most the
                // single row written below, and it stays empty when no token comes back.
                matDB.resetTable("user");
                userData.loadUserInfo(arg);
                if(!StringUtils.isEmpty(userData.getAuth().getToken()))
                {
                    ContentValues cValues = new ContentValues();
                    try {
                        // Any exception while building or inserting the row or starting the next
                        // screen is printed and skips the remaining steps; e.g. if startActivity
                        // throws, closeAllinTail is not called.
                        cValues.put(MatDBTables.FieldUser.user_id.toString(), userData.getInfo().getId());
                        cValues.put(MatDBTables.FieldUser.nick_name.toString(), userData.getInfo().getUserName());
                        cValues.put(MatDBTables.FieldUser.gender.toString(), userData.getInfo().getGender());
                        cValues.put(MatDBTables.FieldUser.token.toString(), userData.getAuth().getToken());
                        matDB.insertTable("user", cValues);

                        Intent verifyIntent = new Intent(NVerifyActivity.this, NSelectionInterest.class);
                        verifyIntent.putExtra("selected_gender", gender);
                        startActivity(verifyIntent);
                        // This runs after startActivity, so the next screen is already requested
                        // when the earlier activities in the tail are closed.
                        ActivityTail.getInstance().closeAllinTail();
                    } catch (Exception e){
                        AppUtil.printError(e);
                    }
                }
            }
        });
    }

    private void sendAgain(){
        Map<String, String> parameters = new HashMap<>();
        // The whole sign-up payload from the intent is sent again, not just the contact field,
        // because this calls the registration request rather than the verify one.
        parameters.put("user_name", user_name);
        parameters.put("gender", gender);
        parameters.put("birthdate", birthdate);

        if(registerType == RegisterType.phone) {
            parameters.put("country_id", countryId);
            parameters.put("msisdn", msisdn);
        }
        else if(registerType == RegisterType.email)
            parameters.put("email", email);

        UserProcess.registerUserByRegisterType(registerType, parameters, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject arg) {
                try {
                    arg.getBoolean("result");
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }

            }
        });
    }

    @Override
    protected void onResume() {
        // The flag is set before super.onResume runs, so it is already in place for BaseActivity's
        // resume handling.
        setNecessaryTokenInClass(false);
        super.onResume();
    }
}
