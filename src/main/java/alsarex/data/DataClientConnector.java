/*
 * Puts a prebuilt SQLite database from the app assets into the app's databases directory and opens
 * it. createDataBase first tests whether a file at DB_PATH + DB_NAME can be opened; if it cannot,
 * it creates one through the helper and overwrites it with the asset named DB_NAME + ".db".
 * openDataBase then keeps a read-only handle, while DataClient's queries use the helper's own
 * getWritableDatabase. The path and name are static, so the most recently constructed instance
 * sets them for all instances.
 */
package alsarex.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import alsarex.utility.AppControl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataClientConnector extends SQLiteOpenHelper{
    private static String DB_PATH;
    private static String DB_NAME;
    private SQLiteDatabase myDataBase;
    private final Context myContext;
    /**
     * Uses AppControl.ActiveActivity as its context, so an activity must be set first; the schema
     * version is fixed at 1.
     */
    public DataClientConnector(String SQLiteName) {
        super(AppControl.ActiveActivity, SQLiteName, null, 1);
        DB_NAME = SQLiteName;
        this.myContext = AppControl.ActiveActivity;
        // From Android 4.2 on, the path comes from the application's dataDir; older releases build
        // the /data/data path from the package name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            DB_PATH = AppControl.ActiveActivity.getApplicationInfo().dataDir + "/databases/";
        }
        else {
            DB_PATH = "/data/data/" + AppControl.ActiveActivity.getPackageName() + "/databases/";
        }
    }
    public void createDataBase() throws IOException{
        boolean dbExist = checkDataBase();
        if(!dbExist){
            // Opening through the helper creates the databases directory and an empty file, so the
            // FileOutputStream below has somewhere to write.
            this.getReadableDatabase();
            try {
                copyDataBase();
            } catch (IOException e) {
                throw e;
            }
        }
    }
    /**
     * Reports whether the file opens read-only; any SQLiteException, such as one for a missing
     * file, yields false.
     */
    private boolean checkDataBase(){
        SQLiteDatabase checkDB = null;
        try{
            String myPath = DB_PATH + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        }catch(SQLiteException e){
        }
        if(checkDB != null){
            checkDB.close();
        }
        return checkDB != null ? true : false;
    }
    private void copyDataBase() throws IOException{
        InputStream myInput = myContext.getAssets().open(DB_NAME + ".db");
        String outFileName = DB_PATH + DB_NAME;
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }
    public void openDataBase() throws SQLException {
        String myPath = DB_PATH + DB_NAME;
        // This read-only handle is separate from the helper's database and is closed only by
        // close().
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    }
    @Override
    public synchronized void close() {
        if(myDataBase != null) myDataBase.close();
        super.close();
    }
    /**
     * Left empty, since the schema arrives with the copied asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
