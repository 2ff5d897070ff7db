/*
 * Pages through adverts for the maker's other apps, showing one at a time. onCreate loads the list
 * chosen by the application code and version in the Intent extras, wires prev, next and Get now,
 * and shows the first page. mPosition holds the shown page and is the one piece of state the three
 * buttons share. An analytics session runs from onStart to onStop.
 */
package com.soldaria.yogacom.pro.adverts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.R;

import java.util.List;

/**
 * The maker's other apps, one advert at a time for the app named by the extras: prev and next page
 * through them, Get now opens the shown app's Market page.
 */
public class AdvertsActivity extends TrackedActivity {

	/**
	 * Keys of the Intent extras through which the caller passes the app code and version that
	 * select the advert list.
	 */
	private static final String APPLICATION_CODE = "application_code";
	private static final String APPLICATION_VERSION = "application_version";

	private List<Adverts.Advert> mAdverts;
	/**
	 * Index into mAdverts of the advert on screen; only showAdvert sets it.
	 */
	private int mPosition;

	private ImageView mPrevImg;
	private ImageView mNextImg;
	private ImageView mScreenshot;
	private TextView mTitle;
	private TextView mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adverts);

		mPrevImg = (ImageView) findViewById(R.id.prevImg);
		mNextImg = (ImageView) findViewById(R.id.nextImg);
		mScreenshot = (ImageView) findViewById(R.id.screenshot);
		mTitle = (TextView) findViewById(R.id.title);
		mText = (TextView) findViewById(R.id.text);

		mAdverts = Adverts.get(getIntent().getStringExtra(APPLICATION_CODE), getIntent().getStringExtra(APPLICATION_VERSION));

		mPrevImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prev is invisible on the first page, and invisible views take no clicks, so this
				// only runs while mPosition is above 0. Next at 370 works the same way at the last
				// page.
				showAdvert(mPosition - 1);
			}
		});
		mNextImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAdvert(mPosition + 1);
			}
		});
		findViewById(R.id.getNowBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the Market details page of the app on screen, built from that advert's
				// applicationCode with the market: scheme.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mAdverts.get(mPosition).applicationCode)));
			}
		});
		// The first page is shown at once, which also sets whether prev and next are visible.
		showAdvert(0);
	}

	/** Shows the advert at position; prev and next are hidden at the ends. */
	private void showAdvert(int position) {
		mPosition = position;
		Adverts.Advert advert = mAdverts.get(position);
		mTitle.setText(advert.title);
		mText.setText(advert.text);
		mScreenshot.setImageResource(advert.screenshot);
		// INVISIBLE rather than GONE keeps the layout from shifting. With three adverts, page 0
		// hides prev, page 2 hides next, and page 1 shows both.
		mPrevImg.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
		mNextImg.setVisibility(position < mAdverts.size() - 1 ? View.VISIBLE : View.INVISIBLE);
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
}
