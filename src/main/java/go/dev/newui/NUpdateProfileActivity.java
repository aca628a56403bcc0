/*
 * onCreate fills the form from NUserData's info. selectToBirthday keeps the three date buttons and
 * the selected fields in step, and updateProfile reads the fields and radio buttons only at save
 * time. Each date part stays null until the stored birth date splits into three parts or the user
 * picks that part. onResume loads the photo again because the gallery screen opened from here can
 * change it.
 */
package go.dev.newui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.bumptech.glide.Glide;

import go.dev.matchandtalk.R;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.UserProcess;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits the member's own profile: name, birth date, gender and the about text go to the profile
 * update. The photo shows the profile photo, and the gallery button opens the member's album.
 * Success loads the returned user and returns RESULT_OK.
 */
public class NUpdateProfileActivity extends BaseActivity {
    private EditText editUsername, editAboutMe;
    private RadioButton checkMale, checkFemale;
    private Button btnSelectDay, btnSelectMonth, btnSelectYear;
    private ImageView imgProfile;
    private View btnGallery, btnSave;
    private String selectedDay, selectedMonth, selectedYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nupdate_profile);
        setSupportActionBar(findViewById(R.id.tool_bar));
        setCurrentBackButton(findViewById(R.id.btnBack));
        imgProfile = findViewById(R.id.imgProfile);
        editUsername = findViewById(R.id.editUsername);
        editAboutMe = findViewById(R.id.editAboutMe);
        checkMale = findViewById(R.id.checkMale);
        checkFemale = findViewById(R.id.checkFemale);
        btnSelectDay = findViewById(R.id.btnSelectDay);
        btnSelectMonth = findViewById(R.id.btnSelectMonth);
        btnSelectYear = findViewById(R.id.btnSelectYear);
        btnGallery = findViewById(R.id.btnGallery);
        btnSave = findViewById(R.id.btnSave);
        // The activity itself listens to all five buttons, and onClick tells them apart by view
        // identity.
        for (View view : new View[]{btnSelectDay, btnSelectMonth, btnSelectYear, btnGallery, btnSave})
            view.setOnClickListener(this);

        NUserData.NInfo info = NUserData.getInstance().getInfo();
        editUsername.setText(info.getUserName());
        editAboutMe.setText(info.getContent());
        // Gender 1 checks male and 2 checks female. Any other stored value leaves both unchecked,
        // and updateProfile then sends "0".
        checkMale.setChecked(info.getGender() == 1);
        checkFemale.setChecked(info.getGender() == 2);
        // The birth date is "year-month-day", as the profile update takes it.
        String[] birthdate = StringUtils.defaultString(info.getBirthDate()).split("-");
        // Only a date with exactly three dash-separated parts fills the buttons. A null date
        // becomes "" through defaultString, splits into one part and is skipped. "1990-05-07" sets
        // year 1990, month 05 and day 07.
        if (birthdate.length == 3) {
            btnSelectYear.setText(selectedYear = birthdate[0]);
            btnSelectMonth.setText(selectedMonth = birthdate[1]);
            btnSelectDay.setText(selectedDay = birthdate[2]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown again on return, as the album can change the profile photo.
        String photo = NUserData.getInstance().getInfo().getPhoto();
        // A null or empty photo URL leaves whatever image the layout already shows.
        if (!StringUtils.isEmpty(photo)) Glide.with(this).load(photo).into(imgProfile);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == btnSelectDay) selectToBirthday(btnSelectDay, 1, 31, 1);
        else if (view == btnSelectMonth) selectToBirthday(btnSelectMonth, 1, 12, 1);
        else if (view == btnSelectYear) selectToBirthday(btnSelectYear, 2001, 100, -1);
        else if (view == btnGallery) startActivity(NGalleryActivity.class);
        else if (view == btnSave) updateProfile();
    }

    private void updateProfile() {
        Map<String, String> params = new HashMap<>();
        params.put("user_name", editUsername.getText().toString());
        // Male is tested first, so it wins if both are checked. With neither checked, "0" is sent.
        params.put("gender", checkMale.isChecked() ? "1" : checkFemale.isChecked() ? "2" : "0");
        // A birth date is sent only when all three parts are set, for example "1990-05-07" from
        // the stored parts or from picks. With any part missing, the key is left out.
        if (selectedYear != null && selectedMonth != null && selectedDay != null)
            params.put("birthdate", selectedYear + "-" + selectedMonth + "-" + selectedDay);
        params.put("content", editAboutMe.getText().toString());
        UserProcess.profileUpdate(params, object -> {
            NUserData.getInstance().loadUserInfo(object);
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * A pick list of count zero-padded numbers from first on, in steps of step, for one part of the
     * birth date: days 01-31, months 01-12, years 2001 down to 1902.
     */
    private void selectToBirthday(Button button, int first, int count, int step) {
        String[] items = new String[count];
        // i runs from 0 to count-1, giving first, first+step, and so on. For the years this is
        // 2001 + 99 × (-1) = 1902 at the end. Locale.US keeps the digits ASCII whatever the device
        // language.
        for (int i = 0; i < count; i++) items[i] = String.format(Locale.US, "%02d", first + i * step);
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.layout_selectable_list);
        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.row_date_textview, items));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            button.setText(items[position]);
            // The target field is chosen by button identity. Any button that is neither day nor
            // month is taken as the year button, the only other caller.
            if (button == btnSelectDay) selectedDay = items[position];
            else if (button == btnSelectMonth) selectedMonth = items[position];
            else selectedYear = items[position];
            dialog.dismiss();
        });
        dialog.show();
    }
}
