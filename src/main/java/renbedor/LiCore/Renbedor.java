/*
 * Exposes the SDK as static calls that forward to shared state in LiCore, LiCoreManager,
 * LiObjRequest, ProfileData, LiGeoManager, LiPushManager and LiFBmanager. Startup goes through
 * initializeRenbedor, which checks the context, stores the init callback and runs
 * LiCore.initializeLiCore; a repeat call first starts a new session ID. Location calls fetch the
 * LiGeoManager singleton and do nothing when it is null, while lifecycle and back-press calls pass
 * straight to LiCore. User, registration and first-session queries read LiCore and LiCoreManager
 * statics directly, so they reflect whatever initialization has set.
 */
package renbedor.LiCore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import renbedor.LiCore.Push.LiPushManager;
import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.facebook.LiFBmanager;

import com.renbedor.User.User;

import java.util.UUID;

public final class Renbedor extends LiCoreManager {

    private static final String TAG = Renbedor.class.getName();

    /**
     * Both profile getters read the current fields of the ProfileData singleton; nothing is
     * fetched here.
     */
    public static LiSpendingProfile getUserSpendingProfile() {
        return ProfileData.getInstance().ProfileDataSpendProfile;
    }

    public static LiUsageProfile getUserUsageProfile() {
        return ProfileData.getInstance().ProfileDataUseProfile;
    }

    public static String getDeviceUID() {
        return LiCore.deviceUID;
    }

    public static void registerActionObserver(LiCallback.LiCallbackConflict callbackProtocol) {
        LiObjRequest.setConflictCallback(callbackProtocol);
    }

    public static String getApplicationID() {

        return LiConfigInner.getApplicationId();
    }

    /**
     * This is a plain static assignment, so each initialize call replaces the previous callback.
     * It is stored before initializeLiCore runs, so it is already in place during that call.
     */
    private static void setFinishedInitializeCallBack(LiObjRequest.LiCallbackInitialize liCallBack) {

        LiCore.LiInitCallBack = liCallBack;

    }

    public static User getCurrentUser() {
        // Starts a load of the user by ID through LiObjRequest, then returns the static
        // currentUser visible through LiCoreManager as it stands right after that call.
        LiObjRequest.loadCurrentUser(getRenbedorUserID());
        return currentUser;
    }

    public static String getRenbedorUserID() {
        // String.valueOf turns the ID into text, e.g. an ID of 42 gives "42".
        return String.valueOf(LiCore.currentUser.UserID);
    }

    public static String getRenbedorUserName() {
        return LiCore.currentUser.UserName;
    }

    public static void initializeRenbedor(Context context, String applicationKey, LiObjRequest.LiCallbackInitialize callback) {
        initializeRenbedor(context, applicationKey, callback, null);
    }

    public static void initializeRenbedorAsService(Context context, String applicationKey, LiObjRequest.LiCallbackInitialize
            callback) {

        // The flag is set before initialization, and nothing in this class clears it afterwards.
        LiCore.isRenbedorAsService = true;
        initializeRenbedor(context, applicationKey, callback, null);

    }

