/*
 * Offers premium subscriptions and, for users already marked premium, the renewal and
 * individual-program options instead. onCreate starts BillingService, wires each button, and then
 * picks which set of views is visible from the "premium" preference. The two purchase buttons call
 * BillingHelper only when billing is reported as supported. The renew button switches the screen
 * back to the purchase layout.
 */
package com.soldaria.yogacom.pro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.billing.BillingHelper;
import com.soldaria.yogacom.pro.billing.BillingService;
import com.soldaria.yogacom.pro.billing.Products;

public class PremiumActivity extends TrackedActivity {

	private static final String TAG = PremiumActivity.class.getSimpleName();

	private FrameLayout mReadMoreBtn;
	private TextView mOrderIndProgramBtn;
	private RelativeLayout mYearSubscriptionContainer;
	private RelativeLayout mOneMonthSubscription;
	private TextView mRenewSubscription;
	private TextView mDescriptionText;
	private TextView mRenewDescrText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.premium);

		mReadMoreBtn = (FrameLayout) findViewById(R.id.readMoreBtn);
		mOrderIndProgramBtn = (TextView) findViewById(R.id.orderIndProgramBtn);

		mYearSubscriptionContainer = (RelativeLayout) findViewById(R.id.yearSubscriptionContainer);
		mOneMonthSubscription = (RelativeLayout) findViewById(R.id.oneMonthSubscription);
		mRenewSubscription = (TextView) findViewById(R.id.renewSubscription);
		mDescriptionText = (TextView) findViewById(R.id.descriptionText);
		mRenewDescrText = (TextView) findViewById(R.id.renewDescrText);

		// The billing service is started before any purchase button can be tapped, so
		// BillingHelper has a service to report support and handle requests.
		startService(new Intent(this, BillingService.class));

		mOneMonthSubscription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When billing is not supported, the tap does nothing and shows no message.
				if (BillingHelper.isBillingSupported()) {
					BillingHelper.requestPurchase(PremiumActivity.this, Products.ONE_MONTH_PURCHASE.getValue());
				}
			}
		});

		mYearSubscriptionContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (BillingHelper.isBillingSupported()) {
					BillingHelper.requestPurchase(PremiumActivity.this, Products.TWELVE_MONTHS_PURCHASE.getValue());
				}
			}
		});

		mReadMoreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PremiumActivity.this, PackagesAndMusicActivity.class));
			}
		});

		mOrderIndProgramBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Users with the "ind_program" flag go to the request screen; all others go to the
				// individual-program screen.
				if (PreferenceManager.getDefaultSharedPreferences(PremiumActivity.this)
						.getBoolean("ind_program", false)) {
					startActivity(new Intent(PremiumActivity.this, RequestProgramActivity.class));
				} else {
					startActivity(new Intent(PremiumActivity.this, IndividualProgramActivity.class));
				}
			}
		});

		// Shows the purchase options and hides the premium-only views, the reverse of the premium
		// layout set at the end of onCreate.
		mRenewSubscription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mYearSubscriptionContainer.setVisibility(View.VISIBLE);
				mOneMonthSubscription.setVisibility(View.VISIBLE);
				mDescriptionText.setVisibility(View.VISIBLE);
				mReadMoreBtn.setVisibility(View.VISIBLE);
				mRenewSubscription.setVisibility(View.GONE);
				mOrderIndProgramBtn.setVisibility(View.GONE);
				mRenewDescrText.setVisibility(View.GONE);
			}
		});

		// Non-premium users keep the layout's default visibility; premium users see renewal and
		// individual-program options in place of the purchase buttons.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("premium", false)) {
			mYearSubscriptionContainer.setVisibility(View.GONE);
			mOneMonthSubscription.setVisibility(View.GONE);
			mDescriptionText.setVisibility(View.GONE);
			mReadMoreBtn.setVisibility(View.GONE);
			mRenewSubscription.setVisibility(View.VISIBLE);
			mOrderIndProgramBtn.setVisibility(View.VISIBLE);
			mRenewDescrText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
