/*
 * Starts the SDK and lists the tables of the local database. initialize passes LiConfig's
 * application key, read at call time, to Renbedor.initializeRenbedor. getDataBaseCreation lists
 * User, VirtualGoodCategory, VirtualGood and VirtualCurrency from their createDB calls, then each
 * GameObjects entry in array order.
 */
package com.renbedor.RenbedorManager;

import android.content.Context;

import renbedor.LiCore.Renbedor;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.sqlDB.database.LiDbObject;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;

import com.renbedor.User.User;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

/**
 * The model of the game: the classes stored in the local database, and the start of the SDK with
 * the key set in LiConfig.
 */
public class LiManager {

	/** The game's own classes, each described as a LiDbObject; set before the SDK starts. */
	public static LiDbObject[] GameObjects = {};

	/**
	 * Holds only User.
	 */
	public enum LiObject {
		User
	}

	public static void initialize(Context context, LiObjRequest.LiCallbackInitialize callback) {
		Renbedor.initializeRenbedor(context, LiConfig.getApplicationKey(), callback);
	}

	/** One LiDbObject per table of the model, in a new array on each call. */
	public static LiJSONArray getDataBaseCreation() throws LiJSONException {
		LiJSONArray tables = new LiJSONArray();
		tables.put(User.createDB());
		tables.put(VirtualGoodCategory.createDB());
		tables.put(VirtualGood.createDB());
		tables.put(VirtualCurrency.createDB());
		// With GameObjects left empty, the array has just the four built-in entries.
		for (LiDbObject gameObject : GameObjects) {
			tables.put(gameObject);
		}
		return tables;
	}
}
