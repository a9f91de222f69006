/*
 * Stand-in for SponsorPay's CurrencyServerAbstractResponse: a currency server answer with its error
 * message (null when there is none).
 */
package com.sponsorpay.sdk.android.publisher.currency;

public class CurrencyServerAbstractResponse {

	private final String errorMessage;

	public CurrencyServerAbstractResponse(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
