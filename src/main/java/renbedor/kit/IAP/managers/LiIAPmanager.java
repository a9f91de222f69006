/*
 * Keeps the in-app store of virtual currencies, virtual goods and goods categories loaded from the
 * local database, runs the user's use, give and buy actions on them, and drives real-money
 * purchases through the LiIabHelper billing helper. A single static instance holds the billing
 * helper and the balance manager, while the store lists and lookup maps are static fields shared
 * with LiIAPDataManager. loadIAPLocaly fills those fields on three worker threads, and
 * doWhenFinished counts the threads as they finish. A real-money purchase remembers the pending
 * item in purchasedVC or purchasedVG and saves a hashed developer payload in the database. The
 * purchase listener and handleSuccessfullPurchase then check that payload before crediting the
 * user, with results going to the caller's callbacks and load milestones posted to a main-thread
 * Handler.
 */
package renbedor.kit.IAP.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import renbedor.LiCore.IFinishedTherad;
import renbedor.LiCore.LiConfigInner;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiCore.LiFrameworkConstants;
import renbedor.LiCore.LiFrameworkConstants.RequestType;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiRequestConst.LiObjResponse;
import renbedor.LiCore.communication.LiRequestConst.QueryKind;
import renbedor.LiCore.communication.LiRequestConst.RequestAction;
import renbedor.LiCore.communication.LiRequestConst.RequestCallback.LiCallbackGetStoreCallback;
import renbedor.LiCore.communication.LiRequestConst.RequestCallback.LiCallbackGetVirtualGoodInventory;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiEventManager.EventActions;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.promotion.sessions.ProfileDataData;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPBalanceChanged;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPInitialize;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;
import renbedor.kit.IAP.Data.LiIAPDataManager;
import renbedor.kit.IAP.Data.LiIapDBmanager;
import renbedor.kit.IAP.Data.LiIapDoActions;
import renbedor.kit.IAP.Data.VirtualItem;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IAP.LiCurrency;
import renbedor.kit.IAP.IAP.LiIapAction;
import renbedor.kit.IAP.IapAction.IapAction;
import renbedor.kit.IAP.IapAction.IapActionData;
import renbedor.kit.IAP.billing.Utils.LiIabException;
import renbedor.kit.IAP.billing.Utils.LiIabHelper;
import renbedor.kit.IAP.billing.Utils.LiIabHelper.OnConsumeFinishedListener;
import renbedor.kit.IAP.billing.Utils.LiIabHelper.OnIabPurchaseFinishedListener;
import renbedor.kit.IAP.billing.Utils.LiIabHelper.QueryInventoryFinishedListener;
import renbedor.kit.IAP.billing.Utils.LiIabResult;
import renbedor.kit.IAP.billing.Utils.LiInventory;
import renbedor.kit.IAP.billing.Utils.LiPurchase;
import renbedor.kit.IAP.billing.Utils.LiSecurity;
import renbedor.kit.IAP.billing.Utils.LiSkuDetails;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.renbedor.Promotion.LiPromoManager;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * LiIAPmanager class manages VirtualItems like virtual currency and virtual goods
 * call this class for is virutal currency and good action
 * 
 *         To get an instance of this class, utilize the getInstance() static method
 * 
 * @see LiCallbackGetStoreCallback
 */
public class LiIAPmanager extends LiIAPDataManager implements LiInitializerCallbacks.LiCallbackHasNewUser, IFinishedTherad {
	/**
	 * The one manager. The constructor assigns it only while it is still null, so any later
	 * construction leaves the existing manager and its billing helper in place.
	 */
	protected static LiIAPmanager instance;
	protected LiBalanceManager mBalanceManager;
	/**
	 * Set only by the SYNC branch of initStore: true when the GET_STORE request answered
	 * RESPONSE_SUCCESSFUL, false for any other response.
	 */
	private static boolean isSyncedIAP;
	/**
	 * Raised by the list loaders when a stored row fails its hash check or cannot be turned into
	 * JSON; doWhenFinished reads and clears it once all three loaders are done.
	 */
	private static boolean shouldResetIAP = false;
	static String TAG = LiIAPmanager.class.getSimpleName();
	protected LiIabHelper mHelper;
	LiIabHelper.OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Raised on the main thread after the billing helper's setup reports back, whatever the setup
	 * result was; canPurchaseFromGoogle refuses every purchase until then.
	 */
	private static boolean isReadyForIABpurchase = false;

