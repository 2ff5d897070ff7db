/*
 * Edits the relaxation pose settings: whether it is enabled, its duration, and which free music
 * track plays, loaded from DBHelper on creation and written back when Back is pressed. The list
 * starts with a None entry whose identifier is empty, followed by tracks from Utils.getRelaxTracks
 * with paid ones removed. updateAdapter copies the list into MusicAdapter and finds the row
 * matching the stored identifier. The toggle, row clicks and onKeyDown share the edited state
 * through isRelaxPoseEnabled, mSelectedTrackIdentifier and mSelectedIndex.
 */
package com.soldaria.yogacom.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedListActivity;
import com.soldaria.yogacom.pro.adapters.MusicAdapter;
import com.soldaria.yogacom.pro.beans.MusicTrack;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class RelaxPoseActivity extends TrackedListActivity {
	private ToggleButton mRelaxPoseSwicther;
	private EditText mDurationField;
	private boolean isRelaxPoseEnabled;
	private int mRelaxPoseDuration;
	private String mSelectedTrackIdentifier;
	private DBHelper dbHelper;
	private MusicAdapter mMusicAdapter;
	private List<MusicTrack> mTracks;
	/**
	 * Indexes both mTracks and the adapter, which hold the same objects in the same order; 0 is
	 * the None entry.
	 */
	private int mSelectedIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relax_pose);
		mRelaxPoseSwicther = (ToggleButton) findViewById(R.id.relaxPoseSwitcher);
		mDurationField = (EditText) findViewById(R.id.durationField);
		dbHelper = DBHelper.getInstance(this);
		isRelaxPoseEnabled = dbHelper.isRelaxPoseEnabled();
		mSelectedTrackIdentifier = dbHelper.getRelaxTrackIdentifier();
		mRelaxPoseDuration = dbHelper.getRelaxPoseDuration();
		mRelaxPoseSwicther.setChecked(isRelaxPoseEnabled);
		mRelaxPoseSwicther
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flips the flag rather than reading the button, so it mirrors the toggle
						// only because both start from the stored value.
						isRelaxPoseEnabled = !isRelaxPoseEnabled;
					}
				});
		mDurationField.setText(Integer.toString(mRelaxPoseDuration));
		MusicTrack noneTrack = new MusicTrack();
		noneTrack.setTitle(getString(R.string.None));
		noneTrack.setIdentifier("");
		mTracks = new ArrayList<MusicTrack>();
		mTracks.add(noneTrack);
		// If loading fails the exception is printed and the list may hold only the None entry.
		try {
			mTracks.addAll(Utils.getRelaxTracks(this));
			// Removing through the iterator is what allows deleting while looping; removing
			// through the list here would throw ConcurrentModificationException.
			Iterator<MusicTrack> iterator = mTracks.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().isPaid()) {
					iterator.remove();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		mMusicAdapter = new MusicAdapter(this);
		updateAdapter();
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		getListView().setAdapter(mMusicAdapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MusicTrack selectedItem = mMusicAdapter.getItem(position);
				if (selectedItem.isPaid()) {
					startActivity(new Intent(RelaxPoseActivity.this,
							PackagesAndMusicActivity.class));
				} else {
					// Tapping the row that is already marked changes nothing. For example, with
					// row 0 marked, tapping row 2 marks row 2, saves its identifier, unmarks row 0
					// and sets the index to 2.
					if (!selectedItem.isTrackSelected()) {
						selectedItem.setTrackSelected((position != mSelectedIndex) ? true : false);
						mSelectedTrackIdentifier = selectedItem.getIdentifier();
						if (mSelectedIndex != position) {
							mMusicAdapter.getItem(mSelectedIndex).setTrackSelected(false);
						}
						mSelectedIndex = position;
					}
				}
			}
		});
		// If no track matched the stored identifier, mSelectedIndex is still 0, so None is marked.
		mTracks.get(mSelectedIndex).setTrackSelected(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Settings are saved and the result set before super handles Back and finishes the
			// activity, so the caller receives RESULT_OK.
			dbHelper.setRelaxPoseEnabled(isRelaxPoseEnabled);
			dbHelper.setRelaxTrackIdentifier(mSelectedTrackIdentifier);
			// An empty field saves 0; text that does not parse as an int keeps the stored duration.
			try {
				dbHelper.setRelaxPoseDuration(mDurationField.getText().toString().equals("") ? 0 : Integer.valueOf(mDurationField.getText().toString())
						.intValue());
			} catch (NumberFormatException e) {
			}
			setResult(RESULT_OK);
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

	private void updateAdapter() {
		mMusicAdapter.clear();
		for (MusicTrack track : mTracks) {
			mMusicAdapter.addItem(track);
			// The None entry's empty identifier matches an empty stored identifier; indexOf
			// returns the first position holding this track.
			if (mSelectedTrackIdentifier.equals(track.getIdentifier())) {
				track.setTrackSelected(true);
				mSelectedIndex = mTracks.indexOf(track);
			}
		}
		mMusicAdapter.notifyDataSetChanged();
	}
}
