/*
 * Pairs a response code with an item id for BillingManager.processPurchases to read.
 */
package com.welletec.android.library;

/**
 * A result waiting for BillingManager.processPurchases: a failed request, or a verified purchase.
 */
public class PurchaseRecord
{
	public ResponseCode responseCode;
	public String itemId;
	/**
	 * Stays null for a failed request.
	 */
	public VerifiedPurchase verifiedPurchase = null;

	public PurchaseRecord(ResponseCode responseCode, String itemId) {
		this.responseCode = responseCode;
		this.itemId = itemId;
	}
}
