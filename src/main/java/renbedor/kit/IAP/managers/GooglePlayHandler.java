/*
 * Queries Google Play's in-app billing service for the store details of virtual currencies and
 * virtual goods, then attaches the results to the matching items. Both public methods follow the
 * same path. They give up early when no Google Play public key is set or the billing helper or its
 * service is missing, send each item's Google identifier in an ITEM_ID_LIST bundle to
 * getSkuDetails, and on a zero response code parse each DETAILS_LIST entry into an LiSkuDetails.
 * Each parsed detail goes into the shared LiIAPmanager.skuDetailsMap and onto its item, so results
 * reach callers through that map and the items rather than a return value.
 */
package renbedor.kit.IAP.managers;

import android.os.Bundle;
import android.os.RemoteException;

import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.kit.IAP.billing.Utils.LiSkuDetails;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Manage validations and actions and dependencies with GooglePlay
 */
public class GooglePlayHandler {

    private final static String TAG = "GooglePlayHandler";

    /**
     * Validate virtualCurrencies with Google InAppBilling
     *
     * @param vCurrency
     */
    public static void validateVirtualCurrencyWithGoogle(
            List<VirtualCurrency> vCurrency) {

        // Read once, so the null check and the later service call use the same manager reference.
        final LiIAPmanager iapManager = LiIAPmanager.instance;
        // A key that starts with '<', ends with '>' or is empty counts as not set, and validation
        // is skipped without any log.
        if (LiConfigInner.getGooglePlayPublicKey().startsWith("<")
                || LiConfigInner.getGooglePlayPublicKey().endsWith(">")
                || LiConfigInner.getGooglePlayPublicKey().equalsIgnoreCase("")) {
            return;
        }
        if (iapManager == null)
            return;
        try {
            // getService can throw IllegalStateException; it is logged and treated like a missing
            // service, so nothing is queried.
            if (iapManager.mHelper == null
                    || iapManager.mHelper.getService() == null)
                return;
        } catch (IllegalStateException e) {
            LiLogger.logError(TAG, e.getMessage());
            return;
        }

        // Items are sent and matched by their Google identifier; if two items share one, the list
        // holds it twice but the map keeps only the later item.
        ArrayList<String> skuz = new ArrayList<String>();
        final Map<String, VirtualCurrency> itemsBySku = new HashMap<String, VirtualCurrency>();

        for (VirtualCurrency vc : vCurrency) {
            skuz.add(vc.VirtualCurrencyGoogleIdentifier);
            itemsBySku.put(vc.VirtualCurrencyGoogleIdentifier, vc);
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuz);

    /*
     * A RemoteException during the getSkuDetails call would stop the whole
     * process, so the next lines are surrounded by try-catch.
     */
        Bundle skuDetails;

        try {
            // Asks the billing service, at API version 3 and for this app's own package, for
            // details of the listed "inapp" items.
            skuDetails = iapManager.mHelper.getService().getSkuDetails(3,
                    LiCoreManager.mContext.getPackageName(),
                    "inapp", querySkus);

            long response;
            // The code is read as an int first and read again as a long if that cast fails, so
            // either stored type yields a value to compare.
            try {
                response = skuDetails.getInt("RESPONSE_CODE");
            } catch (ClassCastException e) {
                LiLogger.logDebug(TAG,
                        "Failed getting Int LiIabHelper.RESPONSE_CODE trying to get Long");
                response = skuDetails.getLong("RESPONSE_CODE");
            }
            // 0 is the billing success code, and only then is DETAILS_LIST read. For example, an
            // entry whose SKU is "coins_100" replaces the cached details under "coins_100" and
            // sets them on the currency whose Google identifier is "coins_100".
            if (response == 0) {
                List<String> skuList = skuDetails
                        .getStringArrayList("DETAILS_LIST");
                List<VirtualCurrency> items = new ArrayList<VirtualCurrency>();

                for (String thisResponse : skuList) {
                    // A parse failure throws JSONException and ends the loop at the outer catch;
                    // entries handled before it keep their new details.
                    final LiSkuDetails details = new LiSkuDetails(thisResponse);
                    VirtualCurrency item = itemsBySku.get(details.getSku());
                    LiIAPmanager.skuDetailsMap.put(details.getSku(), details);
                    item.VirtualCurrencySkuDetail = details;
                    items.add(item);
                }

            } else if (response == 3 || response == 4) {
                LiLogger.logInfo(
                        TAG,
                        "Items verification failed, make sure you have a vaild Billing account and all items exists");

            }

        } catch (RemoteException e) {
            // Failures are only printed; items not reached keep whatever SKU details they had
            // before.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Validate  virtual goods with Google
     *
     * @param vGoods
     */
    public static void validateVirtualGoodWithGoogle(
            List<VirtualGood> vGoods) {

        final LiIAPmanager iapManager = LiIAPmanager.instance;
        // Mirrors validateVirtualCurrencyWithGoogle step for step, with the same early exits, but
        // for virtual goods.
        if (LiConfigInner.getGooglePlayPublicKey().startsWith("<")
                || LiConfigInner.getGooglePlayPublicKey().endsWith(">")
                || LiConfigInner.getGooglePlayPublicKey().equalsIgnoreCase("")) {
            return;
        }
        try {
            if (LiIAPmanager.instance == null || iapManager.mHelper == null
                    || iapManager.mHelper.getService() == null)
                return;
        } catch (IllegalStateException e) {
            LiLogger.logError(TAG, e.getMessage());
            return;
        }

        ArrayList<String> skuz = new ArrayList<String>();
        final Map<String, VirtualGood> itemsBySku = new HashMap<String, VirtualGood>();

        for (VirtualGood vg : vGoods) {
            skuz.add(vg.VirtualGoodGoogleIdentifier);
            itemsBySku.put(vg.VirtualGoodGoogleIdentifier, vg);
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuz);
    /*
     * A RemoteException during the getSkuDetails call would stop the whole
     * process, so the next lines are surrounded by try-catch.
     */

        Bundle skuDetails;
        try {
            // The package name here comes from LiIAPmanager.mContext rather than
            // LiCoreManager.mContext.
            skuDetails = iapManager.mHelper.getService().getSkuDetails(3,
                    LiIAPmanager.mContext.getPackageName(),
                    "inapp", querySkus);

            long response;
            try {
                response = skuDetails.getInt("RESPONSE_CODE");
            } catch (ClassCastException e) {
                LiLogger.logDebug(TAG,
                        "Failed getting Int LiIabHelper.RESPONSE_CODE trying to get Long");
                response = skuDetails.getLong("RESPONSE_CODE");
            }
            // Unlike the currency version, non-zero codes, including 3 and 4, produce no log.
            if (response == 0) {
                List<String> skuList = skuDetails
                        .getStringArrayList("DETAILS_LIST");
                List<VirtualGood> items = new ArrayList<VirtualGood>();

                for (String thisResponse : skuList) {
                    final LiSkuDetails details = new LiSkuDetails(thisResponse);
                    VirtualGood item = itemsBySku.get(details.getSku());
                    LiIAPmanager.skuDetailsMap.put(details.getSku(), details);
                    // Sets the good's counterpart of VirtualCurrencySkuDetail, so the good carries
                    // the same object that was cached in the map.
                    item.VirtualGoodSkuDetail = details;
                    items.add(item);
                }

            }

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
