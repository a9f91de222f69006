/*
 * Shows one promotion as a dialog or hands it off. loadPromotion routes the ad-network kinds to
 * their managers and returns, so for those kinds the dialog is never shown and never reports.
 * Every other kind gets mResult fixed, the layout filled and its listeners wired before show. The
 * button path and the cancel path each count the promotion through Promotion.updateViewUseCount
 * and end in report, often from an IAP or third-party callback that arrives later. Through report,
 * one dialog instance delivers at most one result.
 */
package com.renbedor.RenbedorManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiFileCacher;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResultCallback;
import renbedor.LiJson.LiJSONException;
import renbedor.kit.IAP.Callbacks.LiCallbackIAPPurchase;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualCurrencyRequest;
import renbedor.kit.IAP.Callbacks.LiCallbackVirtualGoodRequest;
import renbedor.kit.IAP.Data.VirtualItem;
import renbedor.kit.IAP.IAP;

import com.renbedor.Aarki.LiAarkiManager;
import com.renbedor.Appnext.LiAppnextManager;
import com.renbedor.Chartboost.LiChartboostManager;
import com.renbedor.MMedia.LiMMediaManager;
import com.renbedor.Obderen.LiObderenManager;
import com.renbedor.Promotion.Promotion;
import com.renbedor.R;
import com.renbedor.SponsorPay.LiSponsorPayManager;
import com.renbedor.SupersonicAds.LiSupersonicAdsManager;
import com.renbedor.ThirdParty.LiObjThirdPartyAction;
import com.renbedor.ThirdParty.ThirdPartyManager;
import com.renbedor.TrialPay.TrialPayManager;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.io.InputStream;
import java.util.List;

/**
 * The promotion's screen: its image and its button, which acts on PromotionActionKind. Promotions
 * of an ad network go straight to that network's manager, which counts and reports by itself.
 * Here the view is counted when the screen is closed, and the view and the use when its button
 * is pressed; the result goes to the callback once.
 */
public class LiSinglePromoDialog extends Dialog {

	private static final String TAG = "LiSinglePromoDialog";

	/**
	 * Keys of PromotionActionData read here: the URL of a LINK, the text of a STRING, the amount
	 * and currency (LiCurrency id) of GIVE_VC, the good (and quantity, 1 if absent) of GIVE_VG
	 * and DEAL_VG, the currency deal of DEAL_VC.
	 */
	public static final String kActionLink = "Link";
	public static final String kActionText = "Text";
	public static final String kActionAmount = "Amount";
	public static final String kActionCurrency = "Currency";
	public static final String kActionVirtualGoodID = "VirtualGoodID";
	public static final String kActionQuantity = "Quantity";
	public static final String kActionVirtualCurrencyID = "VirtualCurrencyID";

	private final Activity mActivity;
	private final Promotion mPromotion;
	private final LiPromotionResultCallback mCallback;
	/**
	 * Fixed once in loadPromotion before any listener exists, and reused by every later report, so
	 * the result kind never depends on how the action ended.
	 */
	private LiPromotionResult mResult;
	/**
	 * Never reset, so callbacks that arrive after a first report are dropped.
	 */
	private boolean mReported = false;

	public LiSinglePromoDialog(Activity activity, Promotion promotion, LiPromotionResultCallback callback) {
		super(activity);
		mActivity = activity;
		mPromotion = promotion;
		mCallback = callback;
	}

