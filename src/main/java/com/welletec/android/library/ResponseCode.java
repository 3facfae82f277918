/*
 * Maps a billing response code to its constant by position, so reordering the constants would
 * change every mapping.
 */
package com.welletec.android.library;

/**
 * The Market's billing response codes, declared in their numeric order so that ordinal() is the
 * code.
 */
public enum ResponseCode
{
	RESULT_OK,
	RESULT_USER_CANCELED,
	RESULT_SERVICE_UNAVAILABLE,
	RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE,
	RESULT_DEVELOPER_ERROR,
	RESULT_ERROR;

	/**
	 * A code it does not know gives RESULT_ERROR.
	 */
	public static ResponseCode fromCode(int code) {
		ResponseCode[] values = values();
		// Example: 3 gives RESULT_BILLING_UNAVAILABLE; 7 or -1 give RESULT_ERROR.
		if (code < 0 || code >= values.length) {
			return RESULT_ERROR;
		}
		return values[code];
	}
}
