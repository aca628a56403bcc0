/*
 * Lets the user build a search and hands it back to the calling screen as an activity result.
 * onCreate fills the gender buttons, photo-type rows, age slider and country picker from the
 * stored list option in NUserData. It also wires listeners that keep the age label, the chosen
 * country and the photo type current. The public View-taking handlers searchByName and searchByAge
 * each pack their criteria into an Intent and pass it to setBundle, which sets RESULT_OK and
 * finishes. selectedCountry and selectedPhotoType are the state shared between the listeners and
 * searchByAge.
 */
package go.dev.newui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import go.dev.matchandtalk.R;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.models.NPhoto;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.RangeSeekBar;
import go.dev.newui.objects.SearchableListDialog;
import go.dev.newui.services.ListProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;

import alsarex.callback.CallBackWithArgument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NSearchActivity extends BaseActivity {
    private Toolbar toolbar;

    private RangeSeekBar seekBar;
    private TextView txtAgeRange, btnOpenCountry;
    private RadioButton checkMale, checkFemale, checkBoth;
    private SearchableListDialog searchableCountryList;
    private EditText editText;

    /**
     * Stored search preferences read in onCreate; they seed the controls, and loadCountry matches
     * the stored country against them, so they must be assigned before loadCountry runs.
     */
    private NUserData.NListOption listOption;
    /**
     * Country sent by searchByAge, set either by loadCountry from the stored option or by a pick
     * in the dialog; when neither happens it stays null and no country extra is sent.
     */
    private DBModel.Country selectedCountry;

    /**
     * The age slider runs from minAgeAmount to maxAgeAmount. Every label shows maxAgeAmount as
     * open-ended, e.g. "55+".
     */
    private final int minAgeAmount = 18;
    private final int maxAgeAmount = 55;

    /**
     * Photo filter sent by searchByAge: the rows set it to 1 or 3, and it starts at the stored
     * value, or 0 when there is no list option.
     */
    private int selectedPhotoType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nsearch);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.txtHeader)).setText(getString(R.string.menu_search));

        editText = findViewById(R.id.editText);

        txtAgeRange = findViewById(R.id.txtAgeRange);
        btnOpenCountry = findViewById(R.id.btnOpenCountry);

        seekBar = findViewById(R.id.seekBar);
        checkMale = findViewById(R.id.checkMale);
        checkFemale = findViewById(R.id.checkFemale);
        checkBoth = findViewById(R.id.checkBoth);
        listOption = NUserData.getInstance().getInfo().getListOption();

        NUserData.NListOption n = NUserData.getInstance().getInfo().getListOption();
        // Must be set before loadPhotoSections below, which marks the row whose code equals it.
        selectedPhotoType = n != null ? n.getPhoto() : 0;

        checkMale.setChecked(listOption.getGender() == 1);
        checkFemale.setChecked(listOption.getGender() == 2);

        loadPhotoSections();

        // Gender code 1 checks male, 2 checks female and any other value checks both.
        if (listOption.getGender() == 1) checkMale.setChecked(true);
        else if (listOption.getGender() == 2) checkFemale.setChecked(true);
        else checkBoth.setChecked(true);

        // The bounds are set before the stored selection so the selection is placed on the 18 to
        // 55 scale.
        seekBar.setRangeValues(minAgeAmount, maxAgeAmount);
        seekBar.setSelectedMinValue(listOption.getMinAge());
        seekBar.setSelectedMaxValue(listOption.getMaxAge());
        // Example: a stored range of 25 and 55 gives "25-55+", while 25 and 40 gives "25-40".
        txtAgeRange.setText(listOption.getMinAge() + "-" + (listOption.getMaxAge() == maxAgeAmount ? listOption.getMaxAge() + "+" : listOption.getMaxAge()));

        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Number>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Number minValue, Number maxValue) {
                // Same label rule as above, applied whenever the bar reports a change.
                txtAgeRange.setText(minValue + "-" + (maxValue.intValue() == maxAgeAmount ? maxValue + "+" : maxValue));
            }
        });
        // Refreshes the label during a drag as well; returning false leaves the touch unconsumed,
        // so the seek bar still handles the event itself.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                Number minValue = seekBar.getSelectedMinValue(),
                        maxValue = seekBar.getSelectedMaxValue();

                if (e.getAction() == MotionEvent.ACTION_MOVE)
                    txtAgeRange.setText(minValue + "-" + (maxValue.intValue() == maxAgeAmount ? maxValue + "+" : maxValue));

                return false;
            }
        });

        // The dialog is only created further down in onCreate, but it exists by the time any click
        // can arrive.
        btnOpenCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchableCountryList.show(getFragmentManager(), "TAG");
            }
        });

        // loadCountry needs btnOpenCountry and listOption already assigned, because it writes the
        // button text and reads the stored country id.
        searchableCountryList = SearchableListDialog.newInstance(loadCountry());
        searchableCountryList.setTitle(getString(R.string.select_country));
        searchableCountryList.setPositiveButton(getString(R.string.cancel));
        searchableCountryList.setOnSearchableItemClickListener(new SearchableListDialog.SearchableItem() {
            @Override
            public void onSearchableItemClicked(Object item, int pos) {
                DBModel.Country country = (DBModel.Country) item;

                btnOpenCountry.setText(country.name);
                // Overwrites the stored or earlier pick; the leading all entry is a Country too,
                // so choosing it also sets selectedCountry and its code is sent.
                selectedCountry = country;

                // Requests a single user from page 1 for the chosen country; the response is only
                // printed and changes nothing on this screen.
                Map<String, String> values = new HashMap<>();
                values.put("country_id", country.code);
                values.put("page", "1");
                values.put("limit", "1");

                ListProcess.userList(values, true, new CallBackWithArgument<JSONObject>() {
                    @Override
                    public void Invoke(JSONObject arg) {
                        System.out.println("arg = " + arg);
                    }
                });
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        AnalyticsController.getInstance().sendActionToFirebase("search_screen");
    }

    /**
     * Rebuilds the photo-type rows from scratch on each call: existing rows are removed, one row
     * per option is inflated, and only the row whose code matches selectedPhotoType shows its
     * check mark, so with 0 none does.
     */
    private void loadPhotoSections() {
        ArrayList<NPhoto> sectionList = new ArrayList<>();
        sectionList.clear();
        sectionList.add(new NPhoto(1, R.mipmap.ic_search_photo, getString(R.string.search_just_photo), selectedPhotoType == 1));
        sectionList.add(new NPhoto(3, R.mipmap.ic_search_photo_all, getString(R.string.search_all_photo), selectedPhotoType == 3));

        LinearLayout layoutPhotoSection = findViewById(R.id.layoutPhotoSection);

        layoutPhotoSection.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(NSearchActivity.this);

        for (int i = 0; i < sectionList.size(); i++) {
            View detailView = inflater.inflate(R.layout.row_item_user_detail_with_check2, null);
            final NPhoto photo = sectionList.get(i);
            ImageView imgCheck = detailView.findViewById(R.id.imgCheck);
            ImageView imgIcon = detailView.findViewById(R.id.imgIcon);
            TextView txtName = detailView.findViewById(R.id.txtName);

            if (photo.isChecked()) imgCheck.setVisibility(View.VISIBLE);
            else imgCheck.setVisibility(View.GONE);

            final int index = i;
            // Tapping an unchecked icon maps row 0 to type 1 and row 1 to type 3 and redraws, so
            // the check mark moves; tapping the checked icon does nothing.
            imgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!photo.isChecked()) {
                        if (index == 0) selectedPhotoType = 1;
                        else selectedPhotoType = 3;

                        loadPhotoSections();
                    }
                }
            });

            txtName.setText(photo.getName());
            imgIcon.setImageResource(photo.getResID());
            layoutPhotoSection.addView(detailView);
        }
    }

    /**
     * Loads the countries from MatDB, remembers the one whose code equals the stored country id,
     * puts an all entry first, and labels the button with the match or a hint. An exception in
     * these steps is printed and an empty list is returned, so the dialog has no items.
     */
    private List<DBModel.Country> loadCountry() {
        try {
            List<DBModel.Country> list = MatDB.getInstance(this).getCountriesOfNetwork(true);
            // If several codes match, the last one wins.
            for (DBModel.Country country : list) if (listOption.getCoundtryID().equals(country.code)) selectedCountry = country;

            DBModel.Country all = new DBModel.Country(999, "999", getString(R.string.record_tab_all));
            all.setOnlyName(true);
            // Added after the match loop, so it is never the preselected country, and at index 0
            // so it heads the dialog list.
            list.add(0, all);

            if (selectedCountry != null) btnOpenCountry.setText(selectedCountry.name);
            else btnOpenCountry.setHint(R.string.select_country);

            return list;
        } catch (Exception ex) {
            AppUtil.printError(ex);
            return new ArrayList<DBModel.Country>();
        }
    }

    /**
     * Needs at least 3 characters: "ab" only shows a toast and keeps the screen open, while "abc"
     * is returned under user_name.
     */
    public void searchByName(View v) {
        String userName = editText.getText().toString();
        if (userName.length() < 3) {
            Toast.makeText(this, getString(R.string.search_alert_less_than_3_character), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("user_name", userName);
        setBundle(intent);
    }

    /**
     * Sends the age bounds, the photo type and the gender, and adds the country code only when a
     * country is selected.
     */
    public void searchByAge(View v) {
        Intent intent = new Intent();
        intent.putExtra("minage", seekBar.getSelectedMinValue());
        intent.putExtra("maxage", seekBar.getSelectedMaxValue());
        intent.putExtra("photo", selectedPhotoType);

        if (selectedCountry != null)
            intent.putExtra("country_code", selectedCountry.code);

        // Male gives 1, female gives 2, and anything else, including both, gives 3.
        intent.putExtra("gender", checkMale.isChecked() ? 1 : (checkFemale.isChecked() ? 2 : 3));

        setBundle(intent);
    }

    /**
     * Hands the intent back to the starting activity as its result and closes this screen.
     */
    private void setBundle(Intent intent) {
        setResult(RESULT_OK, intent);
        finish();
    }
}
