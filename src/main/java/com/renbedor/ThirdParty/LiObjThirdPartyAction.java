/*
 * Fetches third-party reward actions from the server and applies them locally. getTPAction builds
 * an online-only IAP request and registers the caller's callback in the shared tPActionCallbacks
 * map under the request ID before starting the request. callbackHandler later takes that callback
 * back out by ID and parses each TPAction entry through initInstance. For each entry it updates
 * the referenced promotion's counts, credits currency or inventory, and queues a matching IAP
 * action tagged with the TP action ID. It sends the queued actions once if any reward was applied.
 * The constructors and dictionaryRepresentation build and serialize the fields declared in
 * LiObjThirdPartyActionData.
 */
package com.renbedor.ThirdParty;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IapAction.IapAction;
import renbedor.kit.IAP.managers.LiBalanceManager;
import renbedor.kit.IAP.managers.LiIAPActionBuilder;
import renbedor.kit.IAP.managers.LiIAPmanagerInterface;
import renbedor.kit.IAP.managers.LiInventoryManager;

import com.renbedor.Promotion.Promotion;
import com.renbedor.TrialPay.TrialPayManager;
import com.renbedor.VirtualCurrency.VirtualCurrency;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public final class LiObjThirdPartyAction extends LiObjThirdPartyActionData {

    /**
     * One static handler serves every request; the requestID key is what routes each response back
     * to its own caller.
     */
    static LiRequestConst.RequestCallback.GetTPAction callbackHandler = new LiRequestConst.RequestCallback.GetTPAction() {

        @Override
        public void onCompleteGetTPAction(String requestID, LiRequestConst.LiObjResponse resp) {


            // Removing the callback, rather than reading it, frees the map entry. getTPAction
            // stores it under this ID before the request starts.
            TrialPayManager.LiTPActionResultCallback callback = (TrialPayManager.LiTPActionResultCallback) tPActionCallbacks.remove(requestID);
            // The request disables offline mode, so a response with no data is reported as a
            // communication error.
            if (resp.LiRespData == null) {
                callback.onComplete(null,
                        new LiErrorHandler(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR,
                                "Trial play must be working in online mode"));
            } else if (resp.LiRespData.has("TPAction")) {
                final List<LiObjThirdPartyAction> list = new ArrayList<>();
                LiJSONArray TPactionArray;
                try {
                    TPactionArray = resp.LiRespData.getJsonArray("TPAction");
                } catch (LiJSONException e) {
                    LiLogger.logError("onCompleteGetTPAction", "Failed Parsing response", e);
                    // Returns after logging; the callback has already been taken out of the map
                    // and is not invoked.
                    return;
                }
                // Set by any reward entry, so one sendActions call covers the whole batch.
                boolean needToPublish = false;
                for (int i = 0; i < TPactionArray.length(); i++) {
                    // Each entry has its own try: a parse failure in initInstance skips that
                    // entry, while the loop continues with the rest.
                    try {
                        IapAction iapAction = null;
                        LiObjThirdPartyAction action = initInstance(TPactionArray.getJSONObject(i));
                        // The no-arg constructor sets this to an empty string, so the check passes
                        // for entries without a promotion and the lookup decides.
                        if (action.TPActionPromotion != null) {
                            Promotion promotion = Promotion.getPromotionByID(action.TPActionPromotion);
                            if (promotion != null) {
                                promotion.updateViewUseCount(0, 1);
                            }
                        }
                        // Added before the reward is applied, so an entry whose IAP action fails
                        // to add locally is still returned to the caller.
                        list.add(action);
                        switch (action.TPActionKind) {
                            case LiThirdPartyRewardVirtualCurrency:
                                // The local balance is credited at once, and the IAP action built
                                // below records the same grant for sending.
                                LiBalanceManager.getInstance().updateUserBalance(action.TPActionCurrencyKind, action.TPActionQuantity);
                                VirtualCurrency item = new VirtualCurrency();
                                item.VirtualCurrencyCredit = action.TPActionQuantity;
                                item.VirtualCurrencyKind = action.TPActionCurrencyKind;
                                iapAction = LiIAPActionBuilder.buildIAPActionGiveCurrencyAction(item);
                                needToPublish = true;
                                break;
                            case LiThirdPartyRewardVirtualGood:
                                LiInventoryManager.getInstance().updateInventory(action.TPActionVirtualGood, action.TPActionQuantity);
                                iapAction = LiIAPActionBuilder.buildIAPGiveActionVirtualGood(action.TPActionVirtualGood, action.TPActionQuantity);
                                needToPublish = true;
                                break;
                            default:
                                break;
                        }
                        if (iapAction != null) {
                            // Links the queued IAP action to the third-party action's ID before
                            // storing it locally.
                            iapAction.IapActionTPAction = action.TPActionID;
                            iapAction.AddIapActionLocaly();
                        }
                    } catch (LiJSONException e) {
                        LiLogger.logError("onCompleteGetTPAction", "Failed Parsing response " + e.getMessage(), e);
                    } catch (LiErrorHandler liErrorHandler) {
                        LiLogger.logError("onCompleteGetTPAction", "Failed adding IAPrequest " + liErrorHandler.getMessage(), liErrorHandler);
                    }
                }

                try {
                    if (needToPublish) {
                        LiIAPmanagerInterface.sendActions(false);
                    }
                } catch (LiErrorHandler liErrorHandler) {
                    LiLogger.logError("onCompleteGetTPAction", "Failed Sending requests " + liErrorHandler.getMessage(), liErrorHandler);
                }
                // The list holds only the entries that parsed; failed entries appear only in the
                // log.
                callback.onComplete(list, null);
            } else {
                LiLogger.logError("onCompleteGetTPAction", "No ThirdParty action received");
                // A response with data but no TPAction key is reported to the caller as a parsing
                // error.
                callback.onComplete(null, new LiErrorHandler(LiErrorHandler.RenbedorResponse.ERROR_IN_PARSING_SERVER_RESPONSE_DATA, "No ThirdParty action received"));

            }
        }
    };

    public static void getTPAction(TrialPayManager.LiTPActionResultCallback liTPActionResultCallback) {

        LiObjRequest request = new LiObjRequest();
        request.setClassName("IAP");
        request.setEnableOffline(false);
        request.setAction(LiRequestConst.RequestAction.GET_THIRD_PARTY_ACTION);
        request.setCallback(callbackHandler);

        // Registered before startASync so the handler can find the callback however soon the
        // response arrives.
        setGetCallback(liTPActionResultCallback, request.requestID);

        request.startASync();
    }

    private static void setGetCallback(TrialPayManager.LiTPActionResultCallback liTPActionResultCallback, String requestID) {
        tPActionCallbacks.put(requestID, liTPActionResultCallback);
    }


    /**
     * Defaults used by initInstance for any field absent from the JSON. Both dates start at epoch
     * millisecond 0, and the user comes from the current core user.
     */
    public LiObjThirdPartyAction() {
        TPActionID = "0";
        TPActionLastUpdate = new GregorianCalendar();
        TPActionLastUpdate.setTimeInMillis(0);
        TPActionRevenue = 0;
        TPActionCurrencyKind = IAP.LiCurrency.None;
        TPActionQuantity = 0;
        TPActionPromotion = "";
        TPActionKind = LiThirdPartyActionKind.NONE;
        TPActionDate = new GregorianCalendar();
        TPActionDate.setTimeInMillis(0);
        TPActionVirtualGood = null;
        TPActionUser = LiCoreManager.getCurrentUser().UserID;

    }

    /**
     * Sets only the ID; every other field keeps its Java default of null or zero.
     */
    public LiObjThirdPartyAction(String TPActionID) {
        this.TPActionID = TPActionID;
    }

    /**
     * The calendar and VirtualGood references are shared with item, so changing a date on one
     * changes it on the other.
     */
    public LiObjThirdPartyAction(LiObjThirdPartyAction item) {
        this.TPActionID = item.TPActionID;
        this.TPActionLastUpdate = item.TPActionLastUpdate;
        this.TPActionRevenue = item.TPActionRevenue;
        this.TPActionCurrencyKind = item.TPActionCurrencyKind;
        this.TPActionQuantity = item.TPActionQuantity;
        this.TPActionPromotion = item.TPActionPromotion;
        this.TPActionKind = item.TPActionKind;
        this.TPActionDate = item.TPActionDate;
        this.TPActionVirtualGood = item.TPActionVirtualGood;
        this.TPActionUser = item.TPActionUser;

    }


    ////////////////////////////////////////////
//				SERIALIZATION			  //
	/////////////////////////////////////////

    private static LiObjThirdPartyAction initInstance(LiJSONObject jObject) throws LiJSONException {

        LiObjThirdPartyAction tpAction = new LiObjThirdPartyAction();

        if (jObject.has("_id")) {
            // The ID sits inside an "_id" object under "$oid".
            tpAction.TPActionID = jObject.getJSONObject("_id").getString("$oid");
        }

        if (jObject.has(LiFieldTPAction.TPActionCurrencyKind)) {
            // The integer is used as an ordinal index into values(). An out-of-range number throws
            // ArrayIndexOutOfBoundsException, which is not a LiJSONException and so is not caught
            // per entry in callbackHandler.
            tpAction.TPActionCurrencyKind = IAP.LiCurrency.values()[jObject.getInt(LiFieldTPAction.TPActionCurrencyKind)];
        }
        if (jObject.has(LiFieldTPAction.TPActionKind)) {
            // Traced: 0 gives NONE, 1 gives LiThirdPartyRewardVirtualCurrency and 2 gives
            // LiThirdPartyRewardVirtualGood; only 1 and 2 trigger a reward.
            tpAction.TPActionKind = LiThirdPartyActionKind.values()[jObject.getInt(LiFieldTPAction.TPActionKind)];
        }
        if (jObject.has(LiFieldTPAction.TPActionPromotion)) {
            tpAction.TPActionPromotion = jObject.getString(LiFieldTPAction.TPActionPromotion);
        }
        if (jObject.has(LiFieldTPAction.TPActionQuantity)) {
            tpAction.TPActionQuantity = jObject.getInt(LiFieldTPAction.TPActionQuantity);
        }
        if (jObject.has(LiFieldTPAction.TPActionVirtualGood)) {
            tpAction.TPActionVirtualGood = IAP.getVirtualGoodById(jObject.getString(LiFieldTPAction.TPActionVirtualGood));
        }


        // Revenue, both dates and the user are not read from the JSON and keep their constructor
        // values.
        return tpAction;
    }

    /**
     * Keys are LiFieldTPAction constants, and the enum and VirtualGood values are put as objects.
     * Any LiJSONException is rethrown as an INPUT_VALUES_ERROR LiErrorHandler.
     */
    public LiJSONObject dictionaryRepresentation(boolean withFK) throws LiErrorHandler {

        try {
            LiJSONObject dictionary = new LiJSONObject();

            dictionary.put(LiFieldTPAction.TPActionID, this.TPActionID);
            dictionary.put(LiFieldTPAction.TPActionLastUpdate, LiUtility.convertDateToDictionaryRepresenataion(this.TPActionLastUpdate));
            dictionary.put(LiFieldTPAction.TPActionRevenue, this.TPActionRevenue);
            dictionary.put(LiFieldTPAction.TPActionCurrencyKind, this.TPActionCurrencyKind);
            dictionary.put(LiFieldTPAction.TPActionQuantity, this.TPActionQuantity);
            dictionary.put(LiFieldTPAction.TPActionPromotion, this.TPActionPromotion);
            dictionary.put(LiFieldTPAction.TPActionKind, this.TPActionKind);
            dictionary.put(LiFieldTPAction.TPActionDate, LiUtility.convertDateToDictionaryRepresenataion(this.TPActionDate));
            dictionary.put(LiFieldTPAction.TPActionVirtualGood, this.TPActionVirtualGood);
            dictionary.put(LiFieldTPAction.TPActionUser, this.TPActionUser);

            return dictionary;
        } catch (LiJSONException ex) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, ex.getMessage());

        }

    }

}
