/*
 * Creates and migrates the SQLite schema: three fixed bookkeeping tables, then one table per class
 * description (LiDbObject), which buildSchema turns into CREATE TABLE text. buildSchema walks a
 * description's fields in order and maps each declared type to column SQL. It then adds per-class
 * hash, last-update and active columns plus foreign-key clauses, records each link in
 * tbl_ForeignKey, and seeds a row whose key is 0. onUpgrade renames each existing table to a temp_
 * copy and rebuilds it from the current description. It then copies the shared columns across or,
 * when the column sets match, restores the old table.
 */
package renbedor.LiCore.sqlDB.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import renbedor.LiCore.AnAction;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.kit.IAP.IapAction.IapAction;

import com.renbedor.RenbedorManager.LiManager;
import com.renbedor.Promotion.Promotion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class LiCoreDBBuilder {


    /**
     * Because of IF NOT EXISTS, building a table that already exists leaves its columns unchanged;
     * only onUpgrade's rename lets a rebuild take effect.
     */
    private static final String DATABASE_CREATE = "create table IF NOT EXISTS ";
    /**
     * Ends in a comma and space like every other column fragment, so buildSchema can trim the last
     * two characters the same way for every table.
     */
    static final String autoIncrementKey = " integer primary key autoincrement, ";

    /**
     * Table names are kept without the prefix in TABLE; every SQL statement prepends it, giving
     * names such as tbl_DbGets.
     */
    public static String TABLE_GETS = "DbGets";
    public static String TABLE_ACTION = "Action";
    public static String TABLE_FOREIGN_KEY = "ForeignKey";

    /**
     * Derived from TABLE_GETS, so these evaluate to DbGetsID, DbGetsParameters and DbGetsClass.
     */
    public static String COL_GETS_ID = TABLE_GETS + "ID";
    public static String COL_GETS_PARAMS_ARRAY = TABLE_GETS + "Parameters";
    public static String COL_GETS_CLASS = TABLE_GETS + "Class";

    public static String COL_FK_ID = "FK_ID";
    public static String COL_FK_CHLIDCLASS = "FK_ChildClassName";
    public static String COL_FK_PARENT_CLASS = "FK_ParentClassName";
    public static String COL_FK_PARENT_FIELD = "FK_ParentFieldName";

    public static String COL_ID = "_id";
    public static String COL_PARAMS_ARRAY = "DbActionParameters";
    public static String COL_ACTION_ID = "DbActionID";
    public static String COL_KIND = "DbActionKind";
    public static String COL_CLASS_NAME = "DbActionClassName";
    public static String COL_LOCAL_ID = "DbActionLocalClassID";
    public static String COL_LOCAL_DATE = "DbActionLocalTime";
    public static String COL_IS_ONLINE = "DbActionIsOnline";
    public static String COL_REQUEST_ID = "DbActionRequestID";
    public static String COL_MD5 = "DbActionMD5";
    public static String COL_HASH = "DbActionHASH";
    public static String COL_REGULAR_ACTION = "DbActionIsRegular";
    public static String COL_FILE_PATH = "DbActionFilePath";
    public static String COL_FILE_NAME = "DbActionFileName";
    public static String TABLE_ANALYTICS = "AnalyticsAction";


    static String TABLE_PROFILE_SETTING = "ProfileSettings";
    /**
     * Column names carry the table name as prefix, e.g. ProfileSettingsID, which matches the
     * class-name-plus-ID key naming that onUpgrade relies on.
     */
    static String COL_PROFILE_ID = TABLE_PROFILE_SETTING + "ID";
    static String COL_PROFILE_NAME = TABLE_PROFILE_SETTING + "Name";
    static String COL_PROFILE_TYPE = TABLE_PROFILE_SETTING + "Type";
    static String COL_PROFILE_COUNT = TABLE_PROFILE_SETTING + "MinCount";
    static String COL_PROFILE_TOTAL = TABLE_PROFILE_SETTING + "MinTotal";
    static String COL_PROFILE_AVG = TABLE_PROFILE_SETTING + "MinAvg";
    static String COL_PROFILE_MAX = TABLE_PROFILE_SETTING + "MinMax";

    static String COL_PROFILE_PRIORITY = TABLE_PROFILE_SETTING + "Priority";
    static String COL_PROFILE_IS_COUNT = TABLE_PROFILE_SETTING + "EnableCount";
    static String COL_PROFILE_IS_TOTAL = TABLE_PROFILE_SETTING + "EnableTotal";
    static String COL_PROFILE_IS_AVG = TABLE_PROFILE_SETTING + "EnableAvg";
    static String COL_PROFILE_IS_MAX = TABLE_PROFILE_SETTING + "EnableMax";

    static String TABLE_LiSesseion = "LiSesseion";
    static String COL_LiSesseion_ID = TABLE_LiSesseion + "ID";
    static String COL_LiSesseion_DATE = TABLE_LiSesseion + "Day";
    static String COL_LiSesseion_USAGE_P = TABLE_LiSesseion + "UsageProfile";
    static String COL_LiSesseion_SPENDER_P = TABLE_LiSesseion + "SpenderProfile";
    static String COL_LiSesseion_Age = TABLE_LiSesseion + "Age";
    static String COL_LiSesseion_Gender = TABLE_LiSesseion + "Gender";
    static String COL_LiSesseion_Country = TABLE_LiSesseion + "Country";
    static String COL_LiSesseion_Count = TABLE_LiSesseion + "Count";
    static String COL_LiSesseion_TotalTime = TABLE_LiSesseion + "TotalTime";
    static String COL_LiSesseion_ExtraData = TABLE_LiSesseion + "ExtraData";
    static String COL_LiSesseion_Type = TABLE_LiSesseion + "Type";

    static String _ProfileDataSpendProfile = "ProfileDataSpendProfile";
    static String _ProfileDataUseProfile = "ProfileDataUseProfile";


    public static String _ProfileDataSpendCount = "ProfileDataSpendCount";
    public static String _ProfileDataSpendTotal = "ProfileDataSpendTotal";
    public static String _ProfileDataSpendAvg = "ProfileDataSpendAvg";
    public static String _ProfileDataSpendMax = "ProfileDataSpendMax";


    public static String _ProfileDataUseCount = "ProfileDataUseCount";
    public static String _ProfileDataUseTotal = "ProfileDataUseTotal";
    public static String _ProfileDataUseAvg = "ProfileDataUseAvg";
    public static String _ProfileDataUseMax = "ProfileDataUseMax";


    static String _ProfileDataSex = "ProfileDataSex";
    static String _ProfileDataCountry = "ProfileDataCountry";
    static String _ProfileDataAge = "ProfileDataAge";
    static String _ProfileDataLevel = "ProfileDataLevel";


    /**
     * Integer column appended by buildSchema only to the VirtualCurrency, VirtualGood, IapAction
     * and Promotion tables.
     */
    public static String COL_IAP_HASH = "HASH";


    /**
     * Suffixes added to a LOCATION field's name to form its coordinate column names.
     */
    public static String COL_Longitude = "Long";
    public static String COL_Latitude = "Lat";
    public static String COL_DISTANCE = "distance";


    /**
     * AC and LastUpdate are appended to the class name by buildSchema, e.g. PromotionAC and
     * PromotionLastUpdate; UT is used as is in tbl_Action and as DbGetsUT in tbl_DbGets.
     */
    public static String COL_IS_ACTIVE = "AC";
    public static String COL_LAST_UPDATE = "UT";
    public static String COL_LAST_UPDATE_Local = "LastUpdate";
    public static String COL_POS = "Pos";
    public static String _t = "_t";
    public static String CT = "CT";


    public static String COL_PayLoad = "PayLoad";
    public static String COL_PayLoadID = "PayLoadID";
    public static String COL_PayLoadAppStoreItem = "PayLoadAppStoreItem";
    public static String COL_PayLoadHASH = "PayLoadHash";
    public static String COL_PayLoadTime = "PayLoadTime";
    public static String COL_PayLoadVirtualCurrenctID = "PayLoadVirtualCurrencyID";


    /**
     * Prefix on every physical table name; class descriptions and the ForeignKey rows hold names
     * without it.
     */
    public static String TABLE = "tbl_";

    /**
     * Used only for the closing message of onUpgrade; the other log calls here pass their own
     * tags.
     */
    private static String Tag = LiCoreDBBuilder.class.getSimpleName();

    /**
     * Builds the full schema from the class descriptions that LiManager supplies, by the same
     * steps as the two-argument form.
     */
    static void onCreate(SQLiteDatabase database) throws LiJSONException {

        onCreate(database, LiManager.getDataBaseCreation());

    }


    /**
     * Builds the fixed bookkeeping tables, then one table per element of jArray, then the built-in
     * payload, action, profile-setting, IAP and promotion tables. Each element must be a
     * LiDbObject or the cast throws ClassCastException. The column lists that buildSchema returns
     * are not needed here; only onUpgrade compares them.
     */
    static void onCreate(SQLiteDatabase database, LiJSONArray jArray) throws LiJSONException {

        // tbl_DbGets has an autoincrement key; its other columns, including DbGetsUT, are text
        // with defaults.
        String sqlRequest = " (" + COL_GETS_ID + "  integer primary key autoincrement, " + COL_GETS_PARAMS_ARRAY + " text  not null default \"null\", " + COL_GETS_CLASS + " text not null default \"null\", " + TABLE_GETS + COL_LAST_UPDATE + " text not null default \"0\")";
        database.execSQL(DATABASE_CREATE + TABLE + TABLE_GETS + sqlRequest);

        // The parent-field column is UNIQUE, so each referencing column name maps to one link row
        // across all classes.
        sqlRequest = " (" + COL_FK_ID + "  integer primary key autoincrement, " + COL_FK_CHLIDCLASS + " text not null default \"null\", " + COL_FK_PARENT_CLASS + " text not null default \"0\"," + COL_FK_PARENT_FIELD + " text UNIQUE not null default \"0\")";
        database.execSQL(DATABASE_CREATE + TABLE + TABLE_FOREIGN_KEY + sqlRequest);


        // tbl_Action has a fixed column list and is not built through buildSchema, so it gets no
        // seed row and no AC or LastUpdate column.
        sqlRequest = " (" + COL_ACTION_ID + "  integer primary key autoincrement, " + COL_KIND + " integer not null default 0," + COL_LAST_UPDATE + " text not null default \"0\", " + COL_CLASS_NAME + " text not null default \"null\", " + COL_LOCAL_ID + " integer not null default 0, " + COL_PARAMS_ARRAY + " text not null default \"null\", " + COL_LOCAL_DATE + " text not null default \"0\", " + COL_IS_ONLINE + " integer not null default 0," + COL_MD5 + " integer not null default 0," +
                COL_HASH + " integer not null default 0," + COL_REGULAR_ACTION + " integer not null default 0," + COL_REQUEST_ID + " Text not null default '')";

        database.execSQL(DATABASE_CREATE + TABLE + TABLE_ACTION + sqlRequest);

        // Application classes are built before the built-in ones below, and each call also
        // registers that class's foreign keys.
        int size = jArray.length();
        for (int i = 0; i < size; i++) {
            buildSchema(database, (LiDbObject) jArray.get(i));
        }

        // The class and one of its columns are both named PayLoad, giving table tbl_PayLoad with a
        // PayLoad text column; PayLoadID autoincrements, so buildSchema seeds a row with id 0.
        LiDbObject jObject = new LiDbObject();
        jObject.put("LiClassName", COL_PayLoad);
        jObject.put(COL_PayLoadID, LiCoreDBmanager.PRIMARY_KEY_AUTO_INCREMENT);
        jObject.put(COL_PayLoadAppStoreItem, LiCoreDBmanager.TEXT, "");
        jObject.put(COL_PayLoad, LiCoreDBmanager.TEXT, "");
        jObject.put(COL_PayLoadTime, LiCoreDBmanager.DATE, 0);
        jObject.put(COL_PayLoadVirtualCurrenctID, LiCoreDBmanager.TEXT, "");
        jObject.put(COL_PayLoadHASH, LiCoreDBmanager.TEXT, "");


        // Profile settings use a text primary key, so the seed row stores key 0 in
        // ProfileSettingsID; the four Enable flags default to true.
        LiDbObject Settingobject = new LiDbObject();
        Settingobject.put("LiClassName", TABLE_PROFILE_SETTING);
        Settingobject.put(COL_PROFILE_ID, LiCoreDBmanager.PRIMARY_KEY, 0);
        Settingobject.put(COL_PROFILE_TYPE, LiCoreDBmanager.INTEGER, 0);
        Settingobject.put(COL_PROFILE_COUNT, LiCoreDBmanager.REAL, 0F);
        Settingobject.put(COL_PROFILE_TOTAL, LiCoreDBmanager.REAL, 0F);
        Settingobject.put(COL_PROFILE_AVG, LiCoreDBmanager.REAL, 0F);
        Settingobject.put(COL_PROFILE_MAX, LiCoreDBmanager.REAL, 0F);
        Settingobject.put(COL_PROFILE_PRIORITY, LiCoreDBmanager.INTEGER, 0);
        Settingobject.put(COL_PROFILE_IS_COUNT, LiCoreDBmanager.BOOL, true);
        Settingobject.put(COL_PROFILE_IS_TOTAL, LiCoreDBmanager.BOOL, true);
        Settingobject.put(COL_PROFILE_IS_AVG, LiCoreDBmanager.BOOL, true);
        Settingobject.put(COL_PROFILE_IS_MAX, LiCoreDBmanager.BOOL, true);
        Settingobject.put(COL_HASH, LiCoreDBmanager.TEXT, "");

        buildSchema(database, jObject);

        buildSchema(database, AnAction.createDB());
        buildSchema(database, Settingobject);
        buildSchema(database, IapAction.createDB());
        buildSchema(database, Promotion.createDB());


    }

    /**
     * Turns one class description into CREATE TABLE IF NOT EXISTS and returns the declared column
     * names in declaration order, with the per-class extras at the end. The LiClassName entry must
     * exist, since the class name is dereferenced after the loop. It must also come before any
     * foreign-key field, or that link records a null child class.
     */
    private static List<String> buildSchema(SQLiteDatabase database, LiDbObject jObject) throws LiJSONException {

        List<String> list = new ArrayList<>();
        String mClass = null;
        List<ForeignKey> foreignList = new ArrayList<>();
        StringBuilder str = new StringBuilder("(");
        LiDbObject field;
        String PrimaryKey = null;
        String FieldName;
        String fieldType;
        String fieldDefaultValue;

        ForeignKey foreignKey;
        String FKfield;
        Iterator<LiDbObject> iter = jObject.fields.iterator();

        // Branch order matters: types are matched by case-sensitive prefix, except the two key
        // types, which must match whole ignoring case, so a type is handled by the first branch
        // whose test passes.
        while (iter.hasNext()) {
            field = iter.next();

            FieldName = field.mFieldName;
            fieldType = field.mType;
            fieldDefaultValue = field.mDefaultValue;

            // For this entry the class name is held in the type slot, not in the default value.
            if (FieldName.equalsIgnoreCase("LiClassName")) {
                mClass = fieldType;
            } else if (fieldType.startsWith(LiCoreDBmanager.FOREIGN_KEY)) {
                // A foreign-key type names its parent after the prefix and an underscore, e.g. the
                // FOREIGN_KEY value followed by _Player gives parent class Player; the column
                // itself is plain text.
                FKfield = fieldType.replace(LiCoreDBmanager.FOREIGN_KEY + "_", "");
                // Argument order is child class, parent class, then this class's referencing
                // column.
                foreignKey = new ForeignKey(mClass, FKfield, FieldName);
                foreignList.add(foreignKey);
                str.append(FieldName + " text not null default '" + fieldDefaultValue + "', ");
                list.add(FieldName);
            } else if (fieldType.equalsIgnoreCase(LiCoreDBmanager.PRIMARY_KEY)) {
                PrimaryKey = FieldName;
                list.add(FieldName);
                str.append(FieldName + " text UNIQUE primary key" + ", ");
            } else if (fieldType.equalsIgnoreCase(LiCoreDBmanager.PRIMARY_KEY_AUTO_INCREMENT)) {
                // Also recorded as PrimaryKey so a seed row is inserted once the table exists.
                PrimaryKey = FieldName;
                list.add(FieldName);
                str.append(FieldName + autoIncrementKey);


            } else if (fieldType.startsWith(LiCoreDBmanager.BOOL)) {

                // The default value goes into the SQL as is, without quotes.
                str.append(FieldName + " BOOLEAN not null default " + fieldDefaultValue + ", ");
                list.add(FieldName);

            } else if (fieldType.startsWith(LiCoreDBmanager.LOCATION)) {

                // One location field yields seven columns. For field "Home": HomeLong, HomeLat,
                // HomeLongCOS, HomeLatCOS, HomeLongSIN, HomeLatSIN, and Home as text. All seven
                // are returned, so upgrades compare and copy the derived columns too.
                str.append(FieldName + COL_Longitude + " " + getFieldType(fieldType) + ", ");
                // This column and the other coordinate columns get only a type from getFieldType,
                // with no NOT NULL or default, so they accept nulls. The type is REAL only if the
                // field type equals LOCATION ignoring case; otherwise it is TEXT.
                str.append(FieldName + COL_Latitude + " " + getFieldType(fieldType) + ", ");
                str.append(FieldName + COL_Longitude + "COS " + getFieldType(fieldType) + ", ");
                str.append(FieldName + COL_Latitude + "COS " + getFieldType(fieldType) + ", ");
                str.append(FieldName + COL_Longitude + "SIN " + getFieldType(fieldType) + ", ");
                str.append(FieldName + COL_Latitude + "SIN " + getFieldType(fieldType) + ", ");
                // The field's own column keeps the text form with the declared default.
                str.append(FieldName + " text not null default '" + fieldDefaultValue + "', ");
                list.add(FieldName);
                list.addAll(Arrays.asList(FieldName + COL_Longitude, FieldName + COL_Latitude, FieldName + COL_Longitude + "COS",
                        FieldName + COL_Latitude + "COS", FieldName + COL_Longitude + "SIN", FieldName + COL_Latitude + "SIN"));


            } else if (fieldType.startsWith(LiCoreDBmanager.TEXT)) {

                // Text and foreign-key defaults are single-quoted; integer, date, real and boolean
                // defaults are not.
                str.append(FieldName + " text not null default '" + fieldDefaultValue + "', ");
                list.add(FieldName);

            } else if (fieldType.startsWith(LiCoreDBmanager.INTEGER)) {

                str.append(FieldName + " integer not null default " + fieldDefaultValue + ", ");
                list.add(FieldName);

            } else if (fieldType.startsWith(LiCoreDBmanager.DATE)) {

                // DATE and REAL columns use the constant's own value as the SQL type name.
                str.append(FieldName + " " + LiCoreDBmanager.DATE + " not null default " + fieldDefaultValue + ", ");
                list.add(FieldName);

            } else if (fieldType.startsWith(LiCoreDBmanager.REAL)) {

                str.append(FieldName + " " + LiCoreDBmanager.REAL + " not null default " + fieldDefaultValue + ", ");
                list.add(FieldName);

            } else {

                // Reached for types that start with none of the constants in exact case.
                // getFieldType and getDefaultValue compare ignoring case, so a type differing from
                // INTEGER only in letter case still yields an integer column with default
                // -2147483648. Anything unrecognised becomes text with an empty-string default.
                if (FieldName.equalsIgnoreCase("VirtualGoodUserInventory")) {

                    // This column is always an integer defaulting to 0, whatever its declared
                    // type.
                    str.append(FieldName + " " + LiCoreDBmanager.INTEGER + " not null default " + 0 + ", ");
                } else {
                    str.append(FieldName + " " + getFieldType(fieldType) + " not null default " + getDefaultValue(fieldType) + ", ");
                }

                list.add(FieldName);
            }

        }

        // Class names are compared ignoring case, so e.g. promotion also gets the HASH column.
        if (mClass.equalsIgnoreCase("VirtualCurrency") || mClass.equalsIgnoreCase("VirtualGood") || mClass.equalsIgnoreCase("IapAction") || mClass.equalsIgnoreCase("Promotion")) {
            list.add(COL_IAP_HASH);
            str.append(COL_IAP_HASH + " integer not null default 0, ");

        }

        // Skipped when the description already declares this column, e.g. PromotionLastUpdate, so
        // it is never declared twice.
        if (!list.contains(mClass + COL_LAST_UPDATE_Local)) {
            str.append(mClass + COL_LAST_UPDATE_Local + " DATETIME not null default 0, ");
            list.add(mClass + COL_LAST_UPDATE_Local);
        }

        // Rows default to active (1); the seed row below is written with 0.
        str.append(mClass + COL_IS_ACTIVE + " integer not null default 1, ");
        list.add(mClass + COL_IS_ACTIVE);

        // Foreign-key clauses follow all column definitions, as SQLite requires table constraints
        // last. Each references tbl_<parent>(<parent>ID), so the parent's key column must use that
        // name.
        if (!foreignList.isEmpty()) {
            for (ForeignKey fk : foreignList) {
                str.append("FOREIGN KEY (" + fk.parentColumnName + ") REFERENCES " + TABLE + fk.parentClass + "(" + fk.parentClass + "ID), ");
                // The link is registered on every buildSchema call, whether or not the CREATE
                // below makes a new table.
                insertItemToFK(fk, database);
            }
        }
        // Every fragment ends in a comma and space, and the active column is always present, so
        // cutting the last two characters and closing the parenthesis leaves a well-formed list,
        // e.g. "..., PromotionAC integer not null default 1, " ends as "... default 1)".
        String mTable = str.substring(0, str.length() - 2) + ")";


        database.execSQL(DATABASE_CREATE + TABLE + mClass + mTable);
        ContentValues contentValues = new ContentValues();

        contentValues.put(mClass + COL_IS_ACTIVE, 0);
        // Seeds one row with key 0 and AC 0. SQLiteDatabase.insert returns -1 instead of throwing
        // on a key conflict, so repeated builds keep a single seed row; tables without a key get
        // none.
        if (PrimaryKey != null) {
            contentValues.put(PrimaryKey, 0);
            database.insert(TABLE + mClass, null, contentValues);
        }

        return list;
    }

    /**
     * Uses replace, so when the UNIQUE parent-field name is already present, its row is replaced
     * rather than duplicated.
     */
    private static void insertItemToFK(ForeignKey fk, SQLiteDatabase database) {

        ContentValues values = new ContentValues();

        values.put(COL_FK_CHLIDCLASS, fk.Childclass);
        values.put(COL_FK_PARENT_CLASS, fk.parentClass);
        values.put(COL_FK_PARENT_FIELD, fk.parentColumnName);
        database.replace(TABLE + TABLE_FOREIGN_KEY, null, values);

    }

    /**
     * Migrates each class from LiManager.getDataBaseCreation() plus IapAction; the other tables
     * made in onCreate are not touched. Synchronized on the class, so two upgrades never
     * interleave their rename, rebuild and copy steps.
     */
    static synchronized void onUpgrade(SQLiteDatabase database) throws LiJSONException {

        Log.w(LiCoreDBBuilder.class.getName(), "onUpgrade DB");
        LiJSONArray jDBObjects = LiManager.getDataBaseCreation();

        jDBObjects.put(IapAction.createDB());


        List<String> tables = new ArrayList<>();


        int size = jDBObjects.length();
        for (int i = 0; i < size; i++) {
            LiDbObject dbObject = (LiDbObject) jDBObjects.get(i);
            // Relies on LiClassName being the first field of every description, with the class
            // name in its type slot.
            String ClassName = dbObject.fields.get(0).mType;
            tables.add(ClassName);
            // A null result means the table could not be queried, so it is created fresh.
            List<String> oldColumns = GetColumns(database, TABLE + ClassName);

            if (oldColumns == null) {

                buildSchema(database, dbObject);
            } else {

                // A failed rename is logged and the class is left as it is, since the steps below
                // would drop or refill the live table.
                try {
                    database.execSQL("ALTER table " + TABLE + ClassName + " RENAME TO 'temp_" + TABLE + ClassName + "'");
                } catch (Exception e) {
                    Log.w("onUpgrade", "Exception during alter" + e.getMessage());
                    continue;
                }
                // With the old table moved aside, the IF NOT EXISTS create now makes a fresh table
                // from the current description, including its seed row with key 0.
                List<String> fieldList = buildSchema(database, dbObject);

                // Columns are compared as sets, so order is ignored.
                if (!compareColumns(oldColumns, fieldList)) {

                    // Removes the old seed row (key 0, with the key column taken to be the class
                    // name plus ID) so the copy below does not clash with the fresh seed row.
                    final String[] whereArgs = {"0"};

                    database.delete("temp_" + TABLE + ClassName,
                            ClassName + "ID=?",
                            whereArgs);

                    // Keeps only columns present in both versions, in old order. For example, old
                    // A,B,C and new A,C,D copy A and C; D takes its default, and B's data goes
                    // with the dropped temp table.
                    oldColumns.retainAll(fieldList);

                    String cols = join(oldColumns, ",");
                    String sql = String.format(
                            "INSERT INTO %s (%s) SELECT %s from temp_%s",
                            TABLE + ClassName, cols, cols, TABLE + ClassName);
                    database.execSQL(sql);

                    database.execSQL("DROP table 'temp_" + TABLE + ClassName + "'");

                } else {

                    // With the same columns, the new empty table is dropped and the old one
                    // renamed back, keeping its data and exact column definitions.
                    database.execSQL("DROP table '" + TABLE + ClassName + "'");
                    database.execSQL("ALTER table temp_" + TABLE + ClassName + " RENAME TO '" + TABLE + ClassName + "'");
                }


            }

        }
        // Cleared once every class has been processed, including any skipped by a failed rename.
        LiCoreManager.didInnerSchemaChanged = false;
        LiLogger.logInfo(Tag, "Finished Update Schema Operation");
    }

    /**
     * Set equality through mutual containsAll: [a,b] equals [b,a], and repeated names are not
     * counted.
     */
    private static boolean compareColumns(List<String> oldList, List<String> newList) {

        return oldList.containsAll(newList) && newList.containsAll(oldList);
    }

    /**
     * Puts the delimiter only between items, e.g. [A,C] with "," gives "A,C"; an empty list gives
     * an empty string.
     */
    private static String join(List<String> list, String delim) {
        StringBuilder buf = new StringBuilder();
        int num = list.size();
        for (int i = 0; i < num; i++) {
            if (i != 0)
                buf.append(delim);
            buf.append(list.get(i));
        }
        return buf.toString();

    }


    /**
     * Reads column names from the cursor's metadata, which is available even when the table has no
     * rows; limit 1 keeps the query small. Any exception, such as a missing table, is logged and
     * yields null.
     */
    private static List<String> GetColumns(SQLiteDatabase db, String tableName) {
        List<String> ar = null;
        Cursor c = null;
        try {
            c = db.rawQuery("select * from " + tableName + " limit 1", null);
            if (c != null) {
                ar = new ArrayList<>(Arrays.asList(c.getColumnNames()));

            }
        } catch (Exception e) {
            Log.v(tableName, e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return ar;
    }

    /**
     * BOOL maps to INTEGER and LOCATION (its coordinate columns) to REAL. FOREIGN_KEY and unknown
     * types map to TEXT.
     */
    private static String getFieldType(String fieldType) {

        String tempType;

        // Comparisons ignore case but need a whole match, so a type with any suffix falls through
        // to TEXT.
        if (fieldType.equalsIgnoreCase(LiCoreDBmanager.INTEGER)) {

            tempType = LiCoreDBmanager.INTEGER;
        } else if (fieldType.equalsIgnoreCase(LiCoreDBmanager.TEXT)) {

            tempType = LiCoreDBmanager.TEXT;
        } else if (fieldType.equalsIgnoreCase(LiCoreDBmanager.BOOL)) {

            tempType = LiCoreDBmanager.INTEGER;
        } else if ((fieldType.equalsIgnoreCase(LiCoreDBmanager.REAL)) || (fieldType.equalsIgnoreCase(LiCoreDBmanager.REAL))) {

            tempType = LiCoreDBmanager.REAL;
        } else if (fieldType.equalsIgnoreCase(LiCoreDBmanager.DATE)) {

            tempType = LiCoreDBmanager.DATE;
        } else if (fieldType.equalsIgnoreCase(LiCoreDBmanager.FOREIGN_KEY)) {

            tempType = LiCoreDBmanager.TEXT;
        } else if (fieldType.equalsIgnoreCase(LiCoreDBmanager.LOCATION)) {

            tempType = LiCoreDBmanager.REAL;
        } else {

            tempType = LiCoreDBmanager.TEXT;
        }


        return tempType;
    }

    /**
     * Fallback defaults, used only for fields that buildSchema cannot classify by prefix. They are
     * SQL literal text; the two text cases return a pair of double quotes.
     */
    private static String getDefaultValue(String fieldType) {

        String defaultValue;

        if (fieldType.equalsIgnoreCase(LiCoreDBmanager.INTEGER)) {

            // The integer default is the text -2147483648.
            defaultValue = String.valueOf(Integer.MIN_VALUE);
        } else if (fieldType.equalsIgnoreCase(LiCoreDBmanager.TEXT)) {

            defaultValue = "\"\"";
        } else if ((fieldType.equalsIgnoreCase(LiCoreDBmanager.REAL))) {

            // The same value cast to float, so the text is its float form in scientific notation.
            defaultValue = String.valueOf((float) Integer.MIN_VALUE);
        } else if (fieldType.equalsIgnoreCase(LiCoreDBmanager.DATE)) {

            defaultValue = String.valueOf(-2208951648000L);
        } else if (fieldType.equalsIgnoreCase(LiCoreDBmanager.BOOL)) {

            // BOOL falls back to -1 here, while getFieldType stores it as an INTEGER column.
            defaultValue = "-1";

        } else {

            defaultValue = "\"\"";
        }


        return defaultValue;
    }
}
