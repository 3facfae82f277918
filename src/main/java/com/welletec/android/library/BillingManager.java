/*
 * Handles in-app purchases and restores through an `IMarketBillingService` and reports their
 * outcomes to native code through the static native callbacks. `Initialise` creates the singleton,
 * binds a `BillingService` and registers `processPurchases` as a pre-render task on the main
 * thread handler. `setService` supplies the connected service and context, and until both are set,
 * `amIDead` blocks every request. Sent requests are remembered in `mSentRequests` by request id.
 * `responseReceived` turns failed ones into records in `mPurchases`, and `addVerifiedPurchases`
 * adds verified results there. `processPurchases` drains `mPurchases`, invoking the matching
 * native callback and confirming notifications.
 */
package com.welletec.android.library;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class BillingManager
{

	/**
	 * Item id stored for restore requests, so a record carrying it can be told apart from a real
	 * product and gets no cancellation callback in `processPurchases`.
	 */
	public static final String gRestoreItemID = "<Restore>";

	private static BillingManager msInstance = null;

	/**
	 * Static and set only through `setService`; both this and `msContext` must be non-null before
	 * any request is sent.
	 */
	private static IMarketBillingService msService = null;
	private static Context msContext = null;

	private BillingService mBillingService = null;
	
	/**
	 * Maps the Long request id returned by the service to the item id (or `gRestoreItemID`); an
	 * entry is removed when its response arrives in `responseReceived`.
	 */
	private ConcurrentHashMap mSentRequests = new ConcurrentHashMap();
	/**
	 * Pending results keyed by a String: a notification id, a request id, or a record's
	 * `toString()`. `processPurchases` removes each one once handled.
	 */
	private ConcurrentHashMap mPurchases = new ConcurrentHashMap();

	public static final String TAG = "Billing";

	public static BillingManager GetInstance()
	{
		return msInstance;
	}

	/**
	 * Order matters: the instance exists before native binding and before the task that reads
	 * `msInstance` is registered. Service and context stay null here until `setService` is called,
	 * so early purchase calls return false.
	 */
	public static void Initialise( FatAppActivity inActivity )
	{
		msInstance = new BillingManager();
		msInstance.mBillingService = new BillingService();

		msInstance.mBillingService.setActivity( inActivity );
		msInstance.mBillingService.bind();

		nativeBind(msInstance);
		
		FatApp.gMainThreadHandler.addPreRenderTask(msInstance.mProcessPurchasesRunnable);
	}

	/**
	 * Removes the pre-render task first so `processPurchases` is not queued again, then tears down
	 * native binding, the service binding and the static state.
	 */
	static public void Release()
	{
		if (msInstance!=null)
		{
			FatApp.gMainThreadHandler.removePreRenderTask(msInstance.mProcessPurchasesRunnable);

			nativeRelease();
			msInstance.mBillingService.unbind();
			msService = null;
			msContext = null;
			msInstance = null;
		}
	}
	
	/**
	 * Returns true (and logs) while the service connection or context is still missing.
	 */
	private boolean amIDead()
	{
		if (msService==null || msContext==null)
		{
			Log.e(TAG,"BillingHelper not fully instantiated");
			return true;
		}
		return false;
	}

	static synchronized public native boolean OnPurchaseSuccess(String identifier, boolean inSecure);
	static synchronized public native void OnPurchaseFailed(String message);
	static synchronized public native void OnPurchaseCanceled(String message);
	static synchronized public native void OnPurchaseRefunded(String message);
	static synchronized private native void nativeBind(BillingManager manager);
	static synchronized private native void nativeRelease();
	
	/**
	 * Sends `CHECK_BILLING_SUPPORTED` for in-app items and returns true only when the service
	 * answers `RESULT_OK`. A `RemoteException` counts as unsupported.
	 */
	private boolean isBillingSupported() 
	{
		if (amIDead()) return false;

		Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
		request.putString("ITEM_TYPE", "inapp");
		try 
		{
			Bundle response = msService.sendBillingRequest(request);
			ResponseCode responseCode = ResponseCode.fromCode( (Integer) response.get("RESPONSE_CODE") );
			return ResponseCode.RESULT_OK.equals(responseCode);
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "isBillingSupported response was: " + "RemoteException", e);
			return false;
		}
	}

	private boolean isBusy()
	{
		return mPurchases.size()>0;
	}
	
	/**
	 * Fills the fields every request needs; it reads `msContext`, so callers check `amIDead`
	 * first.
	 */
	private Bundle makeRequestBundle(String method)
	{
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", msContext.getPackageName());
		return request;
	}

	/**
	 * A verified purchase picks the callback from its state. A PURCHASED record that native code
	 * does not yet accept stays in the map untouched and is retried on a later call. Any other
	 * handled record is confirmed when it has a notification id and is then removed. Records
	 * without a verified purchase come from `responseReceived`. Only non-OK, non-restore ones
	 * raise a cancellation callback, and all are dropped.
	 */
	final synchronized void processPurchases()
	{
		for (Iterator e = mPurchases.keySet().iterator(); e.hasNext(); )
		{
			String key = (String) e.next();
			PurchaseRecord purchase = (PurchaseRecord)mPurchases.get(key);
			
			if (purchase.verifiedPurchase!=null)
			{
				if (purchase.verifiedPurchase.purchaseState == PurchaseState.PURCHASED)
				{
					// The second argument is true when the purchase arrived with a notification
					// id.
					if (!OnPurchaseSuccess(purchase.verifiedPurchase.productId,purchase.verifiedPurchase.notificationId!=null))
					{
						// Not accepted yet: keep it queued for the next pass
						continue;
					}
				}
				else if (purchase.verifiedPurchase.purchaseState == PurchaseState.REFUNDED)
				{
					OnPurchaseRefunded(purchase.verifiedPurchase.productId);
				}
				else
				{
					OnPurchaseFailed(purchase.verifiedPurchase.productId);
				}
				
				// Confirmation is sent only after the callback has run, and never for a purchase
				// kept queued above.
				if (purchase.verifiedPurchase.notificationId!=null)
				{
					confirmTransaction(purchase.verifiedPurchase.notificationId);
				}
			}
			else
			{
				if (purchase.itemId!=gRestoreItemID)
				{
					if (purchase.responseCode!=ResponseCode.RESULT_OK)
					{
						OnPurchaseCanceled(purchase.itemId);
					}						
				}
			}
			mPurchases.remove(key);
		}
	}

	/**
	 * `isBillingSupported` also covers the missing-service case, so this returns false before
	 * anything is sent.
	 */
	public synchronized boolean PurchaseItem(String itemId) 
	{
		if (isBillingSupported()==false)
		{
			return false;
		}
		
		return requestPurchase(itemId);
	}

	public synchronized boolean RestorePurchases()
	{
		if (isBillingSupported()==false)
		{
			return false;
		}

		return restoreTransactionInformation();
	}

	/**
	 * A request id is kept only when the response code equals `RESULT_OK`'s ordinal, a
	 * `PURCHASE_INTENT` is present and the buy page actually started. The ordinal comparison
	 * depends on `ResponseCode`'s declaration order matching the service's numeric codes.
	 */
	private boolean requestPurchase(String itemId) 
	{
		boolean result = false;
		if (amIDead()==false)
		{
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", itemId);
			request.putString("ITEM_TYPE", "inapp");

			Long reqID = null;
			try 
			{
				Bundle response = msService.sendBillingRequest(request);
				PendingIntent pendingIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");

				if (response.getInt("RESPONSE_CODE")!=ResponseCode.RESULT_OK.ordinal() || pendingIntent==null)
				{
					reqID = null;
				}
				else
				{
					Intent purchaseIntent = new Intent();
					if ( startBuyPageActivity(pendingIntent, purchaseIntent) )
					{
						reqID = response.getLong("REQUEST_ID");
					}
				}
			}
			catch (RemoteException e)
			{
				Log.e(TAG, "Failed, internet error maybe ", e);
				reqID = null;
			}
			
			if (reqID!=null)
			{
				mSentRequests.put(reqID,itemId);
				result = true;
			}
		}
		return result;
    }

	/**
	 * Launches the service's pending intent from the activity held by `Gateway`, with no flags.
	 * Any exception is logged and reported as false.
	 */
	private static boolean startBuyPageActivity(PendingIntent pendingIntent, Intent intent) 
	{
		try {
			Activity activity = Gateway.getActivity();

			activity.startIntentSender(pendingIntent.getIntentSender(),
					intent, 0, 0, 0);
		} catch (Exception e) {
			Log.e(TAG, "error starting activity", e);
			return false;
		}

		return true;
	}

	/**
	 * Confirms a single notification id per call. It returns true only on a `RESULT_OK` response,
	 * and a null id sends nothing.
	 */
	private boolean confirmTransaction(String notifyID)
	{
		boolean result = false;
		if (amIDead()==false && notifyID!=null)
		{
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", new String[] { notifyID });
			try {
				Bundle response = msService.sendBillingRequest(request);
				result = response.getInt("RESPONSE_CODE")==ResponseCode.RESULT_OK.ordinal();
			} catch (RemoteException e) {
				result = false;
				Log.e(TAG, "Failed, internet error maybe", e);
				// Purely diagnostic, but it makes a second remote call to check support.
				Log.e(TAG, "Billing supported: " + isBillingSupported());
			}
		}
		return result;
	}

	/**
	 * Restores carry a fresh nonce. On success the request id is mapped to `gRestoreItemID`, so a
	 * failed restore is recognised later.
	 */
	synchronized private boolean restoreTransactionInformation()
	{
		boolean result = false;
		if (amIDead()==false)
		{
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", BillingSecurity.generateNonce());

			Long reqID = null;
			try {
				Bundle response = msService.sendBillingRequest(request);
				if (response.getInt("RESPONSE_CODE")==ResponseCode.RESULT_OK.ordinal())
				{
					reqID = response.getLong("REQUEST_ID");
				}
			} catch (RemoteException e) {
				result = false;
				Log.e(TAG, "Failed, internet error maybe", e);
				Log.e(TAG, "Billing supported: " + isBillingSupported());
			}
			if (reqID!=null)
			{
				mSentRequests.put(reqID,gRestoreItemID);
				result = true;
			}
		}
		return result;
	}

	/**
	 * The response bundle is discarded; a `RemoteException` is only logged.
	 */
	public synchronized void getPurchaseInformation(String notifyID)
	{
		if (amIDead()==false)
		{
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", BillingSecurity.generateNonce());
			request.putStringArray("NOTIFY_IDS", new String[] { notifyID });
			try {
				msService.sendBillingRequest(request);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed, internet error maybe", e);
				Log.e(TAG, "Billing supported: " + isBillingSupported());
			}
		}
	}
	
	/**
	 * Static, so it can be called independently of the instance's lifetime; `Release` clears both
	 * values again.
	 */
	public static void setService(Context inContext,IMarketBillingService inService)
	{
		msService = inService;
		msContext = inContext;
	}

	/**
	 * Every response removes its request mapping. Only a non-OK response for a known request
	 * becomes a record, keyed by the request id as a string; an OK response adds nothing here.
	 */
	public synchronized void responseReceived(long requestId,ResponseCode responseCode)
	{
		String itemID = (String)mSentRequests.remove(requestId);
		if (itemID!=null && responseCode!=ResponseCode.RESULT_OK)
		{
			PurchaseRecord failurePurchase = new PurchaseRecord(responseCode,itemID);
			mPurchases.put(String.valueOf(requestId),failurePurchase);
		}
	}

	/**
	 * A null list is ignored. Each purchase becomes a `RESULT_OK` record keyed by its notification
	 * id when present, so a repeated notification id replaces the earlier record; otherwise the
	 * record's own `toString()` is the key.
	 */
	public synchronized void addVerifiedPurchases(ArrayList purchases)
	{
		if (purchases!=null)
		{
			for (int i=0;i<purchases.size();++i)
			{
				VerifiedPurchase purchase = (VerifiedPurchase)purchases.get(i);
				PurchaseRecord newPurchase = new PurchaseRecord(ResponseCode.RESULT_OK,purchase.productId);
				newPurchase.verifiedPurchase = purchase;
				mPurchases.put((newPurchase.verifiedPurchase!=null)&&(newPurchase.verifiedPurchase.notificationId!=null) ? newPurchase.verifiedPurchase.notificationId : newPurchase.toString(),newPurchase);
			}
		}
	}

    /**
     * Goes through `msInstance` rather than the enclosing object, so after `Release` nulls it the
     * task does nothing.
     */
    private Runnable mProcessPurchasesRunnable = new Runnable()
    {
		public void run()
		{
			if (msInstance!=null)
			{
				msInstance.processPurchases();
			}
		}
	};
}