	public void loadPromotion() {
		switch (mPromotion.PromotionActionKind) {
			case CHARTBOOST:
				LiChartboostManager.getInstance().show(mActivity, mPromotion, mCallback);
				return;
			case MMEDIA:
				LiMMediaManager.getInstance().show(mActivity, mPromotion, mCallback);
				return;
			case SPONSORPAY:
				LiSponsorPayManager.getInstance().show(mActivity, mPromotion, mCallback);
				return;
			case SUPERSONICADS:
				LiSupersonicAdsManager.getInstance().show(mActivity, mPromotion, mCallback);
				return;
			case APPNEXT:
				LiAppnextManager.getInstance().show(mActivity, mPromotion, mCallback);
				return;
			case AARKI:
				LiAarkiManager.getInstance().show(mActivity, mPromotion, mCallback);
				return;
			case OBDEREN:
				LiObderenManager.getInstance().show(mActivity, mPromotion, mCallback);
				return;
			case TRIAL_PAY:
				// A TrialPay promotion that fails the manifest checks is reported as Failed, and
				// the dialog is not built.
				if (!ThirdPartyManager.validatePermissions(mPromotion, mActivity)) {
					report(LiPromotionAction.Failed, LiPromotionResult.PromotionResultTrialPay, "Missing Activity/permission declartion in manifest file");
					return;
				}
				break;
			default:
				break;
		}
		// Must stay ahead of the listeners, which all report this value.
		mResult = getResultKind();

		// Android requires window features to be requested before content is set; after
		// setContentView this call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.li_single_promo_dialog);
		ImageView image = (ImageView) findViewById(R.id.li_promo_image);
		ImageButton button = (ImageButton) findViewById(R.id.li_promo_button);
		ImageButton close = (ImageButton) findViewById(R.id.li_promo_close);

		// Only STRING shows the text view; for other kinds it keeps whatever visibility the layout
		// gives it.
		if (mPromotion.PromotionActionKind == LiEventManager.Actionkind.STRING) {
			TextView text = (TextView) findViewById(R.id.li_promo_text);
			text.setText(getActionString(kActionText));
			text.setVisibility(View.VISIBLE);
		}
		// Images load asynchronously from the file cache, so the dialog may appear before they do;
		// a missing URL leaves the view as the layout has it.
		loadImage(mPromotion.PromotionImage, image);
		loadImage(mPromotion.PromotionButton, button);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss does not fire the cancel listener, so a button press is not also counted
				// as a cancelled view; onButton does its own counting.
				dismiss();
				onButton();
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel runs the cancel listener below, the same path the back key takes.
				cancel();
			}
		});
		// Back and the close control both cancel.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A closed screen counts one view and no use.
				Promotion.updateViewUseCount(mPromotion, 1, 0);
				report(LiPromotionAction.Cancelled, mResult, "User Cancelled");
			}
		});
		show();
	}

	/**
	 * Counts before dispatching, so the count stands even when the action later fails: a LINK
	 * press adds view 1 and use 1, and a TRIAL_PAY press adds view 1 and use 0.
	 */
	private void onButton() {
		// A TrialPay promotion is used when its reward arrives (LiObjThirdPartyAction counts it).
		Promotion.updateViewUseCount(mPromotion, 1, mPromotion.PromotionActionKind == LiEventManager.Actionkind.TRIAL_PAY ? 0 : 1);
		switch (mPromotion.PromotionActionKind) {
			case LINK:
				openLink();
				break;
			case STRING:
				report(LiPromotionAction.Succeded, mResult, getActionString(kActionText));
				break;
			case GIVE_VC:
				giveVirtualCurrency();
				break;
			case GIVE_VG:
				giveVirtualGood();
				break;
			case DEAL_VC:
				dealVirtualCurrency();
				break;
			case DEAL_VG:
				dealVirtualGood();
				break;
			case TRIAL_PAY:
				trialPay();
				break;
			default:
				report(LiPromotionAction.Succeded, mResult, "User Clicked");
				break;
		}
	}

	private void openLink() {
		String link = getActionString(kActionLink);
		try {
			// startActivity throws ActivityNotFoundException when no installed app handles the
			// view intent; that case is reported as Failed with the link instead of being raised.
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			report(LiPromotionAction.Succeded, mResult, link);
		} catch (ActivityNotFoundException e) {
			report(LiPromotionAction.Failed, mResult, "No application can open " + link);
		}
	}

	private void giveVirtualCurrency() {
		// A missing amount gives 0; the message reports this configured amount, not the quantity
		// the callback receives.
		final int amount = getActionInt(kActionAmount, 0);
		IAP.giveVirtualCurrency(amount, getActionCurrency(), new LiCallbackVirtualCurrencyRequest() {
			@Override
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, int quantity, IAP.LiCurrency Currency) {
				report(LiPromotionAction.Succeded, mResult, String.valueOf(amount));
			}

			@Override
			public void onActionFailed(IAP.LiIapAction action, int quantity, IAP.LiCurrency Currency, LiErrorHandler errors) {
				report(LiPromotionAction.Failed, mResult, errors.getMessage());
			}
		});
	}

	private void giveVirtualGood() {
		String id = getActionString(kActionVirtualGoodID);
		// An unknown id is reported as Failed before any IAP call; the quantity defaults to 1.
		VirtualGood virtualGood = IAP.getVirtualGoodById(id);
		if (virtualGood == null) {
			report(LiPromotionAction.Failed, mResult, "No virtual good " + id);
			return;
		}
		IAP.giveVirtualGoods(virtualGood, getActionInt(kActionQuantity, 1), virtualGoodCallback());
	}

	private void dealVirtualCurrency() {
		String id = getActionString(kActionVirtualCurrencyID);
		VirtualCurrency virtualCurrency = IAP.getVirtualCurrencyDealById(id);
		if (virtualCurrency == null) {
			report(LiPromotionAction.Failed, mResult, "No virtual currency deal " + id);
			return;
		}
		IAP.buyVirtualCurrency(mActivity, virtualCurrency, purchaseCallback());
	}

	/**
	 * A deal sold in Google Play is bought there; any other is paid with the currency it is
	 * priced in (main currency first).
	 */
	private void dealVirtualGood() {
		String id = getActionString(kActionVirtualGoodID);
		VirtualGood virtualGood = IAP.getVirtualGoodDealById(id);
		if (virtualGood == null) {
			report(LiPromotionAction.Failed, mResult, "No virtual good deal " + id);
			return;
		}
		if (virtualGood.getVirtualGoodInGoogleStore()) {
			IAP.buyVirtualGoods(mActivity, virtualGood, purchaseCallback());
		} else {
			// For example, a deal whose VirtualGoodMainCurrency is 0 is paid in
			// SencondaryCurrency; the action's quantity applies only on this path.
			IAP.LiCurrency currency = virtualGood.VirtualGoodMainCurrency > 0 ? IAP.LiCurrency.MainCurrency : IAP.LiCurrency.SencondaryCurrency;
			IAP.buyVirtualGoods(virtualGood, getActionInt(kActionQuantity, 1), currency, virtualGoodCallback());
		}
	}

	private void trialPay() {
		// Success reports how many actions came back; two actions give "2 rewards received".
		ThirdPartyManager.getTPAction(new TrialPayManager.LiTPActionResultCallback() {
			@Override
			public void onComplete(List<LiObjThirdPartyAction> actions, LiErrorHandler error) {
				if (error != null) {
					report(LiPromotionAction.Failed, mResult, error.getMessage());
				} else {
					report(LiPromotionAction.Succeded, mResult, actions.size() + " rewards received");
				}
			}
		});
	}

	/**
	 * Shared by the give path and the currency-paid deal path; success reports the good's id.
	 */
	private LiCallbackVirtualGoodRequest virtualGoodCallback() {
		return new LiCallbackVirtualGoodRequest() {
			@Override
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualGood item) {
				report(LiPromotionAction.Succeded, mResult, item.VirtualGoodID);
			}

			@Override
			public void onActionFailed(IAP.LiIapAction action, VirtualGood item, LiErrorHandler errors) {
				report(LiPromotionAction.Failed, mResult, errors.getMessage());
			}
		};
	}

	private LiCallbackIAPPurchase purchaseCallback() {
		return new LiCallbackIAPPurchase() {
			@Override
			public void onActionFinisedSuccessfully(IAP.LiIapAction action, VirtualItem item) {
				// Reports the currency id when the item carries a currency, and otherwise the
				// good's id.
				report(LiPromotionAction.Succeded, mResult, item.vcItem != null ? item.vcItem.VirtualCurrencyID : item.vgItem.VirtualGoodID);
			}

			@Override
			public void onActionFailed(IAP.LiIapAction action, VirtualItem item, LiErrorHandler errors) {
				report(LiPromotionAction.Failed, mResult, errors.getMessage());
			}
		};
	}

	/**
	 * The result kind this promotion reports, whatever the outcome.
	 */
	private LiPromotionResult getResultKind() {
		switch (mPromotion.PromotionActionKind) {
			case LINK:
				return LiPromotionResult.PromotionResultLinkOpened;
			case STRING:
				return LiPromotionResult.PromotionResultStringInfo;
			case GIVE_VC:
				return getActionCurrency() == IAP.LiCurrency.SencondaryCurrency ? LiPromotionResult.PromotionResultGiveSeconedaryCurrencyVirtualCurrency
						: LiPromotionResult.PromotionResultGiveMainCurrencyVirtualCurrency;
			case GIVE_VG:
				return LiPromotionResult.PromotionResultGiveVirtualGood;
			case DEAL_VC:
				// A deal that cannot be found falls back to the main-currency result kind, and
				// dealVirtualCurrency then reports it as Failed.
				VirtualCurrency deal = IAP.getVirtualCurrencyDealById(getActionString(kActionVirtualCurrencyID));
				return deal != null && deal.VirtualCurrencyKind == IAP.LiCurrency.SencondaryCurrency ? LiPromotionResult.PromotionResultDealSeconedaryVirtualCurrency
						: LiPromotionResult.PromotionResultDealMainVirtualCurrency;
			case DEAL_VG:
				return LiPromotionResult.PromotionResultDealVirtualGood;
			case TRIAL_PAY:
				return LiPromotionResult.PromotionResultTrialPay;
			default:
				return LiPromotionResult.PromotionResultNothing;
		}
	}

	private IAP.LiCurrency getActionCurrency() {
		// Matches each currency's id field, not its ordinal; an absent key means the main
		// currency, and an id that matches no currency also falls back to MainCurrency.
		int id = getActionInt(kActionCurrency, IAP.LiCurrency.MainCurrency.id);
		for (IAP.LiCurrency currency : IAP.LiCurrency.values()) {
			if (currency.id == id)
				return currency;
		}
		return IAP.LiCurrency.MainCurrency;
	}

	private String getActionString(String key) {
		// A missing key and an unreadable value both give an empty string; only the unreadable
		// case is logged.
		try {
			if (mPromotion.PromotionActionData.has(key))
				return mPromotion.PromotionActionData.getString(key);
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed reading " + key + " " + e.getMessage());
		}
		return "";
	}

	private int getActionInt(String key, int defaultValue) {
		try {
			// A missing key and an unreadable value both give defaultValue; only the unreadable
			// case is logged.
			if (mPromotion.PromotionActionData.has(key))
				return mPromotion.PromotionActionData.getInt(key);
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed reading " + key + " " + e.getMessage());
		}
		return defaultValue;
	}

	private void loadImage(String url, final ImageView view) {
		if (url == null || url.isEmpty())
			return;
		// Only the bitmap callback is used; the stream callback does nothing, and a failure only
		// logs and leaves the view unchanged.
		LiFileCacher.getBitmapFromCache(url, new LiCallback.LiCallbackGetCachedFile() {
			@Override
			public void onSuccessfullBitmap(Bitmap bitmap) {
				view.setImageBitmap(bitmap);
			}

			@Override
			public void onSuccessfull(InputStream data) {
			}

			@Override
			public void onFailure(LiErrorHandler error) {
				LiLogger.logError(TAG, "Failed loading promotion image " + error.getMessage());
			}
		});
	}

	/**
	 * Only the first result is reported; a null callback hears nothing.
	 */
	private void report(LiPromotionAction action, LiPromotionResult result, String message) {
		// Whichever path reports first wins; the flag is set before the callback runs, so a report
		// made from inside the callback is also dropped.
		if (mReported)
			return;
		mReported = true;
		if (mCallback != null)
			mCallback.onPromotionResultCallback(action, result, message);
	}
}
