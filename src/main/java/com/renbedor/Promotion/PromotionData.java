/*
 * Holds a promotion's public fields and an enum that names each field, with a lookup from a
 * field's name to its constant. The enum constructor registers each constant in stringMap.
 * getLiFieldPromotion therefore resolves a string such as "PromotionViews" to
 * LiFieldPromotion.PromotionViews, and returns null for names it does not know.
 */
package com.renbedor.Promotion;

import renbedor.LiCore.LiField;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONObject;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class PromotionData {

	public static final String kClassName = "Promotion";

	/**
	 * Lives in the outer class, which is initialized before the enum constructor's first put. A
	 * static map declared inside the enum would still be null while its constants are being built.
	 */
	protected static Map<String, LiFieldPromotion> stringMap = new HashMap<String, PromotionData.LiFieldPromotion>();

	public static enum LiFieldPromotion implements LiField {
		/**
		 * Each constant except Promotion_None has a public field of the same name below. Constant
		 * order sets the ordinals, so a new constant belongs at the end.
		 */
		Promotion_None, PromotionID, PromotionIdentifier, PromotionLastUpdate, PromotionName, PromotionAppEvent, PromotionMaxPerUser, PromotionMaxPerDay, PromotionPriority, PromotionShowImmediately, PromotionShowOnce, PromotionGender, PromotionSpendProfile, PromotionUseProfile, PromotionCountry, PromotionAge, PromotionStartTime, PromotionEndTime, PromotionFilterParameters, PromotionType, PromotionActionKind, PromotionActionData, PromotionImage, PromotionButton, PromotionEligible, PromotionViews, PromotionUsed, PromotionViewedToday, PromotionContentIdentifier, PromotionWaitingToBeViewed, PromotionAndroidBundleMin, PromotionAndroidBundleMax;

		LiFieldPromotion() {
			// toString is not overridden, so the key is the constant's exact declared name.
			stringMap.put(this.toString(), this);
		}
		
		/**
		 * The match is exact and case-sensitive; an unknown name, or null, returns null.
		 */
		public static LiFieldPromotion getLiFieldPromotion(String str){
			return stringMap.get(str);
		}
	}

	protected static Map<String, Object> promotionCallbacks = new HashMap<String, Object>();

	public static boolean EnableOffline = true;

	public String PromotionID;
	public String PromotionContentIdentifier;
	public GregorianCalendar PromotionLastUpdate;
	public int PromotionPriority;
	public String PromotionName;
	public String PromotionIdentifier;
	public int PromotionMaxPerUser;
	public int PromotionMaxPerDay;
	public LiEventManager.EventActions PromotionAppEvent;
	/**
	 * These are Boolean wrappers, unlike the primitive flags, so they can be null when unset and
	 * unboxing them would throw.
	 */
	public Boolean PromotionShowImmediately;
	public Boolean PromotionShowOnce;
	public int PromotionGender;
	public String PromotionAge;
	public LiJSONArray PromotionSpendProfile;
	public LiJSONArray PromotionUseProfile;
	public String PromotionCountry;
	public LiJSONObject PromotionFilterParameters;
	public GregorianCalendar PromotionStartTime;
	public GregorianCalendar PromotionEndTime;
	public String PromotionType;
	public String PromotionImage;
	public int PromotionEligible;
	public int PromotionViews;
	public int PromotionUsed;
	public boolean PromotionWaitingToBeViewed;
	public int PromotionViewedToday;
	public float PromotionAndroidBundleMin;
	public float PromotionAndroidBundleMax;
	public String PromotionButton;
	public LiEventManager.Actionkind PromotionActionKind;
	/**
	 * The third-party activities read their keys from here: MMedia_Android and MMedia_iOS for the
	 * placement id, and SP_Type for the SponsorPay flow.
	 */
	public LiJSONObject PromotionActionData;
}
