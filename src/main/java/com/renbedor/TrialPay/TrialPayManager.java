/*
 * Holds no state or logic of its own and only scopes the callback type that delivers a third-party
 * action fetch's outcome, either a list of actions or an error.
 */
package com.renbedor.TrialPay;

import renbedor.LiCore.LiErrorHandler;

import com.renbedor.ThirdParty.LiObjThirdPartyAction;

import java.util.List;

/**
 * TrialPay rewards are credited on the server and fetched with ThirdPartyManager.getTPAction,
 * which reports through this callback.
 */
public class TrialPayManager {

	/**
	 * Receives the third-party actions granted by getTPAction, or an error and a null list.
	 */
	public interface LiTPActionResultCallback {
		void onComplete(List<LiObjThirdPartyAction> actions, LiErrorHandler error);
	}
}
