/*
 * Runs on its own thread: after setJsonObject and start(), it clears the tables and loads server
 * lookup data into them. The sections are countries, network countries, interests, cancellation
 * reasons and gifts. Each section has its own try, so a bad or missing section does not stop the
 * others. The result is posted through a Handler to the thread that created this object, where the
 * CallBack runs whether or not loading succeeded.
 */
package go.dev.newui.utility;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import go.dev.newui.BaseActivity;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;

import alsarex.callback.CallBack;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the lookup values sent by the server into the local database
 * and stores the current app and database versions.
 */
public class Variables extends Thread {
    MatDB matDB;
    /**
     * Must be set by setJsonObject before start(). If it is null, every section fails and status 0
     * is reported.
     */
    JSONObject jsonObject;
    CallBack callBack;

    public Variables(Context c, CallBack callBack) {
        this.callBack = callBack;
        matDB = MatDB.getInstance(c);
    }

    @Override
    public void run() {
        loadVariablesOnDatabase(jsonObject);
    }

    /**
     * Returns this, so construction, setJsonObject and start() can be chained.
     */
    public Variables setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }

    private void loadVariablesOnDatabase(JSONObject jsonObject) {
        JSONObject jsonEach;
        Iterator<String> iter;
        String key, value;
        // Keeps only the last exception caught; earlier ones are overwritten and never reported.
        Exception exception = null;
        try {
            // The reset is inside the first try. If it fails, country_codes is skipped, but the
            // later sections still insert.
            matDB.resetAllDBTable(false);
            jsonEach = jsonObject.getJSONObject("country_codes");
            iter = jsonEach.keys();
            // Each key/value pair becomes one row; for example {"k1":"v1"} inserts code k1 with
            // name v1.
            while (iter.hasNext()) {
                key = iter.next();
                value = jsonEach.getString(key);
                ContentValues values = new ContentValues();
                values.put(MatDBTables.FieldCountry.code.toString(), key);
                values.put(MatDBTables.FieldCountry.name.toString(), value);
                matDB.insertTable("countries", values);
                System.out.println("");
            }
        } catch (Exception e) {
            exception = e;
        }
        try {
            jsonEach = jsonObject.getJSONObject("country_list");
            iter = jsonEach.keys();
            while (iter.hasNext()) {
                key = iter.next();
                value = jsonEach.getString(key);
                ContentValues values = new ContentValues();
                values.put(MatDBTables.FieldCountry.code.toString(), key);
                values.put(MatDBTables.FieldCountry.name.toString(), value);
                matDB.insertTable("countries_of_network", values);
            }
        } catch (Exception e) {
            exception = e;
        }
        try {
            jsonEach = jsonObject.getJSONObject("interests");
            iter = jsonEach.keys();
            while (iter.hasNext()) {
                key = iter.next();
                value = jsonEach.getString(key);
                ContentValues values = new ContentValues();
                values.put(MatDBTables.FieldInterest.id.toString(), key);
                values.put(MatDBTables.FieldInterest.name.toString(), value);
                matDB.insertTable("interests", values);
                System.out.println("");
            }
        } catch (Exception e) {
            exception = e;
        }

        try {
            jsonEach = jsonObject.getJSONObject("cancellation_reason");
            iter = jsonEach.keys();
            while (iter.hasNext()) {
                key = iter.next();
                value = jsonEach.getString(key);
                ContentValues values = new ContentValues();
                values.put(MatDBTables.FieldCancellationReason.id.toString(), key);
                values.put(MatDBTables.FieldCancellationReason.name.toString(), value);
                matDB.insertTable("cancellation_reason", values);
                System.out.println("");
            }
        } catch (Exception e) {
            exception = e;
        }

        try {
            // gifts is an array of groups, and each group has its own gifts array. Every inner
            // item becomes one row, with gift_id and gift_price read as ints. A non-numeric value
            // ends the whole gifts section at that item, and rows already inserted are kept.
            JSONArray jsonArray = jsonObject.getJSONArray("gifts");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                JSONArray giftsArray = object.getJSONArray("gifts");
                for (int j = 0; j < giftsArray.length(); j++) {
                    JSONObject gifObj = giftsArray.getJSONObject(j);
                    ContentValues values = new ContentValues();
                    values.put(MatDBTables.FieldGifts.id.toString(), gifObj.getInt("gift_id"));
                    values.put(MatDBTables.FieldGifts.name.toString(), gifObj.getString("gift_name"));
                    values.put(MatDBTables.FieldGifts.price.toString(), gifObj.getInt("gift_price"));
                    matDB.insertTable("gifts", values);
                    System.out.println("");
                }
            }
        } catch (Exception e) {
            exception = e;
        }
        // The versions are stored only when every section loaded, so a failed load is tried again
        // on the next start. This uses BaseActivity.instance, not the Context given to the
        // constructor.
        if (exception == null) {
            MyPreference.getInstance().setString(BaseActivity.instance, MyPreference.LAST_APP_VERSION, AppUtil.getVersionCode());
            MyPreference.getInstance().setString(BaseActivity.instance, MyPreference.LAST_DB_VERSION, String.valueOf(5));
        }

        // Status 1 means every section loaded; status 0 carries the last exception.
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        if (exception != null) {
            b.putInt("status", 0);
            b.putSerializable("exception", exception);
        } else
            b.putInt("status", 1);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs Variables, so that
     * thread needs a Looper. handleMessage and the CallBack run on that thread, not on this worker
     * thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.getData().getInt("status") == 0) {
                AppUtil.printError((Exception) msg.getData().getSerializable("exception"));
            }
            callBack.Invoke();
        }
    };
}
