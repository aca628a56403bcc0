/*
 * Shows the settings menu and routes each row to its screen or action through a single onClick.
 * The password and purchase screens are opened for a result, and when either reports RESULT_OK,
 * this screen passes RESULT_OK to its own caller and closes. The language chooser is a shared
 * bottom dialog that onResume refills each time; a pick goes through updateResources, which asks
 * for confirmation before it applies the new locale. Logging out also needs confirmation in a
 * dialog before AppUtil.logOut runs.
 */
package go.dev.newui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import go.dev.matchandtalk.R;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NDialogBottom;
import go.dev.newui.objects.NUserData;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.LocaleManager;

import alsarex.callback.CallBack;

import java.util.Locale;

public class NSettingsActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar toolbar;

    /**
     * onClick compares the clicked view with these by identity to pick the action.
     */
    private View layoutProfileUpdate, layoutNotifySettings, layoutPackageInfo, layoutEndMembership, layoutUpdatePassword, btnBack, layoutExit;
    private TextView btnChangeLanguage;
    /**
     * Assigned in onResume, which runs before the user can click, so the language button can use
     * it.
     */
    private NDialogBottom nDialog;

    /**
     * Distinct request codes let onActivityResult recognise the two screens it waits on.
     */
    private static final int PASSWORD_UPDATE_REQUEST_CODE = 0;
    private static final int PURCHASE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nsettings);
        init();
    }

    private void init() {
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.txtHeader)).setText(getString(R.string.settings_title));

        layoutProfileUpdate = findViewById(R.id.layoutProfileUpdate);
        layoutProfileUpdate.setOnClickListener(this);

        layoutNotifySettings = findViewById(R.id.layoutNotifySettings);
        layoutNotifySettings.setOnClickListener(this);

        layoutPackageInfo = findViewById(R.id.layoutPackageInfo);
        layoutPackageInfo.setOnClickListener(this);

        layoutUpdatePassword = findViewById(R.id.layoutUpdatePassword);
        layoutUpdatePassword.setOnClickListener(this);

        layoutEndMembership = findViewById(R.id.layoutEndMembership);
        layoutEndMembership.setOnClickListener(this);

        layoutExit = findViewById(R.id.layoutExit);
        layoutExit.setOnClickListener(this);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        btnChangeLanguage = findViewById(R.id.btnChangeLanguage);
        btnChangeLanguage.setOnClickListener(this);

        // Hidden when the account's auth data says the password cannot be updated, so that screen
        // can't be opened from here.
        if (!NUserData.getInstance().getAuth().isPasswordUpdateability()) layoutUpdatePassword.setVisibility(View.GONE);

        String lang = Locale.getDefault().getLanguage();
        // Shows the current language as a hint: Türkçe when the default locale is Turkish, and
        // English for every other language.
        btnChangeLanguage.setHint(lang.equals("tr") ? "Türkçe" : "English");
    }

    @Override
    public void onClick(View view) {
        if (view == layoutProfileUpdate) {
            startActivity(NUpdateProfileActivity.class);
        } else if (view == layoutNotifySettings) {
            startActivity(NNotificationSettings.class);
        } else if (view == layoutPackageInfo) {
            // Subscribers see their package details; everyone else is sent to purchase, and a
            // successful purchase closes this screen through onActivityResult.
            if (NUserData.getInstance().getFinance().isSubscription()) startActivity(NPackageInfo.class);
            else {
                startActivityForResult(new Intent(instance, NPurchaseActivity.class), PURCHASE_REQUEST_CODE);
            }
        } else if (view == layoutEndMembership) {
            startActivity(NEndMembership.class);
        } else if (view == layoutUpdatePassword) {
            startActivityForResult(new Intent(this, NUpdatePasswordActivity.class), PASSWORD_UPDATE_REQUEST_CODE);
        } else if (view == btnChangeLanguage) {
            // The dialog is shown only when it reports that it is ready.
            if (nDialog.isShowReady()) nDialog.show(this);
        } else if (view == btnBack) {
            finish();
        } else if (view == layoutExit) {
            // Logout runs only after the user confirms with Yes.
            NDialog.show(getString(R.string.app_exit), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
                @Override
                public void Invoke() {
                    AppUtil.logOut(NSettingsActivity.this);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from these two request codes counts; cancelled or other results keep the
        // screen open.
        if ((requestCode == PASSWORD_UPDATE_REQUEST_CODE || requestCode == PURCHASE_REQUEST_CODE) && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Does nothing if the language is already current. Otherwise, after confirmation, it switches
     * the default locale and resources, stores the language where every screen reads it on start
     * (LocaleManager) and calls AppUtil.onChangeLang.
     */
    private void updateResources(final String language) {
        if (Locale.getDefault().getLanguage().equals(language)) return;

        NDialog.show(getString(R.string.settings_change_lang), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
            @Override
            public void Invoke() {
                Locale locale = new Locale(language);
                Locale.setDefault(locale);

                Resources resources = getResources();

                Configuration configuration = resources.getConfiguration();
                // Writing the locale into the configuration and then calling updateConfiguration
                // makes later string lookups through these resources use the new language.
                configuration.locale = locale;

                resources.updateConfiguration(configuration, resources.getDisplayMetrics());

                LocaleManager.setNewLocale(NSettingsActivity.this, language);

                AppUtil.onChangeLang(NSettingsActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        // The bottom dialog comes from getInstance, so its items and listener are set again on
        // each resume to bind it to this activity.
        nDialog = NDialogBottom.getInstance();
        nDialog.addList(new String[]{"Türkçe", "English", getString(R.string.cancel)});
        nDialog.addOnClickItemListener((parent, view, position, id) -> {
            // Item id 0 picks tr and id 1 picks en; the cancel row matches neither and does
            // nothing.
            if (id == 0) updateResources("tr");
            else if (id == 1) updateResources("en");
        });
        super.onResume();
    }
}
