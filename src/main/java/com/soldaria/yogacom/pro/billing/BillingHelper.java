/*
 * Static bridge between the purchase screens and the Market billing service. BillingService hands
 * in itself and the bound interface, and a screen sets a Handler before asking whether billing
 * works or requesting a purchase. Each request is sent as a Bundle through send. A paid result is
 * saved with its month count, premium is checked again, and the handler receives the purchase
 * state as the message's what. All state is static, so every screen sees the same service, binder
 * and latest purchase.
 */
package com.soldaria.yogacom.pro.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.soldaria.yogacom.pro.db.DBHelper;

/**
 * The purchase screens' way to the Market's billing service, which BillingService binds. A purchase
 * the Market reports as paid is recorded, premium is checked again, and the handler hears of it.
 */
public class BillingHelper {

	private static final String TAG = BillingHelper.class.getSimpleName();

	/** Request and response keys of the Market's billing service. */
	private static final String BILLING_REQUEST = "BILLING_REQUEST";
	private static final String ITEM_ID = "ITEM_ID";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String PURCHASE_STATE = "PURCHASE_STATE";
	private static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	private static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	/**
	 * RESULT_OK and PURCHASED are both 0 but belong to different keys: RESPONSE_CODE and
	 * PURCHASE_STATE.
	 */
	private static final int RESULT_OK = 0;
	private static final int PURCHASED = 0;
	private static final int CANCELED = 1;

	private static BillingService mService;
	/**
	 * Null until BillingService's connection arrives, and null again after it drops. While it is
	 * null, send returns null and requests count as failed.
	 */
	private static IMarketBillingService mMarket;
	private static Handler mHandler;

	/** The outcome of the last purchase request. */
	public static Purchase latestPurchase;

	static void setService(BillingService service) {
		mService = service;
	}

	static void setMarket(IMarketBillingService market) {
		mMarket = market;
	}

	public static void setHandler(Handler handler) {
		mHandler = handler;
	}

	public static boolean isBillingSupported() {
		Bundle response = send(CHECK_BILLING_SUPPORTED, null);
		// The default of -1 makes a reply without a code count as unsupported, the same as no
		// reply.
		return response != null && response.getInt(RESPONSE_CODE, -1) == RESULT_OK;
	}

	public static void requestPurchase(Context context, String productId) {
		Bundle response = send(REQUEST_PURCHASE, productId);
		// No market, a remote failure or a reply without a state all become CANCELED; with nothing
		// bound, the state is 1.
		latestPurchase = new Purchase(productId, response == null ? CANCELED : response.getInt(PURCHASE_STATE, CANCELED));
		if (latestPurchase.isPurchased()) {
			DBHelper dbHelper = DBHelper.getInstance(context);
			// The month count comes from the product id: 1 or 12 for the subscription products, 0
			// for anything else. A 0-month purchase is still saved but does not trigger the
			// premium check.
			int months = months(productId);
			dbHelper.savePurchase(productId, System.currentTimeMillis(), months);
			if (months > 0) {
				dbHelper.verifyPremium();
			}
		}
		if (mHandler != null) {
			// The state becomes the message's what: 0 for purchased, 1 for canceled, or whatever
			// other number the Market sent.
			mHandler.sendEmptyMessage(latestPurchase.state);
		}
	}

	public static void stopService() {
		if (mService != null) {
			// Ends the service, whose onDestroy unbinds the Market. The reference is then dropped,
			// so a second call does nothing.
			mService.stopSelf();
			mService = null;
		}
	}

	private static int months(String productId) {
		if (Products.ONE_MONTH_PURCHASE.getValue().equals(productId)) {
			return 1;
		}
		return Products.TWELVE_MONTHS_PURCHASE.getValue().equals(productId) ? 12 : 0;
	}

	/**
	 * Returns null instead of throwing when no Market is bound or the remote call fails; both
	 * callers treat null as failure.
	 */
	private static Bundle send(String method, String itemId) {
		if (mMarket == null) {
			return null;
		}
		Bundle request = new Bundle();
		request.putString(BILLING_REQUEST, method);
		// itemId is null for the support check and is put into the request as it is.
		request.putString(ITEM_ID, itemId);
		try {
			return mMarket.sendBillingRequest(request);
		} catch (RemoteException e) {
			Log.e(TAG, "Billing request failed", e);
			return null;
		}
	}

	/** A product and the state the Market gave its purchase. */
	public static class Purchase {
		public final String productId;
		public final int state;

		Purchase(String productId, int state) {
			this.productId = productId;
			this.state = state;
		}

		public boolean isPurchased() {
			return state == PURCHASED;
		}
	}
}
