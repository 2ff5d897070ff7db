/*
 * Once created, binds the Market's billing service and passes both itself and the bound interface
 * into BillingHelper's static fields. On disconnect or destroy it clears the interface, so later
 * BillingHelper requests get no reply and fail.
 */
package com.soldaria.yogacom.pro.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

/**
 * Keeps the app bound to the Market's billing service while the purchase screens run; BillingHelper
 * talks to the Market through it.
 */
public class BillingService extends Service implements ServiceConnection {

	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";

	@Override
	public void onCreate() {
		super.onCreate();
		BillingHelper.setService(this);
		// The explicit package keeps the bind on the Market app. The interface arrives later in
		// onServiceConnected, so a request made before then finds no market.
		bindService(new Intent(MARKET_BILLING_SERVICE_ACTION).setPackage(MARKET_PACKAGE), this, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so no client can bind to this service.
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		BillingHelper.setMarket(IMarketBillingService.Stub.asInterface(service));
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		BillingHelper.setMarket(null);
	}

	@Override
	public void onDestroy() {
		unbindService(this);
		// Cleared here as well because unbindService does not call onServiceDisconnected.
		BillingHelper.setMarket(null);
		super.onDestroy();
	}
}
