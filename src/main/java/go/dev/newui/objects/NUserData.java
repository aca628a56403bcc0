/*
 * Keeps the signed-in user's profile as a process-wide singleton, with one static field per
 * section (auth, info, status, finance, counts, notification settings, revenue, filters, rate
 * popup, advertisement), each held in an inner value class. loadUserInfo parses a server reply
 * that holds a "user" object, builds fresh section objects and swaps them into the static fields
 * one at a time. Several setters push values outward as they run: to AppControl.Token,
 * Crashlytics, AppParameters and the credit view. It may also open a web page or queue a popup
 * through BaseActivity.instance, then refreshes the main toolbar. resetData puts blank objects
 * back, and the getters return whatever the last load or reset left.
 */
package go.dev.newui.objects;

import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import go.dev.matchandtalk.R;
import go.dev.newui.BaseActivity;
import go.dev.newui.NGeneralWebViewActivity;
import go.dev.newui.NMainActivity;
import go.dev.newui.fragments.NUserListFragment;
import go.dev.newui.models.NPhoto;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;
import go.dev.newui.utility.MyPreference;

import alsarex.utility.AppControl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state lives in static fields but is read through the single instance, except filters, which
 * has a static getter.
 */
public class NUserData {

    /**
     * Static, so there is one copy for the process. The inner classes are non-static, so each new
     * section object needs the enclosing ourInstance or `this` to be built.
     */
    private static NAuth _auth;
    private static NStatus _status;
    private static NFilters _filters;
    private static NInfo _info;
    private static NFinance _finance;
    private static NCount _count;
    private static NNotification _notify;
    private static NRevenue _revenue;
    private static NOtherField _otherField;
    private static NRatePopup _ratePopup;
    private static NAdvertisement _advertisement;

    /**
     * Created eagerly when the class loads, so the constructor below fills every static field
     * before any getter can run.
     */
    private static NUserData ourInstance = new NUserData();

    public static NUserData getInstance() {
        return ourInstance;
    }

    /**
     * Gives all eleven sections a blank object, so getters return defaults instead of null before
     * the first load.
     */
    private NUserData() {
        _auth = new NAuth();
        _info = new NInfo();
        _status = new NStatus();
        _finance = new NFinance();
        _count = new NCount();
        _filters = new NFilters();
        _notify = new NNotification();
        _revenue = new NRevenue();
        _otherField = new NOtherField();
        _ratePopup = new NRatePopup();
        _advertisement = new NAdvertisement();
    }

