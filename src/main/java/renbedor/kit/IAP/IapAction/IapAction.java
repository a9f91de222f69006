/*
 * Moves one store action between three forms: a cursor row (initWithCursor), a JSON dictionary for
 * local storage (dictionaryRepresentation), and a JSON dictionary for the server
 * (dictionaryRepresentationToServer). Both dictionaries come from buildDictionary, so they share
 * one key list, and createDB declares the columns for those keys. A typical path is to construct
 * the action, set its fields, call AddIapActionLocaly to write the row, and later read it back
 * through the Cursor constructor and send it. A new action carries id "0" and the epoch date until
 * a row or the caller sets them.
 */
package renbedor.kit.IAP.IapAction;

import android.database.Cursor;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.User.User;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.GregorianCalendar;

/**
 * One store action (buy, give or use of a good or of currency) kept in tbl_IapAction until the
 * server has taken it. The user, good and currency are stored by id. Note that inside this class
 * the simple name IapActionData is the inherited field, so the field enum is named LiFieldIapAction.
 */
public final class IapAction extends IapActionData {

    /** An action with no row yet; the builders fill in the rest. */
    public IapAction() {
        // The id is a numeric string, so dictionaryRepresentationToServer can parse it even before
        // a row exists. The date starts at epoch millisecond 0, so buildDictionary is never handed
        // a null calendar.
        super();
        IapActionID = "0";
        IapActionLocalPurchaseDate = new GregorianCalendar();
        IapActionLocalPurchaseDate.setTimeInMillis(0);
    }

    public IapAction(Cursor cursor) {
        // The defaults are applied first, so any column missing from the cursor keeps the
        // constructor's value rather than Java's zero or null.
        this();
        initWithCursor(cursor);
    }

