/*
 * Turns one promotion result into a JSON string and sends it by name to a Unity game object's
 * method. Every key is always present: null strings become empty strings, and the numbers pass
 * through unchanged. If building the JSON fails, the error is logged and nothing is sent, so the
 * game receives no message for that result.
 */
package com.norrimex.Unity;

import renbedor.LiCore.LiLogger;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.unity3d.player.UnityPlayer;

/**
 * Hands a promotion's result to the Unity game. The game's listener object receives one JSON
 * message per result, keyed by the uniqueActionID the game gave the promotion request.
 */
public class RenbedorPromotion {

	static String TAG = "RenbedorPromotion";

	/**
	 * UnitySendMessage finds its receiver by these names, so they must match the game object and
	 * method in the game.
	 */
	public static final String kListenerGameObject = "RenbedorPromotionListenerGameObject";
	public static final String kListenerMethod = "methodRenbedorPromotionResult";

	/**
	 * @param uniqueActionID the game's id of the promotion request
	 * @param actionType     LiPromotionAction ordinal: 0 Cancelled, 1 Succeded, 2 Failed
	 * @param resultType     LiPromotionResult ordinal: the kind of result, e.g. 1 PromotionResultStringInfo
	 * @param errorCode      0 when there is no error
	 * @param infoString     the promotion's result text
	 * @param quantity       the quantity granted, 0 when none
	 * @param itemID         the item granted, or null
	 * @param data           further data for the game, or null
	 */
	public static void responseCallbackPromotionResultDelegate(int uniqueActionID, int actionType, int resultType, int errorCode,
			String infoString, int quantity, String itemID, String data) {
		LiJSONObject message = new LiJSONObject();
		try {
			message.put("UniqueActionID", uniqueActionID);
			message.put("ActionType", actionType);
			message.put("ResultType", resultType);
			message.put("ErrorCode", errorCode);
			// Empty strings instead of null keep the same keys and types in every message.
			message.put("Info", infoString == null ? "" : infoString);
			message.put("Quantity", quantity);
			message.put("ItemID", itemID == null ? "" : itemID);
			message.put("Data", data == null ? "" : data);
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed building promotion result " + e.getMessage());
			// Returning here means the game is never told of this result.
			return;
		}
		// The JSON text is the single string argument the Unity method receives.
		UnityPlayer.UnitySendMessage(kListenerGameObject, kListenerMethod, message.toString());
	}
}
