/*
 * Connects the app to the Market's in-app billing service. bind uses the activity set by
 * setActivity to register this object for the Market's three broadcasts and to bind the billing
 * service. The connection callbacks pass the service, or null when it drops, to BillingManager,
 * and onReceive routes each broadcast to the running BillingManager. unbind undoes both, and since
 * it always unregisters the receiver it has to follow a bind.
 */
package com.welletec.android.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

/**
 * Binds the Market's billing service for BillingManager and hands on the Market's broadcasts.
 */
public class BillingService extends BroadcastReceiver implements ServiceConnection
{
	/**
	 * Action and extra names that the Market's billing service and its broadcasts use; they must
	 * match them exactly.
	 */
	public static final String ACTION_BIND = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_RESPONSE_CODE = "response_code";
	public static final String EXTRA_NOTIFICATION_ID = "notification_id";
	public static final String EXTRA_SIGNED_DATA = "inapp_signed_data";
	public static final String EXTRA_SIGNATURE = "inapp_signature";

	private Activity mActivity = null;
	/**
	 * Whether bindService succeeded, so unbind calls unbindService only for a binding that exists.
	 */
	private boolean mBound = false;

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public boolean bind() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_RESPONSE_CODE);
		filter.addAction(ACTION_NOTIFY);
		filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
		// The receiver is registered even when binding then fails, so unbind can always unregister
		// it.
		mActivity.registerReceiver(this, filter);

		Intent intent = new Intent(ACTION_BIND);
		// Restricting the intent to the Market's package means only that package's service can
		// answer the bind.
		intent.setPackage(MARKET_PACKAGE);
		mBound = mActivity.bindService(intent, this, Context.BIND_AUTO_CREATE);
		if (!mBound) {
			Log.e(BillingManager.TAG, "Could not bind to the Market's billing service");
		}
		return mBound;
	}

	public void unbind() {
		mActivity.unregisterReceiver(this);
		if (mBound) {
			mActivity.unbindService(this);
			mBound = false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// asInterface wraps the raw binder in the generated interface for calls to the billing
		// service.
		BillingManager.setService(mActivity, IMarketBillingService.Stub.asInterface(service));
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		BillingManager.setService(null, null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		BillingManager manager = BillingManager.GetInstance();
		String action = intent.getAction();
		if (manager == null || action == null) {
			return;
		}
		if (action.equals(ACTION_RESPONSE_CODE)) {
			// A missing request id reads as -1. A missing code falls back to RESULT_ERROR's
			// ordinal, 6, which fromCode turns back into RESULT_ERROR.
			manager.responseReceived(intent.getLongExtra(EXTRA_REQUEST_ID, -1),
					ResponseCode.fromCode(intent.getIntExtra(EXTRA_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
		} else if (action.equals(ACTION_NOTIFY)) {
			manager.getPurchaseInformation(intent.getStringExtra(EXTRA_NOTIFICATION_ID));
		} else if (action.equals(ACTION_PURCHASE_STATE_CHANGED)) {
			// verifyPurchase returns null for data it rejects, and that null is passed on as it
			// is.
			manager.addVerifiedPurchases(BillingSecurity.verifyPurchase(
					intent.getStringExtra(EXTRA_SIGNED_DATA), intent.getStringExtra(EXTRA_SIGNATURE)));
		}
	}
}
