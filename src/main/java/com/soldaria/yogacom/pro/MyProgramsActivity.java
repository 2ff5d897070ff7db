/*
 * Lists the user's saved programs under "ready made" and "self made" headers, and starts a chosen
 * program once any of its media files missing on the device have been downloaded. updateAdapter
 * rebuilds the list from the database on every resume. A tap on a non-header row goes to
 * startProgram, which asks prepareProgramContent for a map of missing file names to their folders.
 * An empty map starts training at once; otherwise a DownloadManager fetches the files while a wait
 * bar replaces the list, and its callbacks restore the list and start training only on success.
 * When training returns RESULT_OK, a dialog offers to share the training time on Facebook or
 * Twitter.
 */
package com.soldaria.yogacom.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedListActivity;
import com.soldaria.yogacom.pro.adapters.ProgramsAdapter;
import com.soldaria.yogacom.pro.beans.Asana;
import com.soldaria.yogacom.pro.beans.Program;
import com.soldaria.yogacom.pro.beans.SeparatorItem;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.net.DownloadManager;
import com.soldaria.yogacom.pro.social.TwitterClient;
import com.soldaria.yogacom.pro.ui.YogaWaitbar;
import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.FileUtils;
import com.soldaria.yogacom.pro.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class MyProgramsActivity extends TrackedListActivity {
	private final static String PROGRAM_ID = "program_id";
	private final static String TRAINING_TIME = "training_time";
	private final static String TAG = MyProgramsActivity.class.getSimpleName();
	
	/**
	 * View type the adapter reports for header rows; taps on those rows are ignored.
	 */
	private final static int TYPE_SEPARATOR = 1;
	
	/**
	 * Replaced from the database on each updateAdapter call.
	 */
	private List<Program> mPrograms;
	private ProgramsAdapter mProgramAdapter;
	
	/**
	 * Request code that links the training screen's result back to onActivityResult and its
	 * sharing dialog.
	 */
	private static final int START_PROGRAM_REQUEST = 5;
	
	private YogaWaitbar mWaitbarPanel;
	private DBHelper dbHelper;
	/**
	 * Stays null until the first download starts, so the back key stops a download only after one
	 * has begun.
	 */
	private DownloadManager downloadManager;
	private Button mAddProgramBtn;
	private TextView mHeader;
	private FrameLayout mBottomBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_programs);
		
		mAddProgramBtn = (Button) findViewById(R.id.addProgram);
		mWaitbarPanel = (YogaWaitbar)findViewById(R.id.waitbarPanel);
		mHeader = (TextView)findViewById(R.id.header);
		mBottomBar = (FrameLayout)findViewById(R.id.bottomBar);
		
		dbHelper = DBHelper.getInstance(this);
		
		mProgramAdapter = new ProgramsAdapter(this);
		
		// Both calls clear the default divider so rows sit flush with each other.
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		
		getListView().setAdapter(mProgramAdapter);
		
		mAddProgramBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyProgramsActivity.this, ChooseModeActivity.class));			
			}
		});
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				if (mProgramAdapter.getItemViewType(position) != TYPE_SEPARATOR) {
					startProgram(MyProgramsActivity.this, position);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt here rather than in onCreate, so programs added or changed on other
		// screens show up on return.
		updateAdapter();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any running download is stopped, and its wifi lock released, before going back to the
		// dashboard. Other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (downloadManager != null) {
				downloadManager.stopThread();
				Utils.releaseWifiLock();
			}
			startActivity(new Intent(MyProgramsActivity.this, Dashboard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		// Returning true for back consumes the key, so the default finish does not run after the
		// dashboard is started.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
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
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    	if (requestCode == START_PROGRAM_REQUEST && resultCode == RESULT_OK) {
			// The time defaults to 0 if the training screen did not put the extra.
			final int trainingTime = data.getIntExtra(TRAINING_TIME, 0);
    		CharSequence[] items = {getString(R.string.ShareViaFacebook), getString(R.string.ShareViaTwitter),
    								getString(R.string.Cancel)};
    		
    		AlertDialog.Builder socialBuilder = new AlertDialog.Builder(MyProgramsActivity.this);
    		socialBuilder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which indexes items: 0 opens the Facebook post screen, 1 sends through
					// Twitter, and 2 (Cancel) matches no case, so the dialog just closes.
					switch(which)
					{
						case 0:
							Intent intent= new Intent(MyProgramsActivity.this, FacebookPostActivity.class);
							intent.putExtra("message", getTextToShare(trainingTime));
							startActivity(intent);
							break;
						case 1:
							TwitterClient.sendTwit(MyProgramsActivity.this, "", getTextToShare(trainingTime));
							break;
					}
				}
			});
    		
    		socialBuilder.create().show();
    	}
    }
    
	public void updateAdapter()
	{
		mPrograms = dbHelper.getUserPrograms();
		// Clearing first keeps rows from doubling, since this runs on every resume.
		mProgramAdapter.clear();
		mProgramAdapter.resetOptionsOn();
		
		// The flags let each header appear at most once, placed before the first program of its
		// kind; for read-only, read-only, editable the list is header, two rows, header, one row,
		// so the grouping relies on the order the database returns.
		boolean isSelf = false;
		boolean isReady = false;
		
		for (Program p : mPrograms) {
			if (p.isReadonly() && !isReady) {
				mProgramAdapter.addSeparatorItem(new SeparatorItem(getString(R.string.Ready_Made)));
				isReady = true;
			} else if (!p.isReadonly() && !isSelf) {
				mProgramAdapter.addSeparatorItem(new SeparatorItem(getString(R.string.Self_Made)));
				isSelf = true;
			}
			
			p.setEditMode(true);
			
			mProgramAdapter.addItem(p);
		}
		
		mProgramAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Prepare files map for cases when some program contains sound files absent in the local memory
	 * This map is used to download all absent files when program starts or load content
	 * 
	 * @param id - program id
	 * @return files map
	 */
	private Map<String, String> prepareProgramContent(int id) {		
		// Keys are file names and values are folders under the data path, so a file needed by
		// several asanas is queued only once.
		Map<String, String> content = new HashMap<String, String>();
		
		// checks sounds files
		List<String> asanasIdsInProgram = dbHelper.getAsanasIdsInProgram(id);
		List<String> programVoices = dbHelper.getAsanasProgramVoices(asanasIdsInProgram);
		for (String soundfile : programVoices) {
			if (!FileUtils.cheackFileExist(Constants.getDataPath(this, Constants.getlocalizedVoiceFolder(this)) + soundfile)) {
				content.put(soundfile, Constants.getlocalizedVoiceFolder(this));
			}
		}
		
		// check image & video files
		List<Asana> programAsanas = dbHelper.getAsanasByIdentifiers(dbHelper.getAsanasIdentifiersByIds(asanasIdsInProgram));
		// The relax pose is appended when enabled so its media is checked with the program's own
		// asanas.
		if (dbHelper.isRelaxPoseEnabled()) {
			programAsanas.add(dbHelper.getRelaxAsana());
		}
		for (Asana asana : programAsanas) {
			if (!FileUtils.cheackFileExist(Constants.getDataPath(this, "/image/") + asana.getAsanaFullscreenPhoto())) {
				content.put(asana.getAsanaFullscreenPhoto(), "/image/");
			}
			
			if (!FileUtils.cheackFileExist(Constants.getDataPath(this, "/image/") + asana.getAsanaPhoto())) {
				content.put(asana.getAsanaPhoto(), "/image/");
			}
			
			if (asana.isBreathing() != 0) { // check breathing videos only
				if (!FileUtils.cheackFileExist(Constants.getDataPath(this, "/iphone_video/") + asana.getAsanaBreathingVideo())) {
					content.put(asana.getAsanaBreathingVideo(), "/iphone_video/");
				}
			} else if (dbHelper.isVideoInTraining()) {  // check regular videos (downloads only when user enables this option)
				if (!FileUtils.cheackFileExist(Constants.getDataPath(this, "/iphone_video/") + asana.getAsanaVideo())) {
					content.put(asana.getAsanaVideo(), "/iphone_video/");
				}
			}
			
			// Asanas with getOwn() other than 1 also need spoken English and Sanskrit names; for
			// identifier 12 these are asana_english_12.mp3 and asana_sanskrit_12.mp3 in the
			// localized voice folder.
			if (asana.getOwn() != 1) {
				if (!FileUtils.cheackFileExist(Constants.getDataPath(this, Constants.getlocalizedVoiceFolder(this)) 
						+ "asana_english_" + asana.getAsanaIdentifier() + ".mp3")) {
					content.put("asana_english_" + asana.getAsanaIdentifier() + ".mp3", Constants.getlocalizedVoiceFolder(this));
				}

				if (!FileUtils.cheackFileExist(Constants.getDataPath(this, Constants.getlocalizedVoiceFolder(this)) 
						+ "asana_sanskrit_" + asana.getAsanaIdentifier() + ".mp3")) {
					content.put("asana_sanskrit_" + asana.getAsanaIdentifier() + ".mp3", Constants.getlocalizedVoiceFolder(this));
				}
			}
		}
		
		content.remove(null); // e.g. no such file in localized folder
		return content;
	}
	
	/**
	 * Starts the program, downloading its missing content first if needed
	 * 
	 * @param position - index of program
	 */
	private void startProgram(Context context, int position) {
		// position counts header rows too; the click listener filters headers out, so the item
		// here is a Program.
		final Program program = (Program) mProgramAdapter.getItem(position);
		
		final Intent intent = new Intent(context, TrainingModeActivity.class);
		intent.putExtra(PROGRAM_ID, program.getId());
		
		Map<String, String> content = prepareProgramContent(program.getId());
		
		if (content.size() > 0)
		{
			// The wifi lock taken here is released on cancel, back, completion and error. Any new
			// exit path must release it too.
			Utils.getWifiLock(this);
			// A Handler built here is bound to the main thread's looper and is handed to the
			// DownloadManager.
			Handler handler = new Handler();
			downloadManager = DownloadManager.getInstance(this, handler);
			downloadManager.setContent(content);
			    			
			// The bar is reset and sized to the file count, so with 7 missing files onProgress
			// moves it toward 7.
			mWaitbarPanel.clear();					
			mWaitbarPanel.setVisibility(View.VISIBLE);
			mHeader.setVisibility(View.GONE);
			mBottomBar.setVisibility(View.GONE);
			getListView().setVisibility(View.GONE);
			mWaitbarPanel.setFilesNumber(content.size());
			mWaitbarPanel.setOnCancelClickListener(new YogaWaitbar.OnCancelClickListener() {
				@Override
				public void onCancel() {
					downloadManager.stopThread();
					mWaitbarPanel.setVisibility(View.GONE);
					mHeader.setVisibility(View.VISIBLE);
					mBottomBar.setVisibility(View.VISIBLE);
					getListView().setVisibility(View.VISIBLE);
					Utils.releaseWifiLock();
				}
			});
			
			// sets handler answers
			downloadManager.setOnLoadComplete(new DownloadManager.OnLoadComplete() {
				
				@Override
				public void loadComplete() {					
					// Training starts only after every file is present, and for a result, so a
					// finished session reaches the sharing dialog.
					startActivityForResult(intent, START_PROGRAM_REQUEST);
					
					mHeader.setVisibility(View.VISIBLE);
					mBottomBar.setVisibility(View.VISIBLE);
					getListView().setVisibility(View.VISIBLE);
					mWaitbarPanel.setVisibility(View.GONE);
					Utils.releaseWifiLock();
				}

				@Override
				public void onErrorOccured() {											
					// On failure the list comes back and training is not started; the user has to
					// tap the program again to retry.
					mWaitbarPanel.setVisibility(View.GONE);
					mHeader.setVisibility(View.VISIBLE);
					mBottomBar.setVisibility(View.VISIBLE);
					getListView().setVisibility(View.VISIBLE);
					Utils.releaseWifiLock();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(MyProgramsActivity.this);
					builder.setMessage(MyProgramsActivity.this.getString(R.string.TheDataCannotBeLoaded_PleaseCheckYourInternetConnection))
					       .setPositiveButton(MyProgramsActivity.this.getString(R.string.Ok), new DialogInterface.OnClickListener() {
					           // The button only closes the dialog.
					           public void onClick(DialogInterface dialog, int id) {					        	   
					           }
					       });
					builder.create().show();
				}

				@Override
				public void onProgress(int filesDownloaded) {
					mWaitbarPanel.setFilesDownloaded(filesDownloaded);
				}
			});
			
		} else {
			// With nothing to download, training starts immediately.
			startActivityForResult(intent, START_PROGRAM_REQUEST);
		}
	}
	
	/*
	 * Social activity
	 */
	private String getTextToShare(final int trainingTime) {
		// If reading the social text fails, the error is logged and an empty string is returned,
		// so sharing still goes ahead with no text.
		String textToSend = "";
		try {
			textToSend = Utils.getSocialText(MyProgramsActivity.this, trainingTime);
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getLocalizedMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		
		return textToSend;
	}
}
