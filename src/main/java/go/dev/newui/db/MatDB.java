/*
 * getInstance gives all callers one shared helper and makes a new one only when it receives a
 * different application context. SQLiteOpenHelper opens the file on the first get*Database call:
 * it runs onCreate for a new file and onUpgrade when the stored version is below DB_VERSION. Each
 * read method copies its rows into DBModel objects and closes its cursor with try-with-resources
 * before returning. resetAllDBTable clears the lookup tables, and insertTable fills them one row
 * at a time.
 */
package go.dev.newui.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local SQLite database: the signed-in user's session rows, the lookup tables that
 * Variables fills from the server, and stored purchases. The tables are MatDBTables' CREATE
 * statements.
 */
public class MatDB extends SQLiteOpenHelper {

    private static final String DB_NAME = "matdb";
    /**
     * The same number Variables stores as "last_db_version".
     */
    private static final int DB_VERSION = 5;

    /**
     * The context is kept so that getInstance can compare it with the application context of the
     * next caller.
     */
    private static MatDB instance;
    private final Context context;

    /**
     * One helper per application context.
     */
    public static synchronized MatDB getInstance(Context context) {
        // Working from the application context means the helper never holds on to an activity that
        // has been destroyed.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext)
            instance = new MatDB(appContext);
        return instance;
    }

