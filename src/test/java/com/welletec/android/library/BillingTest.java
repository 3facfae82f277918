/*
 * Drives BillingManager against a recording MarketBillingService subclass, then checks what
 * reached the engine log and which billing requests were sent. start() must run first in every
 * test. It launches the activity and, when asked, registers the service for the bind intent. It
 * then clears the log and initialises billing. results() keeps only the OnPurchase lines and sorts
 * them, so the order in which the render queue delivers them never matters. Each test ends by
 * destroying the activity, which is what releases billing.
 */
package com.welletec.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/** The Market stand-in, noting each request with its notification ids. */
	private static final class Market extends MarketBillingService {
		/**
		 * One entry per request: the BILLING_REQUEST name, then a space and the comma-joined
		 * NOTIFY_IDS when there are any, e.g. "CONFIRM_NOTIFICATIONS n1".
		 */
		final List<String> calls = new ArrayList<String>();

		Market(Context context) {
			super(context);
		}

		@Override
		public Bundle sendBillingRequest(Bundle request) {
			String[] ids = request.getStringArray("NOTIFY_IDS");
			calls.add(request.getString("BILLING_REQUEST") + (ids == null ? "" : " " + String.join(",", ids)));
			// Returning the base service's reply keeps the responses BillingManager sees
			// unchanged; the override only records.
			return super.sendBillingRequest(request);
		}
	}

	private ActivityController<FatAppActivity> controller;
	private Market market;

	/** Launches, plays the device's Market (when connect) and initialises billing as the engine does. */
	private BillingManager start(boolean connect) {
		controller = Host.launch();
		market = new Market(controller.get());
		// Without connect, nothing answers the bind intent, so billing has no service; the
		// no-service test depends on this.
		if (connect) {
			// The shadow hands back market only for an intent equal to the one BillingManager
			// binds with, so both the action and the package must match.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "MarketBillingService"), market);
		}
		// Clearing before Initialise makes billing's own nativeBind the first engine line, as the
		// first test asserts.
		ShadowLog.clear();
		BillingManager.Initialise(controller.get());
		// Idling runs the posted service connection, so billing is connected before the test makes
		// its first request.
		ShadowLooper.idleMainLooper();
		return BillingManager.GetInstance();
	}

	private static List<String> results() {
		List<String> lines = new ArrayList<String>();
		for (String line : Host.engine()) {
			if (line.startsWith("OnPurchase")) {
				lines.add(line);
			}
		}
		// Sorting makes the comparison independent of delivery order; the last test's four results
		// compare alphabetically.
		Collections.sort(lines);
		return lines;
	}

	@Test
	public void purchaseIsCanceledOnThePreRenderPassAndReleaseUnhooks() {
		BillingManager billing = start(true);
		assertEquals(List.of("nativeBind com.welletec.android.library.BillingManager"), Host.engine("nativeBind"));
		// Taken after Initialise, so the later tasks - 1 check shows that release removed exactly
		// the one task billing added.
		int tasks = FatApp.gRenderThreadTaskList.size();

		assertTrue(billing.PurchaseItem("gem"));
		assertNotNull("the buy page is started", shadowOf(controller.get()).getLastIntentSenderRequest());
		ShadowLooper.idleMainLooper();
		assertEquals("results wait for the pre-render pass", List.of(), results());
		// The cancel reaches the engine only through the render thread queue, never through the
		// main looper alone; the test flushes it twice before checking.
		FatApp.FlushRenderThreadQueue();
		FatApp.FlushRenderThreadQueue();
		assertEquals(List.of("OnPurchaseCanceled gem"), results());

		assertTrue(billing.RestorePurchases());
		ShadowLooper.idleMainLooper();
		FatApp.FlushRenderThreadQueue();
		// The count stays 1, which is just the earlier cancel, so an empty restore adds no
		// OnPurchase line.
		assertEquals("a restore with nothing to restore reports nothing", 1, results().size());

		// Destroying the activity must release billing: nativeRelease is logged, the render task
		// is removed, the instance is cleared and one service connection is unbound.
		controller.pause().stop().destroy();
		assertEquals(List.of("nativeRelease"), Host.engine("nativeRelease"));
		assertEquals(tasks - 1, FatApp.gRenderThreadTaskList.size());
		assertNull(BillingManager.GetInstance());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void withoutAConnectedServiceNothingIsRequested() {
		BillingManager billing = start(false);
		// With no service bound, both calls return false and no buy page is started.
		assertFalse(billing.PurchaseItem("gem"));
		assertFalse(billing.RestorePurchases());
		assertNull(shadowOf(controller.get()).getLastIntentSenderRequest());
		controller.pause().stop().destroy();
	}

	@Test
	public void signedPurchaseIsRefusedAndNotifyAsksForIt() {
		start(true);
		// A nonce this process sent: only the missing public key refuses the data.
		long nonce = BillingSecurity.generateNonce();
		// The JSON carries the nonce, purchase state 0, product gem and notification id n1, with a
		// signature; the expected empty results show that this data yields no OnPurchase line.
		market.sendPurchaseStateChanged("{\"nonce\":" + nonce + ",\"orders\":[{\"purchaseState\":0,"
				+ "\"productId\":\"gem\",\"notificationId\":\"n1\"}]}", "c2lnbmF0dXJl");
		// The IN_APP_NOTIFY broadcast for n9 must become exactly one GET_PURCHASE_INFORMATION n9,
		// and the refused data sends no confirm for n1.
		controller.get().sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
				.putExtra("notification_id", "n9"));
		ShadowLooper.idleMainLooper();
		FatApp.FlushRenderThreadQueue();
		assertEquals(List.of(), results());
		assertEquals(List.of("GET_PURCHASE_INFORMATION n9"), market.calls);
		controller.pause().stop().destroy();
	}

	@Test
	public void verifiedPurchasesReachTheEngineOnceAndAreConfirmed() {
		BillingManager billing = start(true);
		assertTrue(billing.RestorePurchases());
		// 1 is the fresh stand-in's first request id; a failed restore raises no cancel.
		billing.responseReceived(1, ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		ArrayList<VerifiedPurchase> list = new ArrayList<VerifiedPurchase>();
		list.add(new VerifiedPurchase(PurchaseState.PURCHASED, "gem", "n1"));
		// coin has no notification id. Its success line ends in false, while gem, which has one,
		// ends in true.
		list.add(new VerifiedPurchase(PurchaseState.PURCHASED, "coin", null));
		list.add(new VerifiedPurchase(PurchaseState.REFUNDED, "hat", "n2"));
		list.add(new VerifiedPurchase(PurchaseState.CANCELED, "cap", "n3"));
		billing.addVerifiedPurchases(list);
		ShadowLooper.idleMainLooper();
		FatApp.FlushRenderThreadQueue();
		FatApp.FlushRenderThreadQueue();
		assertEquals(List.of("OnPurchaseFailed cap", "OnPurchaseRefunded hat",
				"OnPurchaseSuccess coin false", "OnPurchaseSuccess gem true"), results());
		assertTrue(market.calls.toString(), market.calls.containsAll(List.of(
				"CONFIRM_NOTIFICATIONS n1", "CONFIRM_NOTIFICATIONS n2", "CONFIRM_NOTIFICATIONS n3")));
		// Exactly three confirms: one per non-null notification id, none for coin and none
		// repeated.
		assertEquals(3, market.calls.stream().filter(c -> c.startsWith("CONFIRM")).count());
		controller.pause().stop().destroy();
	}
}
