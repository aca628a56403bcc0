/*
 * Runs a login screen with separate phone and email registration buttons next to Facebook and
 * Google login, plus links to the terms, privacy and already-member screens. onCreate tries a
 * Facebook login from any cached access token, then init binds every button to the one onClick
 * dispatcher. Both social logins call LoginProcess.loginUserByLoginType. On finish they fill the
 * NUserData singleton, then either open the profile completion screen or save the user in MatDB
 * and go to the main screen.
 */
package go.dev.newui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import go.dev.matchandtalk.R;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;
import go.dev.newui.objects.ActivityTail;
import go.dev.newui.objects.NTextView;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.SocialManagerActivity;
import go.dev.newui.services.LoginProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.NAppParameters;
import go.dev.newui.utility.NAppParameters.Loginype;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NLoginOldActivity extends SocialManagerActivity implements View.OnClickListener
{
    public static int APP_PHONE_SMS_REQUEST_CODE = 99;
    LinearLayout btnFacebook, btnGoogle, btnRegisterPhone, btnRegisterMail;
    NTextView txtAlreadyMember, txtTermOfUse, txtPrivacyPolicies;
    private MatDB matDB;
    /**
     * Shared user singleton; the login callbacks fill it before checking whether the profile is
     * complete.
     */
    private NUserData nUser;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fullscreen is requested before setContentView so the layout is laid out without the
        // status bar.
        getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_nlogin);
        matDB = MatDB.getInstance(this);
        nUser = NUserData.getInstance();

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        AccessToken me_accessToken = AccessToken.getCurrentAccessToken();

        // Reuse an existing Facebook session
        if (accessToken != null || me_accessToken != null)
        {
            // Runs whenever a cached Facebook token object exists; any exception is swallowed so
            // init is still reached.
            try
            {
                if (!StringUtils.isEmpty(accessToken.getToken()))
                    makeFacebookLogin(accessToken.getToken(), Loginype.facebook_sms);
            }
            catch (Exception e)
            {

            }
        }
        // init runs in every case, after any automatic Facebook login has been started.
        init();
    }

    /**
     * Looks up each button and link and points them all at this activity's onClick; it must follow
     * setContentView because findViewById reads that layout.
     */
    void init()
    {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        // Logs a screen-view event for this screen to Facebook app events.
        logger.logEvent("Login Screen");

        btnFacebook = findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(this);

        btnGoogle = findViewById(R.id.btnGoogle);
        btnGoogle.setOnClickListener(this);

        btnRegisterPhone = findViewById(R.id.btnRegisterPhone);
        btnRegisterPhone.setOnClickListener(this);

        btnRegisterMail = findViewById(R.id.btnRegisterMail);
        btnRegisterMail.setOnClickListener(this);

        txtAlreadyMember = findViewById(R.id.txtAlreadyMember);
        txtAlreadyMember.setOnClickListener(this);

        txtTermOfUse = findViewById(R.id.txtTermOfUse);
        txtTermOfUse.setOnClickListener(this);

        txtPrivacyPolicies = findViewById(R.id.txtPrivacyPolicies);
        txtPrivacyPolicies.setOnClickListener(this);

        AppUtil.drawUnderLineToTextView(txtAlreadyMember);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
     }

    /**
     * Opens the register screen in phone mode with only register_type set; btnRegisterPhone calls
     * it.
     */
    public void phoneLogin()
    {
        Bundle bundle = new Bundle();
        bundle.putString("register_type", NAppParameters.RegisterType.phone.toString());
        startActivity(NRegisterPhoneOrEmailActivity.class,bundle);
    }

    /**
     * Dispatches by view identity; the phone and mail buttons open the same register screen and
     * differ only in the register_type extra.
     */
    @Override
    public void onClick(View v)
    {
        if (v == txtAlreadyMember)
            startActivity(NAlreadyMemberActivity.class);
        else if (v == txtTermOfUse)
            openTermOfUse();
        else  if (v == txtPrivacyPolicies)
            openPrivacy();
        else if (v == btnRegisterPhone)
            phoneLogin();
            else if (v == btnRegisterMail)
        {
            Bundle bundle = new Bundle();
            bundle.putString("register_type", NAppParameters.RegisterType.email.toString());
            startActivity(NRegisterPhoneOrEmailActivity.class,bundle);

        }
        else if (v == btnFacebook)
            loginWithFacebook(result -> makeFacebookLogin(result.getAccessToken().getToken(), Loginype.facebook));
        else if (v == btnGoogle)
            loginWithGoogle(new OnGoogleLoginListener() {
                @Override
                public void onSuccess(GoogleSignInAccount account) {

                    // The account fields are read inside a try, so a failure leaves them as empty
                    // strings; only the server auth code is sent, under "code".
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
                            NLoginOldActivity.this.nUser.loadUserInfo(user);
                            // currentLoginType is set before the branch, so it is recorded even
                            // when profile completion is still needed.
                            AppParameters.currentLoginType = Loginype.google;
                            // An incomplete profile goes to NCompleteActivity; otherwise the user
                            // moves on only with a non-empty auth token, and with an empty token
                            // this screen stays open.
                            if (!NLoginOldActivity.this.nUser.getAuth().isProfileComplete())
                                startActivity(NCompleteActivity.class);
                            else
                            if (!StringUtils.isEmpty(NUserData.getInstance().getAuth().getToken()))
                            {
                                ContentValues values = new ContentValues();
                                try
                                {
                                    values.put(MatDBTables.FieldUser.user_id.toString(), NLoginOldActivity.this.nUser.getInfo().getId());
                                    values.put(MatDBTables.FieldUser.nick_name.toString(), NLoginOldActivity.this.nUser.getInfo().getUserName());
                                    values.put(MatDBTables.FieldUser.gender.toString(), NLoginOldActivity.this.nUser.getInfo().getGender());
                                    values.put(MatDBTables.FieldUser.token.toString(), NLoginOldActivity.this.nUser.getAuth().getToken());
                                    // The insert and the navigation share one try block, so a
                                    // failing getter or insert skips the main screen and only logs
                                    // the error.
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
     * Sends the Facebook token under accessToken with the given login type, facebook_sms from
     * onCreate or facebook from the button; currentLoginType is recorded as facebook either way
     * before the same completion branch as Google.
     */
    void makeFacebookLogin(String token , Loginype loginype)
    {
        Map<String,String> parameters = new HashMap<>();
        parameters.put("accessToken",token);

        LoginProcess.loginUserByLoginType(loginype, parameters, new LoginProcess.OnLoginProcessListener() {
            @Override
            public void onFinish(JSONObject user) {
                NLoginOldActivity.this.nUser.loadUserInfo(user);
                AppParameters.currentLoginType = Loginype.facebook;
                if (!NLoginOldActivity.this.nUser.getAuth().isProfileComplete())
                    startActivity(NCompleteActivity.class);
                else
                if (!StringUtils.isEmpty(NUserData.getInstance().getAuth().getToken()))
                {
                    ContentValues values = new ContentValues();
                    try
                    {
                        values.put(MatDBTables.FieldUser.user_id.toString(), NLoginOldActivity.this.nUser.getInfo().getId());
                        values.put(MatDBTables.FieldUser.nick_name.toString(), NLoginOldActivity.this.nUser.getInfo().getUserName());
                        values.put(MatDBTables.FieldUser.gender.toString(), NLoginOldActivity.this.nUser.getInfo().getGender());
                        values.put(MatDBTables.FieldUser.token.toString(), NLoginOldActivity.this.nUser.getAuth().getToken());
                        matDB.insertTable("user", values);
                        startActivity(NMainActivity.class);
                        // Closes the activities held in ActivityTail after the main screen is
                        // started, so going back does not return here.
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
        AnalyticsController.getInstance().sendActionToFirebase("Login Screen");
        setNecessaryTokenInClass(false);
        super.onResume();
    }
}
