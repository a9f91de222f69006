/*
 * Builds a tree describing database tables and columns: a parent object collects child entries in
 * its fields list through the put methods, and each child holds a name, a type and an optional
 * default stored as text.
 */
package renbedor.LiCore.sqlDB.database;

import renbedor.LiCore.LiField;

import java.util.ArrayList;
import java.util.List;

/**
 * LiDbObject is a representation of the different tables and column in the internal db
 */
public final class LiDbObject {
    String mFieldName;
    String mType;
    public List<LiDbObject> fields = new ArrayList<>();
    boolean mIsClassName = false;
    String mDefaultValue;

    public LiDbObject() {}

    public LiDbObject(String fieldName, String type) {
        this.mFieldName = fieldName;
        this.mType = type;
        // Only this constructor sets mIsClassName; the three-argument one leaves it false.
        this.mIsClassName = true;
    }

    public LiDbObject(String fieldName, String type, Object defaultValue) {
        this.mFieldName = fieldName;
        this.mType = type;

        if (defaultValue instanceof Integer) {
            this.mDefaultValue = String.valueOf((int) defaultValue);
        } else if (defaultValue instanceof Float) {
            this.mDefaultValue = String.valueOf((float) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            // Booleans become "1" or "0"; types not matched here, such as Double or null, leave
            // mDefaultValue null.
            this.mDefaultValue = (boolean) defaultValue ? String.valueOf(1) : String.valueOf(0);
        } else if (defaultValue instanceof String) {
            this.mDefaultValue = (String) defaultValue;
        } else if (defaultValue instanceof Long) {
            this.mDefaultValue = String.valueOf((long) defaultValue);
        }
    }

    public void put(String fieldName, String type) {
        // Each call also overwrites this object's own name, so it ends holding the last name put.
        this.mFieldName = fieldName;
        fields.add(new LiDbObject(fieldName, type));
    }

    public void put(LiField fieldName, String type, Object defaultValue) {
        fields.add(new LiDbObject(fieldName.toString(), type, defaultValue));
    }

    public void put(String fieldName, String type, Object defaultValue) {
        fields.add(new LiDbObject(fieldName, type, defaultValue));
    }
}
