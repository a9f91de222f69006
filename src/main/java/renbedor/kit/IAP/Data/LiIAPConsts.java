package renbedor.kit.IAP.Data;

/**
 * Constants of the store.
 */
public final class LiIAPConsts {

	/**
	 * The kind of an IapAction. Its ordinal is stored and sent to the server as IapActionKind, so
	 * the order must stay as the server knows it.
	 */
	public enum IAPKind {
		/** Virtual currency bought with real money. */
		AppStorePurchase,
		/** Virtual currency given. */
		AppStoreGive,
		/** Virtual currency used. */
		AppStoreConsume,
		/** A virtual good bought with virtual currency. */
		ProductPurchase,
		/** A virtual good given. */
		ProductGive,
		/** A virtual good used. */
		ProductConsume,
		/** A virtual good bought with real money through Google Play. */
		ProductPurchaseFromGoogle
	}
}