    private MatDB(Context context) {
        // A null factory gives the default cursors. The version passed here decides whether
        // onCreate or onUpgrade runs on first open.
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MatDBTables.CREATE_TABLE_COUNTRY);
        db.execSQL(MatDBTables.CREATE_TABLE_COUNTRY_NETWORK);
        db.execSQL(MatDBTables.CREATE_TABLE_USER);
        db.execSQL(MatDBTables.CREATE_TABLE_INTERESTS);
        db.execSQL(MatDBTables.CREATE_TABLE_GIFTS);
        db.execSQL(MatDBTables.CREATE_TABLE_CANCELLATION_REASON);
        db.execSQL(MatDBTables.CREATE_TABLE_PACKAGE_CACHE);
        db.execSQL(MatDBTables.CREATE_TABLE_PURCHASE_LOGS);
    }

    /**
     * The lookup tables are reloaded from the server, so an older schema is dropped and made anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The user session table and the purchase logs are dropped along with the lookup tables.
        // After an upgrade, getUser therefore returns null until the next login, and
        // getPurchaseLogs returns nothing.
        for (String table : new String[]{MatDBTables.TAG_TABLE_COUNTRY, MatDBTables.TAG_TABLE_COUNTRY_NETWORK,
                MatDBTables.TAG_TABLE_USER, MatDBTables.TAG_TABLE_INTERESTS, MatDBTables.TAG_TABLE_GIFTS,
                MatDBTables.TAG_TABLE_CANCELLATION_REASON, MatDBTables.TAG_TABLE_PACKAGE_CACHE,
                MatDBTables.TAG_TABLE_PURCHASE_LOGS})
            db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }

    public void insertTable(String table, ContentValues values) {
        getWritableDatabase().insert(table, null, values);
    }

    public void resetTable(String table) {
        // A null where clause deletes every row but keeps the table and its schema.
        getWritableDatabase().delete(table, null, null);
    }

    /**
     * Empties the lookup tables before a reload. The user's session goes too only when asked;
     * stored purchases are always kept.
     */
    public void resetAllDBTable(boolean withUser) {
        resetTable(MatDBTables.TAG_TABLE_COUNTRY);
        resetTable(MatDBTables.TAG_TABLE_COUNTRY_NETWORK);
        resetTable(MatDBTables.TAG_TABLE_INTERESTS);
        resetTable(MatDBTables.TAG_TABLE_GIFTS);
        resetTable(MatDBTables.TAG_TABLE_CANCELLATION_REASON);
        resetTable(MatDBTables.TAG_TABLE_PACKAGE_CACHE);
        if (withUser)
            resetTable(MatDBTables.TAG_TABLE_USER);
    }

    /**
     * The stored session. Logins add a row without clearing the table, so the newest row wins.
     * Null when nobody is signed in.
     */
    public DBModel.User getUser() {
        // Descending rowid with limit "1" reads only the last inserted row. If two logins inserted
        // rows 1 and 2, row 2 is returned.
        try (Cursor cursor = getReadableDatabase().query(MatDBTables.TAG_TABLE_USER,
                new String[]{MatDBTables.FieldUser.user_id.toString(), MatDBTables.FieldUser.nick_name.toString(),
                        MatDBTables.FieldUser.gender.toString(), MatDBTables.FieldUser.token.toString()},
                null, null, null, null, "rowid DESC", "1")) {
            if (!cursor.moveToFirst())
                return null;
            DBModel.User user = new DBModel.User();
            // The column indexes follow the projection above: 0 user_id, 1 nick_name, 2 gender, 3
            // token.
            user.id = cursor.getString(0);
            user.nickName = cursor.getString(1);
            user.gender = cursor.getInt(2);
            user.token = cursor.getString(3);
            return user;
        }
    }

    /**
     * @param onlyName true labels each country by its name alone
     */
    public List<DBModel.Country> getCountries(boolean onlyName) {
        return getCountries(MatDBTables.TAG_TABLE_COUNTRY, onlyName);
    }

    public List<DBModel.Country> getCountriesOfNetwork(boolean onlyName) {
        return getCountries(MatDBTables.TAG_TABLE_COUNTRY_NETWORK, onlyName);
    }

    private List<DBModel.Country> getCountries(String table, boolean onlyName) {
        List<DBModel.Country> countries = new ArrayList<>();
        // Ordering by rowid returns the countries in the order they were inserted.
        try (Cursor cursor = getReadableDatabase().query(table,
                new String[]{MatDBTables.FieldCountry.id.toString(), MatDBTables.FieldCountry.code.toString(),
                        MatDBTables.FieldCountry.name.toString()},
                null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                DBModel.Country country = new DBModel.Country(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                // Every country from one call gets the same label mode, so a picker shows either
                // names alone or names with their dialing codes.
                country.setOnlyName(onlyName);
                countries.add(country);
            }
        }
        return countries;
    }

    public List<DBModel.Gift> getGifts() {
        List<DBModel.Gift> gifts = new ArrayList<>();
        try (Cursor cursor = queryGifts(null, null)) {
            while (cursor.moveToNext())
                gifts.add(readGift(cursor));
        }
        return gifts;
    }

    /**
     * Null when no gift has that id.
     */
    public DBModel.Gift getGiftByID(String id) {
        // The id is bound as a ? argument, not concatenated into the SQL text.
        try (Cursor cursor = queryGifts(MatDBTables.FieldGifts.id + " = ?", new String[]{id})) {
            // If several rows share the id, only the first in rowid order is read.
            return cursor.moveToFirst() ? readGift(cursor) : null;
        }
    }

    /**
     * Both gift readers use this query, so its column order matches the indexes readGift uses: 0
     * id, 1 name, 2 price. A null selection returns every gift.
     */
    private Cursor queryGifts(String selection, String[] args) {
        return getReadableDatabase().query(MatDBTables.TAG_TABLE_GIFTS,
                new String[]{MatDBTables.FieldGifts.id.toString(), MatDBTables.FieldGifts.name.toString(),
                        MatDBTables.FieldGifts.price.toString()},
                selection, args, null, null, "rowid");
    }

    private DBModel.Gift readGift(Cursor cursor) {
        DBModel.Gift gift = new DBModel.Gift();
        gift.id = cursor.getString(0);
        gift.name = cursor.getString(1);
        gift.price = cursor.getString(2);
        return gift;
    }

    public List<DBModel.CancellationReason> getCancellationReason() {
        List<DBModel.CancellationReason> reasons = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(MatDBTables.TAG_TABLE_CANCELLATION_REASON,
                new String[]{MatDBTables.FieldCancellationReason.id.toString(),
                        MatDBTables.FieldCancellationReason.name.toString()},
                null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                DBModel.CancellationReason reason = new DBModel.CancellationReason();
                reason.id = cursor.getString(0);
                reason.name = cursor.getString(1);
                reasons.add(reason);
            }
        }
        return reasons;
    }

    /**
     * Sets the status of the stored purchase with this signed data (1: the server confirmed it).
     */
    public void setPurchaseLogStatus(String purchase, int status) {
        ContentValues values = new ContentValues();
        values.put(MatDBTables.FieldPurchaseLogs.status.toString(), status);
        // Every row with that purchase string is updated. A string that matches no row changes
        // nothing.
        getWritableDatabase().update(MatDBTables.TAG_TABLE_PURCHASE_LOGS, values,
                MatDBTables.FieldPurchaseLogs.purchase + " = ?", new String[]{purchase});
    }

    public List<DBModel.PurchaseLog> getPurchaseLogs(int status) {
        List<DBModel.PurchaseLog> logs = new ArrayList<>();
        // Only rows with the given status come back, ordered by the id column. After
        // setPurchaseLogStatus(p, 1), p is listed by getPurchaseLogs(1) and no longer under its
        // earlier status.
        try (Cursor cursor = getReadableDatabase().query(MatDBTables.TAG_TABLE_PURCHASE_LOGS,
                new String[]{MatDBTables.FieldPurchaseLogs.purchase.toString(),
                        MatDBTables.FieldPurchaseLogs.signature.toString()},
                MatDBTables.FieldPurchaseLogs.status + " = ?", new String[]{String.valueOf(status)},
                null, null, MatDBTables.FieldPurchaseLogs.id.toString())) {
            while (cursor.moveToNext()) {
                DBModel.PurchaseLog log = new DBModel.PurchaseLog();
                log.purchase = cursor.getString(0);
                log.signature = cursor.getString(1);
                logs.add(log);
            }
        }
        return logs;
    }
}
