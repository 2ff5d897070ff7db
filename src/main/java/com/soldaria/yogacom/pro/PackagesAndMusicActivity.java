/*
 * Shows the packages_and_music layout with no further behaviour, opening an analytics session when
 * the screen starts and ending it when the screen stops, as the options and question screens do.
 */
package com.soldaria.yogacom.pro;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;

public class PackagesAndMusicActivity extends TrackedActivity {

	private final static String TAG = PackagesAndMusicActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.packages_and_music);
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
