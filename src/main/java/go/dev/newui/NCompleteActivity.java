/*
 * Collects the remaining profile fields (user name, gender, birth date and a square-cropped
 * profile photo) and sends them, with the current location, through UserProcess.profileUpdate.
 * init wires the views, and updateViews prefills them from the NUserData singleton; updateViews
 * runs again when the server still reports the profile as incomplete. A camera shot (request code
 * 3) or a gallery pick (request code 1) is passed to the CropImage activity, whose result sets the
 * profile image and stores its path in MyPreference. Once the profile is complete and a token
 * exists, the user row is written to MatDB, NSelectionInterest is opened and
 * ActivityTail.closeAllinTail is called.
 */
package go.dev.newui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;

import go.dev.matchandtalk.R;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;
import go.dev.newui.objects.ActivityTail;
import go.dev.newui.objects.NDialogBottom;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.UserProcess;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MyPreference;

import alsarex.callback.CallBackWithArgument;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NCompleteActivity extends NLocationBaseActivity implements View.OnClickListener, View.OnTouchListener {

	private MatDB matDB;
	/**
	 * Request code for the camera capture. Case 3 in onActivityResult handles the matching result.
	 */
	private static final int ACTION_TAKE_PICTURE = 3;
	private Button btnSelectDay, btnSelectMonth, btnSelectYear;
	private RadioButton checkMale, checkFemale;
	private EditText editUsername;
	private Button btnContinue;
	private NDialogBottom nDialog;
	private Toolbar toolbar;

	private ImageView imgPhotoCam, imgProfile;
	private ImageButton btnBack;
	private NUserData nUser;
	private TextView txtHeader;
	File tempFile;

	// captured camera image uri
	private Uri mCapturedImageURI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera's target row survives the screen being rebuilt while the camera app is open.
		if (savedInstanceState != null) mCapturedImageURI = savedInstanceState.getParcelable("captured_image_uri");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setContentView(R.layout.activity_ncomplete);
    	// Starts the base activity's location lookup. completeRegister later reads
    	// getCurrentLocation and adds the location fields only when that array is non-empty.
    	startLocation();
		init();
	}

	private void init() {
		
		matDB = MatDB.getInstance(this);
		nUser = NUserData.getInstance();

		btnSelectDay = findViewById(R.id.btnSelectDay);
		// Each date button gets both a touch and a click listener. onTouch turns a finger-down
		// into performClick, so the picker dialog opens on press rather than on release.
		btnSelectDay.setOnTouchListener(this);
		btnSelectDay.setOnClickListener(this);
		btnSelectMonth = findViewById(R.id.btnSelectMonth);
		btnSelectMonth.setOnTouchListener(this);
		btnSelectMonth.setOnClickListener(this);
		btnSelectYear = findViewById(R.id.btnSelectYear);
		btnSelectYear.setOnTouchListener(this);
		btnSelectYear.setOnClickListener(this);
		checkMale =  findViewById(R.id.checkMale);
		checkFemale = findViewById(R.id.checkFemale);

		editUsername = findViewById(R.id.editUsername);

		btnContinue = findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(this);

		imgPhotoCam = findViewById(R.id.imgPhotoCam);
		imgProfile = findViewById(R.id.imgProfile);
		imgProfile.setOnClickListener(this);

		btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		toolbar = this.findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		// The camera badge starts hidden. updateViews shows it only if the name, gender and photo
		// steps before it did not throw.
		imgPhotoCam.setVisibility(View.GONE);

		// nDialog comes from a shared getInstance, and its rows are camera, gallery and cancel.
		// The listener has branches only for 0 (camera) and 1 (gallery), so picking cancel starts
		// nothing.
		nDialog = NDialogBottom.getInstance();
		nDialog.addList(new String[]{getString(R.string.dialog_take_photo), getString(R.string.dialog_take_from_gallery), getString(R.string.cancel)});
		nDialog.addOnClickItemListener((adapterView, view, index, idx) -> {
			if (idx == 0) {

				checkPermission(Manifest.permission.CAMERA,
						() -> {
							// Inserts an empty MediaStore row titled temp.jpg and passes its URI
							// as EXTRA_OUTPUT, so the camera writes the full image into that row.
							// Case 3 later queries the same row for its file path.
							ContentValues values = new ContentValues();

							values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
							mCapturedImageURI = getContentResolver()
									.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

							startActivityForResult(intent, ACTION_TAKE_PICTURE);
						}

				);
				
			} else if (idx == 1) {
				// The gallery chooser opens only when external storage is mounted. Otherwise the
				// tap does nothing.
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");

					Intent pick_intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					pick_intent.setType("image/*");

					// The chooser offers GET_CONTENT apps plus ACTION_PICK as an extra initial
					// option. Either way, the result returns with request code 1.
					Intent chooserIntent = Intent.createChooser(intent, "Select Image");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pick_intent});
					startActivityForResult(chooserIntent, 1);
				}
			}
		});

		txtHeader = findViewById(R.id.txtHeader);
		txtHeader.setText(getString(R.string.complete_register_header));
		updateViews();
	}

	@Override
	public void onClick(View view) {
		if (view == btnBack) {
			finish();
		} else if (view == btnContinue) {
			completeRegister();
		} else if (view == btnSelectDay) {
			selectToBirthday("day");
		} else if (view == btnSelectMonth) {
			selectToBirthday("month");
		} else if (view == btnSelectYear) {
			selectToBirthday("year");
		} else if (view == imgProfile) {

			// The photo-source dialog opens only after WRITE_EXTERNAL_STORAGE is granted. Taking a
			// photo then asks separately for CAMERA.
			checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
					()-> nDialog.show(this)
			);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Only ACTION_DOWN triggers the click. Returning true consumes every touch event, so the
		// button's own click handling never runs a second time.
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			view.performClick();
		}
		return true;
	}

	private void updateViews() {
		try {
			editUsername.setText(nUser.getInfo().getUserName());

			// Gender 1 checks male and 2 checks female. Any other value leaves both unchecked, and
			// completeRegister then sends "0".
			if (nUser.getInfo().getGender() == 1) {
				checkMale.setChecked(true);
			} else if (nUser.getInfo().getGender() == 2) {
				checkFemale.setChecked(true);
			}

			if (!StringUtils.isEmpty(nUser.getInfo().getPhoto())){
				Glide.with(this).load(nUser.getInfo().getPhoto()).into(imgProfile);
			}
			imgPhotoCam.setVisibility(View.VISIBLE);
			String birthdate = nUser.getInfo().getBirthDate();
			// The birth date is split on "-" as year, month, day: "2000-12-31" gives year "2000",
			// month "12", day "31". A value with fewer than three parts throws into the catch
			// below, leaving the date buttons and fields unchanged.
			if (!StringUtils.isEmpty(birthdate) ){
				selectedYear = birthdate.split("-")[0];
				selectedMonth = birthdate.split("-")[1];
				selectedDay = birthdate.split("-")[2];
				
				btnSelectDay.setText(selectedDay);
				btnSelectMonth.setText(selectedMonth);
				btnSelectYear.setText(selectedYear);
			}
		} catch (Exception e) {
			AppUtil.printError(e);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

 		switch (requestCode) {
			case 0:
				if(Activity.RESULT_OK == resultCode) {
					Uri selectedImage = data.getData();
					try {

						imgProfile.setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage));
						imgPhotoCam.setVisibility(View.VISIBLE);

					} catch (Exception e) {
						AppUtil.printError(e);
					}
				}
				break;
			// Gallery result: the picked content URI goes straight to a 1:1 crop. A result without
			// a URI starts no crop.
			case 1:

				if(Activity.RESULT_OK == resultCode) {
					try {
						Uri selectedImage = data.getData();
						if(selectedImage != null){
							CropImage.activity(selectedImage)
									.setAspectRatio(1, 1)
									.start(this);
						}
					} catch (Exception e) {
						AppUtil.printError(e);
					}
				}
				
				break;
			// Camera result: reads the DATA column (the file path) of the row created before
			// launching the camera. It wraps that path in a FileProvider URI with authority
			// packageName + ".provider" and starts a 1:1 crop.
			case 3:
				if (Activity.RESULT_OK == resultCode) {
					try {
						String[] projection = {MediaStore.MediaColumns.DATA};
						Cursor cursor = managedQuery(mCapturedImageURI, projection, null, null, null);
						int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
						cursor.moveToFirst();

						String selectedImagePath = cursor.getString(column_index_data);

						if (!StringUtils.isEmpty(selectedImagePath)) {

							//square crop
							CropImage.activity(FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(selectedImagePath)))
									.setAspectRatio(1, 1)
									.start(this);

						}

					} catch (Exception e) {
						AppUtil.printError(e);
					}
				}
				break;
			case 4:
				if (Activity.RESULT_OK == resultCode) {
					try {
						String[] projection = {MediaStore.MediaColumns.DATA};
						Cursor cursor = managedQuery(mCapturedImageURI, projection, null, null, null);
						int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
						cursor.moveToFirst();

						String selectedImagePath = cursor.getString(column_index_data);

						if (!StringUtils.isEmpty(selectedImagePath)) {

							imgProfile.setImageBitmap(BitmapFactory.decodeFile(selectedImagePath));
							imgPhotoCam.setVisibility(View.VISIBLE);

							MyPreference.getInstance().setString(this, "user_profile_image_url", selectedImagePath);

						}

					} catch (Exception e) {
						AppUtil.printError(e);
					}
				}
				break;
			// Crop result: decodes the cropped file at resultUri's path into imgProfile and stores
			// that path under "user_profile_image_url". A crop error is logged; a cancelled crop
			// changes nothing.
			case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
				CropImage.ActivityResult result = CropImage.getActivityResult(data);
				if (resultCode == RESULT_OK) {
					Uri resultUri = result.getUri();

					imgProfile.setImageBitmap(BitmapFactory.decodeFile(resultUri.getPath()));
					imgPhotoCam.setVisibility(View.VISIBLE);

					MyPreference.getInstance().setString(this, "user_profile_image_url", resultUri.getPath());

				} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
					AppUtil.printError(result.getError());

				}
				break;
		}
	}

	private void completeRegister() {

		// All values are sent as strings. Gender is "1" for male, "2" for female, or "0" when
		// neither radio button is checked.
		Map<String, String> params = new HashMap<>();
		params.put("user_name", editUsername.getText().toString());
		params.put("gender", checkMale.isChecked() ? "1" : checkFemale.isChecked() ? "2" : "0");
		// Produces "year-month-day" from the zero-padded selections, the same shape updateViews
		// splits, e.g. "1995-03-07". A date not yet fully chosen is not sent.
		if (selectedYear != null && selectedMonth != null && selectedDay != null)
			params.put("birthdate", selectedYear + "-" + selectedMonth + "-" + selectedDay);
		// The location array is read as name, latitude, longitude at indexes 0, 1 and 2. An empty
		// array means those three keys are left out of the request.
		if (getCurrentLocation().length > 0) {
			params.put("location", getCurrentLocation()[0]);
			params.put("latitude", getCurrentLocation()[1]);
			params.put("longitude", getCurrentLocation()[2]);	
		}
		
		UserProcess.profileUpdate(params, new CallBackWithArgument<JSONObject>() {
			@Override
			public void Invoke(JSONObject arg1) {
				try {
					// A false or missing "result" changes nothing. On success the returned info is
					// loaded into nUser. An incomplete profile refreshes the form with the
					// server's values, so the user can fill in what is missing.
					if (arg1.getBoolean("result")) {
						nUser.loadUserInfo(arg1);

						if (!nUser.getAuth()
								.isProfileComplete())
						{
							updateViews();
						}
						else {
							// Only with a non-empty token: the user id, nick name, gender and
							// token are inserted into the local "user" table before moving on to
							// interest selection. An exception anywhere in this block is logged,
							// and no navigation happens.
							if (!StringUtils.isEmpty(NUserData.getInstance().getAuth().getToken())) {

								ContentValues values = new ContentValues();

								try {
									values.put(MatDBTables.FieldUser.user_id.toString(), nUser.getInfo().getId());
									values.put(MatDBTables.FieldUser.nick_name.toString(), nUser.getInfo().getUserName());
									values.put(MatDBTables.FieldUser.gender.toString(), nUser.getInfo().getGender());
									values.put(MatDBTables.FieldUser.token.toString(), nUser.getAuth().getToken());

									matDB.insertTable("user", values);
										
									
									//완료되면, 관심사 선택으로 이동									
									Intent intent = new Intent(NCompleteActivity.this, NSelectionInterest.class);
									intent.putExtra("selected_gender", checkMale.isChecked() ? "1" : checkFemale.isChecked() ? "2" : "0");
									startActivity(intent);
									 
									ActivityTail.getInstance().closeAllinTail();

								} catch (Exception e) {
									AppUtil.printError(e);
								}

							}

						}

						if(tempFile != null){
							MyPreference.getInstance().setString(NCompleteActivity.this, "user_profile_image_url", tempFile.getAbsolutePath());
						}
					}
				} catch (Exception e) {
					AppUtil.printError(e);
				}
				
			}
		});

		
	}
	
	/**
	 * Zero-padded strings chosen in the picker or parsed in updateViews. Each stays null until
	 * set, which keeps the birthdate out of the request.
	 */
	private String selectedDay, selectedMonth, selectedYear;
	/**
	 * Builds a one-off list dialog for one date part. The tapped entry is written to both the
	 * matching button and the matching field, and then the dialog closes.
	 */
	private void selectToBirthday(String selectedType) {

		Dialog dialog = new Dialog(this);
		String[] items;

		dialog.setContentView(R.layout.layout_selectable_list);
		ListView listview = dialog.findViewById(R.id.listView);
		boolean isDay = selectedType.equals("day"),
				isMonth = selectedType.equals("month");
		if (isDay) {
			dialog.setTitle(getString(R.string.register_select_day));
			// Always 31 days, "01" to "31", whatever month has been chosen.
			items = new String[31];
			for (int i = 0; i < items.length; i++) {
				String toSet = String.valueOf(i + 1);
				// Pads single digits: i = 4 gives "5", which becomes "05". This gives the same
				// two-digit form that updateViews reads back.
				items[i] = toSet.length() == 1 ? "0" + toSet : toSet;
			}
		} else if (isMonth) {
			dialog.setTitle(getString(R.string.register_select_month));
			items = new String[12];
			for (int i = 0; i < items.length; i++) {
				String toSet = String.valueOf(i + 1);
				items[i] = toSet.length() == 1 ? "0" + toSet : toSet;
			}
		} else {
			dialog.setTitle(getString(R.string.register_select_year));
			// 100 years in descending order: i = 0 gives 2001, and i = 99 gives 1902.
			items = new String[100];
			for (int i = 0; i < items.length; i++) {
				items[i] = String.valueOf(2001 - i);
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row_date_textview,
				items);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener((parent, view, position, id) -> {

			if (isDay) {
				btnSelectDay.setText(items[position]);
				selectedDay = items[position];
			} else if (isMonth) {
				btnSelectMonth.setText(items[position]);
				selectedMonth = items[position];
			} else {
				btnSelectYear.setText(items[position]);
				selectedYear = items[position];
			}
			dialog.dismiss();
		});

		dialog.show();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera's target row URI, which case 3 needs once the camera returns.
		outState.putParcelable("captured_image_uri", mCapturedImageURI);
	}

	@Override
	protected void onResume() {
		setNecessaryTokenInClass(false);
		super.onResume();
	}
}
