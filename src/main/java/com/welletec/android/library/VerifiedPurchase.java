/*
 * Holds one accepted order's state, product id and notification id, as
 * BillingSecurity.verifyPurchase reads them from the signed data.
 */
package com.welletec.android.library;

/**
 * One purchase from the Market's signed purchase data, accepted by BillingSecurity.
 */
public class VerifiedPurchase
{
	public PurchaseState purchaseState;
	public String productId;
	/**
	 * Null when the purchase came without one.
	 */
	public String notificationId;

	public VerifiedPurchase(PurchaseState purchaseState, String productId, String notificationId) {
		this.purchaseState = purchaseState;
		this.productId = productId;
		this.notificationId = notificationId;
	}
}
