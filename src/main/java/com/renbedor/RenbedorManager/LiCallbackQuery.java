/*
 * Groups callback interfaces for model queries; LiUserGetByIDCallback hears either the failure's
 * error or the fetched User.
 */
package com.renbedor.RenbedorManager;

import renbedor.LiCore.LiErrorHandler;

import com.renbedor.User.User;

/** Callbacks of queries on the model classes. */
public class LiCallbackQuery {

	public interface LiUserGetByIDCallback {
		void onGetUserFailure(LiErrorHandler error);

		void onGetUserComplete(User user);
	}
}
