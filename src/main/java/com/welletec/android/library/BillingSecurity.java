/*
 * Accepts the Market's purchase data in two steps. generateNonce draws a random long and records
 * it in a static set before a request carries it out. When the signed data comes back,
 * verifyPurchase first has verify check its SHA1withRSA signature, then removes the data's nonce
 * from that set, and only then turns each order into a VerifiedPurchase. Both set operations hold
 * the class lock, so requests and broadcasts may arrive on different threads.
 */
package com.welletec.android.library;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Nonces for the Market's requests, and the check of its signed purchase data. A purchase state is
 * accepted only when its signature verifies against the app's public key and it carries a nonce
 * this process sent.
 */
public class BillingSecurity
{
	private static final String TAG = "BillingSecurity";

	/**
	 * The app's Base64 public key from the Market's developer console. The project has none, so
	 * no signature verifies.
	 */
	private static final String PUBLIC_KEY = null;

	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Nonces handed out and not yet returned in signed data; each leaves the set when its data is
	 * accepted.
	 */
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	/**
	 * Removing rather than looking up makes a nonce good for one acceptance only: a second
	 * delivery of the same data finds it gone and is refused.
	 */
	private static synchronized boolean takeNonce(long nonce) {
		return sKnownNonces.remove(nonce);
	}

	/**
	 * The purchases in signedData, or null when the signature, the nonce or the data is not
	 * accepted.
	 */
	public static ArrayList verifyPurchase(String signedData, String signature) {
		if (signedData == null || !verify(signedData, signature)) {
			Log.w(TAG, "Purchase data not verified");
			return null;
		}
		try {
			JSONObject data = new JSONObject(signedData);
			// optLong gives 0 when the data has no nonce, which passes only if 0 was generated and
			// is still in the set.
			if (!takeNonce(data.optLong("nonce"))) {
				Log.w(TAG, "Nonce not found");
				return null;
			}
			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
			JSONArray orders = data.optJSONArray("orders");
			// A missing orders array gives an empty list, not null.
			for (int i = 0; orders != null && i < orders.length(); ++i) {
				JSONObject order = orders.getJSONObject(i);
				// A missing purchaseState or productId throws JSONException, which rejects the
				// whole batch, not just that order.
				purchases.add(new VerifiedPurchase(PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"),
						order.has("notificationId") ? order.getString("notificationId") : null));
			}
			return purchases;
		} catch (JSONException e) {
			Log.e(TAG, "Purchase data not understood", e);
			return null;
		}
	}

	private static boolean verify(String signedData, String signature) {
		if (PUBLIC_KEY == null || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature not verified", e);
			return false;
		}
	}
}
