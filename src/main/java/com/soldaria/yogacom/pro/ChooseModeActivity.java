/*
 * Shows three tappable layout areas, and each one starts a different practice screen through an
 * explicit intent. A Flurry session is opened in onStart and closed in onStop, so it covers the
 * time the screen is visible.
 */
package com.soldaria.yogacom.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;

public class ChooseModeActivity extends TrackedActivity {
	
	private static final String TAG = "ChooseModeActivity"; 
	private RelativeLayout mQuickRecipesBtn;
	private RelativeLayout mPersonalYogaTeacherBtn;
	private RelativeLayout mFastModeBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_mode);
		
		mQuickRecipesBtn = (RelativeLayout) findViewById(R.id.quickRecipes);
		mPersonalYogaTeacherBtn = (RelativeLayout) findViewById(R.id.personalYogaTeacher);
		mFastModeBtn = (RelativeLayout) findViewById(R.id.fastMode);
				
		// Each handler only starts its screen and does not finish this one, so Back returns here.
		mQuickRecipesBtn.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChooseModeActivity.this, QuickRecipesActivity.class));
			}
		});
		
		mPersonalYogaTeacherBtn.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChooseModeActivity.this, PersonalYogaTeacherActivity.class));
			}
		});
		
		mFastModeBtn.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChooseModeActivity.this, FastModeActivity.class));
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Started here rather than in onCreate so that it pairs with the onEndSession call in
		// onStop each time the screen becomes visible again.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}    
}
