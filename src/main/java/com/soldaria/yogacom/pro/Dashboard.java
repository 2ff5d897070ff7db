/*
 * Home screen that starts the app's other screens and shows the subscription state. onCreate wires
 * the three buttons once, and the options menu sends its items through the same open helper.
 * onResume rewrites the subscription line each time the screen comes forward, so a purchase made
 * on the premium screen shows on return. An analytics session is opened in onStart and closed in
 * onStop.
 */
package com.soldaria.yogacom.pro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.db.DBHelper;

public class Dashboard extends TrackedActivity {

	/**
	 * Item ids for the options menu, matched again in onOptionsItemSelected; starting from
	 * Menu.FIRST keeps them apart from Menu.NONE.
	 */
	private static final int MENU_CALENDAR = Menu.FIRST;
	private static final int MENU_OPTIONS = Menu.FIRST + 1;
	private static final int MENU_PREMIUM = Menu.FIRST + 2;
	private static final int MENU_MORE = Menu.FIRST + 3;

	/**
	 * Kept as a field because onResume rewrites it on every return, not only once in onCreate.
	 */
	private TextView mExpiresInText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		mExpiresInText = (TextView) findViewById(R.id.expiresInText);
		findViewById(R.id.myprograms_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(MyProgramsActivity.class);
			}
		});
		findViewById(R.id.posebase_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button adds the view_poses extra, so it builds its own Intent instead of
				// going through open.
				startActivity(new Intent(Dashboard.this, PosesActivity.class).putExtra("view_poses", true));
			}
		});
		findViewById(R.id.renewNowBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(PremiumActivity.class);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so the text follows a change of the "premium" preference made on
		// another screen. The day count from DBHelper fills the placeholder of the string.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("premium", false)) {
			mExpiresInText.setText(getString(R.string.SubscriptionExpiresIn_S_Days, DBHelper.getInstance(this).getPurchaseExpirationDays()));
		} else {
			mExpiresInText.setText(R.string.NoSubscriptionBought);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items are added with no group and no order value, so they show in the order they are
		// added here.
		menu.add(Menu.NONE, MENU_CALENDAR, Menu.NONE, R.string.Calendar).setIcon(R.drawable.menu_calendar);
		menu.add(Menu.NONE, MENU_OPTIONS, Menu.NONE, R.string.Options).setIcon(R.drawable.menu_options);
		menu.add(Menu.NONE, MENU_PREMIUM, Menu.NONE, R.string.Premium).setIcon(R.drawable.menu_premium);
		menu.add(Menu.NONE, MENU_MORE, Menu.NONE, R.string.More).setIcon(R.drawable.menu_more);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CALENDAR:
			open(CalendarActivity.class);
			return true;
		case MENU_MORE:
			open(MoreActivity.class);
			return true;
		case MENU_OPTIONS:
			open(OptionsActivity.class);
			return true;
		case MENU_PREMIUM:
			open(PremiumActivity.class);
			return true;
		default:
			// Any id not added in onCreateOptionsMenu is left to the framework's handling.
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Starts the given screen with a plain Intent that carries no extras.
	 */
	private void open(Class<?> screen) {
		startActivity(new Intent(this, screen));
	}
}
