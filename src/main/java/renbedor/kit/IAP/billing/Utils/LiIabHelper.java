/*
 * Drives one billing session through a fixed order: construct with a context and the public key,
 * then startSetup, whose connection callback sets mService and, after the support check passes,
 * mSetupDone. Next come the purchase, inventory and consume calls, and finally dispose. Every
 * public operation first passes checkSetupDone, so it throws until setup has succeeded and again
 * after dispose. A purchase spans two calls that share mRequestCode and mPurchaseListener:
 * launchPurchaseFlow stores them and starts the Play screen, and the activity's result, forwarded
 * to handleActivityResult, is matched against them. Results travel as LiIabResult codes: the
 * service's own codes, or the helper's negative codes.
 */
package renbedor.kit.IAP.billing.Utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import renbedor.LiCore.LiLogger;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3, item type "inapp"): binds it,
 * starts purchases and takes their results, lists the owned purchases and the items' details, and
 * consumes purchases. A purchase result counts only when its signature verifies against the Play
 * public key (LiSecurity.verifyPurchase). The listeners of the asynchronous calls run on the main
 * thread.
 */
public class LiIabHelper {
    /**
     * The tag on every log line this class writes.
     */
    private static final String TAG = "LiIabHelper";

    // Response codes of the billing service
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * The helper also reports this code itself, when the bind fails or the connection hands no
     * service.
     */
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own errors
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Every service call passes this version and ITEM_TYPE_INAPP, so only in-app
     * (non-subscription) items are handled.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The bind intent is addressed to the Play package through setPackage; Android requires an
     * explicit intent for bindService.
     */
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String VENDING_PACKAGE = "com.android.vending";

    // Keys of the service's bundles and of the purchase result
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * The service hands this key back while more owned purchases remain; queryPurchases pages with
     * it.
     */
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Gates logDebug only; logError calls are always written.
     */
    boolean mDebugLog = false;
    /**
     * Becomes true only in onServiceConnected, after isBillingSupported returns OK. dispose clears
     * it.
     */
    boolean mSetupDone = false;
    /**
     * Always the application context, taken in the constructor, so the binding is not tied to the
     * lifetime of one activity.
     */
    Context mContext;
    /**
     * Null until the connection callback runs; disconnection and dispose set it back to null.
     */
    IInAppBillingService mService;
    /**
     * Kept so that dispose unbinds the same connection object that was bound.
     */
    ServiceConnection mServiceConn;
    String mSignatureBase64;