    /**
     * Reads the cursor's current row; a column that is absent leaves its field unchanged.
     */
    public IapAction initWithCursor(Cursor cursor) {
        // Android's getColumnIndex returns -1 for a column the cursor does not project. Each block
        // below checks for that, so a query selecting only some columns still works.
        int index = cursor.getColumnIndex(LiFieldIapAction.IapActionID.toString());
        if (index != -1)
            IapActionID = cursor.getString(index);

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionPrice.toString());
        if (index != -1)
            IapActionPrice = cursor.getFloat(index);

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionCredit.toString());
        if (index != -1)
            IapActionCredit = cursor.getInt(index);

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionCurrencyKind.toString());
        if (index != -1)
            IapActionCurrencyKind = cursor.getInt(index);

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionReceipt.toString());
        if (index != -1)
            IapActionReceipt = cursor.getString(index);

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionKind.toString());
        if (index != -1)
            IapActionKind = cursor.getInt(index);

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionPlatform.toString());
        if (index != -1)
            IapActionPlatform = cursor.getInt(index);

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionIsOnline.toString());
        // Booleans are stored as integers: only 1 reads as true, and 0 or any other number reads
        // as false.
        if (index != -1)
            IapActionIsOnline = cursor.getInt(index) == 1;

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionIsSandBox.toString());
        if (index != -1)
            IapActionIsSandBox = cursor.getInt(index) == 1;

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionLocalPurchaseDate.toString());
        if (index != -1) {
            // Dates are stored as epoch milliseconds.
            GregorianCalendar date = new GregorianCalendar();
            // The stored number is epoch milliseconds. For example, 86400000 becomes one day after
            // 1970-01-01 UTC.
            date.setTimeInMillis(cursor.getLong(index));
            IapActionLocalPurchaseDate = date;
        }

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionQuantity.toString());
        if (index != -1)
            IapActionQuantity = cursor.getInt(index);

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionUser.toString());
        if (index != -1) {
            // References come back as new objects with only their id set from the column; this
            // matches buildDictionary, which writes only the id.
            IapActionUser = new User();
            IapActionUser.UserID = cursor.getString(index);
        }

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionVirtualGood.toString());
        if (index != -1) {
            IapActionVirtualGood = new VirtualGood();
            IapActionVirtualGood.VirtualGoodID = cursor.getString(index);
        }

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionVirtualCurrency.toString());
        if (index != -1) {
            IapActionVirtualCurrency = new VirtualCurrency();
            IapActionVirtualCurrency.VirtualCurrencyID = cursor.getString(index);
        }

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionRelatedVirtualGood.toString());
        if (index != -1)
            IapActionRelatedVirtualGood = cursor.getString(index);

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionRelatedVirtualGoodQuantity.toString());
        if (index != -1)
            IapActionRelatedVirtualGoodQuantity = cursor.getInt(index);

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionData.toString());
        if (index != -1)
            IapActionData = cursor.getString(index);

        index = cursor.getColumnIndex(LiFieldIapAction.IapActionTPAction.toString());
        if (index != -1)
            IapActionTPAction = cursor.getString(index);
        // Returning this lets a caller chain calls, as in new IapAction().initWithCursor(c).
        return this;
    }

    /**
     * Stores the action as a new row of tbl_IapAction, not yet claimed by a send
     * (DbActionRequestID '0'), and signs the row.
     */
    public void AddIapActionLocaly() throws LiErrorHandler {
        // Any JSON failure reaches the caller as a LiErrorHandler from dictionaryRepresentation.
        LiJSONObject dictionary = dictionaryRepresentation();
        // The row gets its id from the table.
        dictionary.remove(LiFieldIapAction.IapActionID);
        // The id is removed first, so the key declared PRIMARY_KEY_AUTO_INCREMENT in createDB is
        // assigned by the table and not taken from the field's "0".
        getDatasourceWriter().updateIAPActionifExist(kClassName, "0", dictionary);
    }

    /**
     * The stored fields of the action, as the row's HASH signs them. DbActionRequestID is left
     * out: it changes after the row is signed. References are given by id and the date as
     * {"$date": ms}.
     */
    public LiJSONObject dictionaryRepresentation() throws LiErrorHandler {
        // Wraps buildDictionary so callers handle one error type: a LiJSONException becomes
        // INPUT_VALUES_ERROR and keeps the JSON message.
        try {
            return buildDictionary();
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());
        }
    }

    /**
     * The action as the server takes it (DoIapAction): IapActionID is the local row id, which the
     * server answers as ActionRespID. IapActionData (the signed purchase data) is there only when
     * the action carries it; the sender lifts it out into a form field of its own.
     */
    public LiJSONObject dictionaryRepresentationToServer() throws LiJSONException {
        LiJSONObject dictionary = buildDictionary();
        // put replaces the string id that buildDictionary wrote with an int, so "12" is sent as
        // 12. An id that is not numeric makes parseInt throw NumberFormatException.
        dictionary.put(LiFieldIapAction.IapActionID, Integer.parseInt(IapActionID));
        // Null and "" are treated alike, so an action with no purchase data sends no IapActionData
        // key at all.
        if (IapActionData == null || IapActionData.length() == 0)
            dictionary.remove(LiFieldIapAction.IapActionData);
        return dictionary;
    }

    /**
     * This is the single key list for both dictionaries. A field added here reaches local storage
     * and the server alike, and it also needs a column in createDB and a read in initWithCursor.
     */
    private LiJSONObject buildDictionary() throws LiJSONException {
        LiJSONObject dictionary = new LiJSONObject();
        dictionary.put(LiFieldIapAction.IapActionID, IapActionID);
        dictionary.put(LiFieldIapAction.IapActionPrice, IapActionPrice);
        dictionary.put(LiFieldIapAction.IapActionCredit, IapActionCredit);
        dictionary.put(LiFieldIapAction.IapActionCurrencyKind, IapActionCurrencyKind);
        dictionary.put(LiFieldIapAction.IapActionReceipt, IapActionReceipt);
        dictionary.put(LiFieldIapAction.IapActionKind, IapActionKind);
        dictionary.put(LiFieldIapAction.IapActionPlatform, IapActionPlatform);
        dictionary.put(LiFieldIapAction.IapActionIsOnline, IapActionIsOnline);
        dictionary.put(LiFieldIapAction.IapActionIsSandBox, IapActionIsSandBox);
        dictionary.put(LiFieldIapAction.IapActionLocalPurchaseDate, LiUtility.convertDateToDictionaryRepresenataion(IapActionLocalPurchaseDate));
        dictionary.put(LiFieldIapAction.IapActionQuantity, IapActionQuantity);
        // A missing reference is put as null rather than as an id. Present references are reduced
        // to their id string.
        dictionary.put(LiFieldIapAction.IapActionUser, IapActionUser != null ? IapActionUser.UserID : null);
        dictionary.put(LiFieldIapAction.IapActionVirtualGood, IapActionVirtualGood != null ? IapActionVirtualGood.VirtualGoodID : null);
        dictionary.put(LiFieldIapAction.IapActionVirtualCurrency, IapActionVirtualCurrency != null ? IapActionVirtualCurrency.VirtualCurrencyID : null);
        dictionary.put(LiFieldIapAction.IapActionRelatedVirtualGood, IapActionRelatedVirtualGood);
        dictionary.put(LiFieldIapAction.IapActionRelatedVirtualGoodQuantity, IapActionRelatedVirtualGoodQuantity);
        dictionary.put(LiFieldIapAction.IapActionData, IapActionData);
        dictionary.put(LiFieldIapAction.IapActionTPAction, IapActionTPAction);
        return dictionary;
    }

    /**
     * tbl_IapAction: the id is numbered by the table, so rows read back in the order they were
     * added. DbActionRequestID marks the send that claimed the row ('0' for none). The HASH column
     * is added by the schema builder.
     */
    public static LiDbObject createDB() throws LiJSONException {
        // Each put names a column, its storage type and its default value.
        LiDbObject result = new LiDbObject();
        // The table name is kClassName, the same name AddIapActionLocaly writes to.
        result.put("LiClassName", kClassName);
        result.put(LiFieldIapAction.IapActionID, LiCoreDBmanager.PRIMARY_KEY_AUTO_INCREMENT, -1);
        result.put(LiFieldIapAction.IapActionPrice, LiCoreDBmanager.REAL, 0);
        result.put(LiFieldIapAction.IapActionCredit, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldIapAction.IapActionCurrencyKind, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldIapAction.IapActionReceipt, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldIapAction.IapActionKind, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldIapAction.IapActionPlatform, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldIapAction.IapActionIsOnline, LiCoreDBmanager.BOOL, false);
        result.put(LiFieldIapAction.IapActionIsSandBox, LiCoreDBmanager.BOOL, false);
        // The default of 0 matches the epoch-millisecond storage that initWithCursor reads back.
        result.put(LiFieldIapAction.IapActionLocalPurchaseDate, LiCoreDBmanager.DATE, 0);
        result.put(LiFieldIapAction.IapActionQuantity, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldIapAction.IapActionUser, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldIapAction.IapActionVirtualGood, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldIapAction.IapActionVirtualCurrency, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldIapAction.IapActionRelatedVirtualGood, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldIapAction.IapActionRelatedVirtualGoodQuantity, LiCoreDBmanager.INTEGER, 0);
        result.put(LiFieldIapAction.IapActionData, LiCoreDBmanager.TEXT, "");
        result.put(LiFieldIapAction.IapActionTPAction, LiCoreDBmanager.TEXT, "");
        // This column has no field in the class and no key in buildDictionary, so initWithCursor
        // never reads it and neither dictionary carries it.
        result.put(LiCoreDBBuilder.COL_REQUEST_ID, LiCoreDBmanager.TEXT, "0");
        return result;
    }
}
