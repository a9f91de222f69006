/*
 * Wraps Android SharedPreferences with typed put and get helpers that keep one preferences file
 * signed. The file is signed only when its name matches LiRequestConst.getPrefsName(), ignoring
 * case. Every typed write commits and then calls signSharedPref. Every typed read first calls
 * verifySignSharedPref. If the signature check fails, the read returns a fallback value instead of
 * the stored one. Shorter overloads fill in that default file name and LiCore.mContext.
 * LiCore.mContext must therefore be set before any call other than getMapValueFromSharedPref. The
 * write methods, verification and key removal are synchronized on the same instance, so they do
 * not interleave.
 */
package renbedor.LiCore;

import android.content.Context;
import android.content.SharedPreferences;

import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handle communications with shared preferences
 *
 */
public class LiSharedPrefrences {

    /**
     * put String value into shared preferences
     * **/
    public final void putStringValueToSharedPref(String key, String value) {

        // With no file name given, the value goes to the default file, which is the one that gets
        // signed.
        this.putStringValueToSharedPref(key, value, LiRequestConst.getPrefsName());
    }

    /**
     * put String value into shared preferences
     * **/
    public final void putStringValueToSharedPref(String key, String value, String prefSharedFile) {
        this.putStringValueToSharedPref(key, value, prefSharedFile, LiCore.mContext);
    }

