/*
 * Builds every reply locally: for a purchase or restore, the RESPONSE_CODE broadcast goes out
 * before sendBillingRequest returns, whereas the Market service answers only after reaching its
 * servers.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Market app's billing service, which is not here. It answers every request as
 * the Market would for a player who never pays: a purchase request is accepted and then reported
 * as cancelled by the user, and a restore finds nothing. Only sendPurchaseStateChanged, called by
 * a test itself, sends a purchase state. Whoever plays the device's part registers it for
 * bindService.
 */
public class MarketBillingService extends IMarketBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private final Context mContext;
	private long mLastRequestId = 0;

	public MarketBillingService(Context context) {
		mContext = context;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("REQUEST_PURCHASE".equals(method)) {
			long requestId = ++mLastRequestId;
			response.putLong("REQUEST_ID", requestId);
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext, 0,
					new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
			sendResponseCode(requestId, RESULT_USER_CANCELED);
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			long requestId = ++mLastRequestId;
			response.putLong("REQUEST_ID", requestId);
			sendResponseCode(requestId, RESULT_OK);
		} else if (!"CHECK_BILLING_SUPPORTED".equals(method)
				&& !"CONFIRM_NOTIFICATIONS".equals(method)
				&& !"GET_PURCHASE_INFORMATION".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		return response;
	}

	private void sendResponseCode(long requestId, int responseCode) {
		Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", responseCode);
		mContext.sendBroadcast(intent);
	}

	/**
	 * For a test's own call only: broadcasts signed purchase data with the given signature.
	 */
	public void sendPurchaseStateChanged(String signedData, String signature) {
		Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		intent.putExtra("inapp_signed_data", signedData);
		intent.putExtra("inapp_signature", signature);
		mContext.sendBroadcast(intent);
	}
}
