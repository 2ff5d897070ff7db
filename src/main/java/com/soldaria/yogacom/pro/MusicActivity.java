/*
 * Lets the user pick a background music track for one program, with a "None" entry first, and, for
 * premium users, add tracks from device storage. getTracks builds the list from DBHelper and
 * removes paid tracks. updateAdapter then copies that list into MusicAdapter and marks the stored
 * selection; both run again after a file is picked. The choice lives in mSelectedIndex and
 * mSelectedTrackId. List taps change it, and it is written to the database and returned as the
 * activity result only when Back is pressed.
 */
package com.soldaria.yogacom.pro;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedListActivity;
import com.soldaria.yogacom.pro.adapters.MusicAdapter;
import com.soldaria.yogacom.pro.beans.MusicTrack;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.util.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MusicActivity extends TrackedListActivity {

	private static final String TAG = MusicActivity.class.getSimpleName();

	/**
	 * Request code for the audio picker; onActivityResult acts only on results carrying it.
	 */
	private static final int MUSIC_REQUEST = 20;
	private static final String PROGRAM_ID = "program_id";
	private static final String TRACK_ID = "track_id";

	//UI
	private Button mAddTrackBtn;

	private MusicAdapter mMusicAdapter;
	private List<MusicTrack> mTracks;

	private DBHelper dbHelper;
	/**
	 * List index of the marked row. Index 0 is the "None" row, which getTracks always puts first.
	 */
	private int mSelectedIndex = 0; //selected by default for none
	private int mProgramId;
	/**
	 * Track id 0 stands for the "None" entry built in getTracks.
	 */
	private int mSelectedTrackId = 0; //none track


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music);

		//UI
		mAddTrackBtn = (Button) findViewById(R.id.addUserTrack);

		//init
		dbHelper = DBHelper.getInstance(MusicActivity.this);
		// getTracks must run before updateAdapter, which reads mTracks.
		getTracks();
		if (getIntent().getExtras() != null) {
			mProgramId = getIntent().getExtras().getInt(PROGRAM_ID);
			// A program id of 0 means no program was passed, so the stored-track lookup is skipped
			// and "None" stays selected.
			if (mProgramId != 0) {
				mSelectedTrackId = dbHelper.getProgramMusicTrack(mProgramId);
			}
		}

		mMusicAdapter = new MusicAdapter(MusicActivity.this);
		updateAdapter();

		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		getListView().setAdapter(mMusicAdapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final MusicTrack musicTrack = mMusicAdapter.getItem(position);
				// A paid track opens PackagesAndMusicActivity instead of becoming the selection.
				if (musicTrack.isPaid()) {
					startActivity(new Intent(MusicActivity.this, PackagesAndMusicActivity.class));
				} else {
					// Tapping the row that is already marked changes nothing. Otherwise the new
					// row is marked and the previous one cleared. For example, with "None" at 0
					// selected, tapping row 3 marks row 3, clears row 0 and sets mSelectedIndex to
					// 3.
					if (!musicTrack.isTrackSelected()) {
						musicTrack.setTrackSelected(true);
						mSelectedTrackId = musicTrack.getId();
						if (mSelectedIndex != position) {
							mMusicAdapter.getItem(mSelectedIndex).setTrackSelected(false);
						}
						mSelectedIndex = position;
					}
					mMusicAdapter.notifyDataSetChanged();
				}
			}
		});

		// A missing "premium" key counts as true. Without premium, the add bar is hidden and the
		// list is laid out full width directly below chooseSongText with no margins.
		if (PreferenceManager.getDefaultSharedPreferences(MusicActivity.this).getBoolean("premium", true)) {
			mAddTrackBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Asks any app that can supply audio content, through a system chooser titled
					// "Select".
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("audio/*");
					Intent chooser = Intent.createChooser(intent, "Select");
					startActivityForResult(chooser, MUSIC_REQUEST);
				}
			});
		} else {
			findViewById(R.id.bottomBar).setVisibility(View.GONE);
			//change layout
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.chooseSongText);
			getListView().setLayoutParams(layoutParams);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Saves when either a track or a program is set. For example, program 5 with "None"
			// still stores track 0 for program 5. With no program and "None", nothing is saved or
			// returned. The result is set before super handles Back, so the caller receives it
			// when the activity finishes.
			if (mSelectedTrackId != 0 || mProgramId != 0) {
				dbHelper.addMusicTrackToProgram(mProgramId, mSelectedTrackId);
				Intent data = new Intent();
				data.putExtra(TRACK_ID, mSelectedTrackId);
				setResult(RESULT_OK, data);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MUSIC_REQUEST && resultCode == RESULT_OK) {
			// Resolves the picked content URI to a file path through the MediaStore DATA column;
			// only the first row of the query is used.
			Uri u = data.getData();
			String[] projection = {MediaStore.Audio.Media.DATA};
			Cursor cursor = managedQuery(u, projection, null, null, null);

			String the_file_path;
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				if (cursor.moveToNext()) {
					the_file_path = cursor.getString(column_index);
					//check is file exist
					if (FileUtils.cheackFileExist(the_file_path)) {
						dbHelper.saveUserMusicTrack(the_file_path);
						getTracks();
						updateAdapter();
					}
				}
			}
		}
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


	private void updateAdapter() {
		mMusicAdapter.clear();
		for (MusicTrack musicTrack : mTracks) {
			if (!musicTrack.isInternal()) {
				// For non-internal tracks, the title holds a file path. This cuts off the
				// directory and the last four characters, for example "/sdcard/Music/song.mp3"
				// becomes "song".
				musicTrack.setTitle(musicTrack.getTitle().substring(musicTrack.getTitle().lastIndexOf("/") + 1, musicTrack.getTitle().length() - 4));
			}
			mMusicAdapter.addItem(musicTrack);
			// mSelectedIndex is taken from mTracks, which matches the adapter position because
			// each track is added to the adapter in the same order.
			if (musicTrack.getId() == mSelectedTrackId) {
				musicTrack.setTrackSelected(true);
				mSelectedIndex = mTracks.indexOf(musicTrack);
			}
		}
		mMusicAdapter.notifyDataSetChanged();
	}

	private void getTracks() {
		// Starts a fresh list with the internal "None" entry (id 0) at index 0, ahead of the
		// database tracks.
		mTracks = new ArrayList<MusicTrack>();
		MusicTrack musicTrack = new MusicTrack();
		musicTrack.setTitle(getString(R.string.None));
		musicTrack.setId(0);
		musicTrack.setInternal(true);
		mTracks.add(musicTrack);
		mTracks.addAll(dbHelper.getMusicTracks());
		// Paid tracks are removed through the iterator, since removing from the list inside a
		// for-each loop would throw ConcurrentModificationException.
		for (Iterator<MusicTrack> iterator = mTracks.iterator(); iterator.hasNext(); ) {
			musicTrack = iterator.next();
			if (musicTrack.isPaid()) {
				iterator.remove();
			}
		}
	}
}
