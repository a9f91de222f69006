/*
 * Turns an event into available promotions. getMatchingPromotions queries the promotions for the
 * event and the user's spend and use profiles, matchesFilter drops those whose filter rejects the
 * event, and markAvailable stores their waiting and eligible status and counts them in analytics.
 * checkPromos marks every match, and checkAndReturnPromotionForEvent marks only the top one. The
 * other methods fetch promotions through LiObjRequest, reset stored state through the database
 * writer and raise custom events through LiEventManager.
 */
package com.renbedor.Promotion;

import android.app.Activity;
import android.database.DatabaseUtils;

import renbedor.LiCore.AnAction;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiFrameworkConstants.RequestType;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiRequestConst.QueryKind;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiEventManager.EventActions;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Does the work behind LiPromoManager: picks the promotions an event makes available, fetches
 * promotions from the server and resets the local counters.
 */
public class LiPromoManagerInner {
	private static final String TAG = LiPromoManagerInner.class.getSimpleName();

	/**
	 * Marks every promotion that matches the event as waiting to be viewed and counts it as
	 * eligible once more.
	 *
	 * @return true when at least one promotion became available
	 */
	static boolean checkPromos(EventActions action, IAP.LiCurrency currency, LiJSONObject data) {
		List<Promotion> matches = getMatchingPromotions(action, currency, data);
		if (matches.isEmpty())
			return false;
		markAvailable(matches);
		return true;
	}

	/**
	 * Same choice as checkPromos, but only the match with the best (lowest) priority is marked
	 * available and returned; null when nothing matches.
	 */
	static Promotion checkAndReturnPromotionForEvent(EventActions action, LiJSONObject data) {
		// No currency is passed here, so the currency check is skipped and balance events have no
		// value for their min/max bounds.
		List<Promotion> matches = getMatchingPromotions(action, null, data);
		if (matches.isEmpty())
			return null;
		// The sort is ascending by PromotionPriority and stable: priorities 3, 1, 2 pick the
		// promotion with 1, and equal priorities keep the query's order.
		Collections.sort(matches, new Comparator<Promotion>() {
			@Override
			public int compare(Promotion lhs, Promotion rhs) {
				return lhs.PromotionPriority - rhs.PromotionPriority;
			}
		});
		Promotion promotion = matches.get(0);
		List<Promotion> chosen = new ArrayList<Promotion>();
		chosen.add(promotion);
		markAvailable(chosen);
		return promotion;
	}

	/**
	 * The promotions bound to the event for the user's profiles (Promotion.getArrayWithQuery) whose
	 * filter parameters accept the event's data.
	 */
	private static List<Promotion> getMatchingPromotions(EventActions action, IAP.LiCurrency currency, LiJSONObject data) {
		// The spend and use profiles narrow the query before any filter runs.
		ProfileData profile = ProfileData.getInstance();
		List<Promotion> candidates = Promotion.getArrayWithQuery(action, profile.ProfileDataSpendProfile, profile.ProfileDataUseProfile);
		List<Promotion> matches = new ArrayList<Promotion>();
		for (Promotion promotion : candidates) {
			if (matchesFilter(promotion.PromotionFilterParameters, action, currency, data))
				matches.add(promotion);
		}
		return matches;
	}

	/**
	 * A promotion without filter parameters accepts any event. Otherwise each key narrows it:
	 * "name" must equal the custom event's name; "cur" the event's currency (ordinal); "inc" the
	 * direction of a balance change; "min_delta"/"max_delta" bound its delta; "min"/"max" bound
	 * the user's balance for balance events and the session count for the others. A
	 * bound the event carries no value for (e.g. no currency given) is not checked.
	 */
	private static boolean matchesFilter(LiJSONObject filter, EventActions action, IAP.LiCurrency currency, LiJSONObject data) {
		// A null or empty filter lets the promotion through for any event and any data.
		if (filter == null || filter.length() == 0)
			return true;
		try {
			if (filter.has("name")) {
				// A name filter rejects events that have no data or no name, not only events with
				// a different name.
				if (data == null || !data.has("name") || !filter.getString("name").equals(data.getString("name")))
					return false;
			}

			// Compares with the currency's ordinal; a null currency skips this check entirely.
			if (filter.has(IAP.kCURRENCY_TYPE) && currency != null
					&& filter.getInt(IAP.kCURRENCY_TYPE) != currency.ordinal())
				return false;

			if (data != null && data.has(IAP.kBALANCE_INCREASE) && filter.has(IAP.kBALANCE_INCREASE)
					&& filter.getBoolean(IAP.kBALANCE_INCREASE) != data.getBoolean(IAP.kBALANCE_INCREASE))
				return false;

			// Both delta bounds are inclusive: with a minimum of 5, a delta of 5 passes and 4.9
			// fails.
			if (data != null && data.has(IAP.kBALANCE_DELTA)) {
				double delta = data.getDouble(IAP.kBALANCE_DELTA);
				if (filter.has(IAP.kBALANCE_MIN_DELTA) && delta < filter.getDouble(IAP.kBALANCE_MIN_DELTA))
					return false;
				if (filter.has(IAP.kBALANCE_MAX_DELTA) && delta > filter.getDouble(IAP.kBALANCE_MAX_DELTA))
					return false;
			}

			if (filter.has(IAP.kMIN_BALANCE) || filter.has(IAP.kMAX_BALANCE)) {
				Double value = null;
				// Balance events compare the user's balance in the given currency, and every other
				// event compares ProfileDataUseCount; for example, min 5, max 10 and a use count
				// of 12 reject the promotion.
				switch (action) {
					case BALANCE_CHANGED:
					case BALANCE_CHANGED_BY:
					case BALANCE_ZERO:
					case BALANCE_LOW:
						if (currency != null)
							value = (double) IAP.getUserCurrencyBalance(currency);
						break;
					default:
						value = (double) ProfileData.getInstance().ProfileDataUseCount;
						break;
				}
				if (value != null) {
					if (filter.has(IAP.kMIN_BALANCE) && value < filter.getDouble(IAP.kMIN_BALANCE))
						return false;
					if (filter.has(IAP.kMAX_BALANCE) && value > filter.getDouble(IAP.kMAX_BALANCE))
						return false;
				}
			}
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed reading promotion filter " + e.getMessage());
			// A malformed filter value rejects the promotion instead of letting it through.
			return false;
		}
		return true;
	}