    /**
     * Sections are replaced in a fixed order, and a missing required key throws JSONException
     * partway through. Sections before that point already hold the new data, with their setter
     * side effects done, while later sections keep their old values. The toolbar refresh at the
     * end is then skipped. The caller gets no signal, because the exception is only logged.
     */
    public void loadUserInfo(JSONObject obj) {

        try {
            // Without "user" nothing changes at all, not even the no-data message.
            if (!obj.has("user")) {
                return;
            }

            // A fresh NOtherField replaces the old one, so guestLogin and noLogin fall back to
            // false whenever a message arrives.
            if (obj.has("noDataMessage")) {
                NOtherField noDataField = new NOtherField();
                noDataField.setNoDataMessage(obj.getString("noDataMessage"));
                _otherField = noDataField;
            }

            JSONObject user = obj.getJSONObject("user");

            // This section is optional; when it is absent the previous advertisement settings stay
            // in place. When present, provider, app_id and units are all required.
            if (user.has("advertisement")) {

                JSONObject advertisementObj = user.getJSONObject("advertisement");

                NUserData.NAdvertisement advertisement = new NAdvertisement();
                advertisement.setProvider(advertisementObj.getString("provider"));
                advertisement.setAppId(advertisementObj.getString("app_id"));

                advertisement.setUnits(advertisementObj.getJSONObject("units"));

                _advertisement = advertisement;
            }

            // This section is required. password_updateability comes as a string, and only "1"
            // maps to true, so "0", "true" or "" all give false.
            JSONObject auth = user.getJSONObject("auth");
            NAuth authList = new NAuth();
            authList.setToken(auth.getString("token"));
            authList.setProfileComplete(auth.getBoolean("complete"));
            authList.setPasswordUpdateability(auth.getString("password_updateability").equals("1"));
            // setToken already wrote AppControl.Token. This writes it again from getToken, which
            // turns an empty token into "", and persists the same value under "user_token" through
            // BaseActivity.instance.
            AppControl.Token = authList.getToken();
            MyPreference.getInstance().setString(BaseActivity.instance, "user_token", AppControl.Token);


            _auth = authList;


            // Building the info object has side effects: setId and setUserName report to
            // Crashlytics, and setCountryId overwrites AppParameters.defaultCountryCode before the
            // section is swapped in.
            JSONObject information = user.getJSONObject("info");
            NInfo infoList = new NInfo();
            infoList.setId(information.getString("id"));
            infoList.setAid(information.getString("aid"));
            infoList.setUserName(information.getString("user_name"));
            infoList.setPhoto(information.getString("photo"));

            if (information.has("location")) {
                infoList.setLocation(information.getString("location"));
            }

            infoList.setCountryId(information.getInt("country_id"));
            infoList.setBirthDate(information.getString("birthdate"));

            // The int is narrowed to a byte, so values outside -128..127 wrap; 300, for example,
            // becomes 44.
            infoList.setGender((byte) information.getInt("gender"));
            infoList.setGenderPref((byte) information.getInt("gender_pref"));
            infoList.setPhotoCount(information.getInt("photo_count"));

            if (information.has("email")) {
                infoList.setEmail(information.getString("email"));
            }

            infoList.setPhone(information.getString("phone"));

            if (information.has("content")) {
                infoList.setContent(information.getString("content"));
            }

            // When "album" is absent, albumList stays null and getAlbumList hands back an empty
            // list. Each entry needs both "id" and "url".
            if (information.has("album")) {
                JSONArray jsonArray = information.getJSONArray("album");
                List<NPhoto> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    NPhoto photo = new NPhoto();
                    photo.id = object.getString("id");
                    photo.url = object.getString("url");
                    list.add(photo);
                }
                infoList.setAlbumList(list);
            }

            // listOption is required. Here country_id is read as a string, while the info
            // country_id above is read as an int.
            JSONObject listOption = information.getJSONObject("listOption");
            NListOption options = new NListOption();
            options.setGender(listOption.getInt("gender"));
            options.setCoundtryID(listOption.getString("country_id"));
            options.setMinAge(listOption.getInt("minage"));
            options.setMaxAge(listOption.getInt("maxage"));
            options.setPhoto(listOption.getInt("photo"));
            infoList.setListOption(options);

            _info = infoList;

            // Every flag except mfc arrives as a string and is true only for "1". mfc is read as a
            // real JSON boolean.
            JSONObject profileStatus = user.getJSONObject("status");
            NStatus statusList = new NStatus();
            statusList.setStatusVideo(profileStatus.getString("mobile_video").equals("1"));
            statusList.setStatusVoice(profileStatus.getString("mobile_voice").equals("1"));
            statusList.setStatusMessage(profileStatus.getString("message").equals("1"));
            statusList.setListed(profileStatus.getString("is_listed").equals("1"));
            statusList.setLiveMode(profileStatus.getString("live_mode").equals("1"));
            statusList.setReversedMode(profileStatus.getString("reversed_mode").equals("1"));
            statusList.setCanLive(profileStatus.getString("can_live").equals("1"));
            statusList.setMfc(profileStatus.getBoolean("mfc"));

            _status = statusList;

            // setCredit also posts a credit-view update to the UI thread, so the credit appears on
            // screen even if parsing fails on a later key.
            JSONObject finance = user.getJSONObject("finance");
            NFinance financeList = new NFinance();
            financeList.setCredit(finance.getString("credit"));
            financeList.setCurrency(finance.getString("currency"));
            financeList.setSubscription(finance.getBoolean("subscription"));
            financeList.setRestore(finance.getBoolean("restore"));
            // Both discount fields are optional and default to false and an empty object, so
            // getDiscountedPackage is never null after a load that reaches this line.
            financeList.setShowDiscounted(finance.has("discount_popup") ? finance.getBoolean("discount_popup") : false);
            financeList.setDiscountedPackage(finance.has("discount_package") ? finance.getJSONObject("discount_package") : new JSONObject());
            financeList.setShowAd(finance.getBoolean("showAd"));
            // Two different keys are read: "showAd" feeds showAd, and "show_ad" feeds the
            // interstitial flag.
            financeList.setShowInterStetial(finance.getBoolean("show_ad"));
            financeList.setAdType(finance.getString("ad_type"));

            _finance = financeList;

            // Unlike the other sections, the existing NFilters object is updated in place. Anyone
            // already holding it from getFilters sees the new array, and a reply without "filters"
            // keeps the old one.
            if (user.has("filters"))
                _filters.setList(user.getJSONArray("filters"));

            // The three counters are required ints.
            JSONObject count = user.getJSONObject("counts");
            NCount countList = new NCount();
            countList.setFriend(count.getInt("friend"));
            countList.setMessage(count.getInt("message"));
            countList.setNotification(count.getInt("notification"));

            _count = countList;

            // Each notification flag is true only for the string "1".
            JSONObject notification = user.getJSONObject("notification");
            NNotification notifyList = new NNotification();
            notifyList.setAll(notification.getString("notification_all").equals("1"));
            notifyList.setGift(notification.getString("notification_gift").equals("1"));
            notifyList.setLike(notification.getString("notification_like").equals("1"));
            notifyList.setMissedCall(notification.getString("notification_missedcall").equals("1"));
            notifyList.setMessage(notification.getString("notification_message").equals("1"));

            _notify = notifyList;

            // When "revenue" is absent, the previous revenue object is kept; a new one with
            // showRevenue false is made only if none exists.
            if (user.has("revenue")) {
                JSONObject revenue = user.getJSONObject("revenue");
                NRevenue revenueList = new NRevenue();
                revenueList.setVideo(revenue.getString("video"));
                revenueList.setVoice(revenue.getString("voice"));
                revenueList.setGift(revenue.getString("gift"));
                revenueList.setTotal(revenue.getString("total"));
                revenueList.setShowRevenue(revenue.getBoolean("showRevenue"));
                _revenue = revenueList;
            } else {
                if (_revenue == null) {
                    NRevenue revenueList = new NRevenue();
                    revenueList.setShowRevenue(false);
                    _revenue = revenueList;
                }
            }

            // Both keys are optional and default to "", so the empty check below covers both a
            // missing key and an empty value.
            String urlx = "";
            String lastCredit = "";
            if (user.has("urlx")) {
                urlx = user.getString("urlx");
            }
            if (user.has("last_credit")) {
                lastCredit = user.getString("last_credit");
            }
            // This runs only while the current activity is NMainActivity and a URL was sent.
            // Otherwise _ratePopup keeps its previous value.
            if (!StringUtils.isEmpty(urlx) && (BaseActivity.instance instanceof NMainActivity)) {

                int scrollPos = 0;
                if (user.has("urlx_trigger_scrollpos")) {
                    scrollPos = user.getInt("urlx_trigger_scrollpos");
                }

                // Without a scroll trigger the page is opened right away, otherwise it waits as a popup
                NUserData.NRatePopup ratePopupPos = new NRatePopup();
                // With urlx "u" and no trigger key, scrollPos is 0: the web view opens now with
                // url "u" and lastCredit, and the stored popup is cleared. With a trigger of 5,
                // nothing opens; scrollPos 5 and "u" are saved for the screen to use later.
                if (scrollPos == 0) {
                    ratePopupPos.setHasRatePopup(false);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", urlx);
                    bundle.putString("lastCredit", lastCredit);
                    BaseActivity.instance.startActivity(NGeneralWebViewActivity.class, bundle);
                } else {
                    ratePopupPos.setScrollPos(scrollPos);
                    ratePopupPos.setHasRatePopup(true);
                    ratePopupPos.setPopupUrl(urlx);
                }

                _ratePopup = ratePopupPos;

            }

            // Runs only after every section has been replaced, so the toolbar reads a complete set
            // of data.
            if (BaseActivity.instance instanceof NMainActivity) {
                ((NMainActivity) BaseActivity.instance).updateToolbarViews();
            }

        } catch (JSONException e) {
            // Swallows parse errors after logging. Sections already swapped in stay swapped in.
            AppUtil.printError(e);
        }

    }

    /**
     * Returns the live shared object, not a copy, so changes made through it are seen by every
     * other caller.
     */
    public NAuth getAuth() {
        return _auth;
    }

    public NInfo getInfo() {
        return _info;
    }

    /**
     * Static, unlike the other getters, so it can be called without getInstance.
     */
    public static NFilters getFilters() {
        return _filters;
    }

    public NStatus getStatus() {
        return _status;
    }

    public NFinance getFinance() {
        return _finance;
    }

    public NCount getCount() {
        return _count;
    }

    public NNotification getNotify() {
        return _notify;
    }

    public NRevenue getRevenue() {
        return _revenue;
    }

    public NOtherField getOtherField() {
        return _otherField;
    }

    public NRatePopup getRatePopup() {
        return _ratePopup;
    }

    public NAdvertisement getAdvertisement() {
        return _advertisement;
    }

    /**
     * Every section except _filters gets a blank object. AppControl.Token and the stored
     * "user_token" are not touched, because setToken is not called here.
     */
    public void resetData() {
        NUserData._auth = new NAuth();
        NUserData._info = new NInfo();
        NUserData._status = new NStatus();
        NUserData._finance = new NFinance();
        NUserData._count = new NCount();
        NUserData._notify = new NNotification();
        NUserData._revenue = new NRevenue();
        NUserData._otherField = new NOtherField();
        NUserData._ratePopup = new NRatePopup();
        NUserData._advertisement = new NAdvertisement();
    }

    /**
     * Fields start as "" and an empty object, so an advertisement that never loaded reads as empty
     * values, not null.
     */
    public class NAdvertisement {

        private String provider = "";
        private String appId = "";
        private JSONObject units = new JSONObject();

        public String getProvider() {
            return provider;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public JSONObject getUnits() {
            return units;
        }

        public void setUnits(JSONObject units) {
            this.units = units;
        }

        /**
         * Returns units[unitName] when it is a JSON object. A null units map, a missing name, or
         * an entry that is not an object (the JSONException is caught and the first empty object
         * is kept) all give an empty object. Callers never receive null.
         */
        public JSONObject getUnitInfo(String unitName) {
            JSONObject unitInfo = new JSONObject();

            try {
                unitInfo = units != null && units.has(unitName) ? units.getJSONObject(unitName) : new JSONObject();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return unitInfo;
        }
    }

    /**
     * Filled only by loadUserInfo. Before that, or after a reset, hasRatePopup is false, popupUrl
     * is null and scrollPos is 0.
     */
    public class NRatePopup {

        private boolean hasRatePopup;
        private String popupUrl;
        private int scrollPos;

        public void setHasRatePopup(boolean hasRatePopup) {
            this.hasRatePopup = hasRatePopup;
        }

        public void setPopupUrl(String popupUrl) {
            this.popupUrl = popupUrl;
        }

        public void setScrollPos(int scrollPos) {
            this.scrollPos = scrollPos;
        }

        public boolean hasRatePopup() {
            return hasRatePopup;
        }

        public String getPopupUrl() {
            return popupUrl;
        }

        public int getScrollPos() {
            return scrollPos;
        }
    }

    public class NOtherField {

        private String noDataMessage;
        private boolean guestLogin;
        private boolean noLogin;

        /**
         * A null or empty message falls back to the localized result_not_found string, which needs
         * BaseActivity.instance to be set.
         */
        public String getNoDataMessage() {
            return StringUtils.isEmpty(noDataMessage) ? BaseActivity.instance.getString(R.string.result_not_found) : noDataMessage;
        }

        public void setNoDataMessage(String noDataMessage) {
            this.noDataMessage = noDataMessage;
        }

        public boolean isGuestLogin() {
            return guestLogin;
        }

        public void setGuestLogin(boolean guestLogin) {
            this.guestLogin = guestLogin;
        }

        public boolean isNoLogin() {
            return noLogin;
        }

        public void setNoLogin(boolean noLogin) {
            this.noLogin = noLogin;
        }
    }

    /**
     * Amounts are kept exactly as the server's strings. A blank instance has null amounts and
     * isShowRevenue false.
     */
    public class NRevenue {

        private String video;
        private String voice;
        private String gift;
        private String total;
        private boolean isShowRevenue;

        public String getVideo() {
            return video;
        }

        public void setVideo(String video) {
            this.video = video;
        }

        public String getVoice() {
            return voice;
        }

        public void setVoice(String voice) {
            this.voice = voice;
        }

        public String getGift() {
            return gift;
        }

        public void setGift(String gift) {
            this.gift = gift;
        }

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public boolean isShowRevenue() {
            return isShowRevenue;
        }

        public void setShowRevenue(boolean showRevenue) {
            isShowRevenue = showRevenue;
        }
    }

    public class NNotification {

        private boolean all;
        private boolean like;
        private boolean missedCall;
        private boolean message;
        private boolean gift;

        public boolean isAll() {
            return all;
        }

        public void setAll(boolean all) {
            this.all = all;
        }

        public boolean isLike() {
            return like;
        }

        public void setLike(boolean like) {
            this.like = like;
        }

        public boolean isMissedCall() {
            return missedCall;
        }

        public void setMissedCall(boolean missedCall) {
            this.missedCall = missedCall;
        }

        public boolean isMessage() {
            return message;
        }

        public void setMessage(boolean message) {
            this.message = message;
        }

        public boolean isGift() {
            return gift;
        }

        public void setGift(boolean gift) {
            this.gift = gift;
        }
    }

    /**
     * Holds the raw filters array. It stays null until a reply containing "filters" is loaded.
     */
    public class NFilters {
        private JSONArray list;

        public JSONArray getList() {
            return list;
        }

        public void setList(JSONArray list) {
            this.list = list;
        }
    }

    public class NCount {

        private int friend;
        private int message;
        private int notification;

        public int getFriend() {
            return friend;
        }

        public void setFriend(int friend) {
            this.friend = friend;
        }

        public int getMessage() {
            return message;
        }

        public void setMessage(int message) {
            this.message = message;
        }

        public int getNotification() {
            return notification;
        }

        public void setNotification(int notification) {
            this.notification = notification;
        }
    }

    /**
     * Credit is kept as a string. Setting it also updates the user-list screen when that screen
     * exists.
     */
    public class NFinance {

        private String credit;
        private String currency;

        private boolean subscription;
        private boolean restore;

        private boolean showAd;
        private String adType;
        private boolean showDiscountedPopup;
        private JSONObject discountedPackage;
        private boolean showInterStetial = false;

        public boolean isShowInterStetial() {
            return showInterStetial;
        }

        public void setShowInterStetial(boolean showInterStetial) {
            this.showInterStetial = showInterStetial;
        }

        public String getAdType() {
            return adType;
        }

        public void setAdType(String adType) {
            this.adType = adType;
        }

        public boolean isShowDiscounted() {
            return showDiscountedPopup;
        }

        public void setShowDiscounted(boolean showDiscounted) {
            this.showDiscountedPopup = showDiscounted;
        }

        public JSONObject getDiscountedPackage() {
            return discountedPackage;
        }

        public void setDiscountedPackage(JSONObject discountedPackage) {
            this.discountedPackage = discountedPackage;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        /**
         * Turns a null credit into "", so callers can display it without a null check.
         */
        public String getCredit() {
            return StringUtils.isEmpty(credit) ? "" : credit;
        }

        /**
         * The runnable reads the final parameter, not the field. The fragment is checked for null
         * when the runnable runs, not when it is posted. BaseActivity.instance must be non-null,
         * or this setter fails at once.
         */
        public void setCredit(final String credit) {
            this.credit = credit;
            BaseActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NUserListFragment.fragmentInstance != null)
                        NUserListFragment.fragmentInstance.updateCreditView(credit);
                }
            });
        }


        public boolean isSubscription() {
            return subscription;
        }

        public void setSubscription(boolean subscription) {
            this.subscription = subscription;
        }

        public boolean isRestore() {
            return restore;
        }

        public void setRestore(boolean restore) {
            this.restore = restore;
        }

        public boolean isShowAd() {
            return showAd;
        }

        public void setShowAd(boolean showAd) {
            this.showAd = showAd;
        }
    }

    /**
     * aid starts as "0" and the other strings start as null. Some setters below report to
     * Crashlytics or write global defaults as a side effect.
     */
    public class NInfo {

        private String id;
        private String userName;
        private String birthDate;
        private byte gender;
        private byte genderPref;
        private String photo;
        private String location;
        private String content;
        private String aid = "0";
        private int photoCount;
        private int countryId;
        private String phone;
        private String email;
        private List<NPhoto> albumList;
        private NListOption listOption;

        public String getId() {
            return id;
        }

        /**
         * Also makes this id the Crashlytics user id, so crash reports are tagged even if the rest
         * of the load fails.
         */
        public void setId(String id) {
            this.id = id;
            FirebaseCrashlytics.getInstance().setUserId(id);
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
            FirebaseCrashlytics.getInstance().setCustomKey("username", userName);
        }

        public String getBirthDate() {
            // A null birthdate is returned as "".
            return StringUtils.isEmpty(birthDate) ? "" : birthDate;
        }

        public void setBirthDate(String birthDate) {
            this.birthDate = birthDate;
        }

        public byte getGender() {
            return gender;
        }

        public void setGender(byte gender) {
            this.gender = gender;
        }

        public byte getGenderPref() {
            return genderPref;
        }

        public void setGenderPref(byte genderPref) {
            this.genderPref = genderPref;
        }

        public String getPhoto() {
            return photo;
        }

        public void setPhoto(String photo) {
            this.photo = photo;
        }

        public int getPhotoCount() {
            return photoCount;
        }

        public void setPhotoCount(int photoCount) {
            this.photoCount = photoCount;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
            // Each phone change is mirrored to Crashlytics under the key "phone".
            FirebaseCrashlytics.getInstance().setCustomKey("phone", phone);
        }

        public String getEmail() {
            return StringUtils.isEmpty(email) ? "" : email;
        }

        public void setEmail(String email) {
            // The Crashlytics key is set before the field is assigned; the email getter returns ""
            // for null.
            FirebaseCrashlytics.getInstance().setCustomKey("email", email);
            this.email = email;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getContent() {
            return StringUtils.isEmpty(content) ? "" : content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getCountryId() {
            return countryId;
        }

        /**
         * Also makes this country the app-wide default code, written as a decimal string; for
         * example, 90 becomes "90".
         */
        public void setCountryId(int countryId) {
            this.countryId = countryId;
            AppParameters.defaultCountryCode = String.valueOf(countryId);
        }

        /**
         * When no album was loaded, this returns a new empty list each time, so items added to
         * that list are not kept.
         */
        public List<NPhoto> getAlbumList() {
            return albumList == null ? new ArrayList<NPhoto>() : albumList;
        }

        public void setAlbumList(List<NPhoto> albumList) {
            this.albumList = albumList;
        }

        public NListOption getListOption() {
            return listOption;
        }

        public void setListOption(NListOption listOption) {
            this.listOption = listOption;
        }

        public String getAid() {
            return aid;
        }

        public void setAid(String aid) {
            this.aid = aid;
        }
    }

    /**
     * The default search options sent with the profile. coundtryID is stored as a string.
     */
    public class NListOption {

        private int gender;
        private String coundtryID;
        private int minAge;
        private int maxAge;
        private int photo;

        public int getGender() {
            return gender;
        }

        public void setGender(int gender) {
            this.gender = gender;
        }

        public String getCoundtryID() {
            return coundtryID;
        }

        public void setCoundtryID(String coundtryID) {
            this.coundtryID = coundtryID;
        }

        public int getMinAge() {
            return minAge;
        }

        public void setMinAge(int minAge) {
            this.minAge = minAge;
        }

        public int getMaxAge() {
            // The stored value is capped only on read: 60 is returned as 55, 40 is returned as 40,
            // and the setter keeps the raw number.
            return maxAge > 55 ? 55 : maxAge;
        }

        public void setMaxAge(int maxAge) {
            this.maxAge = maxAge;
        }

        public int getPhoto() {
            return photo;
        }

        public void setPhoto(int photo) {
            this.photo = photo;
        }
    }

    /**
     * All flags default to false. loadUserInfo sets each flag from the status section.
     */
    public class NStatus {

        private boolean isListed;
        private boolean statusVideo;
        private boolean statusVoice;
        private boolean statusMessage;
        private boolean liveMode;
        private boolean reversedMode;

        private boolean canLive = false;
        private boolean mfc = false;

        public boolean isMfc() {
            return mfc;
        }

        public void setMfc(boolean mfc) {
            this.mfc = mfc;
        }

        public boolean isCanLive() {
            return canLive;
        }

        public void setCanLive(boolean canLive) {
            this.canLive = canLive;
        }

        public boolean isStatusVideo() {
            return statusVideo;
        }

        public void setStatusVideo(boolean statusVideo) {
            this.statusVideo = statusVideo;
        }

        public boolean isStatusVoice() {
            return statusVoice;
        }

        public void setStatusVoice(boolean statusVoice) {
            this.statusVoice = statusVoice;
        }

        public boolean isStatusMessage() {
            return statusMessage;
        }

        public void setStatusMessage(boolean statusMessage) {
            this.statusMessage = statusMessage;
        }

        public boolean isListed() {
            return isListed;
        }

        public void setListed(boolean listed) {
            isListed = listed;
        }

        public boolean isLiveMode() {
            return liveMode;
        }

        public void setLiveMode(boolean liveMode) {
            this.liveMode = liveMode;
        }

        public boolean isReversedMode() {
            return reversedMode;
        }

        public void setReversedMode(boolean reversedMode) {
            this.reversedMode = reversedMode;
        }
    }

    /**
     * The token is mirrored into AppControl.Token every time it is set.
     */
    public class NAuth {
        private String token;
        private boolean isProfileComplete;
        private boolean isPasswordUpdateability;

        public boolean isProfileComplete() {
            return isProfileComplete;
        }

        public void setProfileComplete(boolean profileComplete) {
            isProfileComplete = profileComplete;
        }

        public String getToken() {
            // A null or empty token is returned as "".
            return StringUtils.isEmpty(token) ? "" : token;
        }

        public void setToken(String token) {
            // AppControl.Token is written before the field, so the global token changes even if
            // this object is later discarded.
            AppControl.Token = token;
            this.token = token;
        }

        public boolean isPasswordUpdateability() {
            return isPasswordUpdateability;
        }

        public void setPasswordUpdateability(boolean passwordUpdateability) {
            isPasswordUpdateability = passwordUpdateability;
        }
    }
}
