package renbedor.LiCore.sqlDB.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.LiJson.LiJSONException;

public final class LiSQLiteHelper extends SQLiteOpenHelper {

    public static final String TAG = "LiSQLiteHelper";
    private static final String DATABASE_CREATE = "create table IF NOT EXISTS ";
    public static String TEXT = "text";
    public static String INTEGER = "integer";
    public static String REAL = "real";
    public static String DATE = "date";
    public static String BOOL = "bool";
    public static String FOREIGN_KEY = "foreignKey";
    private static final String DATABASE_NAME = "renbedor.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when the stored version is lower than this, so a new schema
     * date triggers the upgrade on existing installs; it must be at least 1.
     */
    private static final int DATABASE_VERSION = LiConfigInner.getSchemaDate();

    public LiSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            // An error fails the open, so the database is not recorded as created and the next
            // open builds it again.
            LiCoreDBBuilder.onCreate(database);
        } catch (LiJSONException e) {
            LiLogger.logError(LiSQLiteHelper.class.getSimpleName(), "Failed Building DB" + e.getMessage());
            throw new SQLiteException("Failed Building DB", e);
        }
        // Apply the inner schema changes right after creation as well
        if (LiCoreManager.didInnerSchemaChanged) {
            try {
                LiCoreDBBuilder.onUpgrade(database);
            } catch (LiJSONException e) {
                LiLogger.logError(TAG, "Failed updating database", e);
                throw new SQLiteException("Failed updating database", e);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            // The version numbers are ignored. A failure fails the open, so the new version is
            // not recorded and the upgrade runs again on the next open.
            LiCoreDBBuilder.onUpgrade(sqLiteDatabase);
        } catch (LiJSONException e) {
            LiLogger.logError(TAG, "Failed updating database", e);
            throw new SQLiteException("Failed updating database", e);
        }
    }
}