	/**
	 * Marks the promotions waiting and eligible, and counts them eligible in the promotion
	 * analytics (views and uses are counted by Promotion.updateViewUseCount).
	 */
	private static void markAvailable(List<Promotion> promotions) {
		// Both callers pass at least one promotion; an empty list would build "in ()".
		StringBuilder ids = new StringBuilder();
		for (Promotion promotion : promotions) {
			if (ids.length() > 0)
				ids.append(", ");
			// Each id is quoted and escaped by sqlEscapeString before joining, so ids a1 and b2
			// become 'a1', 'b2' inside the where clause.
			ids.append(DatabaseUtils.sqlEscapeString(promotion.PromotionID));
			try {
				// A failed analytics count is logged and skipped; the promotion is still marked by
				// the update below.
				AnAction.addAnalytics(promotion.PromotionID, promotion.PromotionIdentifier, 1, 0, 0);
			} catch (LiJSONException e) {
				LiLogger.logError(TAG, "Failed counting eligible promotion " + e.getMessage());
			}
		}
		// One update covers the whole list.
		Promotion.updateWaitingAndEligbleStatus(" where " + PromotionData.LiFieldPromotion.PromotionID.toString() + " in (" + ids + ")");
	}

	static void resetPromotion() {
		getDataSourceWriter().resetPromotion();
	}

	/**
	 * Development mode only, like ProfileData's counter: clears the viewed-today counters so the
	 * per-day limits start over.
	 */
	static void resetPromotionViewTodayCounter() {
		try {
			ProfileData.getInstance().resetPromotionViewedTodayCounter();
		} catch (LiJSONException | LiErrorHandler e) {
			LiLogger.logError(TAG, "Failed resetting promotion viewed today counter " + e.getMessage());
		}
	}

	/**
	 * Fetches the promotions in the background; the callback hears when they are stored.
	 */
	static void getPromotions(LiRequestConst.RequestCallback.LiCallbackGetPromotion callback) throws LiErrorHandler {
		getPromotions(RequestType.A_SYNC, callback);
	}

	/**
	 * Fetches the promotions and returns once they are stored.
	 */
	static void getPromotions() throws LiErrorHandler {
		getPromotions(RequestType.SYNC, null);
	}

	/**
	 * Only SYNC fills the response; A_SYNC starts the request and returns null, which leaves the
	 * outcome to the callback. Both public wrappers discard the return value.
	 */
	private static LiRequestConst.LiObjResponse getPromotions(RequestType type, LiRequestConst.RequestCallback.LiCallbackGetPromotion callback) throws LiErrorHandler {
		LiObjRequest request = new LiObjRequest();
		request.setClassName(PromotionData.kClassName);
		request.setAction(LiRequestConst.RequestAction.GET_PROMOTION);
		request.setGet(QueryKind.FULL);
		request.setCallback(callback);
		LiRequestConst.LiObjResponse response = null;
		switch (type) {
			case SYNC:
				response = request.startSync();
				break;
			case A_SYNC:
				request.startASync();
				break;
		}
		return response;
	}

	/**
	 * Raises the custom event {"name": eventName}; the registered promotion callback hears of
	 * the promotions it made available.
	 */
	static void raiseCustomEvent(String eventName) {
		LiJSONObject data = new LiJSONObject();
		try {
			data.put("name", eventName);
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed building custom event " + e.getMessage());
			// When the data cannot be built, no event is raised.
			return;
		}
		LiEventManager.checkEvent(EventActions.CUSTOM, data);
	}

	/**
	 * Shows the promotion bound to the custom event at once. Without one the callback hears
	 * Cancelled with PromotionResultNothing.
	 */
	static void raiseCustomEvent(String eventName, Activity activity, LiPromotionCallback.LiPromotionResultCallback liPromotionResultCallback) {
		// With no promotion and a null callback, nothing happens at all.
		Promotion promotion = LiPromoManager.checkAndReturnPromotionForEvent(eventName);
		if (promotion != null) {
			promotion.show(activity, liPromotionResultCallback);
		} else if (liPromotionResultCallback != null) {
			liPromotionResultCallback.onPromotionResultCallback(LiPromotionCallback.LiPromotionAction.Cancelled,
					LiPromotionCallback.LiPromotionResult.PromotionResultNothing, "No promotion for event " + eventName);
		}
	}

	/**
	 * Both come from LiCoreManager; resetPromotion goes through the writer.
	 */
	static LiCoreDBmanager getDataSourceReader() {
		return LiCoreManager.getDatasource();
	}

	static LiCoreDBmanager getDataSourceWriter() {
		return LiCoreManager.getDatasourceWriter();
	}
}
