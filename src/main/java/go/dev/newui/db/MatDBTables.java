/*
 * Holds table names and CREATE TABLE statements for the app's local database, each schema paired
 * with an enum that lists its columns. Column names come from the enum constants via toString and
 * follow their declaration order, so renaming or reordering a constant changes the generated SQL
 * and the stored schema.
 */
package go.dev.newui.db;

public class MatDBTables {

    public static final String TAG_TABLE_COUNTRY = "countries";

    public enum FieldCountry {
        id, code , name
    }
    /**
     * For example, this builds "CREATE TABLE countries (id TINYINT PRIMARY KEY, code STRING, name
     * STRING )".
     */
    public static final String CREATE_TABLE_COUNTRY = "CREATE TABLE "+TAG_TABLE_COUNTRY+" ("
            +FieldCountry.id.toString()+" TINYINT PRIMARY KEY, "
            +FieldCountry.code.toString() +" STRING, "
            +FieldCountry.name.toString()+" STRING )";


    public static final String TAG_TABLE_COUNTRY_NETWORK = "countries_of_network";

    /**
     * Reuses FieldCountry, so this table has exactly the same columns as countries under a
     * different name.
     */
    public static final String CREATE_TABLE_COUNTRY_NETWORK = "CREATE TABLE "+TAG_TABLE_COUNTRY_NETWORK+" ("
            +FieldCountry.id.toString()+" TINYINT PRIMARY KEY, "
            +FieldCountry.code.toString() +" STRING, "
            +FieldCountry.name.toString()+" STRING )";


    public static final String TAG_TABLE_USER = "user";

    public enum FieldUser {
        id, user_id , nick_name , gender , token
    }
    /**
     * Builds id, user_id, nick_name, gender and token in enum order, with gender as TINYINT and
     * the others after id as STRING.
     */
    public static final String CREATE_TABLE_USER = "CREATE TABLE "+TAG_TABLE_USER+" ("
            +FieldUser.id.toString()+" TINYINT PRIMARY KEY, "
            +FieldUser.user_id.toString() +" STRING, "
            +FieldUser.nick_name.toString()+" STRING, "
            +FieldUser.gender.toString()+" TINYINT, "
            +FieldUser.token.toString()+" STRING )";



    public static final String TAG_TABLE_INTERESTS = "interests";

    public enum FieldInterest {
        id, name
    }
    public static final String CREATE_TABLE_INTERESTS = "CREATE TABLE "+TAG_TABLE_INTERESTS+" ("
            +FieldInterest.id.toString()+" TINYINT PRIMARY KEY, "
            +FieldInterest.name.toString() +" STRING )";


    public static final String TAG_TABLE_GIFTS = "gifts";

    public enum FieldGifts {
        id, name, price
    }
    /**
     * The gift price is stored as a STRING column rather than as a number.
     */
    public static final String CREATE_TABLE_GIFTS = "CREATE TABLE "+TAG_TABLE_GIFTS+" ("
            +FieldGifts.id.toString()+" TINYINT PRIMARY KEY, "
            +FieldGifts.name.toString() +" STRING, "
            +FieldGifts.price.toString() +" STRING )";

    public static final String TAG_TABLE_CANCELLATION_REASON = "cancellation_reason";

    public enum FieldCancellationReason {
        id, name
    }
    public static final String CREATE_TABLE_CANCELLATION_REASON = "CREATE TABLE "+TAG_TABLE_CANCELLATION_REASON+" ("
            +FieldCancellationReason.id.toString()+" TINYINT PRIMARY KEY, "
            +FieldCancellationReason.name.toString() +" STRING )";


    /**
     * Columns are an id, a url and a path, built from FieldPackageCache.
     */
    public static final String TAG_TABLE_PACKAGE_CACHE= "package_cache";
    public enum FieldPackageCache {
        id, url, path
    }
    public static final String CREATE_TABLE_PACKAGE_CACHE= "CREATE TABLE "+TAG_TABLE_PACKAGE_CACHE+" ("
            +FieldPackageCache.id.toString()+" TINYINT PRIMARY KEY, "
            +FieldPackageCache.url.toString() +" STRING, "
            +FieldPackageCache.path.toString() +" STRING )";

    public static final String TAG_TABLE_PURCHASE_LOGS= "purchase_logs";
    public enum FieldPurchaseLogs {
        id, purchase,signature,status
    }
    /**
     * The only table here whose id is declared INTEGER rather than TINYINT; status is a TINYINT
     * after the two text columns.
     */
    public static final String CREATE_TABLE_PURCHASE_LOGS= "CREATE TABLE "+TAG_TABLE_PURCHASE_LOGS+" ("
            +FieldPurchaseLogs.id.toString()+" INTEGER PRIMARY KEY, "
            +FieldPurchaseLogs.purchase.toString() +" STRING, "
            +FieldPurchaseLogs.signature.toString() +" STRING, "
            +FieldPurchaseLogs.status.toString()+" TINYINT )";

}
