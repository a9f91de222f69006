/*
 * Declares the fields of a third-party reward action and the enums that name those fields and the
 * kinds of reward; LiObjThirdPartyAction adds fetching and serialization. tPActionCallbacks is one
 * static map, shared by every instance, that holds pending result callbacks keyed by request ID.
 * Each LiFieldTPAction constant registers itself by name in stringMap so that getLiFieldTPAction
 * can map a string key back to a field.
 */
package com.renbedor.ThirdParty;

import renbedor.LiCore.LiField;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

import com.renbedor.VirtualGood.VirtualGood;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class LiObjThirdPartyActionData {
    public static final String kClassName = "TPAction";

    public static boolean EnableOffline = true;
    /**
     * Filled by getTPAction and emptied entry by entry as each response arrives.
     */
    protected static Map<String, Object> tPActionCallbacks = new HashMap<>();

    public String TPActionID;
    public GregorianCalendar TPActionLastUpdate;
    public float TPActionRevenue;
    public IAP.LiCurrency TPActionCurrencyKind;
    public int TPActionQuantity;
    public String TPActionPromotion;
    public LiThirdPartyActionKind TPActionKind;
    public GregorianCalendar TPActionDate;
    public VirtualGood TPActionVirtualGood;
    public String TPActionUser;

    LiJSONObject incrementedFields = new LiJSONObject();
    protected static Map<String, LiFieldTPAction> stringMap = new HashMap<>();

    public enum LiFieldTPAction implements LiField {
        TPAction_None,
        TPActionID,
        TPActionLastUpdate,
        TPActionRevenue,
        TPActionCurrencyKind,
        TPActionQuantity,
        TPActionPromotion,
        TPActionKind,
        TPActionDate,
        TPActionVirtualGood,
        TPActionUser;

        /**
         * Runs once per constant when the enum is first initialized; reading stringMap initializes
         * the outer class first, so the map already exists.
         */
        LiFieldTPAction() {
            stringMap.put(this.toString(), this);
        }

        public static LiFieldTPAction getLiFieldTPAction(String key) {
            return stringMap.get(key);
        }
    }

    /**
     * Order matters because initInstance turns server integers into kinds by ordinal.
     */
    public enum LiThirdPartyActionKind {
        NONE,
        LiThirdPartyRewardVirtualCurrency,
        LiThirdPartyRewardVirtualGood;

    }

}
