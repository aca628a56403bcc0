/*
 * Runs the login screen: a muted, looping background video, one field that takes an email or a
 * phone number, guest login, Facebook and Google. onCreate may start a Facebook login from a
 * cached access token before init looks up the views. Each keystroke in the field sets
 * registerType and shows or hides the country-code button through TextPhoneControl. registerUser
 * sends the entry to the checkRegister service and opens either the already-member screen or the
 * register screen, passing a bundle with the country data. Guest, Google and Facebook all call
 * LoginProcess.loginUserByLoginType and end the same way: fill the NUserData singleton, then open
 * either the profile completion screen or, after saving the user row in MatDB, the main screen.
 */
package go.dev.newui;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import go.dev.matchandtalk.R;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;
import go.dev.newui.objects.ActivityTail;
import go.dev.newui.objects.NTextView;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.SearchableListDialog;
import go.dev.newui.objects.SocialManagerActivity;
import go.dev.newui.services.LoginProcess;
import go.dev.newui.services.NewServiceList;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MyPreference;
import go.dev.newui.utility.NAppParameters;
import go.dev.newui.utility.NAppParameters.Loginype;
import go.dev.newui.utility.NAppParameters.RegisterType;

import alsarex.utility.AppControl;
import alsarex.utility.MessageBox;
import alsarex.utility.MyProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NLoginActivity extends SocialManagerActivity implements View.OnClickListener
{
    public static int APP_PHONE_SMS_REQUEST_CODE = 99;
    VideoView vSurface;
    ImageView splashImage;
    LinearLayout buttonRegister, buttonGuest, btnFacebook, btnGoogle, txtAlreadyMember;
    /**
     * Set to email in init and switched between phone and email by TextPhoneControl on each text
     * change; registerUser reads it to pick the request parameter and the check it applies.
     */
    public NAppParameters.RegisterType registerType;
    EditText signupText;
    Button btnOpenCountry;
    Button btnOpenCountryCode;
    NTextView txtAlreadyMember1, txtAlreadyMember2, txtTermOfUse, txtPrivacyPolicies;
    SearchableListDialog searchableCountryList;
    /**
     * Set by loadCountry to the entry matching AppParameters.defaultCountryCode and replaced when
     * the user picks from the list; if neither happens it stays null and registerUser falls back
     * to id 1 with an empty code and name.
     */
    DBModel.Country selectedCountry;

    private MatDB matDB;
    /**
     * Shared user singleton; each login callback fills it before the profile-complete check reads
     * it.
     */
    private NUserData nUser;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fullscreen flags are set before setContentView so the layout is laid out without the
        // status bar.
        getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_nlogin_2021);
        matDB = MatDB.getInstance(this);
        nUser = NUserData.getInstance();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        AccessToken me_accessToken = AccessToken.getCurrentAccessToken();

        // Reuse an existing Facebook session if the app has not been tracked yet
        try
        {
            // The automatic login runs only while the splash activity exists and reports the app
            // as not tracked before; any exception, including one from reading the token, is
            // swallowed so init still runs.
            if (NSplashActivity.splashActivity != null)
                if (!NSplashActivity.splashActivity.isApptrackedBefore)
                    if (accessToken != null || me_accessToken != null)
                        if (!StringUtils.isEmpty(accessToken.getToken()))
                            makeFacebookLogin(accessToken.getToken(), Loginype.facebook_sms);
        }
        catch (Exception ex)
        {

        }
        // init runs in every case, after any automatic Facebook login has been started.
        init();

    }

    /**
     * Looks up the views, attaches click handlers, builds the country picker and starts the
     * background video; it must follow setContentView because each findViewById reads that layout.
     */
    void init()
    {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        // Logs a screen-view event for this screen to Facebook app events.
        logger.logEvent("Login_Screen");

        btnOpenCountry = findViewById(R.id.btnOpenCountry);
        btnOpenCountryCode = findViewById(R.id.btnOpenCountryCode);
        btnOpenCountryCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only this button opens the picker, and it is visible only while the entry looks
                // like a phone number.
                searchableCountryList.show(getFragmentManager(), "TAG");
            }
        });
        // Hidden until TextPhoneControl sees a phone-like entry.
        btnOpenCountryCode.setVisibility(View.GONE);
        // loadCountry sets selectedCountry as a side effect, which is why the null check below can
        // already show the default country on both buttons.
        searchableCountryList = SearchableListDialog.newInstance(loadCountry());
        searchableCountryList.setTitle(getString(R.string.select_country));
        searchableCountryList.setPositiveButton(getString(R.string.cancel));

        if (selectedCountry != null)
        {
            btnOpenCountry.setText(selectedCountry.name);
            btnOpenCountryCode.setText("+" + selectedCountry.code);
        }
        // Picking a country updates both buttons and selectedCountry, which registerUser reads.
        searchableCountryList.setOnSearchableItemClickListener((item, position) ->
        {
            DBModel.Country country = (DBModel.Country)item;
            btnOpenCountry.setText(country.name);
            btnOpenCountryCode.setText("+" + country.code);
            selectedCountry = country;

        });

        splashImage = findViewById(R.id.splashImage);
        vSurface = findViewById(R.id.surfaceView);
        btnFacebook = findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(this);
        btnGoogle = findViewById(R.id.btnGoogle);
        btnGoogle.setOnClickListener(this);


        txtAlreadyMember1 = findViewById(R.id.txtAlreadyMember1);
        txtAlreadyMember2 = findViewById(R.id.txtAlreadyMember2);
        txtAlreadyMember  = findViewById(R.id.txtAlreadyMember);
        txtAlreadyMember.setOnClickListener(this);

        txtTermOfUse = findViewById(R.id.txtTermOfUse);
        txtTermOfUse.setOnClickListener(this);

        txtPrivacyPolicies = findViewById(R.id.txtPrivacyPolicies);
        txtPrivacyPolicies.setOnClickListener(this);

        // Email is the default until the typed text looks like a phone number.
        registerType = RegisterType.email;
        buttonRegister = findViewById(R.id.buttonRegister);
        buttonRegister.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                registerUser();
            }
        });
        buttonGuest = findViewById(R.id.buttonGuest);
        buttonGuest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                guestLogin();
            }
        });

        signupText = findViewById(R.id.signupText);
        signupText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Re-evaluates the entry type on every change, including changes made in code by
                // setText.
                TextPhoneControl();
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        // Submits through the register button on either the Enter key or the IME Done action, and
        // only when the field is not empty; returning false leaves the action unconsumed so the
        // default handling still runs.
        signupText.setOnEditorActionListener((v, actionId, event) ->
        {
            // For example, an Enter key event goes on to the empty check; a null event with Done
            // goes on; a null event with Next returns false without submitting.
            if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
            {
                if (actionId != EditorInfo.IME_ACTION_DONE)
                    return false;
            }
            if (StringUtils.isEmpty(signupText.getText()))
                return false;
            buttonRegister.performClick();
            return false;
        });

        prepareTheVideo();

        AppUtil.drawUnderLineToTextView(txtAlreadyMember1);
        AppUtil.drawUnderLineToTextView(txtAlreadyMember2, true, true);

    }

    /**
     * Reads the country list from MatDB and keeps the last entry whose code equals
     * AppParameters.defaultCountryCode as selectedCountry; on any error it logs and returns an
     * empty list, so the picker opens empty and selectedCountry is left unchanged.
     */
    private List<DBModel.Country> loadCountry()
    {
        try
        {
            List<DBModel.Country> countries = MatDB.getInstance(this).getCountries(false);

            for (DBModel.Country country : countries)
            {
                if (AppParameters.defaultCountryCode != null && AppParameters.defaultCountryCode.equals(country.code))
                    selectedCountry = country;
            }
            return countries;
        }
        catch (Exception e)
        {
            AppUtil.printError(e);
        }
        return new ArrayList<>();
    }



    // Switches between phone and e-mail registration depending on the typed text
    private void TextPhoneControl()
    {
        // An entry counts as a phone number only if it is all digits and at least 3 characters
        // long: "053" switches to phone mode, while "05", "a123" or an empty field stay in email
        // mode.
        if (NumberUtils.isDigits(signupText.getText().toString())
            && signupText.getText().toString().length() > 2)
        {
            btnOpenCountryCode.setVisibility(View.VISIBLE);
            registerType = RegisterType.phone;
            // In phone mode the field is passed to AppUtil.removeStartAt together with the
            // character '0' on each change.
            AppUtil.removeStartAt(signupText,'0');
        }
        else
        {
            btnOpenCountryCode.setVisibility(View.GONE);
            registerType = RegisterType.email;
        }

    }


    void prepareTheVideo()
    {
         // Builds an android.resource URI from the package name and the raw resource id, so the
         // video is played from inside the APK.
         Uri	video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.loginback_video_high);
         vSurface.setVideoURI(video);
        vSurface.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // Once prepared, the player loops, is muted, jumps to 100 ms and starts; the
                // splash image covers the view until the first frame is drawn.
                mp.setLooping(true);
                MediaPlayer.OnInfoListener listener = new MediaPlayer.OnInfoListener()
                {
                    @Override public boolean onInfo(MediaPlayer mp, int what, int extra)
                    {
                        // Hiding the splash only on MEDIA_INFO_VIDEO_RENDERING_START keeps the
                        // image up until the video really shows a frame.
                        if ( what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START )
                            splashImage.setVisibility(View.GONE);
                        return false;
                    }
                };
                mp.setOnInfoListener(listener);

                mp.setVolume(0, 0);
                mp.seekTo(100);
                mp.start();
             }
        });

        vSurface.setDrawingCacheEnabled(true);
        // Returning false means this listener does not handle the error, so VideoView applies its
        // own error handling.
        vSurface.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                return false;
            }
        });

     }


    /**
     * Logs in as a guest, using the guest_id stored in MyPreference under key_guest_id; the
     * callback takes the same completion steps as the Google and Facebook logins.
     */
    private void guestLogin()
    {
        Map<String,String> params = new HashMap<>();
        MyPreference preference = MyPreference.getInstance();
        params.put("guest_id",preference.getString(this,"key_guest_id"));

        LoginProcess.loginUserByLoginType(Loginype.guest, params, user ->
        {
            this.nUser.loadUserInfo(user);
            AnalyticsController.getInstance().sendLoginType("guest");
            // An incomplete profile goes to NCompleteActivity; otherwise the user moves on only if
            // the auth token is not empty, and with an empty token nothing happens and this screen
            // stays open.
            if (!this.nUser.getAuth().isProfileComplete())
                startActivity(NCompleteActivity.class);
            else
            if (!StringUtils.isEmpty(NUserData.getInstance().getAuth().getToken()))
            {
                ContentValues values = new ContentValues();
                try
                {
                    values.put(MatDBTables.FieldUser.user_id.toString(), this.nUser.getInfo().getId());
                    values.put(MatDBTables.FieldUser.nick_name.toString(), this.nUser.getInfo().getUserName());
                    values.put(MatDBTables.FieldUser.gender.toString(), this.nUser.getInfo().getGender());
                    values.put(MatDBTables.FieldUser.token.toString(), this.nUser.getAuth().getToken());
                    // The insert and the navigation share one try block, so if a getter or the
                    // insert throws, the main screen is not opened and the error is only logged.
                    matDB.insertTable("user", values);
                    startActivity(NMainActivity.class);
                    ActivityTail.getInstance().closeAllinTail();
                }
                catch (Exception ex)
                {
                    AppUtil.printError(ex);
                }
            }

        });



    }

    /**
     * Trims the entry, checks it against registerType, then asks checkRegister whether it is
     * already registered; the bundle built here goes to whichever screen the response selects.
     */
    private void registerUser()
    {

        signupText.setText(signupText.getText().toString().replaceAll("\\s++$", ""));

        Map<String,String> params = new HashMap<>();
        params.put("type", registerType.toString());
        String signupCode = signupText.getText().toString();
        // The empty check comes after trimming, so an entry made only of spaces counts as empty.
        if (signupCode.equals(""))
        {
            MessageBox.Show(getString(R.string.register_empty_field));
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("register_text", signupCode);
        // Without a selected country the bundle carries id 1 and an empty code and name.
        bundle.putInt("country_id", selectedCountry !=null ? selectedCountry.id : 1);
        bundle.putString("country_code", selectedCountry !=null ? selectedCountry.code : "");
        bundle.putString("country_name", selectedCountry !=null ? selectedCountry.name : "");
        bundle.putString("register_type", registerType.toString());

        // Phone mode sends the number as msisdn; email mode instead requires the text to match
        // Android's Patterns.EMAIL_ADDRESS before sending it as email.
        if (registerType.toString().equals("phone"))
        {
            params.put("msisdn", signupCode);
            params.put("country_id", (selectedCountry != null ? selectedCountry.code : 1) + "");
        }

        else
        {
            if (!Patterns.EMAIL_ADDRESS.matcher(signupCode).matches())
            {
                MessageBox.Show(getString(R.string.invalid_email));
                return;
            }
            params.put("email", signupCode);
        }



        // The progress dialog is shown on AppControl.ActiveActivity and is dismissed first thing
        // in onResponse.
        Dialog dialog = new MyProgress(AppControl.ActiveActivity, false);
        dialog.show();
        CustomRequest customRequest = new CustomRequest()
                .url(NewServiceList.checkRegister)
                .parameters(params);
        new RequestHandler(this).request(customRequest, new CallbackHandler<JSONObject>()
        {

            // Stays empty unless the response carries a non-empty errormsg, and only that decides
            // which screen opens next.
            String errormsg = "";
            @Override
            public void onResponse(JSONObject response)
            {

                System.out.println("response = " + response);
                boolean result = false;
                dialog.dismiss();
                try
                {
                    // Missing keys leave result false and errormsg empty; a JSONException is
                    // printed and the flow goes on with whatever was read before it.
                    if (response.has("result"))
                        result = response.getBoolean("result");
                    if (response.has("errormsg"))
                        if (!response.getString("errormsg").equals(""))
                            errormsg = response.getString("errormsg");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // An error message means the user is already registered
                if (!errormsg.equals(""))
                {
                    try
                    {
                        // The raw errormsg is added to the bundle as error_text for the
                        // already-member screen.
                        bundle.putString("error_text", response.getString("errormsg"));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    startActivity(NAlreadyMemberActivity.class, bundle);
                    return;
                }

                // With no error message, the same bundle opens the registration screen for the
                // chosen type.
                startActivity(NRegisterPhoneOrEmailActivity.class,bundle);

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
     }

    /**
     * Opens the register screen with only register_type set to phone, without the text and country
     * extras that registerUser adds.
     */
    public void phoneLogin()
    {
        Bundle bundle = new Bundle();
        bundle.putString("register_type", RegisterType.phone.toString());
        startActivity(NRegisterPhoneOrEmailActivity.class,bundle);
    }

    /**
     * Dispatches by view identity; the register, guest and country-code buttons have their own
     * listeners and never reach this method.
     */
    @Override
    public void onClick(View v)
    {
        if (v == txtAlreadyMember) {
            startActivity(NAlreadyMemberActivity.class);
        }
        else if (v == txtTermOfUse) {
            openTermOfUse();
        }
        else  if (v == txtPrivacyPolicies)
            openPrivacy();
        else if (v == btnFacebook)
            loginWithFacebook(result -> makeFacebookLogin(result.getAccessToken().getToken(), Loginype.facebook));
        else if (v == btnGoogle)
            loginWithGoogle(new OnGoogleLoginListener() {
                // The account fields are read inside a try, so a failure leaves them as empty
                // strings; only the server auth code is sent to the backend, under "code".
                @Override
                public void onSuccess(GoogleSignInAccount account) {

                    String name,email,userId,idToken,code;
                    name = email = userId = idToken = code = "";
                    try {
                        name = account.getDisplayName();
                        email = account.getEmail();
                        userId = account.getId();
                        idToken = account.getIdToken();
                        code = account.getServerAuthCode();
                    }
                    catch (Exception ex)
                    {
                        AppUtil.printError(ex);
                    }

                    Map<String,String> parameters = new HashMap<>();
                    // If getServerAuthCode threw, the empty string is sent as the code.
                    parameters.put("code",code);

                    LoginProcess.loginUserByLoginType(Loginype.google, parameters, new LoginProcess.OnLoginProcessListener(){
                        @Override
                        public void onFinish(JSONObject user) {
                            NLoginActivity.this.nUser.loadUserInfo(user);
                            AnalyticsController.getInstance().sendActionToFirebase("google_login");
                            // currentLoginType is recorded before the completion branch, so it is
                            // set even when the profile completion screen opens.
                            AppParameters.currentLoginType = Loginype.google;
                            if (!NLoginActivity.this.nUser.getAuth().isProfileComplete())
                                startActivity(NCompleteActivity.class);
                            else
                            if (!StringUtils.isEmpty(NUserData.getInstance().getAuth().getToken()))
                            {
                                ContentValues values = new ContentValues();
                                try
                                {
                                    values.put(MatDBTables.FieldUser.user_id.toString(), NLoginActivity.this.nUser.getInfo().getId());
                                    values.put(MatDBTables.FieldUser.nick_name.toString(), NLoginActivity.this.nUser.getInfo().getUserName());
                                    values.put(MatDBTables.FieldUser.gender.toString(), NLoginActivity.this.nUser.getInfo().getGender());
                                    values.put(MatDBTables.FieldUser.token.toString(), NLoginActivity.this.nUser.getAuth().getToken());
                                    // Same completion as the guest path: save the user row, open
                                    // the main screen, then close the activities held in
                                    // ActivityTail.
                                    matDB.insertTable("user", values);
                                    startActivity(NMainActivity.class);
                                    ActivityTail.getInstance().closeAllinTail();
                                }
                                catch (Exception ex)
                                {
                                    AppUtil.printError(ex);
                                }
                            }
                        }
                    });


                }
            });
    }


    /**
     * Sends the Facebook token under accessToken with the given login type, facebook_sms from the
     * automatic start in onCreate or facebook from the button; on finish it records
     * currentLoginType as facebook in both cases and takes the shared completion branch.
     */
    void makeFacebookLogin(String token , Loginype loginype)
    {
        Map<String,String> parameters = new HashMap<>();
        parameters.put("accessToken",token);

        LoginProcess.loginUserByLoginType(loginype, parameters, new LoginProcess.OnLoginProcessListener() {
            @Override
            public void onFinish(JSONObject user) {
                NLoginActivity.this.nUser.loadUserInfo(user);
                AppParameters.currentLoginType = Loginype.facebook;
                AnalyticsController.getInstance().sendActionToFirebase("facebook_login");
                // An incomplete profile goes to NCompleteActivity; a complete one moves on only
                // with a non-empty auth token.
                if (!NLoginActivity.this.nUser.getAuth().isProfileComplete())
                    startActivity(NCompleteActivity.class);
                else
                if (!StringUtils.isEmpty(NUserData.getInstance().getAuth().getToken()))
                {
                    ContentValues values = new ContentValues();
                    try
                    {
                        values.put(MatDBTables.FieldUser.user_id.toString(), NLoginActivity.this.nUser.getInfo().getId());
                        values.put(MatDBTables.FieldUser.nick_name.toString(), NLoginActivity.this.nUser.getInfo().getUserName());
                        values.put(MatDBTables.FieldUser.gender.toString(), NLoginActivity.this.nUser.getInfo().getGender());
                        values.put(MatDBTables.FieldUser.token.toString(), NLoginActivity.this.nUser.getAuth().getToken());
                        // A failure while reading user fields or inserting skips the main screen
                        // and is only logged.
                        matDB.insertTable("user", values);
                        startActivity(NMainActivity.class);
                        ActivityTail.getInstance().closeAllinTail();
                    }
                    catch (Exception ex)
                    {
                        AppUtil.printError(ex);
                    }
                }
            }
        });

    }


    @Override
    protected void onResume()
    {
        // Logs the screen view and calls setNecessaryTokenInClass(false) on every resume, before
        // the superclass resume runs.
        AnalyticsController.getInstance().sendActionToFirebase("login_screen");
        setNecessaryTokenInClass(false);
        super.onResume();
    }
}