    /**
     * put String value into shared preferences
     * **/
    public final synchronized void putStringValueToSharedPref(String key, String value, String prefSharedFile, Context mContext) {

        // Mode 0 is Context.MODE_PRIVATE. The value is committed before signing so that
        // signSharedPref's getAll already sees it. Signing first would store a digest of the old
        // values, and the next verified read would reset the file.
        SharedPreferences settings = mContext.getSharedPreferences(prefSharedFile, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
        // This is the only typed write that signs through the context it was given; the others
        // sign through LiCore.mContext.
        this.signSharedPref(prefSharedFile, mContext);
    }

    /**
     * put int value into shared preferences
     * **/
    public final void putIntValueToSharedPref(String key, int value) {
        this.putIntValueToSharedPref(key, value, LiRequestConst.getPrefsName());
    }

    /**
     * put int value into shared preferences
     * **/
    public final synchronized void putIntValueToSharedPref(String key, int value, String prefSharedFile) {

        SharedPreferences settings = LiCore.mContext.getSharedPreferences(prefSharedFile, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
        this.signSharedPref(prefSharedFile);
    }

    /**
     * put bool value into shared preferences
     * **/
    public final void putBoolValueToSharedPref(String key, Boolean value) {
        putBoolValueToSharedPref(key, value, LiRequestConst.getPrefsName());
    }

    /**
     * put bool value into shared preferences
     * **/
    public final synchronized void putBoolValueToSharedPref(String key, Boolean value, String prefSharedFile) {

        SharedPreferences settings = LiCore.mContext.getSharedPreferences(prefSharedFile, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
        this.signSharedPref(prefSharedFile);
    }

    /**
     * put double value into shared preferences
     * **/
    public final void putDoubleValueToSharedPref(String key, double value) {
        putDoubleValueToSharedPref(key, value, LiRequestConst.getPrefsName());
    }

    /**
     * put double value into shared preferences
     * **/
    public final synchronized void putDoubleValueToSharedPref(String key, double value, String prefSharedFile) {

        SharedPreferences settings = LiCore.mContext.getSharedPreferences(prefSharedFile, 0);
        SharedPreferences.Editor editor = settings.edit();
        // A double is stored as text, so 2.5 becomes "2.5". Read it back only with
        // getDoubleValueFromSharedPref, not with a float getter.
        editor.putString(key, String.valueOf(value));
        editor.commit();
        this.signSharedPref(prefSharedFile);
    }

    /**
     * put float value into shared preferences
     * **/
    public final void putFloatValueToSharedPref(String key, float value) {
        this.putFloatValueToSharedPref(key, value, LiRequestConst.getPrefsName());
    }

    public final void putFloatValueToSharedPref(String key, float value, String prefSharedFile) {
        this.putFloatValueToSharedPref(key, value, prefSharedFile, LiCore.mContext);
    }

    /**
     * put float value into shared preferences
     * **/
    public final synchronized void putFloatValueToSharedPref(String key, float value, String prefSharedFile, Context mContext) {

        SharedPreferences settings = mContext.getSharedPreferences(prefSharedFile, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value);
        editor.commit();
        // The mContext argument is used for the write, but signing goes through LiCore.mContext.
        this.signSharedPref(prefSharedFile);
    }

    /**
     * put long value into shared preferences
     * **/
    public final void putLongValueToSharedPref(String key, long value) {
        this.putLongValueToSharedPref(key, value, LiRequestConst.getPrefsName());
    }

    public final void putLongValueToSharedPref(String key, long value, String prefSharedFile) {
        this.putLongValueToSharedPref(key, value, prefSharedFile, LiCore.mContext);
    }

    /**
     * put long value into shared preferences
     * **/
    public final synchronized void putLongValueToSharedPref(String key, long value, String prefSharedFile, Context mContext) {

        SharedPreferences settings = mContext.getSharedPreferences(prefSharedFile, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
        this.signSharedPref(prefSharedFile);
    }

    /**
     * get Float value from shared preferences
     * **/
    public final Float getFloatValueFromSharedPref(String key) {
        return getFloatValueFromSharedPref(key, LiRequestConst.getPrefsName());
    }

    /**
     * get Float value from shared preferences
     * **/
    public final Float getFloatValueFromSharedPref(String key, String prefSharedFile) {
        SharedPreferences settings = LiCore.mContext.getSharedPreferences(prefSharedFile, 0);

        // Returns null when verification fails and 0.0f when the key is absent, so callers must
        // handle null before unboxing.
        return (verifySignSharedPref(prefSharedFile) ? settings.getFloat(key, 0.0f) : null);
    }

    /**
     * get String value from shared preferences
     * **/
    public final String getStringValueFromSharedPref(String key) {
        return getStringValueFromSharedPref(key, LiRequestConst.getPrefsName());
    }

    public final String getStringValueFromSharedPref(String key, String prefSharedFile) {
        return this.getStringValueFromSharedPref(key, prefSharedFile, LiCore.mContext);
    }

    /**
     * get String value from shared preferences
     * **/
    public final String getStringValueFromSharedPref(String key, String prefSharedFile, Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(prefSharedFile, 0);

        // Returns null both when the key is absent and when verification fails.
        return (verifySignSharedPref(prefSharedFile) ? settings.getString(key, null) : null);
    }

    /**
     * get Double value from shared preferences
     * **/
    public final double getDoubleValueFromSharedPref(String key) {
        return getDoubleValueFromSharedPref(key, LiRequestConst.getPrefsName());
    }

    /**
     * get Double value from shared preferences
     * **/
    public final double getDoubleValueFromSharedPref(String key, String prefSharedFile) {
        return this.getDoubleValueFromSharedPref(key, prefSharedFile, LiCore.mContext);
    }

    /**
     * get Double value from shared preferences
     * **/
    public final double getDoubleValueFromSharedPref(String key, String prefSharedFile, Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(prefSharedFile, 0);
        // The "-1" fallback means both a missing key and a failed verification yield -1.0. A
        // stored string that is not numeric makes Double.valueOf throw NumberFormatException.
        String value = "-1";
        if (verifySignSharedPref(prefSharedFile)) {
            value = settings.getString(key, "-1");
        }
        return Double.valueOf(value);
    }

    /**
     * get Int value from shared preferences
     * **/
    public final int getIntValueFromSharedPref(String key) {
        return this.getIntValueFromSharedPref(key, LiRequestConst.getPrefsName());
    }

    /**
     * get Int value from shared preferences
     * **/
    public final int getIntValueFromSharedPref(String key, String prefFileName) {
        SharedPreferences settings = LiCore.mContext.getSharedPreferences(prefFileName, 0);

        // Returns -1 both for a missing key and for a failed verification, so callers cannot tell
        // the two apart.
        return (verifySignSharedPref(prefFileName) ? settings.getInt(key, -1) : -1);
    }

    /**
     * get bool value from shared preferences
     * **/
    public final boolean getBoolValueFromSharedPref(String key) {
        return getBoolValueFromSharedPref(key, LiRequestConst.getPrefsName());
    }

    /**
     * get Bool value from shared preferences
     * **/
    public final boolean getBoolValueFromSharedPref(String key, String prefFileName) {
        SharedPreferences settings = LiCore.mContext.getSharedPreferences(prefFileName, 0);

        // Returns false when the key is absent or verification fails.
        return (verifySignSharedPref(prefFileName) ? settings.getBoolean(key, false) : false);
    }

    /**
     * get Long value from shared preferences
     * **/
    public final Long getLongValueFromSharedPref(String key) {
        return getLongValueFromSharedPref(key, LiRequestConst.getPrefsName());
    }

    /**
     * get Long value from shared preferences
     * **/
    public final Long getLongValueFromSharedPref(String key, String prefFileName) {
        return this.getLongValueFromSharedPref(key, prefFileName, LiCore.mContext);
    }

    /**
     * get Long value from shared preferences
     * **/
    public final Long getLongValueFromSharedPref(String key, String prefFileName, Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(prefFileName, 0);

        // Returns 0 when the key is absent or verification fails, never null.
        return (verifySignSharedPref(prefFileName) ? settings.getLong(key, 0) : 0L);
    }

    /**
     * get all values from shared preferences
     * **/
    public final Map<String, ?> getMapValueFromSharedPref(String prefFileName) {
        // No verification is done here, and the result includes the HASH and MD5 entries. Returns
        // null only when no context is set.
        if (LiCore.mContext == null) {
            return null;
        } else {
            SharedPreferences settings = LiCore.mContext.getSharedPreferences(prefFileName, 0);

            return settings.getAll();
        }
    }

    /**
     * Remove everything in Shared Preferences file
     * @param PrefName - The Shared Preferences file name
     */
    public final void clearValueToSharedPref(String PrefName) {
        // Unlike the put methods, this does not re-sign the file. For the signed file, the next
        // verified read finds no stored HASH or MD5, resets the file and returns its fallback.
        SharedPreferences settings = LiCore.mContext.getSharedPreferences(PrefName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Put Json inside shared preferences
     * @param jObject - Json object
     */
    public final void putMapValueToSharedPref(LiJSONObject jObject) {
        this.putMapValueToSharedPref(jObject, LiRequestConst.getPrefsName());
    }

    public final synchronized void putMapValueToSharedPref(LiJSONObject jObject, String prefFileName) {
        SharedPreferences settings = LiCore.mContext.getSharedPreferences(prefFileName, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Each top-level key is written with the editor method that matches its runtime type.
        // Values of any other type, such as arrays, are skipped without notice.
        Iterator<?> iter = jObject.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            try {
                Object value = jObject.get(key);

                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Double) {
                    // A Double is narrowed to a float through its text form, so 0.1 becomes "0.1"
                    // and then 0.1f, with lost precision. It must be read back with
                    // getFloatValueFromSharedPref.
                    editor.putFloat(key, Float.parseFloat(String.valueOf((Double) value)));
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof LiJSONObject) {
                    // A nested object is stored as its JSON text.
                    editor.putString(key, ((LiJSONObject) value).toString());
                }
            } catch (LiJSONException e) {
                // A failing key is only logged, and the loop goes on with the remaining keys.
                e.printStackTrace();
            }
        }
        // All keys land in one commit, and the file is signed once afterwards.
        editor.commit();
        if (LiRequestConst.getPrefsName().equalsIgnoreCase(prefFileName)) {
            this.signSharedPref(prefFileName);
        }
    }

    private final void signSharedPref(String prefFile) {
        signSharedPref(prefFile, LiCore.mContext);
    }

    private final void signSharedPref(String prefFile, Context mContext) {
        SharedPreferences settings = mContext.getSharedPreferences(prefFile, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Only the default file gets HASH and MD5 entries; for any other file this method writes
        // nothing.
        if (LiRequestConst.getPrefsName().equalsIgnoreCase(prefFile)) {
            try {

                // Create map with all of the important shared preferences in
                // order to sign it
                Map<String, ?> map = settings.getAll();
                map.remove("HASH");
                map.remove("MD5");
                ValueComparer valueComparator = new ValueComparer(map);
                // Six fields are concatenated in a fixed order, and a missing one adds "". This
                // order and these fields must match verifySignSharedPref exactly, or every read
                // would fail verification. The values are cast straight to String, Boolean or
                // Integer, so these keys must be stored with those types.
                String[] real_val = new String[6];
                Boolean bool = ((Boolean) map.get(LiRequestConst.getSpDeviceDidRegistered()));
                real_val[0] = ((String) map.get(LiRequestConst.getSpUniqueDeviceId()) == null ? "" : (String) map.get(LiRequestConst.getSpUniqueDeviceId()));
                real_val[1] = (bool == null ? "" : String.valueOf(bool));
                Integer balanceMain = ((Integer) map.get(LiRequestConst.getSpUserMainCurrency()));
                real_val[2] = (balanceMain == null ? "" : String.valueOf(balanceMain));
                Integer balanceSecondary = ((Integer) map.get(LiRequestConst.getSpUserSecondryCurrency()));
                real_val[3] = (balanceSecondary == null ? "" : String.valueOf(balanceSecondary));
                real_val[4] = ((String) map.get(LiRequestConst.getSpRenbedorUserId()) == null ? "" : (String) map.get(LiRequestConst.getSpRenbedorUserId()));
                real_val[5] = ((String) map.get(LiRequestConst.getSpRenbedorUserName()) == null ? "" : (String) map.get(LiRequestConst.getSpRenbedorUserName()));
                // For example, device id "abc", registered true, main 10, secondary 0, user id "7"
                // and name "bo" give "abctrue1007bo".
                String tomd5 = real_val[0] + real_val[1] + real_val[2] + real_val[3] + real_val[4] + real_val[5];

                String md5 = LiCryptography.MD5(tomd5);

                // The SHA-1 digest is taken over the MD5 text, not the raw values. Both digests
                // are stored and both are checked on read.
                String hash = LiCryptography.HashSHA1(md5);
                editor.putString("HASH", hash);
                editor.putString("MD5", md5);
                editor.commit();
            } catch (NoSuchAlgorithmException e) {
                // On a digest failure the error is only printed and the old digests stay in place,
                // so a later verified read may reset the file.
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (LiErrorHandler e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recomputes the digest of the signed file and compares it with the stored HASH and MD5. It
     * always reads through LiCore.mContext, whatever context the calling getter was given. Returns
     * true for files that are not signed. On a mismatch it clears the file, writes digests derived
     * from "{}" and returns false.
     */
    @SuppressWarnings("unchecked")
    protected final synchronized boolean verifySignSharedPref(String prefFile) {
        SharedPreferences settings = LiCore.mContext.getSharedPreferences(prefFile, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Files other than the default one are never signed, so they always count as valid.
        if (!LiRequestConst.getPrefsName().equalsIgnoreCase(prefFile)) {
            return true;
        }
        try {

            Map<String, ?> map = settings.getAll();
            // remove returns the stored digests while also keeping them out of the map used for
            // the recomputation.
            String Storedhash = (String) map.remove("HASH");
            String Storedmd5 = (String) map.remove("MD5");
            String[] real_val = new String[6];
            Boolean bool = ((Boolean) map.get(LiRequestConst.getSpDeviceDidRegistered()));
            real_val[0] = ((String) map.get(LiRequestConst.getSpUniqueDeviceId()) == null ? "" : (String) map.get(LiRequestConst.getSpUniqueDeviceId()));
            real_val[1] = (bool == null ? "" : String.valueOf(bool));
            Integer balanceMain = ((Integer) map.get(LiRequestConst.getSpUserMainCurrency()));
            real_val[2] = (balanceMain == null ? "" : String.valueOf(balanceMain));
            Integer balanceSecondary = ((Integer) map.get(LiRequestConst.getSpUserSecondryCurrency()));
            real_val[3] = (balanceSecondary == null ? "" : String.valueOf(balanceSecondary));
            real_val[4] = ((String) map.get(LiRequestConst.getSpRenbedorUserId()) == null ? "" : (String) map.get(LiRequestConst.getSpRenbedorUserId()));
            real_val[5] = ((String) map.get(LiRequestConst.getSpRenbedorUserName()) == null ? "" : (String) map.get(LiRequestConst.getSpRenbedorUserName()));
            String tomd5 = real_val[0] + real_val[1] + real_val[2] + real_val[3] + real_val[4] + real_val[5];

            String md5 = LiCryptography.MD5(tomd5);

            String hash = LiCryptography.HashSHA1(md5);
            // Verification passes only when both digests are present and both match.
            if (Storedhash == null || Storedmd5 == null
                    || Storedhash.compareTo(hash) != 0 || Storedmd5.compareTo(md5) != 0) {
                // Signature missing or tampered: reset the file and re-sign it empty
                editor.clear();
                String nmd5 = LiCryptography.MD5("{}");
                String nhash = LiCryptography.HashSHA1(nmd5);
                editor.putString("HASH", nhash);
                editor.putString("MD5", nmd5);
                editor.commit();
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (LiErrorHandler e) {
            e.printStackTrace();
        }
        // When a digest cannot be computed, the read is treated as unverified, but the file is not
        // cleared.
        return false;
    }

    @SuppressWarnings("rawtypes")
    private static class ValueComparer implements Comparator {
        private Map _data = null;

        public ValueComparer(Map data) {
            super();
            this._data = data;
        }

        public int compare(Object o1, Object o2) {
            String e1 = (String) this._data.get(o1);
            String e2 = (String) this._data.get(o2);
            return e1.compareTo(e2);
        }
    }

    /**
     * removes set of Keys from shared preference
     *
     * @param Keys - set of KEYS to remove
     */
    public void removeFromSharedPref(List<String> Keys) {
        removeFromSharedPref(Keys, LiRequestConst.getPrefsName());
    }

    /**
     * Private, so only the default file reaches it. All keys are removed in one commit and the
     * file is then re-signed over the remaining values.
     */
    private synchronized void removeFromSharedPref(List<String> keys, String prefSharedFile) {
        SharedPreferences settings = LiCore.mContext.getSharedPreferences(prefSharedFile, 0);
        SharedPreferences.Editor editor = settings.edit();
        for (String k : keys) {
            editor.remove(k);
        }
        editor.commit();
        signSharedPref(prefSharedFile);
    }

}