    // The purchase in progress
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param ctx             the application's context
     * @param base64PublicKey the app's Play public key, which purchases are verified with
     */
    public LiIabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(LiIabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(LiIabResult result, LiPurchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(LiIabResult result, LiInventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(LiPurchase purchase, LiIabResult result);
    }

    /**
     * Binds the billing service and checks that it supports in-app items; the listener hears the
     * outcome.
     *
     * @throws IllegalStateException when the helper is set up already
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mSetupDone)
            throw new IllegalStateException("LiIabHelper is already set up.");

        logDebug("Starting in-app billing setup.");
        // Android runs these callbacks on the main thread after bindService returns, so the
        // listener normally hears the outcome later, not during startSetup.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    // A connection that hands no billing service: billing is unavailable.
                    listener.onIabSetupFinished(new LiIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Asks whether in-app items are supported at version 3; any non-OK code is
                    // handed to the listener unchanged.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new LiIabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new LiIabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                // The flag is set before the listener runs, so the listener may go straight on to
                // launchPurchaseFlow or queryInventory.
                mSetupDone = true;
                listener.onIabSetupFinished(new LiIabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        // bindService returns false when no matching service exists. The listener is then called
        // synchronously, and the connection is dropped so dispose does not try to unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new LiIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Unbinds the billing service; the helper cannot be used afterwards. */
    public void dispose() {
        logDebug("Disposing.");
        // With the flag cleared, checkSetupDone throws in every later operation.
        mSetupDone = false;
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** The bound billing service, or null while it is not bound. */
    public IInAppBillingService getService() {
        return mService;
    }

    /**
     * Starts the purchase of an item: the billing service's purchase screen is started for a result
     * with requestCode, which the activity must hand to handleActivityResult.
     *
     * @throws IllegalStateException when the helper is not set up
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        try {
            logDebug("Constructing buy intent for " + sku);
            // This call is synchronous. extraData is handed to the service as given.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                LiLogger.logError(TAG, "Unable to buy item, Error response: " + response);
                // On every failure the listener, when given, gets a null purchase; a null listener
                // simply hears nothing.
                if (listener != null)
                    listener.onIabPurchaseFinished(new LiIabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Code and listener are stored before the screen starts, so handleActivityResult can
            // match the result when it comes back. On success the listener is not called here but
            // from handleActivityResult.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException e) {
            LiLogger.logError(TAG, "SendIntentException while launching purchase flow for sku " + sku);
            if (listener != null)
                listener.onIabPurchaseFinished(new LiIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            LiLogger.logError(TAG, "RemoteException while launching purchase flow for sku " + sku);
            if (listener != null)
                listener.onIabPurchaseFinished(new LiIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the result of the purchase screen. A purchase succeeds only when the service reports
     * it and its signature verifies; the purchase listener hears the outcome.
     *
     * @return false when requestCode is not the purchase's, so the result is someone else's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with a different code is left untouched for the caller to handle elsewhere.
        if (requestCode != mRequestCode)
            return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (data == null) {
            LiLogger.logError(TAG, "Null data in IAB activity result.");
            notifyPurchase(listener, new LiIabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // getResponseCode treats a missing RESPONSE_CODE as OK, so success depends mainly on
        // resultCode and the presence of the data and signature.
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // The branches map outcomes to codes: RESULT_OK with code 0 goes to verification;
        // RESULT_OK with, say, 7 reports 7; RESULT_CANCELED always reports -1005, whatever the
        // service code; any other resultCode reports -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Purchase data: " + purchaseData);
            if (purchaseData == null || dataSignature == null) {
                LiLogger.logError(TAG, "BUG: either purchaseData or dataSignature is null.");
                notifyPurchase(listener, new LiIabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            LiPurchase purchase;
            try {
                // Parsing comes before verification, so a failed verification can still name the
                // sku and pass the parsed purchase along.
                purchase = new LiPurchase(purchaseData, dataSignature);
            } catch (JSONException e) {
                LiLogger.logError(TAG, "Failed to parse purchase data.");
                notifyPurchase(listener, new LiIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            if (!LiSecurity.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                LiLogger.logError(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
                // The purchase is handed over even though verification failed, so listeners must
                // check the result code before trusting it.
                notifyPurchase(listener, new LiIabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            notifyPurchase(listener, new LiIabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            LiLogger.logError(TAG, "Result code was OK but in-app billing response was not OK: " + responseCode);
            notifyPurchase(listener, new LiIabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled - Response: " + responseCode);
            notifyPurchase(listener, new LiIabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            LiLogger.logError(TAG, "Purchase failed. Result code: " + resultCode + ". Response: " + responseCode);
            notifyPurchase(listener, new LiIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    private void notifyPurchase(OnIabPurchaseFinishedListener listener, LiIabResult result, LiPurchase purchase) {
        if (listener != null)
            listener.onIabPurchaseFinished(result, purchase);
    }

    /**
     * Lists the owned purchases and, with querySkuDetails, the details of the owned items and of
     * moreSkus. Blocks on the billing service: not for the main thread.
     *
     * @throws LiIabException        when the service fails or answers badly
     * @throws IllegalStateException when the helper is not set up
     */
    public LiInventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws LiIabException {
        checkSetupDone("queryInventory");
        try {
            LiInventory inv = new LiInventory();
            // Owned purchases are read first because querySkuDetails builds its sku list from
            // them.
            int r = queryPurchases(inv);
            if (r != BILLING_RESPONSE_RESULT_OK)
                throw new LiIabException(r, "Error refreshing inventory (querying owned items).");
            if (querySkuDetails) {
                r = querySkuDetails(inv, moreSkus);
                if (r != BILLING_RESPONSE_RESULT_OK)
                    throw new LiIabException(r, "Error refreshing inventory (querying prices of items).");
            }
            return inv;
        } catch (RemoteException e) {
            throw new LiIabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new LiIabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * queryInventory(true, null) on a worker thread. The listener always gets an inventory, empty
     * when the query failed.
     *
     * @throws IllegalStateException when the helper is not set up
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // The Handler is tied to the main looper, so the listener runs on the main thread
        // whichever thread called this method.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                // OK is the default; it is replaced only by the exception's result.
                LiIabResult result = new LiIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                LiInventory inv;
                try {
                    inv = queryInventory(true, null);
                } catch (LiIabException ex) {
                    result = ex.getResult();
                    // An empty inventory on failure means the listener never receives null.
                    inv = new LiInventory();
                }
                final LiIabResult result_f = result;
                final LiInventory inv_f = inv;
                // Without a listener the query still runs, and its result is dropped.
                if (listener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onQueryInventoryFinished(result_f, inv_f);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Consumes a purchase on a worker thread, so that the item can be bought again. Several
     * consumes may run at once.
     *
     * @throws IllegalStateException when the helper is not set up
     */
    public void consumeAsync(final LiPurchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                LiIabResult result;
                try {
                    logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.getToken());
                    // This is a blocking call on the worker thread. The purchase's token
                    // identifies what is consumed.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    if (response == BILLING_RESPONSE_RESULT_OK)
                        result = new LiIabResult(response, "Successful consume of sku " + purchase.getSku());
                    else
                        result = new LiIabResult(response, "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    // The message includes the purchase's string form.
                    result = new LiIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                final LiIabResult result_f = result;
                if (listener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onConsumeFinished(purchase, result_f);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reads the owned in-app purchases, page by page while the service hands a continuation token.
     * A purchase whose signature does not verify against the Play public key is left out.
     */
    int queryPurchases(LiInventory inv) throws RemoteException, JSONException {
        // A null token asks for the first page.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The two lists are paired by index: the i-th signature belongs to the i-th purchase
            // data. Both must be present.
            if (purchaseDataList == null || signatureList == null)
                return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < purchaseDataList.size(); i++) {
                // Verification runs before parsing. A purchase that fails is skipped silently and
                // is not an error.
                if (LiSecurity.verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i)))
                    inv.addPurchase(new LiPurchase(purchaseDataList.get(i), signatureList.get(i)));
            }
            // For example, a first page that returns a token triggers a second getPurchases with
            // it, and a null or empty token ends the loop.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Reads the details of the owned items and of moreSkus.
     */
    int querySkuDetails(LiInventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // The owned skus are copied, so adding moreSkus does not touch the inventory. The contains
        // check removes duplicates: owned [a] plus moreSkus [a, b] gives [a, b].
        ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku))
                    skuList.add(sku);
            }
        }
        // With nothing to ask about, no service call is made and the result is OK.
        if (skuList.isEmpty())
            return BILLING_RESPONSE_RESULT_OK;

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        // All the skus go in one request bundle under ITEM_ID_LIST.
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        int response = getResponseCode(skuDetails);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return response;
        ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (responseList == null)
            return IABHELPER_BAD_RESPONSE;
        for (String thisResponse : responseList) {
            inv.addSkuDetails(new LiSkuDetails(thisResponse));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * The response code of a service bundle or a result's extras, given as int or long; a missing
     * code means OK.
     */
    int getResponseCode(Bundle b) {
        // A null bundle or an absent code both count as OK.
        Object o = b != null ? b.get(RESPONSE_CODE) : null;
        if (o == null)
            return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer)
            return ((Integer) o).intValue();
        // A Long is narrowed to int, so 6L becomes 6.
        if (o instanceof Long)
            return (int) ((Long) o).longValue();
        // Any other type is logged and reported as -1002.
        LiLogger.logError(TAG, "Unexpected type for response code: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Each public operation calls this before touching mService; it logs the operation name and
     * throws IllegalStateException until setup has succeeded.
     */
    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            LiLogger.logError(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    void logDebug(String msg) {
        // Only debug lines respect mDebugLog.
        if (mDebugLog)
            LiLogger.logDebug(TAG, msg);
    }
}
