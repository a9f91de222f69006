/*
 * Holds one in-app purchase record as public fields with bean-style accessors, and pairs it with
 * the LiFieldIapAction enum, whose constant names spell the record's field names. Each enum
 * constant registers itself under its own name in the shared static stringMap while the enum is
 * initialized. getVerbosity then turns a name string back into a constant, and
 * getIapActionSortField turns a constant into that string. Calling either static method first
 * requires the enum to be initialized, so lookups through them always see every constant.
 */
package renbedor.kit.IAP.IapAction;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiField;

import com.renbedor.User.User;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class IapActionData extends LiCoreManager {

    protected static LiFieldIapAction fileField;
    /**
     * Name-to-constant index written only by the LiFieldIapAction constructor; because that
     * constructor reads this field, the outer class is initialized first, so the map already
     * exists when the first constant is put in.
     */
    protected static Map<String, LiFieldIapAction> stringMap = new HashMap<>();
    public static final String kClassName = "IapAction";
    // names of value objects:
    public String IapActionID;
    public float IapActionPrice;
    public int IapActionCredit;
    public int IapActionCurrencyKind;
    public String IapActionReceipt;
    public int IapActionKind;
    public int IapActionPlatform;
    /**
     * Boxed Boolean, so this flag and IapActionIsSandBox stay null until set, unlike the int
     * fields, which start at 0.
     */
    public Boolean IapActionIsOnline;
    public Boolean IapActionIsSandBox;
    public GregorianCalendar IapActionLocalPurchaseDate;   // Date purchased
    public int IapActionQuantity;
    public User IapActionUser;
    public VirtualGood IapActionVirtualGood;
    /**
     * IapActionRelatedVirtualGood, IapActionRelatedVirtualGoodQuantity, IapActionData and
     * IapActionTPAction have no accessors here and are read and written only through the public
     * fields.
     */
    public String IapActionRelatedVirtualGood;
    public VirtualCurrency IapActionVirtualCurrency;
    public int IapActionRelatedVirtualGoodQuantity;
    public String IapActionData;
    public String IapActionTPAction;


    public IapActionData() {}

    public String getIapActionID() {
        return IapActionID;
    }

    public void setIapActionID(String IapActionID) {
        this.IapActionID = IapActionID;
    }

    public float getIapActionPrice() {
        return IapActionPrice;
    }

    public void setIapActionPrice(float IapActionPrice) {
        this.IapActionPrice = IapActionPrice;
    }

    public int getIapActionCredit() {
        return IapActionCredit;
    }

    /**
     * Getter for IapActionCurrencyKind without the get prefix, so it has the same name as the
     * field.
     */
    public int IapActionCurrencyKind() {
        return IapActionCurrencyKind;
    }

    public void setIapActionCurrencyKind(int IapActionCurrencyKind) {
        this.IapActionCurrencyKind = IapActionCurrencyKind;
    }

    public void setIapActionCredit(int iapActionCredit) {
        IapActionCredit = iapActionCredit;
    }

    public String getIapActionReceipt() {
        return IapActionReceipt;
    }

    public void setIapActionReceipt(String IapActionReceipt) {
        this.IapActionReceipt = IapActionReceipt;
    }

    public int getIapActionKind() {
        return IapActionKind;
    }

    public void setIapActionKind(int iapActionKind) {
        IapActionKind = iapActionKind;
    }

    public int getIapActionPlatform() {
        return IapActionPlatform;
    }

    public void setIapActionPlatform(int iapActionPlatform) {
        IapActionPlatform = iapActionPlatform;
    }

    public Boolean getIapActionIsOnline() {
        return IapActionIsOnline;
    }

    public void setIapActionIsOnline(Boolean iapActionIsOnline) {
        IapActionIsOnline = iapActionIsOnline;
    }

    public Boolean getIapActionIsSandBox() {
        return IapActionIsSandBox;
    }

    public void setIapActionIsSandBox(Boolean iapActionIsSandBox) {
        IapActionIsSandBox = iapActionIsSandBox;
    }

    public GregorianCalendar getIapActionLocalPurchaseDate() {
        return IapActionLocalPurchaseDate;
    }

    public void setIapActionLocalPurchaseDate(GregorianCalendar IapActionLocalPurchaseDate) {
        this.IapActionLocalPurchaseDate = IapActionLocalPurchaseDate;
    }

    public int getIapActionQuantity() {
        return IapActionQuantity;
    }

    public void setIapActionQuantity(int iapActionQuantity) {
        IapActionQuantity = iapActionQuantity;
    }

    public User getIapActionUser() {
        return IapActionUser;
    }

    public void setIapActionUser(User iapActionUser) {
        IapActionUser = iapActionUser;
    }

    public VirtualGood getIapActionVirtualGood() {
        return IapActionVirtualGood;
    }

    public void setIapActionVirtualGood(VirtualGood iapActionVirtualGood) {
        IapActionVirtualGood = iapActionVirtualGood;
    }

    public VirtualCurrency getIapActionVirtualCurrency() {
        return IapActionVirtualCurrency;
    }

    public void setIapActionVirtualCurrency(VirtualCurrency iapActionVirtualCurrency) {
        IapActionVirtualCurrency = iapActionVirtualCurrency;
    }

    /**
     * Returns the constant's name because LiFieldIapAction does not override toString;
     * LiFieldIapAction.IapActionPrice gives "IapActionPrice", the same text as the field. A null
     * argument throws NullPointerException.
     */
    public static String getIapActionSortField(LiFieldIapAction sortEnum) {
        return sortEnum.toString();
    }

    //enum that list's all value names:
    public static enum LiFieldIapAction implements LiField {

        IapActionNone,
        IapActionID,
        IapActionPrice,
        IapActionCredit,
        IapActionCurrencyKind,
        IapActionReceipt,
        IapActionKind,
        IapActionPlatform,
        IapActionIsOnline,
        IapActionIsSandBox,
        IapActionLocalPurchaseDate,
        IapActionQuantity,
        /**
         * IapActionHash, IapActionMDfive, IapActionDictionary and the leading IapActionNone have
         * no matching field in this class.
         */
        IapActionHash,
        IapActionMDfive,
        IapActionDictionary,
        IapActionUser,
        IapActionVirtualGood,
        IapActionVirtualCurrency,
        IapActionRelatedVirtualGood,
        IapActionRelatedVirtualGoodQuantity,
        IapActionData,
        IapActionTPAction;

        /**
         * Runs once per constant, in declaration order, while the enum is initialized; enum names
         * are unique, so no entry is overwritten and the map ends with all 22 constants.
         */
        LiFieldIapAction() {
            stringMap.put(this.toString(), this);
        }

        /**
         * Exact, case-sensitive lookup by constant name, the reverse of getIapActionSortField; an
         * unknown or null description gives null.
         */
        public static LiFieldIapAction getVerbosity(String description) {
            return stringMap.get(description);
        }
    }
}
