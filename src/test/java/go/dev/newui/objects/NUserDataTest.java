/*
 * Feeds NUserData a sign-in reply and checks where its parts end up. The token goes to AppControl,
 * the auth object and the user_token preference; the profile-complete flag and the three counts
 * are set; country 90 becomes AppParameters.defaultCountryCode. A second reply without a user
 * object must leave all of that in place.
 */
package go.dev.newui.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import go.dev.newui.BaseActivity;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.MyPreference;

import alsarex.utility.AppControl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NUserDataTest {

    /**
     * A full user reply with auth, info, status, finance, counts and notification sections; the
     * test asserts its token, its counts and its country id 90.
     */
    private static final String USER = "{\"user\":{"
            + "\"auth\":{\"token\":\"tok-1\",\"complete\":true,\"password_updateability\":\"1\"},"
            + "\"info\":{\"id\":\"5\",\"aid\":\"0\",\"user_name\":\"Ada\",\"photo\":\"\",\"country_id\":90,"
            + "\"birthdate\":\"1990-01-02\",\"gender\":2,\"gender_pref\":1,\"photo_count\":0,\"phone\":\"5550100000\","
            + "\"listOption\":{\"gender\":1,\"country_id\":\"90\",\"minage\":18,\"maxage\":40,\"photo\":3}},"
            + "\"status\":{\"mobile_video\":\"1\",\"mobile_voice\":\"1\",\"message\":\"1\",\"is_listed\":\"1\","
            + "\"live_mode\":\"0\",\"reversed_mode\":\"0\",\"can_live\":\"0\",\"mfc\":false},"
            + "\"finance\":{\"credit\":\"12\",\"currency\":\"USD\",\"subscription\":false,\"restore\":false,"
            + "\"showAd\":false,\"show_ad\":false,\"ad_type\":\"\"},"
            + "\"counts\":{\"friend\":2,\"message\":3,\"notification\":4},"
            + "\"notification\":{\"notification_all\":\"1\",\"notification_gift\":\"1\",\"notification_like\":\"0\","
            + "\"notification_missedcall\":\"1\"}}}";

    @Test
    public void aSessionReplySetsTheTokenAndTheCountsAndAReplyWithoutUserChangesNothing() throws Exception {
        // Creates an activity so that MyPreference has a context to read the stored token from.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        NUserData data = NUserData.getInstance();
        data.loadUserInfo(new JSONObject(USER));

        assertEquals("tok-1", AppControl.Token);
        assertEquals("tok-1", data.getAuth().getToken());
        assertEquals("tok-1", MyPreference.getInstance().getString(activity, "user_token"));
        assertTrue(data.getAuth().isProfileComplete());
        assertEquals(2, data.getCount().getFriend());
        assertEquals(3, data.getCount().getMessage());
        assertEquals(4, data.getCount().getNotification());
        assertEquals("90", AppParameters.defaultCountryCode);

        // This reply has result false and no user key, so the token and the message count must
        // keep their earlier values.
        data.loadUserInfo(new JSONObject("{\"result\":false}"));
        assertEquals("tok-1", AppControl.Token);
        assertEquals(3, data.getCount().getMessage());
    }
}
