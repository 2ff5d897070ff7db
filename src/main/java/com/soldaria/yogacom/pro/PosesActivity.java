/*
 * Lists yoga poses by difficulty tab and either opens a pose's detail screen or lets the user tick
 * poses into the shared selection set Constants.mSelectedAsanas, depending on the VIEW_POSES
 * extra. onCreate wires the tab buttons and list clicks, then AsanasLoader reads position types
 * and levels off the UI thread before the first display. Each tab owns a cached list that
 * updateListView builds from DBHelper the first time it is shown. setContentType then copies that
 * list into the single AsanasAdapter. Results from the pose and add-own-asana screens empty every
 * cache and jump to the returned level's tab.
 */
package com.soldaria.yogacom.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedListActivity;
import com.soldaria.yogacom.pro.adapters.AsanasAdapter;
import com.soldaria.yogacom.pro.beans.Asana;
import com.soldaria.yogacom.pro.beans.IVizualizer;
import com.soldaria.yogacom.pro.beans.SeparatorItem;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.util.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PosesActivity extends TrackedListActivity {

	private static final String TAG = PosesActivity.class.getSimpleName();

	/**
	 * Request codes that onActivityResult uses to tell the detail and add-own-asana results apart;
	 * RESULT_ERROR is the result code that triggers the load-failure dialog.
	 */
	private static final int OWN_ASANA_REQUEST = 333;
	private static final int VIEW_ASANA_REQUEST = 334;
	private static final int RESULT_ERROR = 544;
	/**
	 * Compared with AsanasAdapter.getItemViewType so clicks on section headers are ignored.
	 */
	private static final int TYPE_SEPARATOR = 1;

	private static final String UPDATE_ADAPTER = "update_adapter";
	private static final String VIEW_POSES = "view_poses";
	private static final String ASANA_ID = "asana_id";

	public enum ContentType {
		Beginner, Intermediate, Advanced, Guru, AllPoses;
	}

	private LinearLayout mBeginnerBtn;
	private LinearLayout mIntermediateBtn;
	private LinearLayout mAdvancedBtn;
	private LinearLayout mGuruBtn;
	private LinearLayout mAllPosesBtn;

	private TextView mBeginnerTitle;
	private TextView mIntermediateTitle;
	private TextView mAdvancedTitle;
	private TextView mGuruTitle;

	private LinearLayout mLoaderPanel;

	private DBHelper dbHelper;

	private List<String> mPosTypes;
	private List<String> mPosTypeNames;
	private List<String> mLevels;
	private List<String> mLevelsNames;

	private int mPosCount;

	/**
	 * The tab shown when loading finishes; a tab tapped while the loader runs replaces it before
	 * the first display.
	 */
	private ContentType mContentType = ContentType.Beginner;

	/**
	 * Per-tab caches of separator headers and asanas; an empty list means the tab has not been
	 * built yet, so clearing one forces a rebuild from the database.
	 */
	private List<IVizualizer> mAsanasBeginnerList = new ArrayList<IVizualizer>();
	private List<IVizualizer> mAsanasIntermediateList = new ArrayList<IVizualizer>();
	private List<IVizualizer> mAsanasAdvancedList = new ArrayList<IVizualizer>();
	private List<IVizualizer> mAsanasGuruList = new ArrayList<IVizualizer>();
	private List<IVizualizer> mAllPosesList = new ArrayList<IVizualizer>();

	private AsanasAdapter mAsanasAdapter;

	/**
	 * True opens pose details on tap; false is choose mode, where taps toggle selection.
	 */
	private boolean isViewMode;

	private TextView mAddOwnAsanaBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poses);

		if (getIntent().getExtras() != null) {
			isViewMode = getIntent().getExtras().getBoolean(VIEW_POSES);
		}
		dbHelper = DBHelper.getInstance(this);
		mLevelsNames = dbHelper.getLevelNames();
		mBeginnerBtn = (LinearLayout) findViewById(R.id.beginnerBtn);
		mIntermediateBtn = (LinearLayout) findViewById(R.id.intermediateBtn);
		mAdvancedBtn = (LinearLayout) findViewById(R.id.advancedBtn);
		mGuruBtn = (LinearLayout) findViewById(R.id.guruBtn);
		mAllPosesBtn = (LinearLayout) findViewById(R.id.allPosesBtn);
		mLoaderPanel = (LinearLayout) findViewById(R.id.loaderPanel);
		mAddOwnAsanaBtn = (TextView) findViewById(R.id.addOwnAsanaBtn);

		mBeginnerTitle = (TextView) findViewById(R.id.beginnerTitle);
		mIntermediateTitle = (TextView) findViewById(R.id.intermediateTitle);
		mAdvancedTitle = (TextView) findViewById(R.id.advancedTitle);
		mGuruTitle = (TextView) findViewById(R.id.guruTitle);

		// Needs at least four level names, one per fixed level button, in Beginner-to-Guru order.
		mBeginnerTitle.setText(mLevelsNames.get(0));
		mIntermediateTitle.setText(mLevelsNames.get(1));
		mAdvancedTitle.setText(mLevelsNames.get(2));
		mGuruTitle.setText(mLevelsNames.get(3));

		mBeginnerBtn.setOnClickListener(onClickListener);
		mIntermediateBtn.setOnClickListener(onClickListener);
		mAdvancedBtn.setOnClickListener(onClickListener);
		mGuruBtn.setOnClickListener(onClickListener);
		mAllPosesBtn.setOnClickListener(onClickListener);

		if (isViewMode) {
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mAsanasAdapter.getItemViewType(position) != TYPE_SEPARATOR) {
						Asana asana = (Asana) mAsanasAdapter.getItem(position);
						Intent intent = new Intent(PosesActivity.this, PoseActivity.class);
						intent.putExtra(ASANA_ID, asana.getAsanaId());
						startActivityForResult(intent, VIEW_ASANA_REQUEST);
					}
				}
			});
		} else {
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Clicks on section headers are ignored; the cast below is valid only because
					// everything else in the adapter is an Asana.
					if (mAsanasAdapter.getItemViewType(position) != TYPE_SEPARATOR) {
						Asana asana = (Asana) mAsanasAdapter.getItem(position);
						// The asana's flag is flipped first, and the shared set is then made to
						// match the new state.
						asana.setSelected();
						if (asana.isSelected()) {
							Constants.mSelectedAsanas.add(asana.getAsanaIdentifier());
						} else {
							Constants.mSelectedAsanas.remove(asana.getAsanaIdentifier());
						}
					}
				}
			});
		}

		// Premium users get the add-own-asana button, but only in view mode; others see a banner
		// that opens the premium screen instead.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("premium", false)) {
			mAddOwnAsanaBtn.setVisibility(isViewMode ? View.VISIBLE : View.GONE);
			mAddOwnAsanaBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PosesActivity.this, AddOwnAsanaActivity.class);
					startActivityForResult(intent, OWN_ASANA_REQUEST);
				}
			});
		} else {
			mAddOwnAsanaBtn.setVisibility(View.GONE);
			findViewById(R.id.ownAsanaBanner).setVisibility(View.VISIBLE);
			findViewById(R.id.ownAsanaBanner).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(PosesActivity.this, PremiumActivity.class));
				}
			});
		}

		// Tabs are only displayed after this finishes, because updateListView needs mPosTypes,
		// mPosTypeNames and mLevels.
		new AsanasLoader(this).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == OWN_ASANA_REQUEST || requestCode == VIEW_ASANA_REQUEST) {
			// RESULT_OK carries the level name under UPDATE_ADAPTER, which picks the tab to
			// reload; any other result code leaves the list unchanged.
			if (resultCode == RESULT_OK) {
				updateAdapterByRequest(data);
			} else if (resultCode == RESULT_ERROR) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.TheDataCannotBeLoaded_PleaseCheckYourInternetConnection));
				// The button only dismisses the dialog; nothing is retried.
				builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Marks the result as OK for the caller whenever the user leaves with the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
		}
		return super.onKeyDown(keyCode, event);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.beginnerBtn:
				mContentType = ContentType.Beginner;
				break;
			case R.id.intermediateBtn:
				mContentType = ContentType.Intermediate;
				break;
			case R.id.advancedBtn:
				mContentType = ContentType.Advanced;
				break;
			case R.id.guruBtn:
				mContentType = ContentType.Guru;
				break;
			case R.id.allPosesBtn:
				mContentType = ContentType.AllPoses;
				break;
			}
			// An unrecognised id leaves mContentType as it was and redisplays that tab. While the
			// loader runs there is no adapter yet, and the loader shows the chosen tab when done.
			if (mAsanasAdapter != null) {
				setContentType(mContentType);
			}
		}
	};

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

	/**
	 * Builds a tab's list from the database on first use; later calls only resync the selection
	 * flags with Constants.mSelectedAsanas, since selections may have changed while another tab
	 * was shown.
	 */
	private void updateListView(ContentType contentType) {
		switch (contentType) {
		case Beginner:
			if (mAsanasBeginnerList.size() == 0) {
				// For each position type i, a header titled mPosTypeNames.get(i) is added only if
				// that type has asanas at this level. With three types where only types 0 and 2
				// match, the list is header0, its asanas, header2, its asanas.
				for (int i = 0; i < mPosCount; i++) {
					List<Asana> asanas = dbHelper.getAsanas(mPosTypes.get(i), mLevels.get(0));
					// In choose mode the asanas are marked as choosable before being cached, so
					// the flag stays with the cached objects.
					if (!isViewMode) {
						for (Asana asana : asanas) {
							asana.setChooseMode(true);
						}
					}
					// Asanas are sorted inside each position-type group; the groups keep the order
					// of mPosTypes.
					Collections.sort(asanas);
					if (asanas.size() > 0) {
						mAsanasBeginnerList.add(initPositionType(mPosTypeNames.get(i)));
						mAsanasBeginnerList.addAll(asanas);
					}
				}
			} else {
				if (!isViewMode) {
					updateSelectedAsanas(mAsanasBeginnerList);
				}
			}
			break;
		case Intermediate:
			if (mAsanasIntermediateList.size() == 0) {
				for (int i = 0; i < mPosCount; i++) {
					List<Asana> asanas = dbHelper.getAsanas(mPosTypes.get(i), mLevels.get(1));
					if (!isViewMode) {
						for (Asana asana : asanas) {
							asana.setChooseMode(true);
						}
					}
					Collections.sort(asanas);
					if (asanas.size() > 0) {
						mAsanasIntermediateList.add(initPositionType(mPosTypeNames.get(i)));
						mAsanasIntermediateList.addAll(asanas);
					}
				}
			} else {
				if (!isViewMode) {
					updateSelectedAsanas(mAsanasIntermediateList);
				}
			}
			break;
		case Advanced:
			if (mAsanasAdvancedList.size() == 0) {
				for (int i = 0; i < mPosCount; i++) {
					List<Asana> asanas = dbHelper.getAsanas(mPosTypes.get(i), mLevels.get(2));
					if (!isViewMode) {
						for (Asana asana : asanas) {
							asana.setChooseMode(true);
						}
					}
					Collections.sort(asanas);
					if (asanas.size() > 0) {
						mAsanasAdvancedList.add(initPositionType(mPosTypeNames.get(i)));
						mAsanasAdvancedList.addAll(asanas);
					}
				}
			} else {
				if (!isViewMode) {
					updateSelectedAsanas(mAsanasAdvancedList);
				}
			}
			break;
		case Guru:
			if (mAsanasGuruList.size() == 0) {
				for (int i = 0; i < mPosCount; i++) {
					List<Asana> asanas = dbHelper.getAsanas(mPosTypes.get(i), mLevels.get(3));
					if (!isViewMode) {
						for (Asana asana : asanas) {
							asana.setChooseMode(true);
						}
					}
					Collections.sort(asanas);
					if (asanas.size() > 0) {
						mAsanasGuruList.add(initPositionType(mPosTypeNames.get(i)));
						mAsanasGuruList.addAll(asanas);
					}
				}
			} else {
				if (!isViewMode) {
					updateSelectedAsanas(mAsanasGuruList);
				}
			}
			break;
		// The all-poses list has no headers, which updateAdapter relies on when it casts every
		// item to Asana.
		case AllPoses:
			if (mAllPosesList.size() == 0) {
				List<Asana> asanas = dbHelper.getAllAsanasOrderBySanskritName();
				if (!isViewMode) {
					for (Asana asana : asanas) {
						asana.setChooseMode(true);
					}
				}
				Collections.sort(asanas);
				if (asanas.size() > 0) {
					mAllPosesList.addAll(asanas);
				}
			} else {
				if (!isViewMode) {
					updateSelectedAsanas(mAllPosesList);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * setSelected is called only when an asana's flag disagrees with membership in the shared set,
	 * so each asana ends up matching the set. For example, an asana already selected and still in
	 * the set is left alone.
	 */
	private void updateSelectedAsanas(List<IVizualizer> asanasList) {
		for (IVizualizer asana : asanasList) {
			if (!(asana instanceof SeparatorItem)) {
				if (Constants.mSelectedAsanas.contains(((Asana) asana).getAsanaIdentifier())) {
					if (!((Asana) asana).isSelected()) {
						((Asana) asana).setSelected();
					}
				} else {
					if (((Asana) asana).isSelected()) {
						((Asana) asana).setSelected();
					}
				}
			}
		}
	}

	/**
	 * Empties one tab's cache so its next display reloads from the database and starts from a
	 * clean state.
	 */
	public void clearData(ContentType contentType) {
		switch (contentType) {
		case Beginner:
			mAsanasBeginnerList.clear();
			break;
		case Intermediate:
			mAsanasIntermediateList.clear();
			break;
		case Advanced:
			mAsanasAdvancedList.clear();
			break;
		case Guru:
			mAsanasGuruList.clear();
			break;
		case AllPoses:
			mAllPosesList.clear();
			break;
		}
	}

	private void updateAdapter(List<IVizualizer> asanasList) {
		// The adapter is reused across tabs, so it is emptied before the new tab's items are
		// added.
		mAsanasAdapter.clear();
		if (mContentType == ContentType.AllPoses) {
			// maps each first letter to its earliest position, for fast scroll sections
			Map<String, Integer> indexer = new HashMap<String, Integer>();
			int size = asanasList.size();
			// Walking backwards lets earlier indices overwrite later ones. If items 2 and 5 both
			// start with "B", index 5 is written first and then 2, so "B" maps to 2.
			for (int i = size - 1; i >= 0; i--) {
				indexer.put(((Asana) asanasList.get(i)).getAsanaSanskritName().substring(0, 1), i);
			}
			mAsanasAdapter.addSections(indexer);

			for (IVizualizer asana : asanasList) {
				mAsanasAdapter.addItem(asana);
			}
		} else {
			for (IVizualizer asana : asanasList) {
				if (asana instanceof Asana) {
					mAsanasAdapter.addItem(asana);
				} else {
					mAsanasAdapter.addSeparatorItem(asana);
				}
			}
		}
		mAsanasAdapter.notifyDataSetChanged();
	}

	/**
	 * Highlights only the button for contentType and enables fast scroll only for the alphabetical
	 * all-poses list. It then builds or resyncs that tab's cache before copying it into the
	 * adapter.
	 */
	private void setContentType(ContentType contentType) {
		mBeginnerBtn.setSelected(contentType == ContentType.Beginner);
		mIntermediateBtn.setSelected(contentType == ContentType.Intermediate);
		mAdvancedBtn.setSelected(contentType == ContentType.Advanced);
		mGuruBtn.setSelected(contentType == ContentType.Guru);
		mAllPosesBtn.setSelected(contentType == ContentType.AllPoses);
		getListView().setFastScrollEnabled(contentType == ContentType.AllPoses);

		switch (contentType) {
		case Beginner:
			updateListView(ContentType.Beginner);
			updateAdapter(mAsanasBeginnerList);
			break;
		case Intermediate:
			updateListView(ContentType.Intermediate);
			updateAdapter(mAsanasIntermediateList);
			break;
		case Advanced:
			updateListView(ContentType.Advanced);
			updateAdapter(mAsanasAdvancedList);
			break;
		case Guru:
			updateListView(ContentType.Guru);
			updateAdapter(mAsanasGuruList);
			break;
		case AllPoses:
			updateListView(ContentType.AllPoses);
			updateAdapter(mAllPosesList);
			break;
		}
		// Every tab switch or reload returns the list to its top.
		getListView().setSelection(0);
	}

	private class AsanasLoader extends AsyncTask<Void, Void, Void> {
		private Context mContext;

		public AsanasLoader(Context context) {
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoaderPanel.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// These lists are indexed in parallel: mPosTypeNames.get(i) titles the group for
			// mPosTypes.get(i), and mLevels holds the four level keys used by the tabs.
			mPosTypes = dbHelper.getPositionTypes();
			mPosTypeNames = dbHelper.getPositionTypeNames();
			mLevels = dbHelper.getLevels();

			mPosCount = mPosTypes.size();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The adapter is made, filled and attached only after loading, on the UI thread, so the
			// list stays empty while the loader panel shows.
			mAsanasAdapter = new AsanasAdapter((Activity) mContext);
			// The adapter is filled before it is attached, so the first tab appears in one step.
			setContentType(mContentType);
			getListView().setAdapter(mAsanasAdapter);
			getListView().setDividerHeight(0);
			getListView().setDivider(null);
			mLoaderPanel.setVisibility(View.GONE);
		}
	}

	private SeparatorItem initPositionType(String positionTypeName) {
		SeparatorItem positionType = new SeparatorItem();
		positionType.setTitle(positionTypeName);
		return positionType;
	}

	/**
	 * Clears all five caches, because the changed or added asana may belong to any tab. It then
	 * shows the tab for the returned level so that tab reloads at once.
	 */
	private void updateAdapterByRequest(Intent data) {
		clearData(ContentType.Beginner);
		clearData(ContentType.Intermediate);
		clearData(ContentType.Advanced);
		clearData(ContentType.Guru);
		clearData(ContentType.AllPoses);
		String levelName = data.getStringExtra(UPDATE_ADAPTER);
		// Level identifiers 1 to 4 map to Beginner through Guru; any other value leaves the
		// current tab and the adapter untouched.
		int level = dbHelper.getAsanaLevelIdentifierByName(levelName);
		switch (level) {
		case 1:
			mContentType = ContentType.Beginner;
			setContentType(ContentType.Beginner);
			break;
		case 2:
			mContentType = ContentType.Intermediate;
			setContentType(ContentType.Intermediate);
			break;
		case 3:
			mContentType = ContentType.Advanced;
			setContentType(ContentType.Advanced);
			break;
		case 4:
			mContentType = ContentType.Guru;
			setContentType(ContentType.Guru);
			break;
		}
	}
}
