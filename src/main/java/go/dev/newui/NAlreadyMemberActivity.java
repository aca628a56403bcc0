/*
 * Signs an existing member in by phone number or e-mail and password, over a looping, muted
 * background video. onCreate reads the launching intent's extras into fields, then init wires the
 * views, builds the country picker and pre-fills the login field. As the user types,
 * TextPhoneControl decides whether the login is a phone number or an e-mail, and signIn sends the
 * matching fields through UserProcess. A reply that holds a user is written to the local user
 * table, which is reset first, and then the main screen opens. The forgot-password screen can send
 * back a login id and country that refill the form.
 */
package go.dev.newui;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import go.dev.matchandtalk.R;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;
import go.dev.newui.objects.ActivityTail;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NTextView;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.SearchableListDialog;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.NAppParameters;

import alsarex.utility.MessageBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class NAlreadyMemberActivity extends BaseActivity implements View.OnClickListener{

    public static int APP_PHONE_SMS_REQUEST_CODE = 99;

    /**
     * Shared database handle, used in signIn to rewrite the stored user after a login reply.
     */
    private MatDB matDB;
    private NUserData nUser;
    private ImageButton btnBack;
    private Toolbar toolbar;

    private Button btnOpenCountry;
    private Button btnLogin;

    private NTextView txtForgotPassword;

    private NTextView txtTermOfUse;
    private NTextView txtReturnForgotPass;
    private NTextView txtPrivacyPolicies;

    EditText editPassword;
    EditText editUserLoginID;

    private Button btnOpenCountryCode;

    SearchableListDialog searchableCountryList;

    /**
     * Country sent with a phone login. loadCountry, the phone-register extras, the picker and the
     * forgot-password result can each replace it, and the last one to run wins.
     */
    DBModel.Country selectedCountry;

    public String errorText;
    public String registerText;
    public String countryCode;
    public String countryName;
    public Integer countryId;

    private NAppParameters.RegisterType registerType;
    /**
     * Phone or e-mail, as last set by TextPhoneControl. It is null until that method first runs,
     * and while it is null signIn adds neither a phone nor an e-mail field.
     */
    private NAppParameters.Loginype loginype;

    /**
     * Set only after the user confirms the dialog in setActivetedMembership. While it is true,
     * every signIn adds login_mode=activate, and nothing in this class clears it.
     */
    private boolean isActivetedLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_nalready_member);

        matDB = MatDB.getInstance(this);
        nUser = NUserData.getInstance();
        isActivetedLogin = false;

        registerType = NAppParameters.RegisterType.email;
        // The extra must hold an enum constant name: valueOf throws IllegalArgumentException on
        // any other non-empty text, so an unknown value stops onCreate.
        String registerTypeString = getIntent().getStringExtra("register_type");

        if(!StringUtils.isEmpty(registerTypeString))
            registerType = NAppParameters.RegisterType.valueOf(registerTypeString);

        errorText = getIntent().getStringExtra("error_text");
        registerText = getIntent().getStringExtra("register_text");
        // Falls back to 1 when the extra is absent. It is used only to build the country for a
        // phone registration.
        countryId = getIntent().getIntExtra("country_id", 1);
        countryCode = getIntent().getStringExtra("country_code");
        countryName = getIntent().getStringExtra("country_name");

        // Shows any error passed in by the launching screen as a short toast.
        if (!StringUtils.isEmpty(errorText))
            Toast.makeText(instance, errorText, Toast.LENGTH_SHORT).show();

        init();
    }

    void init(){
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.already_member));

        editPassword = findViewById(R.id.editPassword);
        editUserLoginID = findViewById(R.id.editUserLoginID);

        txtForgotPassword = findViewById(R.id.txtForgotPassword);
        txtForgotPassword.addUnderLine();
        txtForgotPassword.setOnClickListener(this);

        txtTermOfUse = findViewById(R.id.txtTermOfUse);
        txtTermOfUse.setOnClickListener(this);

        txtReturnForgotPass = findViewById(R.id.txtReturnForgotPass);
        txtReturnForgotPass.setVisibility(View.GONE);

        txtPrivacyPolicies = findViewById(R.id.txtPrivacyPolicies);
        txtPrivacyPolicies.setOnClickListener(this);

        btnOpenCountry = findViewById(R.id.btnOpenCountry);
        btnOpenCountry.setOnClickListener(this);
        btnOpenCountry.setVisibility(View.GONE);

        btnOpenCountryCode = findViewById(R.id.btnOpenCountryCode);
        btnOpenCountryCode.setOnClickListener(this);
        btnOpenCountryCode.setVisibility(View.GONE);

        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        // loadCountry runs here and may already set selectedCountry from the default country code,
        // before the phone-register extras below can override it.
        searchableCountryList = SearchableListDialog.newInstance(loadCountry());
        searchableCountryList.setTitle(getString(R.string.select_country));
        searchableCountryList.setPositiveButton(getString(R.string.cancel));

        // Both branches pre-fill the same text, and only a phone registration also replaces the
        // country. This setText runs before the TextWatcher below is attached, so it does not run
        // TextPhoneControl by itself.
        if(registerType == NAppParameters.RegisterType.phone) {
            selectedCountry = new DBModel.Country(countryId, countryCode, countryName);
            editUserLoginID.setText(registerText);
        }else
            editUserLoginID.setText(registerText);


        // A phone login needs a country: signIn returns early while selectedCountry is null.
        if(selectedCountry!=null) {
            btnOpenCountry.setText(selectedCountry.name);
            btnOpenCountryCode.setText("+"+selectedCountry.code);
            // Called directly because the watcher is not attached yet. For a digits-only text
            // longer than two characters, it sets phone login and shows the code button.
            TextPhoneControl();
        }

        // Choosing a country updates only the two buttons and selectedCountry; the login type
        // stays as it is.
        searchableCountryList.setOnSearchableItemClickListener((item, position) -> {
            DBModel.Country country = (DBModel.Country) item;
            System.out.println("country.name = " + country.name);

            btnOpenCountry.setText(country.name);
            btnOpenCountryCode.setText("+"+country.code);

            selectedCountry = country;
        });

        // Switches between phone and e-mail login as the user types
        editUserLoginID.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextPhoneControl();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key or the keyboard's Done action submits the form, but only
                // when the password is non-empty. Returning false leaves the event unconsumed, so
                // the default handling still runs.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if(!StringUtils.isEmpty(editPassword.getText()))
                        btnLogin.performClick();
                }
                return false;
            }

        });

        splashImage = findViewById(R.id.splashImage);
        vSurface = findViewById(R.id.surfaceView);
        prepareTheVideo();
    }

    @Override
    public void onClick(View v) {
        // The back button returns at once; every other branch runs to the end of the method.
        if(v==btnBack) {
            finish();
            return;
        }
        else if(v==btnOpenCountry || v==btnOpenCountryCode)
            searchableCountryList.show(getFragmentManager(), "TAG");
        else if(v==txtTermOfUse)
            openTermOfUse();
        else if(v==txtPrivacyPolicies)
            openPrivacy();
        else if(v==btnLogin)
            signIn();
        else if(v==txtForgotPassword)
            startActivityForResult(new Intent(NAlreadyMemberActivity.this, NForgotPassword.class), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the forgot-password launch from onClick. Any other code, or a result
        // other than RESULT_OK, leaves the form unchanged.
        if(requestCode==0){
            if(resultCode==RESULT_OK){
                String userName = data.getStringExtra("user_login_id");

                // The returned country replaces the current one even when it is null; in that case
                // the buttons keep their old text.
                selectedCountry = (DBModel.Country) data.getSerializableExtra("selected_country");

                if(selectedCountry!=null){
                    btnOpenCountry.setText(selectedCountry.name);
                    btnOpenCountryCode.setText("+"+selectedCountry.code);
                }

                if(!StringUtils.isEmpty(userName)){
                    editUserLoginID.setText(userName);
                    editPassword.requestFocus();

                    if (NumberUtils.isDigits(userName)){
                        txtReturnForgotPass.setText(getString(R.string.verify_title_phone));
                    }
                    else {
                        txtReturnForgotPass.setText(getString(R.string.verify_title_mail));
                    }

                    txtReturnForgotPass.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Asks for confirmation, then runs signIn again with the activation flag set, so the request
     * carries login_mode=activate.
     */
    public void setActivetedMembership(){
        NDialog.show(getString(R.string.already_member_activeted_membership), NDialog.DialogTypeMultiOptions.YesCancel, () -> {
            isActivetedLogin = true;
            signIn();
        });
    }
    private void TextPhoneControl(){
        // Phone mode needs digits only and at least three characters: "055" counts as a phone
        // number, while "05" or "a55" count as e-mail. In phone mode the field and '0' are passed
        // to AppUtil.removeStartAt, and any edit it makes runs this method again through the
        // watcher.
        if(NumberUtils.isDigits(editUserLoginID.getText().toString()) && editUserLoginID.getText().toString().length()>2){
            btnOpenCountryCode.setVisibility(View.VISIBLE);
            loginype = NAppParameters.Loginype.phone;
            AppUtil.removeStartAt(editUserLoginID,'0');
        }
        else{
            btnOpenCountryCode.setVisibility(View.GONE);
            loginype = NAppParameters.Loginype.email;
        }
    }

    VideoView vSurface;
    ImageView splashImage;

    void prepareTheVideo(){
        // The video is a raw resource, addressed through an android.resource URI built from the
        // package name and the resource id.
        vSurface.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.loginback_video_low));

        vSurface.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mPlayer) {
                // Loops with the volume at zero, and starts playback 100 ms into the clip.
                mPlayer.setLooping(true);
                mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        switch (what){
                            // The splash image covers the view until the first video frame
                            // renders, then it is hidden for good.
                            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:{
                                //Hide the background
                                splashImage.setVisibility(View.GONE);
                                break;
                            }
                        }
                        return false;
                    }
                });
                mPlayer.setVolume(0, 0);
                mPlayer.seekTo(100);
                mPlayer.start();
            }
        });

        vSurface.setDrawingCacheEnabled(true);
        vSurface.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
    }

    /**
     * Reads the countries from the database. While walking them, the last one whose code equals
     * AppParameters.defaultCountryCode becomes selectedCountry. Any exception is logged and gives
     * an empty list, so the picker opens empty and selectedCountry keeps whatever was set before
     * the failure.
     */
    private List<DBModel.Country> loadCountry(){
        try {
            List<DBModel.Country> countryList = MatDB.getInstance(this).getCountries(false);

            for(DBModel.Country cu: countryList) {
                if(AppParameters.defaultCountryCode!=null)
                    if(AppParameters.defaultCountryCode.equals(cu.code))
                        selectedCountry = cu;
            }

            return countryList;
        }catch (Exception ex){
            AppUtil.printError(ex);
            return new ArrayList<>();
        }
    }

    public void signIn(){

        // Checked before the trimming below, which can run TextPhoneControl again and change the
        // login type.
        if(selectedCountry==null && loginype == NAppParameters.Loginype.phone)
            return;

        String userLoginInput = editUserLoginID.getText().toString();

        userLoginInput = userLoginInput.replaceAll("\\s++$", "");
        editUserLoginID.setText(userLoginInput);

        Map<String, String> datas = new HashMap<>();

        if(loginype == NAppParameters.Loginype.phone) {
            datas.put("msisdn", editUserLoginID.getText().toString());
            // Sends selectedCountry.code, the same value shown after '+' on the code button, under
            // the country_id key.
            datas.put("country_id", selectedCountry.code);
        }
        else if(loginype == NAppParameters.Loginype.email){
            // An e-mail login is checked against Android's EMAIL_ADDRESS pattern first; on a
            // mismatch a message is shown and no request is sent.
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(editUserLoginID.getText().toString()).matches()) {
                MessageBox.Show(getString(R.string.invalid_email));
                return;
            }
            datas.put("email", editUserLoginID.getText().toString());
        }

        datas.put("password", editPassword.getText().toString());

        if(isActivetedLogin)
            datas.put("login_mode", "activate");

        // The reply is loaded into NUserData before the local table is touched, so the values read
        // below come from this reply.
        UserProcess.loginUserByLoginType(loginype, datas, arg -> {

            {
                System.out.println("arg received");
                nUser.loadUserInfo(arg);

                // The table is reset before the "user" check, so a reply without that key leaves
                // the table empty and the screen stays open.
                matDB.resetTable("user");

                if (arg.has("user")) {
                    ContentValues values = new ContentValues();

                    try {
                        // If any of these steps throws, the error is logged and the main screen
                        // does not open.
                        values.put(MatDBTables.FieldUser.user_id.toString(), nUser.getInfo().getId());
                        values.put(MatDBTables.FieldUser.nick_name.toString(), nUser.getInfo().getUserName());
                        values.put(MatDBTables.FieldUser.gender.toString(), nUser.getInfo().getGender());
                        values.put(MatDBTables.FieldUser.token.toString(), nUser.getAuth().getToken());

                        matDB.insertTable("user", values);

                        startActivity(NMainActivity.class);

                        ActivityTail.getInstance().closeAllinTail();
                    } catch (Exception ex) {
                        AppUtil.printError(ex);
                    }

                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Called before super.onResume, so the value is in place for whatever the base class does
        // on resume.
        setNecessaryTokenInClass(false);
        super.onResume();
    }
}
