/*
 * Builds the app's menu screen from the shared NUserData singleton and routes taps on its rows to
 * other activities, dialogs and service calls. onCreateView finds every view and registers this
 * fragment as the click listener for each row and as the checked-change and touch listener for
 * each switch, then calls reloadPage, which fills the views through updateViews; onResume fills
 * them again. A switch change is sent to the server only once a touch has set isTouched, since
 * updateViews clears that flag before setting the switches from stored data. Each server reply is
 * passed back into NUserData.loadUserInfo, so the singleton and the next updateViews reflect the
 * accepted state.
 */
package go.dev.newui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.NHelpActivity;
import go.dev.newui.NLiveActivity;
import go.dev.newui.NProfileActivity;
import go.dev.newui.NPurchaseActivity;
import go.dev.newui.NRecordsActivity;
import go.dev.newui.NSearchActivity;
import go.dev.newui.NUpdatePasswordActivity;
import go.dev.newui.NUpdateProfileActivity;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.objects.ExpandableMenuController;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NDialogBottom;
import go.dev.newui.objects.NUserData;
import go.dev.newui.objects.SearchableListDialog;
import go.dev.newui.services.CallProcess;
import go.dev.newui.services.ListProcess;
import go.dev.newui.services.NewServiceList;
import go.dev.newui.services.NotificationProcess;
import go.dev.newui.utility.AnalyticsController;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.LocaleManager;
import go.dev.newui.utility.MyLocale;
import go.dev.newui.utility.OpenTokConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the click, checked-change and touch listener, so each callback tells its
 * source apart by comparing the view reference against the fields below.
 */
