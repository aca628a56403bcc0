/*
 * Collects a new user's registration details: name, gender, birthdate, either a phone number with
 * country dial code or an email address, and an optional profile photo. onCreate reads the intent
 * extras and init wires the views. onClick then sends each tap to a birthdate picker, the country
 * list, the photo sheet or registerUser. Photos come from the camera or the gallery through
 * onActivityResult and go to a square crop; the crop result sets the preview and tempFile.
 * mCapturedImageURI links the camera launch in onResume's sheet listener to request codes 3 and 4,
 * and it is saved and restored across recreation. When the server reports success, registerUser
 * stores the location and image path in preferences and opens NVerifyActivity with the same form
 * values.
 */
package go.dev.newui;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImage;

import go.dev.matchandtalk.R;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.NDialogBottom;
import go.dev.newui.objects.NTextView;
import go.dev.newui.objects.SearchableListDialog;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MyPreference;
import go.dev.newui.utility.NAppParameters;

import alsarex.callback.CallBack;
import alsarex.utility.MessageBox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends a location base activity so getCurrentLocation can be read once registration succeeds;
 * the activity itself is the click and touch listener for its own views.
 */
public class NRegisterPhoneOrEmailActivity extends NLocationBaseActivity
         implements View.OnClickListener, View.OnTouchListener
{

    /**
     * The country fields come from intent extras, and countryId defaults to 1 when its extra is
     * absent. In init they replace the default country only for phone registration with a
     * non-empty countryCode.
     */
    public String countryCode;
    /**
     * Request code for the camera capture; onActivityResult handles it as case 3, so the two must
     * change together.
     */
    private static int ACTION_TAKE_PICTURE = 3;
    public Integer countryId;
    public String countryName;
    /**
     * Prefill text from the intent, put into the phone field or the email field according to
     * registerType.
     */
    public String registerText;
    /**
     * MediaStore row created before the camera starts; cases 3 and 4 of onActivityResult query it
     * for the file path, so it must outlive the trip to the camera app.
     */
    private Uri mCapturedImageURI;


    private NAppParameters.RegisterType registerType;
    /**
     * Bottom sheet with the photo choices; it is assigned in onResume, before any tap on
     * imgProfile can show it.
     */
    private NDialogBottom nDialog;

    private TextView txtHeader;
    private LinearLayout layoutPhoneZone;

    ImageView splashImage;
    VideoView vSurface;


    private Toolbar toolbar;
    NTextView txtTermOfUse;
    NTextView txtPrivacyPolicies;



    private Button btnOpenCountryCode;

    private Button btnSelectDay, btnSelectMonth, btnSelectYear;
    private RadioButton checkMale, checkFemale;
    private EditText editUsername, editUserPhone, editUserEmail;

    SearchableListDialog searchableCountryList;
    /**
     * Country for the phone number. It stays null until loadCountry finds the default code, the
     * intent supplies one or the user picks one, and isEmptyAnyone refuses phone registration
     * while it is null.
     */
    DBModel.Country selectedCountry;
    private Button btnContinue;


    private ImageButton btnBack;

    /**
     * Two-digit day and month and four-digit year strings, set only by the picker dialogs and null
     * until chosen; they are joined as year-month-day.
     */
    private String selectedDay;
    private String selectedMonth;
    private String selectedYear;
    private ImageView imgPhotoCam;
    private ImageView imgProfile;
    /**
     * Cropped image file: set by a successful crop, cleared by the third sheet choice, and saved
     * as the profile image path only after registration succeeds.
     */
    File tempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate( savedInstanceState);
        // The camera's target row survives the screen being rebuilt while the camera app is open.
        if (savedInstanceState != null) mCapturedImageURI = savedInstanceState.getParcelable("captured_image_uri");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_nregister_phone_or_email);
        // The register_type extra holds an enum constant's name, such as phone or email.
        registerType = NAppParameters.RegisterType.valueOf(getIntent()
                .getStringExtra("register_type"));
        registerText = getIntent().getStringExtra("register_text");
        countryId = getIntent().getIntExtra("country_id", 1);
        countryCode = getIntent().getStringExtra("country_code");
        countryName = getIntent().getStringExtra("country_name");

        if(registerType == null){
            finish();
        }

        // Location lookup starts before the form is used; registerUser reads the result later
        // through getCurrentLocation.
        startLocation();
        init();
    }

    private void init() {
        txtTermOfUse = findViewById(R.id.txtTermOfUse);
        txtTermOfUse.setOnClickListener(this);

        txtPrivacyPolicies = findViewById(R.id.txtPrivacyPolicies);
        txtPrivacyPolicies.setOnClickListener(this);
        layoutPhoneZone = findViewById(R.id.layoutPhoneZone);
        btnOpenCountryCode = findViewById(R.id.btnOpenCountryCode);
        btnOpenCountryCode.setOnClickListener(this);
        // With the touch listener, each ACTION_DOWN becomes a click (see onTouch), so these
        // buttons react on press rather than on release.
        btnOpenCountryCode.setOnTouchListener(this);
        btnSelectDay = findViewById(R.id.btnSelectDay);
        btnSelectDay.setOnTouchListener(this);
        btnSelectDay.setOnClickListener(this);
        btnSelectMonth = findViewById(R.id.btnSelectMonth);
        btnSelectMonth.setOnTouchListener(this);
        btnSelectMonth.setOnClickListener(this);
        btnSelectYear = findViewById(R.id.btnSelectYear);
        btnSelectYear.setOnTouchListener(this);

        btnSelectYear.setOnClickListener(this);
        checkMale = findViewById(R.id.checkMale);
        checkFemale = findViewById(R.id.checkFemale);

        editUsername = findViewById(R.id.editUsername);
        editUserPhone = findViewById(R.id.editUserPhone);
        editUserEmail = findViewById(R.id.editUserEmail);

        btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(this);
        imgPhotoCam = findViewById(R.id.imgPhotoCam);
        imgProfile = findViewById(R.id.imgProfile);
        imgProfile.setOnClickListener(this);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);


        splashImage = findViewById(R.id.splashImage);
        vSurface = findViewById(R.id.surfaceView);
        // The background video starts by itself; the splash image stays until its first frame
        // renders.
        prepareTheVideo();
        // The camera badge stays hidden until a photo is set.
        imgPhotoCam.setVisibility(View.GONE);
        // Only one contact input is shown: the phone zone with country code for phone
        // registration, the email field otherwise.
        if(registerType == NAppParameters.RegisterType.phone){
            editUserEmail.setVisibility(View.GONE);
        }else{
            layoutPhoneZone.setVisibility(View.GONE);
        }
        txtHeader = findViewById(R.id.txtHeader);
         txtHeader.setText(getString(R.string.register_title));
        // loadCountry also sets selectedCountry to the entry whose code equals
        // AppParameters.defaultCountryCode. It must run before the phone branch below, so that a
        // country passed in the intent with a code replaces that default.
        searchableCountryList = SearchableListDialog.newInstance(loadCountry());
        searchableCountryList.setTitle(getString(R.string.select_country));

        searchableCountryList.setPositiveButton(getString(R.string.cancel));
         if(registerType == NAppParameters.RegisterType.phone){
             if(!StringUtils.isEmpty(countryCode))
                 selectedCountry = new DBModel.Country(countryId, countryCode, countryName);
             editUserPhone.setText(registerText);
         }else{
             editUserEmail.setText(registerText);
         }
         // The stored code carries no plus sign, so a code of 90 is shown as +90.
         if(selectedCountry != null){
             btnOpenCountryCode.setText("+" + selectedCountry.code);
         }
        // Picking a country updates both the button label and selectedCountry, whose code
        // registerUser sends.
        searchableCountryList.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int position) {
                DBModel.Country country = (DBModel.Country)item;
                btnOpenCountryCode.setText("+" + country.code);
                selectedCountry = country;
            }
        });
        editUserPhone.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int i1, int i2){
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // count > 0 means characters were inserted; only then is
                        // AppUtil.removeStartAt applied to the field with '0', so deletions skip
                        // it.
                        if(count > 0) {
                            AppUtil.removeStartAt(editUserPhone, '0');
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
        });


    }

    /**
     * Plays a muted raw-resource video in a loop behind the form.
     */
    void prepareTheVideo(){
        // An android.resource URI built from the package name and the raw resource id, which
        // VideoView can open.
        Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                this.getPackageName() + "/" + R.raw.loginback_video_low);


        vSurface.setVideoURI(uri);
        vSurface.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) { mp.setLooping(true);
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // The splash image is hidden once the first frame renders, so no blank
                        // surface shows before playback.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            splashImage.setVisibility(View.GONE);
                            return false;
                        }
                        return false;
                    }
                });
                // Volume is zero for both channels, and playback begins 100 ms into the clip.
                mp.setVolume(0, 0); mp.seekTo(100); mp.start(); }});

        vSurface.setDrawingCacheEnabled(true);

        // Returning false from onError lets VideoView's default error handling run.
        vSurface.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                return false;
            }
        });
    }

    /**
     * Dispatches by comparing the clicked view with each stored widget.
     */
    @Override
    public void onClick(View view) {

        if(view == btnBack){
            finish();
        }else if(view == txtTermOfUse){
            openTermOfUse();

        }else if(view == txtPrivacyPolicies){
            openPrivacy();

        }else if(view == btnContinue){
                registerUser();

        }else if(view == btnSelectDay){
            selectToBirthday("day");
        }else  if(view == btnSelectMonth){
            selectToBirthday("month");
        }else if(view == btnSelectYear){
            selectToBirthday("year");
        }else if(view == btnOpenCountryCode){
            searchableCountryList.show(getFragmentManager(), "TAG");
        }else if(view == imgProfile){
            // The storage permission is checked first, and the photo sheet is shown only from the
            // permission callback.
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new CallBack(){
                @Override
                public void Invoke(){
                    nDialog.show(NRegisterPhoneOrEmailActivity.this);
                }
            });
        }
    }

    /**
     * Returning true consumes the whole touch sequence, so the click fires only here on
     * ACTION_DOWN and not again on release.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) v.performClick();
        return true;
    }


    /**
     * Routes results by request code. Codes 1 (gallery) and 3 (camera) go to the cropper. Code 4
     * is performCrop's result and 0 shows a returned image directly. The cropper's own code sets
     * the final preview and tempFile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Shows the returned image without cropping; any failure is only logged.
            case 0:
                if (RESULT_OK == resultCode) {
                    Uri selectedImage = data.getData();
                    Bitmap bm = null;
                    try {
                        bm = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                        imgProfile.setImageBitmap(bm);
                        imgPhotoCam.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        AppUtil.printError(ex);
                    }
                }
                break;
            // Gallery pick: the chosen URI goes to a 1:1 crop, whose result comes back under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            case 1:
                try {
                    Uri selectedImageUri = data.getData();
                    if(selectedImageUri != null){

                        CropImage.activity(selectedImageUri)
                        .setAspectRatio(1, 1)
                        .start(this);

                    }
                } catch (Exception ex) {
                    AppUtil.printError(ex);
                }

                break;
            // Camera capture: the photo was written into mCapturedImageURI's row, whose DATA
            // column gives the file path. That path becomes a FileProvider URI under the authority
            // package name plus ".provider", which is passed to the cropper.
            case 3:
                if (resultCode == RESULT_OK) {

                    try {
                        String imageUrl = null;
                        String[] proj = {MediaStore.Images.Media.DATA};
                        // managedQuery ties the cursor to the activity's lifecycle.
                        Cursor cursor = managedQuery(mCapturedImageURI, proj, null, null, null);
                        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        imageUrl = cursor.getString(column_index_data);
                        if (!StringUtils.isEmpty(imageUrl)) {
                            CropImage.activity(FileProvider.getUriForFile(NRegisterPhoneOrEmailActivity.this, getPackageName() + ".provider", new File(imageUrl)))
                                    .setAspectRatio(1, 1)
                                    .start( this);
                        }

                    } catch (Exception e) {
                        AppUtil.printError(e);
                    }
                }
                break;
            case 4://For Crop Phone camera Capture
                // Reads the file behind mCapturedImageURI, shows it and saves its path as the
                // profile image at once, whereas the cropper path waits for successful
                // registration.
                if (resultCode == RESULT_OK) {
                    try {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor = managedQuery(mCapturedImageURI, proj, null, null, null);
                        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        String imageUrl = cursor.getString(column_index_data);
                        if (!StringUtils.isEmpty(imageUrl)) {
                            imgProfile.setImageBitmap(BitmapFactory.decodeFile(imageUrl));
                            imgPhotoCam.setVisibility(View.VISIBLE);
                            MyPreference.getInstance().setString(this, "user_profile_image_url", imageUrl);
                        }
                    } catch (Exception e) {
                        AppUtil.printError(e);
                    }
                }
                break;
            // Crop library result: success sets the preview and tempFile from the cropped file; an
            // error is only logged, and other codes such as a cancel leave the image as it was.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    imgProfile.setImageURI(resultUri);
                    imgPhotoCam.setVisibility(View.VISIBLE);
                    // Kept so that registerUser can save its absolute path after a successful
                    // registration.
                    tempFile = new File(resultUri.getPath());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    AppUtil.printError(result.getError());
                }
        }
    }
    /**
     * Starts the system crop intent for a 128x128 result written to mCapturedImageURI; the result
     * is handled under request code 4.
     */
    private void performCrop(Uri url) {

        try {
            //Start Crop Activity
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            cropIntent.setDataAndType(url, "image/*");
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // indicate aspect of desired crop
            cropIntent.putExtra("aspectX",1.01);
            cropIntent.putExtra("aspectY",1);
            // indicate output X and Y
            cropIntent.putExtra("outputX", 128);
            cropIntent.putExtra("outputY", 128);
            // retrieve data on return
            cropIntent.putExtra("output", mCapturedImageURI);
            cropIntent.putExtra("return-data", true);
            // start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, 4);
        }
        // respond to users whose devices do not support the crop action
        catch (Exception anfe) {
            AppUtil.printError(anfe);
        }

    }
    /**
     * Validates the form and sends the field map. When the response's "result" is true, it stores
     * location and image path and opens verification with the same values.
     */
    private void registerUser() {
        if(this.isEmptyAnyone()){
            MessageBox.Show(getString(R.string.register_empty_field));
            return;
        }

        Map<String, Object> formData = new HashMap<>();
        formData.put("user_name", editUsername.getText().toString());
        // Gender is sent as "1" for male and "2" otherwise; isEmptyAnyone has already required one
        // of the two radio buttons.
        formData.put("gender", checkMale.isChecked() ? "1" : "2");
        // For example day 07, month 03 and year 1995 give "1995-03-07".
        formData.put("birthdate", selectedYear + "-" + selectedMonth + "-" + selectedDay);

        if(registerType == NAppParameters.RegisterType.phone){
            // The country's dial code goes under the key country_id, not its numeric id;
            // selectedCountry is non-null here because isEmptyAnyone returned false.
            formData.put("country_id", selectedCountry.code);
            formData.put("msisdn", editUserPhone.getText().toString());
        }else if(registerType == NAppParameters.RegisterType.email){
            // The email format is checked only after the empty-field check, so an empty email gets
            // the empty-field message.
            if(!Patterns.EMAIL_ADDRESS.matcher(editUserEmail.getText().toString()).matches()) {
                MessageBox.Show(getString(R.string.invalid_email));
                return;
            }
            formData.put("email", editUserEmail.getText().toString());
        }

        // The global login type is set before the request is sent.
        AppParameters.currentLoginType = registerType == NAppParameters.RegisterType.phone ? NAppParameters.Loginype.phone : NAppParameters.Loginype.email;
        // Any exception while reading the response is logged, and the screen then stays as it is.
        UserProcess.registerUserByRegisterType(registerType, formData, (result)-> {
            try {
                if(result.getBoolean("result")){

                    // When the location array is non-empty, its entries are read as place,
                    // latitude and longitude.
                    if(getCurrentLocation().length > 0){
                        MyPreference.getInstance().setString(this, "keep_user_location", getCurrentLocation()[0]);
                        MyPreference.getInstance().setString(this, "keep_user_location_latitude", getCurrentLocation()[1]);
                        MyPreference.getInstance().setString(this, "keep_user_location_longitude", getCurrentLocation()[2]);
                    }
                    if(tempFile != null){
                        MyPreference.getInstance().setString(this,
                                "user_profile_image_url", tempFile.getAbsolutePath());
                    }


                    // The bundle repeats the form values, trimmed this time, for NVerifyActivity;
                    // register_type carries the enum name so it can be parsed back with valueOf.
                    Bundle bundle = new Bundle();

                    bundle.putString("user_name", editUsername.getText().toString().trim());
                    bundle.putString("gender", checkMale.isChecked() ? "1" : "2");
                    bundle.putString("birthdate", selectedYear + "-" + selectedMonth + "-" + selectedDay);
                    if(registerType == NAppParameters.RegisterType.phone){
                        bundle.putString("country_id", selectedCountry.code);
                        bundle.putString("msisdn", editUserPhone.getText().toString().trim());
                    }else if(registerType == NAppParameters.RegisterType.email){
                        bundle.putString("email", editUserEmail.getText().toString().trim());
                    }
                    bundle.putString("register_type",registerType.toString());
                    this.startActivity(NVerifyActivity.class, bundle);
                }
            } catch (Exception e) {
                AppUtil.printError(e);
            }

        });

    }


    /**
     * Shows a list dialog for one birthdate part and stores the tapped value in both the button
     * label and the matching selected field.
     */
    private void selectToBirthday(String type) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.layout_selectable_list);

        // Newest year offered; with 80 entries, the list ends at 1920 (1999 minus 79).
        int endYear = 1999;
        boolean isDay = type.equals("day");
        boolean isMonth = type.equals("month");

        final String[] values;
        if(isDay){
            dialog.setTitle(getString(R.string.register_select_day));
            // Days 1 to 31 are padded to two digits, so 7 becomes "07"; the list does not depend
            // on the chosen month or year.
            values = new String[31];
            for(int i = 0; i < 31; i++){
                values[i] = String.valueOf(i + 1);
                if(values[i].length() == 1){
                    values[i] = "0"+ values[i];
                }
            }
        }else if(isMonth){
            dialog.setTitle(getString(R.string.register_select_month));
            values = new String[12];
            for(int i = 0; i < 12; i++){
                values[i] = String.valueOf(i + 1);
                if(values[i].length() == 1){
                    values[i] = "0"+ values[i];
                }
            }
        }else{
            dialog.setTitle(getString(R.string.register_select_year));
            // 80 years counting down from endYear
            values = new String[80];
            for(int i = 0; i < values.length; i++){
                values[i] = String.valueOf(endYear - i);
            }
        }

        ListView lv = dialog.findViewById(R.id.listView);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            R.layout.row_date_textview, values);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener((parent, view, position, id) -> {

            // The type is tested again because the lambda runs later; any type other than day or
            // month is treated as year.
            if(type.equals("day")){
                btnSelectDay.setText(values[position]);
                selectedDay = values[position];
            }else if(type.equals("month")){
                btnSelectMonth.setText(values[position]);
                selectedMonth = values[position];
            }else{
                btnSelectYear.setText(values[position]);
                selectedYear = values[position];
            }

            dialog.dismiss();
        });
        dialog.show();
    }


    /**
     * Reads countries from the local database and selects the one whose code equals
     * AppParameters.defaultCountryCode; with several matches, the last one wins. On any exception,
     * it logs, returns an empty list and leaves selectedCountry unchanged.
     */
    private List<DBModel.Country> loadCountry() {

        try {
            List<DBModel.Country> countryDB  = MatDB.getInstance(this).getCountries(false);
            for (DBModel.Country country: countryDB) {
                if(AppParameters.defaultCountryCode != null &&
                        AppParameters.defaultCountryCode.equals(country.code)){
                    selectedCountry = country;
                }
            }
            return countryDB;
        } catch (Exception e) {
            AppUtil.printError(e);
        }

        return new ArrayList<>();
    }



    /**
     * Returns true when registration must not go on. That is when AppUtil.isEmptyAnyone flags the
     * name, a date part or the contact value, when no country is set for a phone number, or when
     * no gender is selected; an unknown register type also counts as empty.
     */
    private boolean isEmptyAnyone(){

        if(registerType == NAppParameters.RegisterType.phone){
            boolean containsEmpty = AppUtil.isEmptyAnyone(
                    editUsername.getText().toString(),
                    selectedYear,
                    selectedMonth,
                    selectedDay,
                    editUserPhone.getText().toString());

            if(containsEmpty){
                return true;
            }

            if(selectedCountry == null){
                return true;
            }

            return  !(checkMale.isChecked() ||
                    checkFemale.isChecked());
        }else if (registerType == NAppParameters.RegisterType.email){
            boolean containsEmpty = AppUtil.isEmptyAnyone(
                    editUsername.getText().toString(),
                    selectedYear,
                    selectedMonth,
                    selectedDay,
                    editUserEmail.getText().toString());

            if(containsEmpty){
                return true;
            }

            return  !(checkMale.isChecked() ||
                    checkFemale.isChecked());
        }else{
            return true;
        }

    }



    /**
     * Pairs with the restore in onCreate, so a recreation during the camera trip still leaves
     * cases 3 and 4 a URI to query.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("captured_image_uri", mCapturedImageURI);
    }

    /**
     * Rebuilds the photo sheet on each resume, so nDialog is set before the profile image can be
     * tapped; setNecessaryTokenInClass(false) is called before the super call.
     */
    @Override
    protected void onResume() {
        setNecessaryTokenInClass(false);
        nDialog = NDialogBottom.getInstance();
        nDialog.addList(new String[]{getString(R.string.dialog_take_photo),
                        getString(R.string.dialog_take_from_gallery),
                        getString(R.string.cancel)});

        nDialog.addOnClickItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choices are matched by id in list order: 0 opens the camera, 1 the gallery, and
                // 2 resets the preview to the empty profile icon and drops tempFile.
                if (id == 0) {
                    checkPermission(Manifest.permission.CAMERA, new CallBack(){
                        @Override
                        public void Invoke(){
                                // A new MediaStore row is inserted first so that the camera writes
                                // into it; its URI is kept in mCapturedImageURI for request code
                                // 3.
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
                                mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                                startActivityForResult(intent, ACTION_TAKE_PICTURE);
                        }
                    });
                } else if (id == 1) {
                    // The gallery opens only when external storage is mounted; otherwise this
                    // choice does nothing.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(intent, 1);
                    }
                } else if (id == 2) {

                        imgPhotoCam.setVisibility(View.GONE);
                        imgProfile.setImageResource(R.mipmap.ic_profile_empty);
                    tempFile = null;
                }
            }
        });
        super.onResume();
    }
}
