/*
 * Acts as a menu screen where each row starts another screen. Most rows start their target
 * directly. The live-support and individual-program rows pick a target from stored state, and
 * logout asks for confirmation first. For live support, the row reads the signed-in user's id from
 * the default shared preferences and counts the tickets in DBHelper. Together these decide between
 * registration, the ticket list and a new question form. Analytics sessions begin in onStart and
 * end in onStop.
 */
package com.soldaria.yogacom.pro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.adverts.AdvertsActivity;
import com.soldaria.yogacom.pro.beans.Ticket;
import com.soldaria.yogacom.pro.db.DBHelper;

import java.util.List;

public class MoreActivity extends TrackedActivity {

	/**
	 * Extra keys under which this app's code and version are passed to AdvertsActivity.
	 */
	private static final String APPLICATION_CODE = "application_code";
	private static final String APPLICATION_VERSION = "application_version";

	//UI
	private TextView mProfileBtn;
	private TextView mLiveSupportBtn;
	private TextView mBeGuruBtn;
	private TextView mIndividualProgramBtn;
	private TextView mCreditsBtn;
	private TextView mOtherAppsBtn;
	private TextView mHelpBtn;
	private Button mLogoutBtn;
	
	/**
	 * Database singleton, used here only to count tickets for the live-support row.
	 */
	private DBHelper dbHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		//UI
		mProfileBtn =(TextView) findViewById(R.id.profileBtn);
		mLiveSupportBtn =(TextView) findViewById(R.id.liveSupportBtn);
		mBeGuruBtn =(TextView) findViewById(R.id.beGuruBtn);
		mIndividualProgramBtn =(TextView) findViewById(R.id.individualProgramBtn);
		mCreditsBtn =(TextView) findViewById(R.id.creditsBtn);
		mOtherAppsBtn =(TextView) findViewById(R.id.otherAppsBtn);
		mHelpBtn =(TextView) findViewById(R.id.helpBtn);
		mLogoutBtn =(Button)findViewById(R.id.logoutBtn);
		
		//init
		dbHelper = DBHelper.getInstance(MoreActivity.this);
		
		
		//* listeners */
		mProfileBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				startActivity(new Intent(MoreActivity.this, ProfileActivity.class));
			}
		});
		
		mLiveSupportBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user id is stored under a key built from the username. For example, username
				// "guest" gives the key "guest_user_id". If no username is stored, the key becomes
				// just "_user_id".
				String username = PreferenceManager.getDefaultSharedPreferences(MoreActivity.this).getString("username", "");
				String userId = PreferenceManager.getDefaultSharedPreferences(MoreActivity.this).getString(username + "_user_id", "");
				// An empty id means the user has not registered, so registration comes before any
				// support screen.
				if(userId.equals("")){
					startActivity(new Intent(MoreActivity.this, RegistrationActivity.class));
				}
				else{
					List<Ticket> tickets = dbHelper.getAllTickets();
					// With one or more tickets the ticket list opens; with none, the new question
					// form opens directly. This means LiveSupportActivity is not opened empty from
					// this menu.
					startActivity(new Intent(MoreActivity.this, tickets.size() > 0 ? LiveSupportActivity.class : NewQuestionActivity.class));
				}
			}
		});
		
		mBeGuruBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				startActivity(new Intent(MoreActivity.this, BeGuruActivity.class));
			}
		});
		
		mIndividualProgramBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// When "ind_program" is true, RequestProgramActivity opens; otherwise
				// IndividualProgramActivity opens. If the key is missing, the default of false
				// applies.
				if(PreferenceManager.getDefaultSharedPreferences(MoreActivity.this).getBoolean("ind_program", false)){
					startActivity(new Intent(MoreActivity.this, RequestProgramActivity.class));
				}
				else{
					startActivity(new Intent(MoreActivity.this, IndividualProgramActivity.class));
				}
				
			}
		});
		
		mCreditsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				startActivity(new Intent(MoreActivity.this, YogaWebViewActivity.class));
			}
		});
		
		mOtherAppsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes this app's own code and version as extras to the adverts screen.
				final Intent intent = new Intent(MoreActivity.this, AdvertsActivity.class);
				intent.putExtra(APPLICATION_CODE, "com.example.yoga");
				intent.putExtra(APPLICATION_VERSION, "3.4");
				startActivity(intent);
			}
		});
		
		mHelpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				startActivity(new Intent(MoreActivity.this, HelpActivity.class));
			}
		});
		
		mLogoutBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Logout goes through a confirmation dialog so a single tap does not leave the
				// signed-in area.
				AlertDialog.Builder alert = new AlertDialog.Builder(MoreActivity.this);
				alert.setMessage(getString(R.string.AreYouSureYouWantToLogOut));
				alert.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// OK opens AccountActivity with CLEAR_TOP, which removes the screens above
						// an existing AccountActivity in the task. No preferences or database rows
						// are cleared here.
						startActivity(new Intent(MoreActivity.this, AccountActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					}
				});
				// Cancel only closes the dialog; the user stays on this menu.
				alert.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled
					}
				});
				final AlertDialog dialog = alert.create();
				dialog.show();			
			}
		});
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
