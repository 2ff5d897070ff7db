/*
 * Lets the user pick one level and one position type from two lists loaded from the database, and
 * returns the picks to the calling activity. Each list starts with its first entry selected. A tap
 * moves the selection through LevelAndTypeAdapter.setSelected and updates mLevel or mType. The
 * result is set only when Back is pressed.
 */
package com.soldaria.yogacom.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.adapters.LevelAndTypeAdapter;
import com.soldaria.yogacom.pro.beans.Option;
import com.soldaria.yogacom.pro.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class LevelAndTypeActivity extends TrackedActivity {
	
	private ListView mLevelListView, mTypeListView;
	private List<Option> mLevelsList = new ArrayList<Option>();
	private List<Option> mTypesList = new ArrayList<Option>();
	private LevelAndTypeAdapter mLevelsAdapter, mTypesAdapter;
	private List<String> mLevels, mTypes;
	private String mLevel, mType;
	private static final String TAG = "LevelAndTypeActivity";
	/**
	 * Extra keys for the chosen level and type names in the returned intent.
	 */
	private static final String LEVEL = "LEVEL", TYPE = "TYPE";
	private DBHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.level_and_type);
		dbHelper = DBHelper.getInstance(this);
		mLevelListView = (ListView)findViewById(R.id.levelList);
		mTypeListView = (ListView)findViewById(R.id.typeList);
		
		configView();
		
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
	
	private void configView() {
		// The Option wrappers are built in the same order as the names, so one position indexes
		// both lists.
		mLevels = dbHelper.getLevelNames();
		for(String str : mLevels){
			Option temp = new Option();
			temp.setOptionTitle(str);
			mLevelsList.add(temp);
		}
		// Requires at least one level; an empty result makes get(0) throw
		// IndexOutOfBoundsException.
		mLevel = mLevels.get(0);
		mLevelsList.get(0).setOptionSelected(true);
		
		mLevelsAdapter = new LevelAndTypeAdapter(this, mLevelsList);
		mLevelListView.setAdapter(mLevelsAdapter);
		mLevelListView.setDivider(null);
		mLevelListView.setDividerHeight(0);
		
		mLevelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// The clicked position selects in the adapter and reads the name from mLevels,
				// which relies on the matching order.
				mLevelsAdapter.setSelected(pos);
				mLevel = mLevels.get(pos);
				mLevelsAdapter.notifyDataSetChanged();
			}
		});
		
		// The same steps as for levels, applied to position types; this list must also be
		// non-empty for get(0).
		mTypes = dbHelper.getPositionTypeNames();
		for(String str : mTypes){
			Option temp = new Option();
			temp.setOptionTitle(str);
			mTypesList.add(temp);
		}
		mType = mTypes.get(0);
		mTypesList.get(0).setOptionSelected(true);
		
		mTypesAdapter = new LevelAndTypeAdapter(this, mTypesList);
		mTypeListView.setAdapter(mTypesAdapter);
		mTypeListView.setDivider(null);
		mTypeListView.setDividerHeight(0);
		
		mTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				mTypesAdapter.setSelected(pos);
				mType = mTypes.get(pos);
				mTypesAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra(LEVEL, mLevel);
			intent.putExtra(TYPE, mType);
			// Set before the default key handling, so the result is in place whenever the activity
			// finishes from Back.
			setResult(Activity.RESULT_OK, intent);
		}
		return super.onKeyDown(keyCode, event);
	}
}
