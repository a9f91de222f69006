/*
 * Tracks how many of each virtual good the current user owns. It adds bought quantities into the
 * stored inventory column, zeroes that column, and asks the server for the user's full inventory.
 * The singleton passes itself as the request callback and keeps the caller's callback in a field,
 * which onFailure and onCompleteGetInventory hand on once and then clear; a new request overwrites
 * a callback still waiting. After a completed fetch, LiIAPmanager.virtualGoodList is rebuilt from
 * the database.
 */
package renbedor.kit.IAP.managers;

import android.content.ContentValues;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiFrameworkConstants;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.kit.IAP.Data.LiIapDBmanager;
import renbedor.kit.IAP.Data.LiIapDoActions;

import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGood.VirtualGoodData;

public class LiInventoryManager implements LiRequestConst.RequestCallback.LiCallbackGetVirtualGoodInventory
{
	// region members
	private static final String TAG = "IapActionTPAction";
	static LiInventoryManager instance;
	/**
	 * Caller's callback for the request in flight; null when none was given or once a result has
	 * been handed on.
	 */
	LiRequestConst.RequestCallback.LiCallbackGetVirtualGoodInventory callback;
	// endregion

	// region singleton
	public static LiInventoryManager getInstance()
	{
		if (instance == null)
		{
			instance = new LiInventoryManager();
		}
		return instance;
	}

	// endregion

	// region public methods
	public void updateInventory(VirtualGood virtualGood, int quantity) throws LiErrorHandler
	{
		VirtualGood inventoryProduct = virtualGood;
		// if we bought related vg, then we will add the db quantity of the
		// related instead

		Boolean isRelated = false;
		if (LiIapDoActions.isRelated(virtualGood))
		{
			isRelated = true;
			inventoryProduct = LiIapDoActions.getRelated(virtualGood);
		}

		int previousInventory = inventoryProduct.VirtualGoodUserInventory;

		// Adds quantity units of the product's pack size. For a related good it multiplies by both
		// pack sizes and credits the related product instead. Example: inventory 5, pack 10,
		// quantity 2 gives 5 + 10*2 = 25. A related good with pack 3 that points at a product with
		// pack 10, bought twice, adds 3*10*2 = 60 to the related product.
		inventoryProduct.VirtualGoodUserInventory = previousInventory
				+ ((isRelated) ? virtualGood.VirtualGoodQuantity * inventoryProduct.VirtualGoodQuantity * quantity
                        : inventoryProduct.VirtualGoodQuantity * quantity);

		ContentValues values = new ContentValues();
		values.put(VirtualGoodData.LiFieldVirtualGood.VirtualGoodUserInventory.toString(),
				inventoryProduct.VirtualGoodUserInventory);

		try
		{
			// The in-memory count is already set before this write; only a JSON failure is turned
			// into a LiErrorHandler.
			LiCoreDBmanager.getDatasourceWriter().updateIAPInventoryifExist(values, inventoryProduct.VirtualGoodID);
		}
		catch (LiJSONException exception)
		{
			LiLogger.logWarning(TAG, "Failed Updating Prodcut inventory");
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.RESPONSE_ERROR, "Failed Updating Prodcut inventory " + exception.getMessage());
		}
	}

	public void getCurrentUserInventory(LiFrameworkConstants.RequestType syncOrAsync, LiRequestConst.RequestCallback.LiCallbackGetVirtualGoodInventory callback) throws LiErrorHandler
	{
		LiObjRequest request = new LiObjRequest();
		request.setClassName("IAP");
		request.setAction(LiRequestConst.RequestAction.GET_INVENTORY);
		request.setGet(LiRequestConst.QueryKind.FULL);
		request.setCallback(this);
		request.addParametersArrayValue(LiCoreDBBuilder.COL_ID, LiCoreManager.getCurrentUser().UserID);
        // Stored before the request starts so that onFailure or onCompleteGetInventory can find
        // it. For a RequestType other than SYNC or A_SYNC nothing is sent, yet the callback stays
        // stored.
        this.callback = callback;
		switch (syncOrAsync)
		{
			case SYNC:
				request.startSync();
				break;

			case A_SYNC:
				request.startASync();
				break;

			default:
				break;
		}
	}

	@Override
	public void onFailure(LiErrorHandler agentErrorHandler)
	{
        if (callback != null)
            callback.onFailure(agentErrorHandler);
        callback = null;
	}

	@Override
	public void onCompleteGetInventory()
	{
		// The reload runs on a new thread; the caller's callback is posted to the main thread once
		// the in-memory list is refreshed.
		final LiRequestConst.RequestCallback.LiCallbackGetVirtualGoodInventory done = callback;
		Runnable r = new Runnable(){
			@Override
			public void run(){
				LiInventoryManager.getInstance().reloadVirtualGoodInventory();
				if (done != null)
					LiIAPmanager.getHandler().post(new Runnable(){
						@Override
						public void run(){
							done.onCompleteGetInventory();
						}
					});
			}
		};
		new Thread(r).start();

		// The field can be cleared at once because the thread uses its own copy, done, and not the
		// field.
		callback = null;

	}

	public void reloadVirtualGoodInventory()
	{
		LiIAPmanager.virtualGoodList = LiIAPmanager.loadVirtualGoodsList(
				LiIapDBmanager.getInstance().getVirtualGood(), true);

	}

	public int resetVirtualGoodInventory()
	{

		ContentValues values = new ContentValues();
		values.put(VirtualGoodData.LiFieldVirtualGood.VirtualGoodUserInventory.toString(), 0);

		// Zeroes the user inventory column and returns resetInventory's count. virtualGoodList is
		// not reloaded here, so in-memory counts keep their values until
		// reloadVirtualGoodInventory runs.
		return LiCoreDBmanager.getDatasourceWriter().resetInventory(values);

	}

	public  void requestInventory(){
		try {
			// If the request throws, the reload below is skipped and the error is only logged, not
			// rethrown.
			getCurrentUserInventory(LiFrameworkConstants.RequestType.SYNC, null);
			reloadVirtualGoodInventory();

		} catch (LiErrorHandler agentErrorHandler) {
			LiLogger.logError(TAG, "failed reloading Virtual good inventory quantity", agentErrorHandler);
		}
	}

	// endregion
}