    public static void initializeRenbedor(Context context, String applicationKey,
                                           LiObjRequest.LiCallbackInitialize callback, LiCallbackIAPInitialize callbackIAPInitialize) {

        // A null context fails early with INPUT_VALUES_ERROR before the callback is stored, so any
        // earlier stored init callback stays in place.
        if (context == null) {

            LiLogger.logError(TAG, "Context can't be null");

            if (callback != null) {
                callback.onFailure(new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Context can't be null"));

            }
            return;
        }

        setFinishedInitializeCallBack(callback);

        // On the first call, initialization runs straight away; on later calls, a new session is
        // started first and then the same initialization runs again.
        if (!isInitialized()) {

            try {
                LiCore.initializeLiCore(context, applicationKey, callbackIAPInitialize);
            } catch (LiErrorHandler e) {
                // Initialization errors reach the caller only through the callback; with a null
                // callback the error is dropped.
                if (callback != null) {

                    callback.onFailure(e);

                }
            }

        } else {
            // A fresh random UUID becomes the session ID and is saved to shared preferences under
            // the session key in the user profile preferences, before initialization runs again.
            LiCoreManager.mSessionUdid = UUID.randomUUID().toString();
            LiCoreManager.getSharedPrefrences().putStringValueToSharedPref(LiRequestConst.getSpSessionUdid(), LiCoreManager.mSessionUdid, LiRequestConst.getUserProfilePrefs());
            try {
                LiCore.initializeLiCore(context, applicationKey, callbackIAPInitialize);
            } catch (LiErrorHandler e) {
                if (callback != null) {

                    callback.onFailure(e);

                }
            }

        }


    }

    /**
     * This and the following location calls share one pattern: fetch the LiGeoManager singleton
     * and return silently when it is null, so calls made while it is missing have no effect and
     * report no error.
     */
    public static void getLocation(LiLocationCallback callbackProtocol) {
        LiGeoManager liGeoManager = LiGeoManager.getInstance();
        if (liGeoManager != null) {
            liGeoManager.getSingleLocation(callbackProtocol);
        }
    }

    public static void startAutomaticLocationUpdate() {

        LiGeoManager liGeoManager = LiGeoManager.getInstance();
        if (liGeoManager != null) {
            liGeoManager.startAutomaticUpdates();
        }

    }

    public static void stopAutomaticLocationUpdate() {

        LiGeoManager liGeoManager = LiGeoManager.getInstance();
        if (liGeoManager != null) {
            liGeoManager.stopAutomaticUpdates();
        }

    }

    public static void updateLocation() {

        LiGeoManager liGeoManager = LiGeoManager.getInstance();
        if (liGeoManager != null) {
            liGeoManager.updateSingleLocation();
        }

    }

    public static void enableGps() {

        LiGeoManager liGeoManager = LiGeoManager.getInstance();
        if (liGeoManager != null) {
            liGeoManager.setEnableGps();
        }

    }

    public static void enableNetwork() {

        LiGeoManager liGeoManager = LiGeoManager.getInstance();
        if (liGeoManager != null) {
            liGeoManager.setEnableNetwork();
        }

    }

    public static void disableGps() {

        LiGeoManager liGeoManager = LiGeoManager.getInstance();
        if (liGeoManager != null) {
            liGeoManager.setDisableGps();
        }

    }

    public static void disableNetwork() {

        LiGeoManager liGeoManager = LiGeoManager.getInstance();
        if (liGeoManager != null) {
            liGeoManager.setDisableNetwork();
        }

    }

    public static void unregisterFromLocationUpdates() {

        LiGeoManager liGeoManager = LiGeoManager.getInstance();
        if (liGeoManager != null) {
            liGeoManager.unregisterFromLocationUpdates();
        }
    }

    public static void setLocatoinCallback(LiLocationCallback callback) {

        LiGeoManager liGeoManager = LiGeoManager.getInstance();
        if (liGeoManager != null) {
            liGeoManager.setListener(callback);
        }

    }

    public static void setMinimumDistance(float distance) {

        LiGeoManager liGeoManager = LiGeoManager.getInstance();
        if (liGeoManager != null) {
            liGeoManager.setmMinDistance(distance);
        }

    }

    public static void setMinimumTime(long time) {

        LiGeoManager liGeoManager = LiGeoManager.getInstance();
        if (liGeoManager != null) {
            liGeoManager.setmMinTimeUpdate(time);
        }

    }

    // check to initialized Renbedor.
    public static boolean isInitialized() {

        return LiCore.isInitialized;
    }

    // check weather device is registered to GCM service
    public static boolean isRegisterToGCM() {

        return LiCore.getLiCore().isRegisteredToGCM();
    }


    public static void registerToGCM() {
        // Resets the getSpDidUnregisterFromPush preference to false before registering, then
        // registers with the GCM value from LiConfigInner, which may be an empty string when it is
        // unset in Unity mode.
        LiCoreManager.getSharedPrefrences().putBoolValueToSharedPref(LiRequestConst.getSpDidUnregisterFromPush(), false);
        LiPushManager.RegisterToGCM(LiConfigInner.getGoogleGCM());
    }

    // unregister from GCM service.
    public static void unRegisterFromGCM() {

        LiPushManager.UnRegisterToGCM();

    }

    public static void onPause() {
        // The lifecycle calls carry no logic of their own and forward unchanged to LiCore.
        LiCore.onPause();
    }

    public static void onStop() {
        LiCore.onStop();
    }

    public static void onResume(Context context) {
        LiCore.onResume(context);
    }

    public static void onDestroy() {
        LiCore.onDestroy();
    }

    public static void onStart(Context context) {
        LiCore.onStart(context);
    }

    public static void onActivityResult(Activity activity,
                                        int requestCode, int resultCode, Intent data) {

        // request code of the Facebook login activity
        if (requestCode == LiFBmanager.FACEBOOK) {

            LiFBmanager.onActivityResult(activity, requestCode, resultCode, data);

        }

    }

    public static boolean isCurrentUserRegistered() {

        // Either a regular or a Facebook registration counts.
        return LiCore.currentUser.UserIsRegistered
                || LiCore.currentUser.UserIsRegisteredFacebook;

    }

    public static boolean isFirstSession() {

        // A session counts as first until LiCoreManager.didregister becomes true.
        return !LiCoreManager.didregister;
    }

    public static boolean onBackPressed() {
        return LiCore.onBackPressed();


    }

    // disable the sandbox pop-up.
    public static void disableSandboxPopUp() {
        LiCore.disableSandboxPopUp = true;
    }

    // Get Renbedor current server time;
    public static long getServerTime() throws LiErrorHandler {

        return LiCore.getServerTime();
    }

    public static boolean isUnity(Context context) {

        boolean isUnity = false;
        try {
            // The result is whatever loadConfigFromXML reports; a LiErrorHandler during loading is
            // swallowed and reported as false.
            isUnity = LiCore.loadConfigFromXML(context);
        } catch (LiErrorHandler e) {

        }

        return isUnity;
    }

    public static String getStatusBar() {
        return LiPushManager.getStatusBar();
    }

    public static String getRingtone() {
        return LiPushManager.getRingtoneFromLiConfig();
    }

    public static void setFinishSyncOfflineOperation(LiObjRequest.LiCallbackInitialize callback) {

        // The callback is stored via LiCoreManager.setReturnToOnlineCallback and is not invoked
        // here.
        LiCoreManager.setReturnToOnlineCallback(callback);
    }


    /**
     * Reloads the current user's details.
     */
    public static void reloadCurrentUser(LiCallback.LiCallbackAction actionResult) {
        LiCore.getLiCore().reloadCurrentUser(actionResult);
    }


    public enum LiUsageProfile {
        None, Civilan, Private, Sergeant, General
    }

    public enum LiSpendingProfile {
        None, Zombie, Tourist, TaxPayer, Rockefeller
    }
}
