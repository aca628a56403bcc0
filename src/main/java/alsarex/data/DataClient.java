/*
 * Wraps a SQLite database shipped as an app asset with map-driven insert, update, select and
 * delete helpers. The constructor has DataClientConnector copy the asset database into place if
 * needed and open it; each helper then works through the connector's getWritableDatabase. Column
 * values come from maps whose non-null String, Boolean, Integer, Long, Double and Float entries go
 * into ContentValues. Conditions come from column-to-value maps, joined with AND into bound ?
 * parameters so the values are never spliced into the SQL text.
 */
package alsarex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import alsarex.utility.MessageBox;

import java.io.IOException;
import java.util.Map;

public class DataClient {
    /**
     * Set only by the constructor; it stays null if building the connector throws, and every
     * helper then fails on it.
     */
    public DataClientConnector DataConnector;

    public DataClient(String SQLiteName){
        try{
            this.DataConnector = new DataClientConnector(SQLiteName);
            try {
                this.DataConnector.createDataBase();
            } catch (IOException ioe) {
                // Error is not an Exception, so this escapes the outer catch and reaches the
                // caller instead of being shown in a message box.
                throw new Error("Unable to create database");
            }
            try {
                this.DataConnector.openDataBase();
            }catch(SQLException sqle){
                // Rethrown so that the outer catch shows its message in a dialog through
                // MessageBox.
                throw sqle;
            }
        }catch (Exception ex){
            MessageBox.Show(ex);
        }
    }
    /**
     * Builds ContentValues from the map and inserts one row; insertOrThrow raises SQLException on
     * failure rather than returning -1.
     */
    public void Insert(String tableName, Map<String, Object> values){
        SQLiteDatabase db = this.DataConnector.getWritableDatabase();
        ContentValues cv = new ContentValues();
        for(Map.Entry<String,Object> item : values.entrySet()) {
            String column = item.getKey();
            Object data = item.getValue();
            // Null values, and values of any type other than the six checked below, are left out,
            // so their columns get the table's default.
            if(data != null){
                // Each value matches at most one of the six checks, since none of these class
                // names contains another.
                String type = data.getClass().getName();
                if(type.contains("java.lang.String")) cv.put(column, data.toString());
                if(type.contains("java.lang.Boolean")) cv.put(column, (Boolean)data);
                if(type.contains("java.lang.Integer")) cv.put(column, (Integer)data);
                if(type.contains("java.lang.Long")) cv.put(column, (Long)data);
                if(type.contains("java.lang.Double")) cv.put(column, (Double)data);
                if(type.contains("java.lang.Float")) cv.put(column, (Float)data);
            }
        }
        db.insertOrThrow(tableName,null,cv);
    }
    /**
     * Sets the given columns on rows matching every where pair, with values filtered as in Insert;
     * a null where map updates every row of the table.
     */
    public void Update(String tableName, Map<String, Object> values, Map<String, String> where){
        SQLiteDatabase db = this.DataConnector.getWritableDatabase();
        ContentValues cv = new ContentValues();
        for(Map.Entry<String,Object> item : values.entrySet()){
            String column = item.getKey();
            Object data = item.getValue();
            if(data != null){
                String type = data.getClass().getName();
                if(type.contains("java.lang.String")) cv.put(column, data.toString());
                if(type.contains("java.lang.Boolean")) cv.put(column, (Boolean)data);
                if(type.contains("java.lang.Integer")) cv.put(column, (Integer)data);
                if(type.contains("java.lang.Long")) cv.put(column, (Long)data);
                if(type.contains("java.lang.Double")) cv.put(column, (Double)data);
                if(type.contains("java.lang.Float")) cv.put(column, (Float)data);
            }
        }
        if(where != null){
            String[] whereValues= new String[where.size()];
            int counter = 0;
            String whereClause = "";
            // Example: where {id=5, kind=a}, iterated in that order, gives the clause id=? and
            // kind=? with values ["5","a"]; the counter check adds " and " only between pairs, so
            // values and placeholders stay in the same order.
            for (Map.Entry<String, String> entry : where.entrySet()) {
                String column = entry.getKey();
                whereValues[counter] = entry.getValue();
                counter++;
                whereClause += column +"=?";
                if(counter < where.size()) whereClause +=  " and ";
            }
            db.update(tableName, cv, whereClause, whereValues);
        }
        else
        {
            db.update(tableName, cv, null, null);
        }
    }
    /**
     * Returns an open cursor over the chosen columns of rows matching every where pair, or of all
     * rows when where is null; closing it is left to the caller.
     */
    public Cursor Select(String tableName, String[] columns,Map<String, String> where){
        SQLiteDatabase db = this.DataConnector.getWritableDatabase();
        Cursor cursor;
        if(where != null){
            String[] whereValues= new String[where.size()];
            int counter = 0;
            String whereClause = "";
            for (Map.Entry<String, String> entry : where.entrySet()) {
                String column = entry.getKey();
                whereValues[counter] = entry.getValue();
                counter++;
                whereClause += column +"=?";
                if(counter < where.size()) whereClause +=  " and ";
            }
            cursor = db.query(tableName, columns, whereClause, whereValues, null, null, null);
        }
        else {
            cursor = db.query(tableName, columns, null, null, null, null, null);
        }
        return cursor;
    }
    /**
     * Same as the three-argument Select, but it passes distinct=true, so duplicate result rows
     * collapse, and sorts by orderBy, an ORDER BY body or null.
     */
    public Cursor Select(String tableName, String[] columns,Map<String, String> where, String orderBy){
        SQLiteDatabase db = this.DataConnector.getWritableDatabase();
        Cursor cursor;
        if(where != null){
            String[] whereValues= new String[where.size()];
            int counter = 0;
            String whereClause = "";
            for (Map.Entry<String, String> entry : where.entrySet()) {
                String column = entry.getKey();
                whereValues[counter] = entry.getValue();
                counter++;
                whereClause += column +"=?";
                if(counter < where.size()) whereClause +=  " and ";
            }
            cursor = db.query(true, tableName, columns, whereClause, whereValues, null, null, orderBy, null);
        }
        else {
            cursor = db.query(true, tableName, columns, null, null, null, null, orderBy, null);
        }
        return cursor;
    }
    /**
     * Wraps the single column name in an array and delegates to the array overload.
     */
    public Cursor Select(String tableName, String column,Map<String, String> where){
        return Select(tableName, new String[]{column}, where);
    }
    public Cursor Select(String tableName, String column,Map<String, String> where, String orderBy){
        return Select(tableName, new String[]{column},where, orderBy);
    }
    /**
     * Deletes rows matching every where pair; where must be non-null, because its size is read
     * before any check.
     */
    public void Delete(String tableName, Map<String, String> where){
        SQLiteDatabase db = this.DataConnector.getWritableDatabase();
        String[] whereValues= new String[where.size()];
        int counter = 0;
        String whereClause = "";
        for (Map.Entry<String, String> entry : where.entrySet()) {
            String column = entry.getKey();
            whereValues[counter] = entry.getValue();
            counter++;
            whereClause += column +"=?";
            if(counter < where.size()) whereClause +=  " and ";
        }
        db.delete(tableName, whereClause, whereValues);
    }
    /**
     * Removes every row with a DELETE statement built from the table name, leaving the table
     * itself in place.
     */
    public void Delete(String tableName) {
        SQLiteDatabase db = this.DataConnector.getWritableDatabase();
        db.execSQL("delete from " + tableName);
    }
}
