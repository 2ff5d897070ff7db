/*
 * Edits app settings: interface language, pose name voicing, timer period, and the teacher voice
 * and video-in-training flags. It also links to content download, subscription and relaxation
 * tracks. Stored values are read from DBHelper, and the language from default SharedPreferences,
 * when the screen is created. The UI listeners then change only fields, which are written back to
 * DBHelper when the back key is pressed. A language change is instead committed at once and
 * followed by a dialog that finishes the screen. The relax button first downloads any missing
 * relax tracks through DownloadManager behind a waitbar, then opens RelaxPoseActivity.
 */
package com.soldaria.yogacom.pro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.beans.MusicTrack;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.net.DownloadManager;
import com.soldaria.yogacom.pro.ui.YogaWaitbar;
import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionsActivity extends TrackedActivity {

	private static final String TAG = OptionsActivity.class.getSimpleName();

	private Spinner mLanguagesBtn;
	private Spinner mNameVocingBtn;
	private Spinner mTimePeriodBtn;
	private CheckBox mTeacherVoiceSwitcher;
	private CheckBox mVideoInTrainingSwitcher;
	private Button mDownloadContentBtn;
	private YogaWaitbar mWaitbarPanel;
	private ScrollView mOptionsContent;
	private Button mRelaxPoseBtn;
	private Button mBuySubscriptionBtn;

	/**
	 * Pending edits that wait for the back key to save them; mPoseVoicingName is assigned only by
	 * the voicing spinner's listener.
	 */
	private int mPoseVoicingName;

	private int mTimerPeriod;

	private boolean isTeacherVoice;

	private boolean isVideoInTraining;

	private DownloadManager downloadManager;

	private Handler mHandler;

	/**
	 * Lets the language listener skip the selection callback a Spinner delivers after it is first
	 * laid out, so opening the screen neither rewrites the language nor shows the dialog.
	 */
	private boolean isFirstLaunch = true;

	private DBHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);

		String lang = PreferenceManager
				.getDefaultSharedPreferences(OptionsActivity.this).getString(
						"lang", "auto");

		// Position of the stored code in language_codes, used as the spinner position, so that
		// array must list codes in the same order as the languages array lists names; a code not
		// in the array gives -1.
		final int langIndex = Arrays.asList(
				getResources().getStringArray(R.array.language_codes))
				.indexOf(lang);

		dbHelper = DBHelper.getInstance(this);

		mLanguagesBtn = (Spinner) findViewById(R.id.languageBtn);
		mNameVocingBtn = (Spinner) findViewById(R.id.poseNameVoicingBtn);
		mTimePeriodBtn = (Spinner) findViewById(R.id.timePeriodBtn);
		mTeacherVoiceSwitcher = (CheckBox) findViewById(R.id.teacherVoiceSwitcher);
		mVideoInTrainingSwitcher = (CheckBox) findViewById(R.id.videoInTrainingSwitcher);
		mDownloadContentBtn = (Button) findViewById(R.id.downloadContent);
		mWaitbarPanel = (YogaWaitbar) findViewById(R.id.waitbarPanel);
		mOptionsContent = (ScrollView) findViewById(R.id.scrollContent);
		mRelaxPoseBtn = (Button) findViewById(R.id.relaxPoseBtn);
		mBuySubscriptionBtn = (Button) findViewById(R.id.buySubscriptionBtn);

		mHandler = new Handler();

		ArrayAdapter<String> languagesAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.languages));
		ArrayAdapter<String> nameVoicingAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.name_voicing));
		ArrayAdapter<String> timePeriodAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.time_period));

		languagesAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		nameVoicingAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timePeriodAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mLanguagesBtn.setAdapter(languagesAdapter);
		mNameVocingBtn.setAdapter(nameVoicingAdapter);
		mTimePeriodBtn.setAdapter(timePeriodAdapter);

		isTeacherVoice = dbHelper.isTeacherVoice();
		mTeacherVoiceSwitcher.setChecked(isTeacherVoice);
		mTeacherVoiceSwitcher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the field on each click instead of reading the checkbox; the two stay in
				// step because each click also toggles the box once.
				isTeacherVoice = !isTeacherVoice;
			}
		});

		isVideoInTraining = dbHelper.isVideoInTraining();
		mVideoInTrainingSwitcher.setChecked(isVideoInTraining);
		mVideoInTrainingSwitcher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isVideoInTraining = !isVideoInTraining;
			}
		});

		// The returned int is used directly as the voicing spinner position, and the selected
		// position is saved back through setSanskritVoice.
		int poseVoicingNameIndex = dbHelper.isSanskritVoice();
		mNameVocingBtn.setSelection(poseVoicingNameIndex);
		mNameVocingBtn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mPoseVoicingName = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		int index = 0;
		mTimerPeriod = dbHelper.getTimerPeriod();
		final int[] timerValues = getResources().getIntArray(
				R.array.time_period_values);
		// Maps the stored period back to a spinner position by searching time_period_values. For
		// values 5, 10, 15 and a stored 10 the index is 1; a value not in the array leaves index
		// 0, the first entry.
		for (int i = 0; i < timerValues.length; i++) {
			if (mTimerPeriod == timerValues[i]) {
				index = i;
				break;
			}
		}

		mTimePeriodBtn.setSelection(index);
		mTimePeriodBtn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Converts the position back into a period value, so time_period and
				// time_period_values must have the same length and order.
				mTimerPeriod = timerValues[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mRelaxPoseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openRelaxTrakcs();
			}
		});

		mDownloadContentBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(OptionsActivity.this,
						DownloadContentActivity.class));
			}
		});

		mBuySubscriptionBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(OptionsActivity.this,
						PremiumActivity.class));
			}
		});

		mLanguagesBtn.setSelection(langIndex);
		mLanguagesBtn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// After the first callback, each selection commits the matching code at once,
				// unlike the other settings that wait for the back key.
				if (!isFirstLaunch) {
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(OptionsActivity.this)
							.edit();

					String[] languageCodes = getResources().getStringArray(
							R.array.language_codes);

					editor.putString("lang", languageCodes[position]);

					editor.commit();

					// open builder
					AlertDialog.Builder builder = new AlertDialog.Builder(
							OptionsActivity.this);
					builder.setMessage(
							Constants
									.getlocalizedLanguageMessage(OptionsActivity.this))
							.setPositiveButton(R.string.Ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											// Closing the message finishes the screen; the
											// settings held in fields are not written on this
											// path, since saving happens only in onKeyDown.
											finish();
										}
									});
					builder.create().show();
				} else {
					isFirstLaunch = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the back key triggers saving, and the event still goes to the superclass so the
			// screen closes as usual.
			dbHelper.setSanskritVoice(mPoseVoicingName);
			dbHelper.setTeacherVoice(isTeacherVoice);
			dbHelper.setVideoInTraining(isVideoInTraining);
			dbHelper.setTimerPeriod(mTimerPeriod);
		}
		return super.onKeyDown(keyCode, event);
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

	private Map<String, String> prepareContent() {
		Map<String, String> content = new HashMap<String, String>();
		List<MusicTrack> tracks = Utils.getRelaxTracksToDownload(this);
		for (MusicTrack t : tracks) {
			// Each track still to download maps its file name to its target folder: identifier 7
			// gives relax_7.mp3 under /relax/. Equal identifiers collapse into one entry.
			content.put("relax_" + t.getIdentifier() + ".mp3", "/relax/");
		}
		return content;
	}

	private void openRelaxTrakcs() {
		final Map<String, String> content = prepareContent();

		// With nothing to download, the relaxation screen opens directly, with no Wi-Fi lock or
		// waitbar.
		if (content.size() > 0) {
			// Holds a Wi-Fi lock for the download; cancel, error and completion below each release
			// it and restore the options view.
			Utils.getWifiLock(this);

			downloadManager = DownloadManager.getInstance(this, mHandler);
			downloadManager.setContent(content);
			mWaitbarPanel
					.setDownloadDescription(getString(R.string.MusicTracksWillNowBeDownloaded_YouWontNeedInternetConnectionToUseTheTracksAfterTheDownloadIsComplete));
			mOptionsContent.setVisibility(View.GONE);
			mWaitbarPanel.setVisibility(View.VISIBLE);
			// The total file count lets the waitbar show progress as onProgress reports file
			// numbers.
			mWaitbarPanel.setFilesNumber(content.size());

			mWaitbarPanel.setOnCancelClickListener(new YogaWaitbar.OnCancelClickListener() {

				@Override
				public void onCancel() {
					// Stops the download thread before hiding the waitbar, and the Wi-Fi lock is
					// released last.
					downloadManager.stopThread();
					mWaitbarPanel.setVisibility(View.GONE);
					mOptionsContent.setVisibility(View.VISIBLE);
					Utils.releaseWifiLock();
				}
			});

			downloadManager.setOnLoadComplete(new DownloadManager.OnLoadComplete() {

				@Override
				public void onProgress(int fileNumber) {
					mWaitbarPanel.setFilesDownloaded(fileNumber);
				}

				@Override
				public void onErrorOccured() {
					mWaitbarPanel.setVisibility(View.GONE);
					mOptionsContent.setVisibility(View.VISIBLE);
					Utils.releaseWifiLock();
					// open builder
					AlertDialog.Builder builder = new AlertDialog.Builder(
							OptionsActivity.this);
					builder.setMessage(
							getString(R.string.TheDataCannotBeLoaded_PleaseCheckYourInternetConnection))
							.setPositiveButton(getString(R.string.Ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					builder.create().show();
				}

				@Override
				public void loadComplete() {
					// The relaxation screen starts before the waitbar is hidden, so the options
					// view is back in place when the user returns.
					startActivity(new Intent(OptionsActivity.this,
							RelaxPoseActivity.class));
					mWaitbarPanel.setVisibility(View.GONE);
					mOptionsContent.setVisibility(View.VISIBLE);
					Utils.releaseWifiLock();
				}
			});
		} else {
			startActivity(new Intent(OptionsActivity.this,
					RelaxPoseActivity.class));
		}

	}
}