	/**
	 * Counts loader threads that have finished. doWhenFinished resets it to zero at three, so the
	 * next loadIAPLocaly counts from scratch.
	 */
	private int counterFinishedTThreadTasks = 0;
	static final int IS_IAP_LOADED_COMPLETED = 1, IS_IAB_INITIALIZED = 2;
	/**
	 * Bound to the main looper, so the initialize callback and the billing-ready step run on the
	 * UI thread even though the messages are sent from worker threads.
	 */
	static final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msgs) {
			switch (msgs.what) {
			case IS_IAP_LOADED_COMPLETED:
				LiLogger.log("LiIAPmanager", "**********************" + "      IAP Loaded Compeleted" + "   \t  **********************");
				if (mLiCallbackIAPInitialize != null)
					mLiCallbackIAPInitialize.onSuccessfullyInit();
				break;
			case IS_IAB_INITIALIZED:
				LiLogger.log("LiIAPmanager", "**********************" + "      IAP init Compeleted" + "   \t  **********************");
				// The flag is raised before IAP.handleFailedOnActivityResultRequests runs, so
				// anything reached from that call already sees billing as ready.
				isReadyForIABpurchase = true;
				IAP.handleFailedOnActivityResultRequests();
				break;
			}
		};
	};

	public static boolean getIsSyncedIAP() {
		return isSyncedIAP;
	}

	/**
	 * Main-looper handler created with the first manager and handed out by getHandler; it stays
	 * null until a manager has been built.
	 */
	private static Handler mHandler;

	/**
	 * Builds the store state only when no manager exists. It registers the manager for logout
	 * callbacks, starts empty currency and good lists, and creates and starts the billing helper.
	 * The helper is skipped when the configured public key still looks like a placeholder wrapped
	 * in angle brackets, or when no service answers the billing bind intent; canPurchaseFromGoogle
	 * then creates it on the first purchase attempt.
	 */
	private LiIAPmanager(LiCallbackIAPInitialize liCallbackIAPInitialize) throws LiErrorHandler {
		if (instance == null) {
			instance = this;
			mHandler = new Handler(Looper.getMainLooper());
			mBalanceManager = LiBalanceManager.getInstance(); // Accesses the Balance Manager
			LiCoreManager.addLiCallBackLogout(this);
			virtualCurrencyList = new ArrayList<VirtualCurrency>();
			virtualGoodList = new ArrayList<VirtualGood>();
			if (!LiConfigInner.getGooglePlayPublicKey().startsWith("<") && !LiConfigInner.getGooglePlayPublicKey().endsWith(">") && isBillingAvailable(mActivityContext)) {
				Log.d(TAG, "Creating IAB helper.");
				mHelper = new LiIabHelper(mContext, LiConfigInner.getGooglePlayPublicKey());
				mHelper.enableDebugLogging(RENBEDOR_DEBUG.booleanValue());

				try {
					// Setup completes later through finishedInitIABHelper. An
					// IllegalStateException is only logged, which leaves isReadyForIABpurchase
					// false until some later setup reports back.
					mHelper.startSetup(finishedInitIABHelper);
				} catch (IllegalStateException e) {
					LiLogger.logDebug(TAG, e.getMessage());
				}

			}

		}

	}

	/**
	 * get the instace of the Iap Manager<br>
	 * creates it when there is no instance yet<br>
	 * <b>Warrning :</b> Call may return null if creating the instance failed<br>
	 * use {@code getIapManagerAndInitStore} to get Iap manager with an initialized store
	 * 
	 * @return the instance of Iap Manager
	 */
	public static LiIAPmanager getInstance() {
		// Creates the manager lazily. When the constructor throws, the failure is logged and
		// whatever instance holds, possibly null, is returned.
		if(instance == null){
			try{
				instance = new LiIAPmanager(mLiCallbackIAPInitialize);	
			}catch(LiErrorHandler e){
				LiLogger.logError("LiIAPmanager getInstance", "failed creating instance");
			}
		}
		return instance;
	}
	
	/**
	 * Adds <b>LiCallbackIAPBalanceChanged </b> to the BalanceManager
	 * @param liCallbackIAPBalanceChanged
	 * @see LiCallbackIAPBalanceChanged
	 */
	public static void setLiCallbackIAPBalanceChanged(LiCallbackIAPBalanceChanged liCallbackIAPBalanceChanged){
		// A callback set before any manager exists is dropped, not kept for later.
		if(instance!=null){
			getInstance().mBalanceManager.mLiCallbackIAPBalanceChanged = liCallbackIAPBalanceChanged;
		}
		
	}

	public static void refreshInstance() throws LiErrorHandler
	{
		// Clearing instance first is required: the constructor does nothing while an instance
		// exists, so without this line the old manager and helper would be kept.
		instance = null;
		instance = new LiIAPmanager(mLiCallbackIAPInitialize);
	}

	/**
	 * Checks if Play Store is Available
	 * @param context
	 * @return is Play Store available
	 */
	private static boolean isBillingAvailable(Context context) {
		// Asks the package manager for services that handle the in-app billing bind action. Any
		// match means a billing provider is installed; only the number of matches is used, not
		// which package answers.
		final String VENDING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
		PackageManager packageManager = context.getPackageManager();
		Intent iapIntent = new Intent(
				VENDING_ACTION);
		List<ResolveInfo> list = packageManager
				.queryIntentServices(iapIntent, 0);
		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * <b><i>Warning: This method can't be called from UI Thread</i></b>
	 *  get Iap Manager with initialized Store<br>
	 *  Function always returns LiIAPmanager instance
	 * 	<UL>
	 * 		<LI>Function connects to server synchronously</LI>
	 * 		<LI>Function loads the store from the local datastore</LI>
	 *  	<LI>Errors while initializing the store are ignored</LI>
	 *  </UL>
	 * 
	 * @return IapManager if function works
	 * @throws LiErrorHandler
	 * @see LiIAPmanager for store operations
	 */
	public static LiIAPmanager getIapManagerAndInitStore() throws LiErrorHandler {
		// When a manager already exists this construction leaves it untouched, so the call only
		// makes sure one exists before the blocking store request.
		new LiIAPmanager(mLiCallbackIAPInitialize);
		try {
			// The blocking GET_STORE request also reloads the local store. A thrown LiErrorHandler
			// is swallowed, so the caller always gets the manager back.
			initStore(RequestType.SYNC, null);
		} catch (LiErrorHandler e) {

		}
		return instance;
	}

	/**
	 * this method called to initialize the IapManager<br>
	 * <b>Warning:</b> returns null when a new IapManager was created<br>
	 * <b>Warning:</b> maybe throw LiErrorHandler<br>
	 * @param liCallbackIAPInitialize for the process of loading <b>Iap Manager</b>
	 * @return the existing <b>Iap Manager</b>, or null when it was just created
	 * @throws LiErrorHandler 
	 */
	public static LiIAPmanager getIapManagerAndInitStore(LiCallbackIAPInitialize liCallbackIAPInitialize) throws LiErrorHandler {
		// Only the first call creates the manager and starts an asynchronous store load, and it
		// returns null. Callers get the manager from a later call or from getInstance.
		if (instance == null) {
			new LiIAPmanager(liCallbackIAPInitialize);
			try {
				initStore();
			} catch (LiErrorHandler e) {
				LiLogger.logDebug("GetIapAndInitStore", "failed with error"+e.errorMessage);
				if(liCallbackIAPInitialize!=null){
					// Only a failure to start the request reaches this callback; the outcome of
					// the request itself arrives through getStoreCallBack.
					liCallbackIAPInitialize.errorReceiver("Failure Init Store", e);
				}
			}
			return null;
		} else
			return instance;
	}

	/**
	 * Async Init store of All IAP
	 * 
	 * @see LiCallbackGetStoreCallback
	 * @return LiObjResponse
	 * @throws LiErrorHandler
	 */
	protected static LiObjResponse initStore() throws LiErrorHandler {
		return initStore(RequestType.A_SYNC, null);
	}
	

	/**
	 * Stores the caller's callback in userInitializeCallback, which getStoreCallBack reports to
	 * once and then clears. A second initStore issued before the first answers therefore replaces
	 * the first caller's callback. SYNC blocks, records isSyncedIAP and reloads the local store
	 * whether or not the server answered. A_SYNC returns null at once and leaves the reload to
	 * getStoreCallBack.
	 */
	protected static LiObjResponse initStore(RequestType type, LiCallbackGetStoreCallback liCallbackGetStoreCallback) throws LiErrorHandler {
		userInitializeCallback = liCallbackGetStoreCallback;
		LiObjRequest request = new LiObjRequest();
		request.setClassName("GET_STORE");
		request.setAction(LiRequestConst.RequestAction.GET_STORE);
		request.setGet(QueryKind.FULL);
		request.addParametersArrayValue("VirtualCurrencyInGoogleStore", true);
		request.setCallback(getStoreCallBack);
		LiObjResponse response = null;
		switch (type) {
			case SYNC:
				response = request.startSync();
				if (response.LiRespType != RenbedorResponse.RESPONSE_SUCCESSFUL) {
					isSyncedIAP = false;
				} else {
					isSyncedIAP = true;
				}
				loadIAPLocaly();
				break;
			case A_SYNC:
				request.startASync();
				break;
		}
		return response;
	}

	/**
	 * Gets user coin balance, based on button currency received
	 * 
	 * @param currency
	 * @return coinbalance as integer
	 */
	public static int getUserCurrencyBalance(LiCurrency currency) {
		return getInstance().mBalanceManager.getUserCurrencyBalance(currency);
	}

	/**
	 * Attempts to send the locally stored IAP actions to server
	 * @param sendSync optional for send a synced actions
	 * @return the response when sent synced, otherwise null
	 * @throws LiErrorHandler 
	 */
	protected static LiRequestConst.LiObjResponse sendActions(Boolean sendSync) throws LiErrorHandler {
		String requestId = UUID.randomUUID().toString();
		Cursor iapActionList = LiIapDBmanager.getInstance().getIapActions(requestId);
		//list come out as jsonArray same as accessing dictionaryRepresentationToServer directly
		LiJSONArray actionsList = getInstance().loadIapActionList(iapActionList);
		LiJSONArray jArray = new LiJSONArray();

		String signedData = "";
		// The IapActionData field is taken out of every action before sending and travels as the
		// request's signed data instead. When several actions carry it, the value from the last
		// one read is the one sent.
		for (int i = 0; i < actionsList.length(); i++) {
			try {
				LiJSONObject jobj = actionsList.getJSONObject(i);
				if (jobj.has(IapActionData.LiFieldIapAction.IapActionData)){
					signedData = (String) jobj.remove(IapActionData.LiFieldIapAction.IapActionData);
				}
				jArray.put(jobj);
			} catch (LiJSONException e) {
				LiLogger.logError(TAG, "Failed parsing IAP action");
			}

		}
		// Nothing is sent, and null is returned, when no stored action survived verification.
		if (actionsList != null && actionsList.length() > 0) {
			LiObjRequest request = new LiObjRequest();
			request.setClassName("IAP");
			request.setGet(QueryKind.FULL);
			request.setRequestID(requestId);
			request.setAction(LiRequestConst.RequestAction.DO_IAP_ACTION);
			// This second setClassName replaces the earlier value, so the request goes out with
			// the class name IapAction.
			request.setClassName("IapAction");
			request.setSignedData(signedData);
			request.setStringParametersArray(jArray.toString());
			// Only the synchronous path returns a response; the asynchronous send and the empty
			// case both return null.
			if(sendSync){
				return request.startSync();
			}else{
				request.startASync();
			}
		}

		return null;
	}

	/**
	 * When network is back online, send local stored IAP actions to server
	 */
	public void onReturnToOnline() {
		// Runs on a new thread because sendActions reads the database and builds the request on
		// whatever thread calls it.
		new Thread(new Runnable() {
			public void run() {
				try {
					sendActions(false);
				} catch (LiErrorHandler e) {
					LiLogger.logError("IAP - onReturnToOnline", "Failed to send IAP offline action "+e.getMessage());
				}
			}
		}).start();
	}

	// region Creating Virtual Items
	private boolean verifyItem(LiJSONObject jObj, String currentHash) {
		// Recomputes the item's hash as LiCryptography.HashSHA1 of LiCryptography.MD5 of the JSON
		// text and compares it with the hash stored beside the row. Any hashing or encoding
		// exception is printed and counts as a failed check, so a row that cannot be hashed is
		// handled like a tampered one.
		try {

			String md5 = LiCryptography.MD5(jObj.toString());
			String hash = LiCryptography.HashSHA1(md5);
			if (currentHash.compareTo(hash) == 0) {
				return true;
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (LiErrorHandler e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Walks every cursor row and rebuilds the currency, with SKU details made from its own price,
	 * title, description and Google identifier. A currency is kept only when its signature
	 * dictionary matches the stored hash. Deal currencies never enter the returned list; they go
	 * into the deals map, and only when setProductMap is true. Every verified currency, deal or
	 * not, is indexed by id and by Google identifier. The cursor is closed here, so callers must
	 * not reuse it.
	 */
	private static List<VirtualCurrency> loadVirtualCurrencyList(Cursor cursor, boolean setProductMap) {

		List<VirtualCurrency> list = new ArrayList<VirtualCurrency>();
		// The maps are rebuilt from what this load reads and replace the old ones when it is done.
		Map<String, VirtualCurrency> deals = new HashMap<String, VirtualCurrency>(), byId = new HashMap<String, VirtualCurrency>(), byIdentifier = new HashMap<String, VirtualCurrency>();
		cursor.moveToFirst();
		int index;
		while (!cursor.isAfterLast()) {
			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
			String hash = cursor.getString(index);
			VirtualCurrency item = new VirtualCurrency(cursor);
			item.VirtualCurrencySkuDetail = new LiSkuDetails(String.valueOf(item.VirtualCurrencyPrice), item.VirtualCurrencyTitle, item.VirtualCurrencyDescription, item.VirtualCurrencyGoogleIdentifier);
			try {
				LiJSONObject dic = LiIapDoActions.VCgetDictionaryForSignature(item);
				if (getInstance().verifyItem(dic, hash)) {
					if (item.VirtualCurrencyIsDeal) {
						if (setProductMap)
							deals.put(item.VirtualCurrencyID, item);
					} else {
						list.add(item);
					}
					// Adds the appStore ID of the objects to the virtualCurrencyKeyToObjectMap.
					byId.put(item.VirtualCurrencyID, item);
					byIdentifier.put(item.VirtualCurrencyGoogleIdentifier, item);
				} else {
					LiLogger.logWarning(TAG, "Virtual Currency id:" + item.VirtualCurrencyID + " Item failed verification");
					// A row that fails the check is deleted, the cached GET_STORE entry is
					// dropped, and shouldResetIAP makes doWhenFinished run hasNewUser once all
					// loaders finish.
					LiIapDBmanager.getInstance().delete("VirtualCurrency", item.VirtualCurrencyID);
					LiCoreManager.getDatasourceWriter().deleteGetsTable("GET_STORE");
					shouldResetIAP = true;
				}
			} catch (LiJSONException e) {
				LiCoreManager.getDatasourceWriter().deleteGetsTable("GET_STORE");
				LiIapDBmanager.getInstance().delete("VirtualCurrency", item.VirtualCurrencyID);
				shouldResetIAP = true;
			}
			cursor.moveToNext();
		}
		cursor.close();
		// With setProductMap false the deals map from an earlier load stays in place, while the id
		// and identifier maps are always replaced.
		if (setProductMap)
			virtualCurrencyDealsKeyMap = deals;
		virtualCurrencyKeyToObjectMap = byId;
		virtualCurrencyIdentifierKeyToObject = byIdentifier;
		return list;

	}

	/**
	 * Loads goods the same way as currencies, but keeps the regular goods in order and records
	 * each one's position in the returned list. For rows A (regular), B (deal) and C (regular),
	 * the list is [A, C], the key map holds A→0 and C→1, and B sits only in the deals map.
	 * getVirtualGoodById relies on these positions matching virtualGoodList, so the map and the
	 * list must come from the same load.
	 */
	static List<VirtualGood> loadVirtualGoodsList(Cursor cursor, boolean setProductMap) {
		List<VirtualGood> list = new ArrayList<VirtualGood>();
		cursor.moveToFirst();
		int index;
		int realProductIndex = 0;
		// The maps are rebuilt from what this load reads and replace the old ones when it is done.
		Map<String, Integer> keyMap = new HashMap<String, Integer>();
		Map<String, VirtualGood> deals = new HashMap<String, VirtualGood>();
		List<VirtualGood> itemToVerifyWithGoogle = new ArrayList<VirtualGood>();
		while (!cursor.isAfterLast()) {
			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
			String hash = cursor.getString(index);
			VirtualGood item = new VirtualGood(cursor);
			item.VirtualGoodSkuDetail = new LiSkuDetails(String.valueOf(item.VirtualGoodStoreItemPrice), item.VirtualGoodTitle, item.VirtualGoodDescription, item.VirtualGoodGoogleIdentifier);
			try {
				LiJSONObject dic = LiIapDoActions.VGgetDictionaryForSignature(item);
				if (getInstance().verifyItem(dic, hash)) {
					if (item.getVirtualGoodInGoogleStore()) {
						// Goods flagged as sold in the Google store are collected here and checked
						// with GooglePlayHandler once the cursor is closed.
						itemToVerifyWithGoogle.add(item);
					}
					if (item.VirtualGoodIsDeal) {
						if (setProductMap)
							deals.put(item.VirtualGoodID, item);
					} else {
						list.add(realProductIndex, item);

						if (setProductMap)
							keyMap.put(item.VirtualGoodID, realProductIndex);
						realProductIndex++;
					}

				} else {
					LiLogger.logWarning(TAG, "Virtual Good id:" + item.VirtualGoodID + " Item failed verification");
					// Besides deleting the row, the failed id is removed from the maps currently
					// in use, so a lookup made while this load runs no longer returns it.
					virtualGoodKeyMap.remove(item.VirtualGoodID);
					virtualGoodDealsKeyMap.remove(item.VirtualGoodID);
					LiIapDBmanager.getInstance().delete("VirtualGood", item.VirtualGoodID);
					LiCoreManager.getDatasourceWriter().deleteGetsTable("GET_STORE");
					shouldResetIAP = true;
				}
			} catch (LiJSONException e) {
				LiIapDBmanager.getInstance().delete("VirtualGood", item.VirtualGoodID);
				LiCoreManager.getDatasourceWriter().deleteGetsTable("GET_STORE");
				shouldResetIAP = true;
			}
			cursor.moveToNext();
		}

		cursor.close();
		// The Google check runs before the new maps replace the old ones.
		GooglePlayHandler.validateVirtualGoodWithGoogle(itemToVerifyWithGoogle);
		if (setProductMap) {
			virtualGoodKeyMap = keyMap;
			virtualGoodDealsKeyMap = deals;
		}
		return list;
	}

	/**
	 * Turns stored IAP actions into a JSON array in the server's format, keeping only actions
	 * whose local dictionary matches the stored hash. A row that fails the check is deleted by its
	 * action id. A row that cannot be read at all is deleted by the value in its first column. The
	 * cursor is closed before returning.
	 */
	private LiJSONArray loadIapActionList(Cursor cursor) {

		LiJSONArray Jarray = new LiJSONArray();
		cursor.moveToFirst();
		int index;
		while (!cursor.isAfterLast()) {
			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_IAP_HASH);
			String hash = cursor.getString(index);
			try {
				IapAction item = new IapAction(cursor);
				LiJSONObject dictionary = item.dictionaryRepresentation();
				if (verifyItem(dictionary, hash)) {

					Jarray.put(item.dictionaryRepresentationToServer());
				} else {
					LiLogger.logWarning(TAG, "Stored Action Item failed verification");
					LiIapDBmanager.getInstance().delete("IapAction", item.IapActionID);
				}
			} catch (LiJSONException e) {
				LiIapDBmanager.getInstance().delete("IapAction", cursor.getString(0));
			} catch (LiErrorHandler e) {
				LiIapDBmanager.getInstance().delete("IapAction", cursor.getString(0));
			}

			cursor.moveToNext();
		}

		cursor.close();
		return Jarray;
	}

	/**
	 * Categories are read as stored, with no hash check, and the result also replaces
	 * virtualGoodCategoryList directly.
	 */
	private static List<VirtualGoodCategory> loadAppProductCategoryList(Cursor cursor) {
		List<VirtualGoodCategory> list = new ArrayList<VirtualGoodCategory>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			VirtualGoodCategory item = new VirtualGoodCategory(cursor);
			list.add(item);
			cursor.moveToNext();
		}
		virtualGoodCategoryList = list;
		cursor.close();
		return list;
	}

	protected static void updateUserBalance(int balance, IAP.LiCurrency currency, int delta, boolean isIncrease) {
		getInstance().mBalanceManager.updateUserBalance(balance, currency, delta, isIncrease);
	}

	public static void updateUserBalance(int mainBalance, int secondaryBalance) {
		getInstance().mBalanceManager.updateUserBalance(mainBalance, secondaryBalance);
	}

	/**
	 * loadIAPLocaly from local DB and return the status when finished
	 */
	@SuppressWarnings("deprecation")
	public static void loadIAPLocaly() throws LiErrorHandler {
		// Makes sure a manager exists, then loads currencies, goods and categories on three
		// parallel threads, each of which reports to doWhenFinished. The method returns without
		// waiting for them; completion is signalled only through the IS_IAP_LOADED_COMPLETED
		// message.
		if (instance == null)
			new LiIAPmanager(mLiCallbackIAPInitialize);
		Runnable runnable = new Runnable() {
			public void run() {

				// The currencies are passed to GooglePlayHandler before the new list is assigned
				// to virtualCurrencyList.
				List<VirtualCurrency> temp = loadVirtualCurrencyList(LiIapDBmanager.getInstance().getVirtualCurrency(), true);
				GooglePlayHandler.validateVirtualCurrencyWithGoogle(temp);
				virtualCurrencyList = temp;

				getInstance().doWhenFinished();

			}
		};

		Thread t_VirtualCurrency = new Thread(runnable);

		Runnable runnableProduct = new Runnable() {
			public void run() {
				virtualGoodList = loadVirtualGoodsList(LiIapDBmanager.getInstance().getVirtualGood(), true);
				getInstance().doWhenFinished();
			}
		};

		Thread t_VirtualGood = new Thread(runnableProduct);

		Runnable runnableProductCategory = new Runnable() {
			public void run() {
				Cursor cursor = LiIapDBmanager.getInstance().getVirtualGoodCategory();
				virtualGoodCategoryList = loadAppProductCategoryList(cursor);
				getInstance().doWhenFinished();
			}
		};

		Thread t_VirtualGoodCategory = new Thread(runnableProductCategory);

		// Start order does not matter, because doWhenFinished counts finished threads, not which
		// ones finished.
		t_VirtualGood.start();
		t_VirtualCurrency.start();
		t_VirtualGoodCategory.start();


			// Stored actions are sent right away on the calling thread, in parallel with the
			// loaders rather than after them.
			try {
				sendActions(false);
			} catch (LiErrorHandler e) {
				e.printStackTrace();
			}
	}

	@SuppressWarnings("unused")
	@Override
	public synchronized void doWhenFinished() {
		{
			// Synchronized because the three loader threads call it concurrently. The third call,
			// whichever thread makes it, either resets user data (when a loader dropped a bad row)
			// or posts IS_IAP_LOADED_COMPLETED. For example, if goods, categories and then
			// currencies finish, the counter moves 1, 2, 3, and only the currencies thread acts.
			counterFinishedTThreadTasks++;
			if(shouldResetIAP && counterFinishedTThreadTasks == 3){
				shouldResetIAP = false;
				counterFinishedTThreadTasks = 0;
				LiLogger.log("LiIAPmanager", "**********************" + "      IAP Refreshing Store" + "   \t  **********************");
				// In this branch the load posts no IS_IAP_LOADED_COMPLETED, so the initialize
				// callback is not called for it.
				getInstance().hasNewUser(RequestAction.LOGIN_USER, false);
			}
			else if (counterFinishedTThreadTasks == 3) {
				counterFinishedTThreadTasks = 0;
				handler.sendEmptyMessage(IS_IAP_LOADED_COMPLETED);
			}
		}
	}

	/**
	 * Use a virtual good<br>
	 * The amount will be lowered both in the local inventory and server inventory<br>
	 * Errors are reported to the callback
	 * @param product virtualGood item that exist in the store
	 * @param amount of the item to use
	 * @param liCallbackVirtualGoodRequest callback to call 
	 * @return the result is true it called with the callback
	 */
	protected static synchronized boolean useVirtualGoods(VirtualGood product, int amount, final LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest) {
		// Every virtual-good and virtual-currency action below follows one pattern. It runs the
		// LiIapDoActions call and fires the matching event only on true. A thrown LiErrorHandler
		// goes to postActionFailed and the method returns false; a true result goes to
		// postActionFinisedSuccessfully. A false result without an exception reaches neither
		// callback method. Being static synchronized, only one such action runs at a time across
		// the class.
		boolean returnValue = false;

		try {
			returnValue = LiIapDoActions.UseVirtualGood(product, amount);
			if (returnValue)
				LiEventManager.checkEvent(EventActions.VIRTUAL_GOOD_USED);
		} catch (LiErrorHandler e) {
			if (liCallbackVirtualGoodRequest != null) {
				liCallbackVirtualGoodRequest.postActionFailed(LiIapAction.USE_VIRTUAL_GOOD, product, e);
			}
			return returnValue;
		}
		if (returnValue) {
			if (liCallbackVirtualGoodRequest != null)
				liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(LiIapAction.USE_VIRTUAL_GOOD, product);
		}

		return returnValue;
	}

	/**
	 * buy a virtual good<br>
	 * errors are reported to the callback
	 *  
	 * @param product the item to buy
	 * @param amount of products to buy
	 * @param kind of currency to withdraw from balance
	 * @param liCallbackVirtualGoodRequest callback to call
	 * @return the result is true it called with the callback
	 */
	protected static synchronized boolean buyVirtualGoods(VirtualGood product, int amount, LiCurrency kind, final LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest) {
		boolean returnValue = false;

		try {
			// The currency kind decides which balance PurchaseProduct works with; amount is passed
			// on as given, with no range check here.
			returnValue = LiIapDoActions.PurchaseProduct(product, amount, kind);
			if (returnValue)
				LiEventManager.checkEvent(EventActions.VIRTUAL_GOOD_BOUGHT);
		} catch (LiErrorHandler e) {
			if (liCallbackVirtualGoodRequest != null) {
				liCallbackVirtualGoodRequest.postActionFailed(LiIapAction.BUY_VIRTUAL_GOOD, product, e);
			}
			return returnValue;
		}
		if (returnValue) {
			if (liCallbackVirtualGoodRequest != null)
				liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(LiIapAction.BUY_VIRTUAL_GOOD, product);
		}

		return returnValue;
	}

	/**
	 * give a virtual good<br>
	 * errors are reported to the callback
	 * 
	 * @param product the item to give
	 * @param amount of the product to give
	 * @param liCallbackVirtualGoodRequest callback to call
	 * @return the result is true it called with the callback
	 */
	protected static synchronized boolean giveVirtualGoods(VirtualGood product, int amount, final LiCallbackVirtualGoodRequest liCallbackVirtualGoodRequest) {
		boolean returnValue = false;

		try {
			returnValue = LiIapDoActions.GiveProduct(product, amount);
			if (returnValue)
				LiEventManager.checkEvent(EventActions.VIRTUAL_GOOD_GIVEN);
		} catch (LiErrorHandler e) {
			if (liCallbackVirtualGoodRequest != null) {
				liCallbackVirtualGoodRequest.postActionFailed(LiIapAction.GIVE_VIRTUAL_GOOD, product, e);
			}
			return returnValue;
		}
		if (returnValue) {
			if (liCallbackVirtualGoodRequest != null)
				liCallbackVirtualGoodRequest.postActionFinisedSuccessfully(LiIapAction.GIVE_VIRTUAL_GOOD, product);
		}

		return returnValue;

	}

	/**
	 * give virtual currency
	 * 
	 * @param coins amount 
	 * @param currencyKind of virtual currency to give
	 * @param liCallbackVirtualCurrencyRequest callback to call
	 * @return the result is true it called with the callback
	 */
	protected static synchronized boolean giveVirtualCurrency(int coins, LiCurrency currencyKind, final LiCallbackVirtualCurrencyRequest liCallbackVirtualCurrencyRequest) {
		boolean returnValue = false;
		// No stored currency is involved: a temporary item with id "0", price 0 and credit equal
		// to coins carries the amount and kind to GiveVirtualCurrency.
		VirtualCurrency item = new VirtualCurrency();
		item.VirtualCurrencyID = "0";
		item.VirtualCurrencyPrice = 0;
		item.VirtualCurrencyCredit = coins;
		item.VirtualCurrencyKind = currencyKind;
		try {
			returnValue = LiIapDoActions.GiveVirtualCurrency(item);
			if (returnValue)
				LiEventManager.checkEvent(EventActions.VIRTUAL_CURRENCY_GIVEN);
		} catch (LiErrorHandler e) {
			if (liCallbackVirtualCurrencyRequest != null) {
				liCallbackVirtualCurrencyRequest.postActionFailed(LiIapAction.GIVE_VIRTUAL_CURRENCY, coins, currencyKind, e);
			}
			return returnValue;
		}

		if (returnValue) {
			if (liCallbackVirtualCurrencyRequest != null)
				liCallbackVirtualCurrencyRequest.postActionFinisedSuccessfully(LiIapAction.GIVE_VIRTUAL_CURRENCY, coins, currencyKind);
		}

		return returnValue;

	}

	/**
	 * use virtual currency
	 * 
	 * @param coins amount
	 * @param currencyKind of virtual currency to use
	 * @param liCallbackVirtualCurrencyRequest callback to call
	 * @return whether the currency was used
	 */
	protected static synchronized boolean useVirtualCurrency(int coins, LiCurrency currencyKind, final LiCallbackVirtualCurrencyRequest liCallbackVirtualCurrencyRequest) {
		boolean returnValue = false;
		// Same temporary item as in giveVirtualCurrency, here carrying the amount to deduct.
		VirtualCurrency item = new VirtualCurrency();
		item.VirtualCurrencyID = "0";
		item.VirtualCurrencyPrice = 0;
		item.VirtualCurrencyCredit = coins;
		item.VirtualCurrencyKind = currencyKind;
		try {
			returnValue = LiIapDoActions.UseVirtualCurrency(item);
			if (returnValue)
				LiEventManager.checkEvent(EventActions.VIRTUAL_CURRENCY_USED);
		} catch (LiErrorHandler e) {
			if (liCallbackVirtualCurrencyRequest != null) {
				liCallbackVirtualCurrencyRequest.postActionFailed(LiIapAction.USE_VIRTUAL_CURRENCY, coins, currencyKind, e);
			}
			return returnValue;
		}
		if (returnValue) {
			if (liCallbackVirtualCurrencyRequest != null)
				liCallbackVirtualCurrencyRequest.postActionFinisedSuccessfully(LiIapAction.USE_VIRTUAL_CURRENCY, coins, currencyKind);
		}
		return returnValue;

	}

	/**
	 * The pending real-money purchase. buyVirtualCurrency sets only purchasedVC and buyVirtualGood
	 * only purchasedVG. Each field is cleared when the purchase listener reports a failure or when
	 * handleSuccessfullPurchase takes the item, so a second buy of the same kind before the first
	 * completes replaces the remembered item.
	 */
	private static VirtualCurrency purchasedVC;
	private static VirtualGood purchasedVG;

	/**
	 * check if item can be buy with google-play, if the public key isn't set or billing isn't initialized<br>
	 * won't be able to purchase and error will be received in liCallbackIAPPurchase
	 * 
	 * @param actiontype to know what action to check if can purchase
	 * @param item to check for the security
	 * @param liCallbackIAPPurchase
	 * @return whether the item can be purchased
	 */
	private static boolean canPurchaseFromGoogle(LiIapAction actiontype, VirtualItem item, LiCallbackIAPPurchase liCallbackIAPPurchase) {
		// Every check runs, and each failing one overwrites error, so the callback receives only
		// the last failing reason. When no helper exists yet, one is created and setup is started
		// here. This call still fails if isReadyForIABpurchase is already false, because setup
		// reports back later.
		String error = "";

		boolean canPurchase = true;
		if (LiConfigInner.getGooglePlayPublicKey().startsWith("<") || LiConfigInner.getGooglePlayPublicKey().endsWith(">")) {
			error = "Google Public Key wasn't set. Go to RenbedorManager/LiConfigInner and set it";
			canPurchase = false;
		}
		if (!isReadyForIABpurchase) {
			error = "In app billing services didn't initialize";
			canPurchase = false;
		}
		if (instance.mHelper == null) {
			if ((instance.mHelper = new LiIabHelper(mContext, LiConfigInner.getGooglePlayPublicKey())) == null) {
				error = "In app billing services didn't initialize";
				canPurchase = false;
			} else {
				try {
					instance.mHelper.startSetup(finishedInitIABHelper);
				} catch (IllegalStateException e) {
					canPurchase = false;
					error = e.getMessage();
				}
			}
		}
		if (!canPurchase) {
			LiLogger.logDebug(TAG, error);
			if (liCallbackIAPPurchase != null)
				liCallbackIAPPurchase.postActionFailed(actiontype, item, new LiErrorHandler(LiErrorHandler.RenbedorResponse.CONFIGURATION_ERROR, error));
		}

		return canPurchase;
	}

	/**
	 * Buys virtual currency using real currency. <br>
	 * if item can be purchase using security checks
	 * 
	 * @param activity used for google-play
	 * @param appstoreitem to buy
	 * @param liCallbackIAPPurchase
	 * @return
	 * @see canPurchaseFromGoogle
	 */
	protected static synchronized boolean buyVirtualCurrency(Activity activity, VirtualCurrency appstoreitem, LiCallbackIAPPurchase liCallbackIAPPurchase) {

		// Only vcItem is filled, so a failure reported by the checks carries the currency.
		VirtualItem item = new VirtualItem();
		item.vcItem = appstoreitem;

		if (!canPurchaseFromGoogle(LiIapAction.BUY_VIRTUAL_CURRENCY, item, liCallbackIAPPurchase))
			return false;
		// Remembered only after the checks pass, so a refused purchase leaves the pending item
		// unchanged.
		purchasedVC = appstoreitem;

		return buyVirtualItem(activity, appstoreitem.VirtualCurrencyGoogleIdentifier, liCallbackIAPPurchase);

	}

	/**
	 * Buys virtual good using real currency. <br>
	 * checks if can purchase using security checks
	 * 
	 * @param activity for purchasing using google-play
	 * @param virtualGood
	 * @param liCallbackIAPPurchase
	 * @return
	 */
	protected static synchronized boolean buyVirtualGood(Activity activity,
			VirtualGood virtualGood, LiCallbackIAPPurchase liCallbackIAPPurchase) {
		VirtualItem item = new VirtualItem();
		item.vgItem = virtualGood;

		if (!canPurchaseFromGoogle(LiIapAction.BUY_VIRTUAL_GOOD, item,
				liCallbackIAPPurchase))
			return false;

		purchasedVG = virtualGood;

		return buyVirtualItem(activity,
				virtualGood.VirtualGoodGoogleIdentifier, liCallbackIAPPurchase);
	}


	/**
	 *  buys item using Google-Play <br>
	 *  
	 * 
	 * @param activity
	 * @param identifier
	 * @param liCallbackIAPPurchase
	 * @return
	 */
	protected static synchronized boolean buyVirtualItem(Activity activity,
			String identifier, LiCallbackIAPPurchase liCallbackIAPPurchase) {
		
		String mProductId = identifier;

		// A fresh UUID becomes the developer payload that links the Google purchase back to this
		// request. The payload is saved with the product id, the current time in milliseconds, and
		// a hash of those three joined. handleSuccessfullPurchase recomputes that hash to accept
		// the purchase.
		UUID uid = UUID.randomUUID();
		String mDeveloperPayload = uid.toString();
		GregorianCalendar gc = new GregorianCalendar();
		// The callback becomes the current purchase callback used by the listeners and is also
		// filed under the payload. With a null callback, the previous current callback stays in
		// place.
		if (liCallbackIAPPurchase != null) {
			mLiCallbackIAPPurchase = liCallbackIAPPurchase;
			mLiCallbackIAPRequestMap.put(mDeveloperPayload, liCallbackIAPPurchase);
		}
			
		String timeStamp = String.valueOf(gc.getTimeInMillis());
		LiIapDBmanager.getInstance().addPayLoad(mProductId, mDeveloperPayload,
				timeStamp,
				LiSecurity.generateHash(mProductId + mDeveloperPayload+ timeStamp));
		try {
			// Request code 287 is handed to the helper; the outcome arrives later in
			// mPurchaseFinishedListener, after onActivityResult forwards the activity result.
			getInstance().mHelper.launchPurchaseFlow(activity, identifier, 287,
					mPurchaseFinishedListener, mDeveloperPayload);
		} catch (IllegalStateException ex) {
			// A launch failure is always reported as BUY_VIRTUAL_GOOD with both remembered items
			// attached, and the payload's callback entry is dropped. The stored payload row and
			// the pending item remain.
			if (liCallbackIAPPurchase != null) {

				VirtualItem virtualItem = new VirtualItem();
				virtualItem.vgItem = purchasedVG;
				virtualItem.vcItem = purchasedVC;
				liCallbackIAPPurchase.onActionFailed(
						LiIapAction.BUY_VIRTUAL_GOOD, virtualItem,
						new LiErrorHandler(
								LiErrorHandler.RenbedorResponse.NON,
								ex.getMessage(), ex));
				mLiCallbackIAPRequestMap.remove(mDeveloperPayload);
			}
		}
		// True means the flow was started or its failure was already reported, not that anything
		// was bought.
		return true;
	}

	/**
		 * run methods that should run on finish
		 */
	public static void finish() {
		// These lifecycle hooks only log; the billing helper is released through dispose.
		LiLogger.logDebug(TAG, "finish");
	}

	/**
	 * run methods that should run on onPause
	 */
	public static void onPause() {
		LiLogger.logDebug(TAG, "OnPause");
	}

	/**
		 * run methods that should run on onStop
		 */
	public static void onStop() {
		LiLogger.logDebug(TAG, "OnStop");
	}

	/**
		 * run methods that should run on onRestart
		 */
	public static void onRestart() {

		LiLogger.logDebug(TAG, "OnRestart");
	}

	/**
		 * run methods that should run on onResume
		 */
	public static void onResume() {
		LiLogger.logDebug(TAG, "OnResume");
	}



	/**
		 * run methods that should run on onDestroy
		 */
	public static void onDestroy() {
		LiLogger.logDebug(TAG, "OnDestroy");
	}

	/**
	 * get all virtual currency of type kind that saved inside the IAP manager<br>
	 * won't through exceptions
	 * 
	 * @param kind of the virtual currency
	 * @return list of virtual Currency
	 * @see IAP
	 */
	protected static List<VirtualCurrency> getAllVirtualCurrency(IAP.LiCurrency kind) {
		// An empty list triggers a local reload first, and the filter then reads
		// virtualCurrencyList as it stands after that call.
		if (virtualCurrencyList == null || virtualCurrencyList.isEmpty()) {
			try {
				LiIAPmanagerInterface.loadIAPLocaly();
			} catch (LiErrorHandler e) {
				LiLogger.logError(TAG + " getAllVirtualCurrency", "Failed Loading IAP localy");
			}
		}
		List<VirtualCurrency> returnList = new ArrayList<VirtualCurrency>();
		// Only MainCurrency and SencondaryCurrency are matched; any other kind yields an empty
		// list.
		switch (kind) {
		case MainCurrency:

			for (VirtualCurrency v : virtualCurrencyList) {
				if (v.VirtualCurrencyKind.equals(LiCurrency.MainCurrency)) {
					returnList.add(v);
				}
			}

			break;
		case SencondaryCurrency:

			for (VirtualCurrency v : virtualCurrencyList) {
				if (v.VirtualCurrencyKind.equals(LiCurrency.SencondaryCurrency)) {
					returnList.add(v);
				}
			}

			break;
		}
		return returnList;
	}

	/**
	 * get all virtual goods of type kind that saved inside the IAP manager<br>
	 * won't through exceptions
	 * 
	 * @param kind of the virtual goods
	 * @return list of virtual goods
	 * @see IAP
	 */
	protected static List<VirtualGood> getAllVirtualGoods(IAP.GetVirtualGoodKind kind) {
		List<VirtualGood> returnList = new ArrayList<VirtualGood>();
		if (virtualGoodList == null || virtualGoodList.isEmpty()) {
			try {
				LiIAPmanagerInterface.loadIAPLocaly();
			} catch (LiErrorHandler e) {
				LiLogger.logError(TAG + " getAllVirtualGoods", "Failed Loading IAP localy");
			}
		}
		// ALL returns virtualGoodList itself, not a copy, so changes made by the caller alter the
		// stored list and the positions getVirtualGoodById relies on. HasInventory keeps counts
		// above zero and NoInventory exactly zero, so a negative count falls in neither.
		switch (kind) {
		case ALL:
			returnList = virtualGoodList;
			break;

		case HasInventory:
			for (VirtualGood v : virtualGoodList) {
				if (v.VirtualGoodUserInventory > 0) {
					returnList.add(v);
				}
			}

			break;
		case NoInventory:
			for (VirtualGood v : virtualGoodList) {
				if (v.VirtualGoodUserInventory == 0) {
					returnList.add(v);
				}
			}
			break;
		}
		return returnList;

	}

	/**
	 * Gets all virtual goods for specific category, selected according to the category position
	 * 
	 * @param pos
	 * @param getVirtualGoodKind to filter
	 * @return list of virtual goods
	 * @throws LiErrorHandler 
	 */
	public static List<VirtualGood> getVirtualGoodByCategoryPosition(int pos, final IAP.GetVirtualGoodKind getVirtualGoodKind) throws LiErrorHandler {

		// pos is 1-based: 1 selects the category at index 0, and 0 or anything above the number of
		// categories throws INPUT_VALUES_ERROR.
		if (pos < 1 || pos > virtualGoodCategoryList.size()) {
			LiLogger.logError(TAG + " getVirtualGoodByCategory", "poition must be bigger the 1 and smaller or equal than the num of categories");
			throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR, "poition must be bigger the 1 and smaller or equal than the num of categories");
		}
		VirtualGoodCategory virtualGoodCategory = virtualGoodCategoryList.get(pos - 1);
		return getVirtualGoodByCategory(virtualGoodCategory, getVirtualGoodKind);
	}

	/**
	 * Gets all virtual goods for specific category
	 * 
	 * @param virtualGoodCategory
	 * @param getVirtualGoodKind to filter
	 * @return list of virtual goods
	 * @throws LiErrorHandler 
	 */
	@SuppressWarnings("unused")
	static List<VirtualGood> getVirtualGoodByCategory(final VirtualGoodCategory virtualGoodCategory, final IAP.GetVirtualGoodKind getVirtualGoodKind) throws LiErrorHandler {
		// An empty goods list is reloaded before the category is checked for null, and matching
		// compares only each good's main category id.
		if (virtualGoodList == null || virtualGoodList.isEmpty())
			LiIAPmanagerInterface.loadIAPLocaly();
		List<VirtualGood> returnList = new ArrayList<VirtualGood>();
		if (virtualGoodCategory == null){
			throw new LiErrorHandler(RenbedorResponse.INPUT_VALUES_ERROR,"Must enter Category and get Kind");
		}
		switch (getVirtualGoodKind) {
		case ALL:
			for (VirtualGood item : virtualGoodList) {
				if (item.VirtualGoodMainCategory.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0)
					returnList.add(item);
			}
			break;
		case HasInventory:
			for (VirtualGood item : virtualGoodList) {
				if (item.VirtualGoodUserInventory > 0 && item.VirtualGoodMainCategory.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0)
					returnList.add(item);
			}
			break;
		case NoInventory:
			for (VirtualGood item : virtualGoodList) {
				if (item.VirtualGoodUserInventory == 0 && item.VirtualGoodMainCategory.VirtualGoodCategoryID.compareTo(virtualGoodCategory.VirtualGoodCategoryID) == 0)
					returnList.add(item);
			}
			break;
		default:
			break;
		}
		return returnList;

	}

	static OnIabPurchaseFinishedListener mPurchaseFinishedListener = new OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(LiIabResult result, LiPurchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			VirtualItem item = new VirtualItem();

			// On any failure result, the pending currency is reported if there is one, otherwise
			// the pending good. The report always carries PURCHASED_CANCELED, and that pending
			// field is cleared.
			if (result.isFailure()) {
				if (mLiCallbackIAPPurchase != null) {
					if (purchasedVC != null) {
						item.vcItem = purchasedVC;
						mLiCallbackIAPPurchase.postActionFailed(LiIapAction.BUY_VIRTUAL_CURRENCY, item,
								new LiErrorHandler(RenbedorResponse.PURCHASED_CANCELED, "Purcahsed Canceled"));
						purchasedVC = null;

					} else {
						item.vgItem = purchasedVG;
						mLiCallbackIAPPurchase.postActionFailed(LiIapAction.BUY_VIRTUAL_GOOD, item,
								new LiErrorHandler(RenbedorResponse.PURCHASED_CANCELED, "Purcahsed Canceled"));
						purchasedVG = null;
					}
				}
			} else {
				// Consumption runs asynchronously while handleSuccessfullPurchase runs straight
				// away, so crediting does not wait for consumption to finish.
				getInstance().mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				handleSuccessfullPurchase(purchase.getSignature(), purchase.getSku(), purchase.getOriginalJson(), purchase.getPurchaseTime(), purchase.getDeveloperPayload());
			}
		}
	};

	static OnConsumeFinishedListener mConsumeFinishedListener = new OnConsumeFinishedListener() {
		// Only logs the outcome; the user is credited in handleSuccessfullPurchase, not here.
		public void onConsumeFinished(LiPurchase purchase, LiIabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			} else {
				Log.d(TAG, "Failed Consumption");

			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	static LiIabHelper.OnIabSetupFinishedListener finishedInitIABHelper = new LiIabHelper.OnIabSetupFinishedListener() {
		// A failed setup is logged but still posts IS_IAB_INITIALIZED, so billing is marked ready
		// either way. The message is sent from a new thread and handled on the main looper.
		public void onIabSetupFinished(LiIabResult result) {
			LiLogger.logDebug(TAG, "LiIabHelper Setup finished.");
			if (!result.isSuccess()) {
				LiLogger.logError("LiIAPmanager", "Failed starting IAB servies");
				LiLogger.logError("LiIAPmanager", result.getMessage());
			}

			new Thread(new Runnable() {

				@Override
				public void run() {
					handler.sendEmptyMessage(IS_IAB_INITIALIZED);
				}
			}).start();
		}
	};

	/**
	 * Passes the activity result to the billing helper
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	static protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without a manager the result is only logged and dropped; otherwise the helper decides
		// whether the result belongs to its purchase flow.
		if (instance == null) {
			LiLogger.logError("onActivityResult", "LiIAPmanager isn't initialized");
			return;
		}
		
			LiLogger.logInfo(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
			// Pass on the activity result to the helper for handling
			if (getInstance().mHelper.handleActivityResult(requestCode, resultCode, data)) {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
	}

	
	/**
	 * handles a succesfull purchase,
	 * verifies the stored payload hash and updates values
	 * 
	 * @param signature
	 * @param productId
	 * @param signedData
	 * @param purchaseTime
	 * @param developerPayload
	 */
	@SuppressWarnings("deprecation")
	protected static void handleSuccessfullPurchase(String signature,
			String productId, String signedData,long purchaseTime,String developerPayload) {

		final String TAG = "handleSuccessfullPurchase";

		String generateHash = "";
		String hash = "";

		// The payload row saved by buyVirtualItem is looked up, and its hash is recomputed from
		// the stored identifier, payload and time. A null cursor or a missing row ends the method
		// without crediting anyone or calling any callback.
		if (developerPayload != null) {
			Cursor cursor = LiIapDBmanager.getInstance().getPayLoad(
					developerPayload);
			if (cursor == null) {
				LiLogger.logError(TAG, "Cursor is null");
				return;
			}
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				LiLogger.logError(TAG, "No Payloads were found");
				cursor.close();
				return;
			}
			int index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PayLoadAppStoreItem);
			String identifier = cursor.getString(index);

			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PayLoadHASH);
			hash = (String) cursor.getString(index);

			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PayLoadTime);
			String time = (String) cursor.getString(index);
			String value = identifier + developerPayload+ time;
			generateHash = LiSecurity.generateHash(value );

			cursor.close();
		}

		// A hash mismatch, or no pending item, ends here with no callback, and the payload row
		// stays.
		if (generateHash.compareTo(hash) == 0) {
			VirtualItem virtualItem = new VirtualItem();
			// Both pending items go into the callback item, but the branches below handle the
			// currency first and the good only when no currency is pending.
			virtualItem.vcItem = purchasedVC;
			virtualItem.vgItem = purchasedVG;
			boolean result;
			if (purchasedVC != null || purchasedVG != null) {
				if (purchasedVC != null) {
					VirtualCurrency item = purchasedVC;
					// The pending field is cleared before the server call, so a later report for
					// this purchase finds nothing pending.
					purchasedVC = null;
					try {
						// The unsigned android.test.purchased product, when it matches this item's
						// identifier, skips server verification and simply gives the currency.
						// Every other purchase is verified through AppStorePurchaseItem with the
						// signature and signed data.
						if (signature.equals("")
								&& productId.equals("android.test.purchased")
								&& productId.equals(item.VirtualCurrencyGoogleIdentifier)) {
							result = AppStorePurchaseTestItems(item);
						} else {
							result = AppStorePurchaseItem(signature, signedData,
									item, developerPayload, purchaseTime);
						}
					} catch (LiErrorHandler e) {
						if (mLiCallbackIAPPurchase != null) {
							mLiCallbackIAPPurchase
									.postActionFailed(
											LiIapAction.BUY_VIRTUAL_CURRENCY,
											virtualItem,
											new LiErrorHandler(
													LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED,
													"Server verifcation failed, item wasn't purchase"));
						}
						// On an exception the payload row is kept and the spend profile is left
						// untouched.
						return;
					}
					if (mLiCallbackIAPPurchase != null) {
						if (result)
							mLiCallbackIAPPurchase
									.postActionFinisedSuccessfully(
											LiIapAction.BUY_VIRTUAL_CURRENCY,
											virtualItem);
						else
							mLiCallbackIAPPurchase
									.postActionFailed(
											LiIapAction.BUY_VIRTUAL_CURRENCY,
											virtualItem,
											new LiErrorHandler(
													LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED,
													"Server verifcation failed, item wasn't purchase"));
					}
					// The payload row is removed after either result, so this payload cannot
					// credit the same purchase again.
					LiIapDBmanager.getInstance().deletePayLoad(developerPayload);
					if (result){
						// The currency's price feeds the spend statistics; goods below record a
						// price of 0.
						updateUserSpentProfile(item.VirtualCurrencyPrice, item.VirtualCurrencyID,true);
					}
					
				} else if (purchasedVG != null) {
					VirtualGood itemVG = purchasedVG;
					purchasedVG = null;
					try {
						if (signature.equals("")
								&& productId.equals("android.test.purchased")
								&& productId.equals(itemVG.VirtualGoodGoogleIdentifier)) {
							// For the test product, one unit of the good is given locally.
							result = LiIapDoActions.GiveProduct(itemVG, 1);
						} else {
							result = AppStorePurchaseItem(signature, signedData,
									itemVG, developerPayload, purchaseTime);
						}
					} catch (LiErrorHandler e) {
						if (mLiCallbackIAPPurchase != null) {
							mLiCallbackIAPPurchase
									.postActionFailed(
											LiIapAction.BUY_VIRTUAL_GOOD,
											virtualItem,
											new LiErrorHandler(
													LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED,
													"Server verifcation failed, item wasn't purchase"));
						}
						return;
					}
					if (mLiCallbackIAPPurchase != null) {
						if (result)
							mLiCallbackIAPPurchase
									.postActionFinisedSuccessfully(
											LiIapAction.BUY_VIRTUAL_GOOD,
											virtualItem);
						else
							mLiCallbackIAPPurchase
									.postActionFailed(
											LiIapAction.BUY_VIRTUAL_GOOD,
											virtualItem,
											new LiErrorHandler(
													LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED,
													"Server verifcation failed, item wasn't purchase"));
					}
					LiIapDBmanager.getInstance().deletePayLoad(developerPayload);
					if (result){
						updateUserSpentProfile(0, itemVG.VirtualGoodID, false);
					}
				}

			}
		}
	}

	/**
	 * Updates the shared ProfileData on a background thread, so callers return before anything is
	 * saved. The count rises by one, max keeps the larger price, total adds the price, and the
	 * average is total over count. With count 1, total 2.0, max 2.0 and a price of 5, the result
	 * is count 2, max 5, total 7 and average 3.5. A good recorded at price 0 raises the count and
	 * lowers the average.
	 */
	private static void updateUserSpentProfile(final float price, final String id, final boolean isVirtualCurrency){
		new Thread(new Runnable() {
            public void run() {
            	ProfileData.getInstance().ProfileDataSpendCount++;
            	ProfileData.getInstance().ProfileDataSpendMax = (ProfileData.getInstance().ProfileDataSpendMax>price ? ProfileData.getInstance().ProfileDataSpendMax:price);
            	ProfileData.getInstance().ProfileDataSpendTotal += price;
            	ProfileData.getInstance().ProfileDataSpendAvg = ProfileData.getInstance().ProfileDataSpendTotal / ProfileData.getInstance().ProfileDataSpendCount;
            	try {
            		// Each updated field is mirrored into ProfileDataJson before the matching
            		// bought event is checked.
            		if(isVirtualCurrency){
            			ProfileData.getInstance().ProfileDataLastPurchasedVC = id;
						ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVC, id);
            			LiEventManager.checkEvent(EventActions.VIRTUAL_CURRENCY_BOUGHT);
            		}else{
            			ProfileData.getInstance().ProfileDataVGBuyCounter++;
						ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.ProfileDataVGBuyCounter,ProfileData.getInstance().ProfileDataVGBuyCounter);
            			ProfileData.getInstance().ProfileDataLastPurchasedVG = id;
						ProfileData.getInstance().ProfileDataJson.put(ProfileDataData.LiFieldProfileData.ProfileDataLastPurchasedVG, id);
            			LiEventManager.checkEvent(EventActions.VIRTUAL_GOOD_BOUGHT);
            		}
				} catch (LiJSONException e1) {
					LiLogger.logError(TAG + ": updateUserSpentProfile", "Error updateUserSpentProfile " + e1.getMessage());
				}
	            // Each save step has its own try block, so a failure in one still lets the next
	            // one run.
	            try {
					LiIAPmanager.getSharedPrefrences().putMapValueToSharedPref(
							ProfileData.getInstance().dictionaryRepresentation(), LiRequestConst.getUserProfilePrefs());
				} catch (LiJSONException e1) {
					LiLogger.logError(TAG + ": updateUserProfile", "Error updateUserSpentProfile " + e1.getMessage());
				}
				try {
					LiCoreManager.getDatasource().updateProfile(LiCoreDBmanager.ProfileType.PROFILE_SPENT);
				} catch (LiJSONException e) {
					LiLogger.logError(TAG + ": UserSpentProfile", "Error Failed Updating User Spent Profile Data update");
				}
            }
        }).start();
	}
	/**
	 * purchases a virtual currency item with real money
	 * 
	 * @param receipt
	 * @param signedData
	 * @param item
	 * @throws LiErrorHandler
	 */
	public static boolean AppStorePurchaseItem(String receipt, String signedData,
			VirtualCurrency item,String developerPayload,long purchaseTime) throws LiErrorHandler {
		// Hands the receipt, signed data, payload and purchase time to
		// LiIapDoActions.PurchaseVirtualCurrency; handleSuccessfullPurchase treats both false and
		// a thrown LiErrorHandler as failed verification.
		return LiIapDoActions.PurchaseVirtualCurrency(item, signedData ,receipt,developerPayload,purchaseTime);

	}

	public static boolean AppStorePurchaseItem(String receipt, String signedData,
			VirtualGood item,String developerPayload,long purchaseTime) throws LiErrorHandler {
		// Good counterpart of the overload above, using purchaseProductWithRealMoney.
		return LiIapDoActions.purchaseProductWithRealMoney(item, signedData ,receipt,developerPayload,purchaseTime);
	}

	/**
	 * do an IAP action without verifying with GooglePlay
	 * used for testing without a purchase flow
	 * 
	 * @param item
	 * @return
	 * @throws LiErrorHandler 
	 */
	public static boolean AppStorePurchaseTestItems(VirtualCurrency item) throws LiErrorHandler {
		// Credits through the same GiveVirtualCurrency call as a free give, with no receipt
		// involved.
		return LiIapDoActions.GiveVirtualCurrency(item);

	}

	public static Handler getHandler() {
		return mHandler;
	}

	public static void dispose() {

		// The helper is released and both references cleared, so the next getInstance builds a
		// fresh manager and billing helper.
		if (instance != null) {
			if (getInstance().mHelper != null)
				getInstance().mHelper.dispose();
		}
		getInstance().mHelper = null;
		instance = null;

	}

	public static void queryInventoryAsync(
			QueryInventoryFinishedListener mGotInventoryListener) {

		// These pass-throughs do nothing when no manager or helper exists, and their listeners are
		// then never called.
		if (instance != null && getInstance().mHelper != null) {
			getInstance().mHelper.queryInventoryAsync(mGotInventoryListener);
		}
	}

	public static void consumeAsync(LiPurchase purchase,
			OnConsumeFinishedListener mConsumeFinishedListener) {
		if (instance != null && getInstance().mHelper != null) {
			getInstance().mHelper.consumeAsync(purchase,
					mConsumeFinishedListener);
		}
	}

	/**
	 * Checks if virtual item failed in purchase and consumes them
	 */
	public static void handleFailedOnActivityResultRequests() {
		// Asks the helper for every owned purchase and consumes each one. Each successful
		// consumption is then run through handleSuccessfullPurchase, which credits it only when a
		// pending item and a matching payload hash are found.
		if (instance != null && getInstance().mHelper != null) {
			try {
				getInstance().mHelper.queryInventoryAsync(new QueryInventoryFinishedListener() {
	
					@Override
					public void onQueryInventoryFinished(LiIabResult result,LiInventory inventory) {
						for (Iterator<LiPurchase> iter = inventory.getAllPurchases().iterator(); iter.hasNext();) {
							LiPurchase purchase = iter.next();
							consumeAsync(purchase, new OnConsumeFinishedListener() {
								
								@Override
								public void onConsumeFinished(LiPurchase purchase, LiIabResult result) {
									if(result.isSuccess()){
										handleSuccessfullPurchase(purchase.getSignature(), purchase.getSku(), purchase.getOriginalJson(), purchase.getPurchaseTime(),purchase.getDeveloperPayload());
									}
								}
							});
						}
					}
				});
			} catch (IllegalStateException e) {
				LiLogger.logError(TAG, e.getMessage());
			}
		}

	}

	public static LiInventory restoreActionAfterFirstUpgrade() throws LiIabException {
		// Synchronous inventory query, including item details and with no extra SKU list. It
		// returns null when no helper exists, and a LiIabException passes to the caller.
		if (instance != null && getInstance().mHelper != null) {
				return getInstance().mHelper.queryInventory(true, null);
		}
		return null;
	}

	public static VirtualGood getVirtualGoodById(String id) {
		// Regular goods are found by their stored position in the full list and deals through the
		// deals map; an id found in neither returns null. The ALL lookup may first trigger a
		// reload when the list is empty.
		Integer index = virtualGoodKeyMap.get(id);
		if (index != null) {
			List<VirtualGood> allVGs = getAllVirtualGoods(IAP.GetVirtualGoodKind.ALL);
			return allVGs.get(index);
		}
		return virtualGoodDealsKeyMap.get(id) != null ? virtualGoodDealsKeyMap.get(id) : null;
	}

	public static VirtualGood getVirtualGoodDealById(String id) {
		return virtualGoodDealsKeyMap.get(id);
	}

	public static VirtualCurrency getVirtualCurrencyDealById(String id) {
		return virtualCurrencyDealsKeyMap.get(id);
	}

	public static VirtualCurrency getVirtualCurrencyById(String id) {
		return virtualCurrencyKeyToObjectMap.get(id);
	}

	/**
	 * The virtual currency sold under this Google Play SKU, or null when none is loaded
	 */
	public static VirtualCurrency getAppStoreItemByIdentifier(String identifier) {
		return virtualCurrencyIdentifierKeyToObject.get(identifier);
	}

	public static List<VirtualGoodCategory> getAllVirtualGoodsCategory() {
		return virtualGoodCategoryList;
	}

	/**
	 * Caller callback for the current store load. It is cleared after its single report, so each
	 * initStore answers its caller once.
	 */
	static LiCallbackGetStoreCallback userInitializeCallback;
	/**
	 * Both outcomes reload the local store first, so the lists come from the database whether or
	 * not the server answered.
	 */
	private static LiCallbackGetStoreCallback getStoreCallBack = new LiCallbackGetStoreCallback() {
		@Override
		public void onFailure(LiErrorHandler error) {

			try {

				loadIAPLocaly();
			} catch (LiErrorHandler e) {
				LiLogger.logError(TAG + " getStoreCallBack",e.getMessage());
			}
			if (userInitializeCallback != null)
				userInitializeCallback.onFailure(error);
			userInitializeCallback = null;
		}

		@Override
		public void onCompleteGetStore() {
			try {

				loadIAPLocaly();
			} catch (LiErrorHandler e) {
				LiLogger.logError(TAG + " getStoreCallBack",e.getMessage());
			}
			// LiInitCallBack is told as soon as the store is reloaded, before the inventory
			// refresh begins.
			if (LiInitCallBack != null){
				LiInitCallBack.onCompleteInitialize();
			}

			// After a successful fetch, the user's inventory is refreshed asynchronously. The
			// caller hears onCompleteGetStore when that refresh ends, whether it succeeded or
			// failed; only a refresh that cannot be started turns into onFailure.
			try {
				LiInventoryManager.getInstance().getCurrentUserInventory(LiFrameworkConstants.RequestType.A_SYNC, new LiCallbackGetVirtualGoodInventory() {
					@Override
					public void onFailure(LiErrorHandler error) {
						if (userInitializeCallback != null)
							userInitializeCallback.onCompleteGetStore();
						userInitializeCallback = null;
					}

					@Override
					public void onCompleteGetInventory() {
						if (userInitializeCallback != null)
							userInitializeCallback.onCompleteGetStore();
						userInitializeCallback = null;

					}
				});
			} catch (LiErrorHandler e) {
				LiLogger.logError(TAG + " Failed refreshing Inventory", e.getMessage());
				if (userInitializeCallback != null)
					userInitializeCallback.onFailure(e);
				userInitializeCallback = null;
			}

		}
	};

	@Override
	public void hasNewUser(RequestAction action, boolean doesHaveFb) {
		// Also called from doWhenFinished with LOGIN_USER when a load dropped bad rows. Cached GET
		// results, inventory and promotions are reset first; then the request layer is
		// reinitialized and inventory reloaded, and a failure in those last two steps is only
		// printed.
		LiCoreDBmanager.getDatasource().resetDBGetTable();
		int resetCount = LiInventoryManager.getInstance().resetVirtualGoodInventory();
		LiLogger.logDebug(TAG, "Reseted " + String.valueOf(resetCount) + " Inventory elements");
		LiPromoManager.resetPromotion();
		try {
			LiObjRequest.initRenbedorAfterUserChanged();
			LiInventoryManager.getInstance().reloadVirtualGoodInventory();
		} catch (LiErrorHandler e) {

			e.printStackTrace();
		}
	}

	public static void refreshStore(LiRequestConst.RequestCallback.LiCallbackGetStoreCallback liCallbackGetStoreCallback) throws LiErrorHandler{
		// Asynchronous reload of the store; through getStoreCallBack the callback receives
		// onCompleteGetStore or onFailure exactly once.
		initStore(RequestType.A_SYNC, liCallbackGetStoreCallback);
	}

}
