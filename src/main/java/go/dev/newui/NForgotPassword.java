/*
 * Lets the user request a password reset using either a phone number or an email address typed
 * into one field. Each text change reclassifies the input: more than two characters, all digits,
 * means phone, which shows the country-code button; anything else means email. The country list
 * comes from the local database, and a country matching AppParameters.defaultCountryCode is
 * preselected. The user can pick another country in a searchable dialog. Send checks the inputs
 * and builds request parameters for the chosen type. When the server answers with result true, the
 * screen returns the login id and country to its caller with RESULT_OK. A muted, looping
 * background video plays behind a splash image.
 */
package go.dev.newui;

import android.app.Activity;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import go.dev.matchandtalk.R;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.SearchableListDialog;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.NAppParameters;

import alsarex.callback.CallBackWithArgument;
import alsarex.utility.MessageBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NForgotPassword extends BaseActivity implements View.OnClickListener{

    private ImageButton btnBack;
    private Button btnSend;
    private Button btnOpenCountry;
    private Button btnOpenCountryCode;

    EditText editUserLoginID;

    VideoView vSurface;
    ImageView splashImage;

    /**
     * Set by loadCountry when a database country's code equals AppParameters.defaultCountryCode,
     * and replaced whenever the user picks from the dialog; stays null if no code matches and
     * nothing is picked.
     */
    DBModel.Country selectedCountry;
    /**
     * Null until the login field first changes, since only TextPhoneControl assigns it;
     * resetPassword passes it to the empty-value check before building any request.
     */
    private NAppParameters.RegisterType registerType;

    SearchableListDialog searchableCountryList;
    private Toolbar toolbar;
    private MatDB matDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is applied before the layout is inflated, so the first frame is
        // already drawn without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_nforgot_password);
        matDB = MatDB.getInstance(this);
        init();
    }

    private void init() {
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.signin_rememberpass));

        editUserLoginID = findViewById(R.id.editUserLoginID);

        btnOpenCountry = findViewById(R.id.btnOpenCountry);
        btnOpenCountry.setOnClickListener(this);

        btnOpenCountryCode = findViewById(R.id.btnOpenCountryCode);
        btnOpenCountryCode.setOnClickListener(this);
        // Hidden at start because the field begins empty, which TextPhoneControl treats as email;
        // it appears once the input qualifies as a phone number.
        btnOpenCountryCode.setVisibility(View.GONE);

        // loadCountry runs here and may set selectedCountry as a side effect, so the null check a
        // few lines below must stay after this call.
        searchableCountryList = SearchableListDialog.newInstance(loadCountry());
        searchableCountryList.setTitle(getString(R.string.select_country));
        searchableCountryList.setPositiveButton(getString(R.string.cancel));
        // The country-name button stays hidden on this screen, so the country-code button is the
        // only way to open the dialog.
        btnOpenCountry.setVisibility(View.GONE);
        if (selectedCountry != null) {
            btnOpenCountry.setText(selectedCountry.name);
            btnOpenCountryCode.setText("+" + selectedCountry.code);
        }

        // A pick updates both button labels and selectedCountry together, so the label and the
        // country sent with the request stay in step.
        searchableCountryList.setOnSearchableItemClickListener((item, position) -> {
            DBModel.Country country = (DBModel.Country) item;
            btnOpenCountry.setText(country.name);
            btnOpenCountryCode.setText("+" + country.code);
            selectedCountry = country;
        });

        editUserLoginID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so registerType and the country-code button always
                // follow the current text.
                TextPhoneControl();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editUserLoginID.setOnEditorActionListener((v, actionId, event) -> {
            // The Enter key or the IME Done action triggers send only when the field is non-empty;
            // returning false leaves the event unconsumed so default handling still runs.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                if (!StringUtils.isEmpty(editUserLoginID.getText())) {
                    btnSend.performClick();
                }
            }

            return false;
        });

        splashImage = findViewById(R.id.splashImage);
        vSurface = findViewById(R.id.surfaceView);
        prepareTheVideo();
    }

    void prepareTheVideo() {

        // Points the VideoView at a raw resource through an android.resource URI built from the
        // package name and resource id.
        vSurface.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.loginback_video_low));
        vSurface.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            // The splash image is removed only once the first video frame is
                            // actually rendering, so the screen never shows an empty surface while
                            // the player prepares.
                            splashImage.setVisibility(View.GONE);
                        }
                        return false;
                    }
                });
                //
                // Play the video muted, starting just past the first frame.
                //
                mediaPlayer.setVolume(0, 0);
                mediaPlayer.seekTo(100);
                mediaPlayer.start();
            }
        });

        vSurface.setDrawingCacheEnabled(true);
        vSurface.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false reports the error as unhandled, so the platform's default
                // handling for playback errors still applies.
                return false;
            }
        });
    }


    @Override
    public void onClick(View view) {
        if (view == btnBack) {
            // Back closes the screen with RESULT_CANCELED and no data, so the caller receives no
            // login id.
            setResult(RESULT_CANCELED);
            finish();
        } else if (view == btnOpenCountry || view == btnOpenCountryCode) {
            searchableCountryList.show(getFragmentManager(), "TAG");
        } else if (view == btnSend) {
            resetPassword();
        }
    }


    private void TextPhoneControl() {


        // NumberUtils.isDigits accepts only non-empty, all-digit strings. For example, "0555"
        // (four digits) becomes phone, "05" stays email because length must exceed 2, and "+90555"
        // stays email because of the '+'. In the phone case, AppUtil.removeStartAt is applied to
        // the field with '0'.
        if (NumberUtils.isDigits(editUserLoginID.getText().toString()) && editUserLoginID.getText().toString().length() > 2) {
            btnOpenCountryCode.setVisibility(View.VISIBLE);
            registerType = NAppParameters.RegisterType.phone;

            AppUtil.removeStartAt(editUserLoginID, '0');
        } else {
            registerType = NAppParameters.RegisterType.email;
            btnOpenCountryCode.setVisibility(View.GONE);
        }
    }

    private List<DBModel.Country> loadCountry() {
        try {
            // If two countries share the default code, the later one in the list wins because the
            // loop never breaks.
            List<DBModel.Country> countries = MatDB.getInstance(this).getCountries(false);
            for (DBModel.Country country : countries) {
                if (AppParameters.defaultCountryCode != null && AppParameters.defaultCountryCode.equals(country.code)) {
                    selectedCountry = country;
                }
            }
            return countries;
        } catch (Exception e) {
            // On any database error the dialog gets an empty list, and selectedCountry keeps
            // whatever it held before.
            AppUtil.printError(e);
        }
        return new ArrayList<>();
    }


    private void resetPassword() {

        if (AppUtil.isEmptyAnyoneWithWarning(registerType, selectedCountry, editUserLoginID.getText().toString())) return;
        String tempUserName = editUserLoginID.getText().toString();
        // The regex strips trailing whitespace and writes the result back into the field, so the
        // request parameters and the returned extra both read the trimmed text.
        editUserLoginID.setText(tempUserName.replaceAll("\\s++$", ""));


        Map<String, String> params = new HashMap<>();
        // Phone requests send the selected country code with the number; email requests must first
        // match Patterns.EMAIL_ADDRESS, or a message is shown and nothing is sent.
        if (registerType == NAppParameters.RegisterType.phone) {
            params.put("country_id", selectedCountry.code);
            params.put("msisdn", editUserLoginID.getText().toString());
        } else if (registerType == NAppParameters.RegisterType.email) {
            if (!Patterns.EMAIL_ADDRESS.matcher(editUserLoginID.getText().toString()).matches()) {
                MessageBox.Show(getString(R.string.invalid_email));
                return;
            }
            params.put("email", editUserLoginID.getText().toString());
        }

        UserProcess.forgotPasswordByRegisterType(registerType, params, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject jsonObject) {
                try {
                    // A false result leaves the screen open with nothing shown here. A missing
                    // "result" key throws JSONException, which is only logged.
                    if (jsonObject.getBoolean("result")) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("user_login_id", editUserLoginID.getText().toString());
                        // The caller receives the typed login id and the selected country object,
                        // so it can prefill its own fields.
                        returnIntent.putExtra("selected_country", selectedCountry);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            }
        });

    }


    @Override
    protected void onResume() {
        // The value is set before super.onResume, so it is already in place when BaseActivity's
        // resume logic runs.
        setNecessaryTokenInClass(false);
        super.onResume();
    }

}