public class NMenuFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

    /**
     * Request code for the password screen, which is started through this fragment's own
     * startActivityForResult rather than through BaseActivity.instance like the purchase and
     * search screens.
     */
    private static final int PASSWORD_UPDATE_REQUEST_CODE = 0;
    // Set when the user touches a switch, so that programmatic changes are not sent to the server
    private boolean isTouched;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay
     * and take no arguments.
     */
    public NMenuFragment() {
    }

    /**
     * Assigned in onCreateView before reloadPage runs, and read by every later view update and
     * click branch.
     */
    private NUserData nUser;
    private Switch swListing, swCamera, swVoice, swMesage, swNotifyAll, swNotifyLike, swNotifyGift, swNotifyMessage, swNotifyMissedCall;
    private View layoutProfileUpdate, layoutChangeNetwork, layoutUpdatePassword, layoutExit;
    private CardView layoutLiveMode;
    private TextView appVersion;
    private LinearLayout layoutHelp, layoutRecords, layoutAppSetting, layoutNotifySettings, layoutLanguage, layoutPurchase, layoutPurchase2;
    private CardView layoutSearch, layoutRateUs;
    private TextView txtName, txtCredit, txtCurrentLanguage, txtSubTitle, txtBuyPackage;
    private ImageView imgProfile, btnProfileUpdate, buttonFb, buttonInsta;
    /**
     * The display name of the device language shown in the language row, not an ISO code.
     */
    private String currLang;
    private NDialogBottom nDialog;
    /**
     * The country last picked in the change-network dialog; its code is sent as country_id.
     */
    private DBModel.Country selectedCountry;
    private SearchableListDialog searchableCountryList;
    /**
     * Receives every click before the routing in onClick and opens or closes the two expandable
     * sections built in onCreateView.
     */
    ExpandableMenuController expandableMenuController;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        // Each switch gets both listeners: the touch callback runs before the checked change it
        // causes, so isTouched is already true when makeRequestApplyToChanged checks it.
        swListing = view.findViewById(R.id.swListing);
        swListing.setOnCheckedChangeListener(this);
        swListing.setOnTouchListener(this);

        swCamera = view.findViewById(R.id.swCamera);
        swCamera.setOnCheckedChangeListener(this);
        swCamera.setOnTouchListener(this);

        swVoice = view.findViewById(R.id.swVoice);
        swVoice.setOnCheckedChangeListener(this);
        swVoice.setOnTouchListener(this);

        swMesage = view.findViewById(R.id.swMesage);
        swMesage.setOnCheckedChangeListener(this);
        swMesage.setOnTouchListener(this);

        swNotifyAll = view.findViewById(R.id.swNotifyAll);
        swNotifyAll.setOnCheckedChangeListener(this);
        swNotifyAll.setOnTouchListener(this);

        swNotifyLike = view.findViewById(R.id.swNotifyLike);
        swNotifyLike.setOnCheckedChangeListener(this);
        swNotifyLike.setOnTouchListener(this);

        swNotifyMissedCall = view.findViewById(R.id.swNotifyMissedCall);
        swNotifyMissedCall.setOnCheckedChangeListener(this);
        swNotifyMissedCall.setOnTouchListener(this);

        swNotifyMessage = view.findViewById(R.id.swNotifyMessage);
        swNotifyMessage.setOnCheckedChangeListener(this);
        swNotifyMessage.setOnTouchListener(this);

        swNotifyGift = view.findViewById(R.id.swNotifyGift);
        swNotifyGift.setOnCheckedChangeListener(this);
        swNotifyGift.setOnTouchListener(this);

        // Fetched here because reloadPage and the visibility settings below read it before this
        // method returns.
        nUser = NUserData.getInstance();
        layoutProfileUpdate = view.findViewById(R.id.layoutProfileUpdate);
        layoutProfileUpdate.setOnClickListener(this);
        layoutChangeNetwork = view.findViewById(R.id.layoutChangeNetwork);
        layoutChangeNetwork.setOnClickListener(this);
        layoutUpdatePassword = view.findViewById(R.id.layoutUpdatePassword);
        layoutUpdatePassword.setOnClickListener(this);
        layoutExit = view.findViewById(R.id.layoutExit);
        layoutExit.setOnClickListener(this);

        layoutLiveMode = view.findViewById(R.id.layoutLiveMode);
        layoutLiveMode.setOnClickListener(this);
        appVersion = view.findViewById(R.id.appVersion);
        // Shows version name and code joined by a dot, for example name 2.1 with code 45 gives
        // 2.1.45.
        appVersion.setText(AppUtil.getVersionName() + "." + AppUtil.getVersionCode());
        layoutHelp = view.findViewById(R.id.layoutHelp);
        layoutHelp.setOnClickListener(this);
        layoutRecords = view.findViewById(R.id.layoutRecords);
        layoutRecords.setOnClickListener(this);
        layoutPurchase = view.findViewById(R.id.layoutPurchase);
        layoutPurchase.setOnClickListener(this);
        layoutPurchase2 = view.findViewById(R.id.layoutPurchase2);
        layoutPurchase2.setOnClickListener(this);

        layoutSearch = view.findViewById(R.id.layoutSearch);
        layoutSearch.setOnClickListener(this);
        layoutAppSetting = view.findViewById(R.id.layoutAppSetting);
        layoutAppSetting.setOnClickListener(this);
        layoutNotifySettings = view.findViewById(R.id.layoutNotifySettings);
        layoutNotifySettings.setOnClickListener(this);
        layoutLanguage = view.findViewById(R.id.layoutLanguage);
        layoutLanguage.setOnClickListener(this);
        layoutRateUs = view.findViewById(R.id.layoutRateUs);
        layoutRateUs.setOnClickListener(this);

        buttonFb = view.findViewById(R.id.button_fb);
        buttonFb.setOnClickListener(this);
        buttonInsta = view.findViewById(R.id.button_insta);
        buttonInsta.setOnClickListener(this);

        txtBuyPackage = view.findViewById(R.id.txtBuyPackage);
        txtSubTitle = view.findViewById(R.id.txtSubTitle);
        txtName = view.findViewById(R.id.txtName);
        txtCredit = view.findViewById(R.id.txtCredit);
        txtCurrentLanguage = view.findViewById(R.id.txtCurrentLanguage);
        imgProfile = view.findViewById(R.id.imgProfile);
        imgProfile.setOnClickListener(this);
        btnProfileUpdate = view.findViewById(R.id.btnProfileUpdate);
        btnProfileUpdate.setOnClickListener(this);

        // MyLocale.valueOf needs an enum constant named exactly like the ISO code, such as en; for
        // a code with no constant it throws, and the catch falls back to the system's own display
        // name for the language.
        String lang = Locale.getDefault().getLanguage();
        try {
            currLang = MyLocale.valueOf(lang).getLanguage();
        } catch (Exception e) {
            AppUtil.printError(e);
            currLang = Locale.getDefault().getDisplayLanguage();
        }
        txtCurrentLanguage.setText(currLang);

        // Subscribers see no subtitle and a get-coins label on the purchase row; everyone else
        // sees the subscription title there.
        txtSubTitle.setVisibility(nUser.getFinance().isSubscription() ? View.GONE : View.VISIBLE);
        layoutLiveMode.setVisibility(nUser.getStatus().isLiveMode() ? View.VISIBLE : View.GONE);
        txtBuyPackage.setText(getString(nUser.getFinance().isSubscription() ? R.string.menu_get_coin : R.string.purchase_title_subscription));

        // Must follow all the findViewById calls above, since updateViews writes to every text
        // view and switch.
        reloadPage();

        // Each item pairs a header row, its indicator view and the content it reveals, for the app
        // settings and the notification settings sections.
        List<ExpandableMenuController.ExpandableItem> list = new ArrayList<>();
        list.add(new ExpandableMenuController.ExpandableItem(
                layoutAppSetting,
                view.findViewById(R.id.setting_indicator),
                view.findViewById(R.id.layoutContentAppSetting)));
        list.add(new ExpandableMenuController.ExpandableItem(
                layoutNotifySettings,
                view.findViewById(R.id.notification_indicator),
                view.findViewById(R.id.layoutContentNotifySetting)));

        expandableMenuController = new ExpandableMenuController(list);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Runs for every click, including the section headers, which match none of the branches
        // below and so only expand or collapse. The purchase rows and search start through
        // BaseActivity.instance with request codes 99 and 90, so their results return to that
        // activity, not to this fragment.
        expandableMenuController.onClick(v);
        // The edit button and the profile-update row open the same screen; both purchase rows also
        // open the same screen.
        if (v == btnProfileUpdate)
            startActivity(NUpdateProfileActivity.class);

        else if (v == layoutHelp)
            startActivity(NHelpActivity.class);

        else if (v == layoutRecords)
            startActivity(NRecordsActivity.class);

        else if (v == layoutPurchase)
            BaseActivity.instance.startActivityForResult(new Intent(BaseActivity.instance, NPurchaseActivity.class), 99);

        else if (v == layoutPurchase2)
            BaseActivity.instance.startActivityForResult(new Intent(BaseActivity.instance, NPurchaseActivity.class), 99);

        else if (v == layoutSearch)
            BaseActivity.instance.startActivityForResult(new Intent(BaseActivity.instance, NSearchActivity.class), 90);

        else if (v == imgProfile) {
            Intent intent = new Intent(BaseActivity.instance, NProfileActivity.class);
            // Passes the current user's own id, so the profile screen opens on this user.
            intent.putExtra("userID", nUser.getInfo().getId());
            startActivity(intent);
        } else if (v == layoutProfileUpdate)
            startActivity(NUpdateProfileActivity.class);

        else if (v == layoutUpdatePassword)
            startActivityForResult(new Intent(BaseActivity.instance, NUpdatePasswordActivity.class), PASSWORD_UPDATE_REQUEST_CODE);

        else if (v == layoutExit)
            NDialog.show(getString(R.string.app_exit), NDialog.DialogTypeMultiOptions.YesCancel, () -> AppUtil.logOut(BaseActivity.instance));

        else if (v == layoutRateUs) {
            // Rate us, Facebook and Instagram all hand off to AppUtil helpers with the current
            // activity.
            AppUtil.openMarket(BaseActivity.instance);
        } else if (v == layoutChangeNetwork) {
            // Changing network is only offered to subscribers; anyone else gets a confirm dialog
            // whose confirm action opens the purchase screen.
            if (nUser.getFinance().isSubscription()) {
                // The network's countries, as the search screen offers them; the pick is sent as
                // the list's country.
                searchableCountryList = SearchableListDialog.newInstance(MatDB.getInstance(getActivity()).getCountriesOfNetwork(true));
                searchableCountryList.setTitle(getString(R.string.select_country));
                searchableCountryList.setPositiveButton(getString(R.string.cancel));
                searchableCountryList.setOnSearchableItemClickListener((item, position) -> {
                    // The list was built from DBModel.Country objects, so the clicked item is cast
                    // back to that type.
                    selectedCountry = (DBModel.Country) item;
                    HashMap<String, String> values = new HashMap<>();
                    // Asks for page 1 with a limit of 1 for the chosen country; the reply goes to
                    // loadUserInfo, which refreshes the stored user data rather than showing a
                    // list.
                    values.put("country_id", selectedCountry.code);
                    values.put("page", "1");
                    values.put("limit", "1");
                    ListProcess.userList(values, true, arg -> NUserData.getInstance().loadUserInfo(arg));
                });
                // Shown through the fragment manager, so the dialog's lifetime follows this
                // fragment's host.
                searchableCountryList.show(getFragmentManager(), "TAG");
            } else
                NDialog.show(getString(R.string.change_network_subscribe_warning), NDialog.DialogTypeMultiOptions.ConfirmCancel, () -> startActivity(NPurchaseActivity.class));

        } else if (v == layoutLanguage) {
            openLangDialog();
        } else if (v == layoutLiveMode) {
            // The analytics event is sent before the request, so it is recorded even when the call
            // fails.
            AnalyticsController.getInstance().sendActionToFirebase("live_mode");
            // On reply, callInfo, call_type and live_id must all be present; any missing key
            // throws JSONException, which is only logged, and the live screen is then not started.
            CallProcess.liveMode(arg -> {
                System.out.println("arg = " + arg);

                try {

                    JSONObject callInfo = arg.getJSONObject("callInfo");
                    callInfo.getString("call_type");
                    System.out.println("MatchAndTalk : " + callInfo);
                    // The live id and caller role are stored in static OpenTokConfig fields before
                    // startActivity, so they already hold these values when NLiveActivity starts.
                    OpenTokConfig.LIVE_ID = callInfo.getString("live_id");
                    OpenTokConfig.whoCall = OpenTokConfig.WhoCall.other;
                    BaseActivity.instance.startActivity(NLiveActivity.class);
                } catch (JSONException e) {
                    AppUtil.printError(e);
                }
            });
        } else if (v == buttonFb) {
            AppUtil.openFacebook(BaseActivity.instance);
        } else if (v == buttonInsta) {
            AppUtil.openInstagram(BaseActivity.instance);
        }
    }


    @Override
    public void reloadPage() {
        // Called once from onCreateView and delegates to updateViews, which onResume also calls.
        updateViews();
    }

    private void updateViews() {
        // Cleared first so that the setChecked calls below, which fire onCheckedChanged, return
        // early in makeRequestApplyToChanged instead of sending the stored values back to the
        // server.
        isTouched = false;
        txtName.setText(nUser.getInfo().getUserName());
        txtCredit.setText(nUser.getFinance().getCredit());
        swListing.setChecked(nUser.getStatus().isListed());
        swCamera.setChecked(nUser.getStatus().isStatusVideo());
        swVoice.setChecked(nUser.getStatus().isStatusVoice());
        swMesage.setChecked(nUser.getStatus().isStatusMessage());
        swNotifyAll.setChecked(nUser.getNotify().isAll());
        swNotifyLike.setChecked(nUser.getNotify().isLike());
        swNotifyGift.setChecked(nUser.getNotify().isGift());
        swNotifyMessage.setChecked(nUser.getNotify().isMessage());
        swNotifyMissedCall.setChecked(nUser.getNotify().isMissedCall());
        // The password row is hidden when the auth data disallows password updates and is never
        // made visible again by this fragment.
        if (!NUserData.getInstance().getAuth().isPasswordUpdateability())
            layoutUpdatePassword.setVisibility(View.GONE);
        // Glide is tied to BaseActivity.instance, not to this fragment, when loading the profile
        // photo.
        Glide.with(BaseActivity.instance).load(nUser.getInfo().getPhoto()).into(imgProfile);
    }


    /**
     * Sends the status type name and 1 or 0 for the switch's new state; for example turning
     * swCamera on sends type mobile_video with action 1, and the reply reloads the stored user.
     */
    private void makeRequestApplyToChanged(NewServiceList.UserStatusType type, Switch s) {
        if (!isTouched) return;
        HashMap<String, String> data = new HashMap<>();
        data.put("type", type.toString());
        data.put("action", s.isChecked() ? "1" : "0");
        NotificationProcess.applyToChangingSetting(data, arg -> {
            NUserData.getInstance().loadUserInfo(arg);
        });
    }

    /**
     * Same request as the status overload, but for the notification types; the enum's toString is
     * sent as the type.
     */
    private void makeRequestApplyToChanged(NewServiceList.NotificationType type, Switch s) {
        if (!isTouched) return;
        HashMap<String, String> data = new HashMap<>();
        data.put("type", type.toString());
        data.put("action", s.isChecked() ? "1" : "0");
        NotificationProcess.applyToChangingSetting(data, arg -> {
            NUserData.getInstance().loadUserInfo(arg);
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == swListing) {
            makeRequestApplyToChanged(NewServiceList.UserStatusType.is_listed, swListing);
        } else if (buttonView == swCamera) {
            makeRequestApplyToChanged(NewServiceList.UserStatusType.mobile_video, swCamera);
        } else if (buttonView == swVoice) {
            makeRequestApplyToChanged(NewServiceList.UserStatusType.mobile_voice, swVoice);
        } else if (buttonView == swMesage) {
            makeRequestApplyToChanged(NewServiceList.UserStatusType.message, swMesage);
        } else if (buttonView == swNotifyAll) {
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_all, swNotifyAll);
        } else if (buttonView == swNotifyGift) {
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_gift, swNotifyGift);
        } else if (buttonView == swNotifyLike) {
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_like, swNotifyLike);
        } else if (buttonView == swNotifyMissedCall) {
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_missedcall, swNotifyMissedCall);
        } else if (buttonView == swNotifyMessage) {
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_message, swNotifyMessage);
        }
        updateSwitch();
    }

    /**
     * The four specific notification switches are enabled only while swNotifyAll is checked; their
     * checked values are left unchanged either way.
     */
    private void updateSwitch() {
        if (swNotifyAll.isChecked()) {
            swNotifyLike.setEnabled(true);
            swNotifyGift.setEnabled(true);
            swNotifyMessage.setEnabled(true);
            swNotifyMissedCall.setEnabled(true);
        } else {
            swNotifyLike.setEnabled(false);
            swNotifyGift.setEnabled(false);
            swNotifyMessage.setEnabled(false);
            swNotifyMissedCall.setEnabled(false);
        }
    }


    /**
     * The order of this array must match the indices tested in the click listener: ten languages
     * at 0 to 9, then the give-up entry at 10.
     */
    private void openLangDialog() {
        nDialog = NDialogBottom.getInstance();
        nDialog.addList(
                new String[]{
                        MyLocale.tr.getLanguage(),
                        MyLocale.en.getLanguage(),
                        MyLocale.es.getLanguage(),
                        MyLocale.fr.getLanguage(),
                        MyLocale.ru.getLanguage(),
                        MyLocale.it.getLanguage(),
                        MyLocale.ar.getLanguage(),
                        MyLocale.uk.getLanguage(),
                        MyLocale.pt.getLanguage(),
                        MyLocale.de.getLanguage(),
                        getString(R.string.give_up)
                });

        nDialog.addOnClickItemListener((parent, clickedView, position, id) -> {
            // Compares the id against list indices 0 to 9; the give-up entry at 10 matches no
            // branch, so choosing it changes nothing.
            if (id == 0)
                updateResources(MyLocale.tr.toString());

            else if (id == 1)
                updateResources(MyLocale.en.toString());

            else if (id == 2)
                updateResources(MyLocale.es.toString());

            else if (id == 3)
                updateResources(MyLocale.fr.toString());

            else if (id == 4)
                updateResources(MyLocale.ru.toString());

            else if (id == 5)
                updateResources(MyLocale.it.toString());

            else if (id == 6)
                updateResources(MyLocale.ar.toString());

            else if (id == 7)
                updateResources(MyLocale.uk.toString());

            else if (id == 8)
                updateResources(MyLocale.pt.toString());

            else if (id == 9)
                updateResources(MyLocale.de.toString());

        });

        nDialog.show(BaseActivity.instance);
    }

    private void updateResources(String language) {
        // Choosing the language already in use returns without showing the confirm dialog.
        if (Locale.getDefault().getLanguage().equals(language)) {
            return;
        }

        // Only on a yes does the new locale get stored through LocaleManager, after which
        // AppUtil.onChangeLang applies it to the current activity.
        NDialog.show(getString(R.string.settings_change_lang), NDialog.DialogTypeMultiOptions.YesCancel, () -> {
            LocaleManager.setNewLocale(getActivity(), language);
            System.out.println("language control in menu: " + language);
            AppUtil.onChangeLang(BaseActivity.instance);
        });

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the switch still toggles and fires
        // onCheckedChanged after isTouched is set.
        isTouched = true;
        return false;
    }

    @Override
    public void onResume() {
        // Runs before super.onResume on every return to this screen, so changes made elsewhere are
        // shown and isTouched is cleared again.
        updateViews();
        super.onResume();
    }
}
