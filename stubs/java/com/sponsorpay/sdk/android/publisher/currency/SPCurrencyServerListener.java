/*
 * Stand-in for SponsorPay's SPCurrencyServerListener: the currency server's answers, with just the
 * methods the SDK implements.
 */
package com.sponsorpay.sdk.android.publisher.currency;

public interface SPCurrencyServerListener {

	void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse response);

	void onSPCurrencyServerError(CurrencyServerAbstractResponse response);
}
