/*
 * Runs Variables on a reply shaped like the backend's variables service and checks the MatDB
 * tables it fills. Countries come from both code lists, the gifts replace the old table, and the
 * signed-in user is kept. The reply's cancellation_reason is a string instead of an object, so
 * that section stays empty while the others load, and LAST_DB_VERSION stays empty. A second run
 * with a valid section stores 5 there. load starts the work and polls for about five seconds until
 * the completion callback sets done.
 */
package go.dev.newui.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import go.dev.newui.BaseActivity;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VariablesTest {

    @Test
    public void theVariablesReplyFillsTheLookupTablesAndABrokenSectionLeavesTheOthers() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        MatDB db = MatDB.getInstance(activity);
        ContentValues session = new ContentValues();
        session.put("user_id", "7");
        session.put("token", "t7");
        // A user row and an old gift with id 99 are written first, so the test can show that the
        // reload keeps the user and drops the gift.
        db.insertTable("user", session);
        ContentValues oldGift = new ContentValues();
        oldGift.put("id", 99);
        oldGift.put("name", "old");
        db.insertTable("gifts", oldGift);

        // shaped like the backend's /service/variables reply; cancellation_reason is broken
        JSONObject reply = new JSONObject("{"
                + "\"country_codes\":{\"90\":\"Turkey\",\"1\":\"United States\"},"
                + "\"country_list\":{\"49\":\"Germany\"},"
                + "\"interests\":{\"1\":\"Music\"},"
                + "\"cancellation_reason\":\"not an object\","
                + "\"gifts\":[{\"name\":\"group\",\"gifts\":[{\"gift_id\":3,\"gift_name\":\"rose\",\"gift_price\":10}]}]}");
        load(activity, reply);

        List<DBModel.Country> countries = db.getCountries(false);
        assertEquals(2, countries.size());
        assertEquals("90", countries.get(0).code);
        // A country row prints as its name plus the code in brackets with a plus sign: code 90
        // becomes Turkey (+90), the first entry of the list.
        assertEquals("Turkey (+90)", countries.get(0).toString());
        // getCountriesOfNetwork(true) returns the country_list entry, which prints as the bare
        // name.
        assertEquals("Germany", db.getCountriesOfNetwork(true).get(0).toString());
        assertTrue(db.getCancellationReason().isEmpty());
        assertEquals(1, db.getGifts().size());
        DBModel.Gift rose = db.getGiftByID("3");
        assertEquals("rose", rose.name);
        assertEquals("10", rose.price);
        assertNull(db.getGiftByID("99"));
        // the reload keeps the signed-in user
        assertNotNull(db.getUser());
        // a broken load is tried again on the next start; a whole one is not
        assertEquals("", MyPreference.getInstance().getString(activity, MyPreference.LAST_DB_VERSION));
        load(activity, reply.put("cancellation_reason", new JSONObject("{\"1\":\"Other\"}")));
        // Once every section loads, the version is stored, here as 5.
        assertEquals("5", MyPreference.getInstance().getString(activity, MyPreference.LAST_DB_VERSION));
    }

    private static void load(BaseActivity activity, JSONObject reply) throws InterruptedException {
        boolean[] done = {false};
        new Variables(activity, () -> done[0] = true).setJsonObject(reply).start();
        for (int i = 0; i < 250 && !done[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
    }
}
