/*
 * Maps the Market's purchase state numbers to constants by ordinal: 0 PURCHASED, 1 CANCELED, 2
 * REFUNDED.
 */
package com.welletec.android.library;

/**
 * The state of a purchase as the Market reports it, in the Market's numeric order.
 */
public enum PurchaseState
{
	PURCHASED,
	CANCELED,
	REFUNDED;

	/**
	 * A code it does not know counts as CANCELED.
	 */
	public static PurchaseState valueOf(int code) {
		PurchaseState[] values = values();
		// For example, 3 or -1 give CANCELED.
		if (code < 0 || code >= values.length) {
			return CANCELED;
		}
		return values[code];
	}
}
