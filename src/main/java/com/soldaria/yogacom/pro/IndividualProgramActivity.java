/*
 * Shows the individual program offer and starts an in-app purchase when the price text is tapped.
 * onCreate starts BillingService and registers a handler with BillingHelper. When that handler
 * receives any message, it checks BillingHelper.latestPurchase and closes the screen once the item
 * is purchased. onDestroy stops the billing service.
 */
package com.soldaria.yogacom.pro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.billing.BillingHelper;
import com.soldaria.yogacom.pro.billing.BillingService;
import com.soldaria.yogacom.pro.billing.Products;
import com.soldaria.yogacom.pro.db.DBHelper;

/**
 * 
 * Activity which displays information about the individual program and lets buy it
 *
 */
public class IndividualProgramActivity extends TrackedActivity {
	private static final String TAG = IndividualProgramActivity.class.getSimpleName();
	private TextView mPrice;
	private DBHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.individual_program);
		mPrice = (TextView)findViewById(R.id.priceText);
		startService(new Intent(this, BillingService.class));
		BillingHelper.setHandler(mTransactionHandler);
		dbHelper = DBHelper.getInstance(this);
		
		mPrice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When billing is unsupported, the tap does nothing.
				if (BillingHelper.isBillingSupported()) {
					BillingHelper.requestPurchase(IndividualProgramActivity.this, Products.INDIVIDUAL_PROGRAM.getValue());
				}
			}
		});
	}
	
	/**
	 * Field initializers run before onCreate, so this handler is already set when it is passed to
	 * BillingHelper.
	 */
	private Handler mTransactionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message content is ignored; only the state of the latest purchase decides
			// whether to close.
			if (BillingHelper.latestPurchase.isPurchased()) {
				Log.i(TAG, "purchased");
				finish();
			}
		}
	};
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BillingHelper.stopService();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Dashboard is started with CLEAR_TOP, and the key event still goes to the default
			// handling below.
			startActivity(new Intent(this, Dashboard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		return super.onKeyDown(keyCode, event);
	}
}
