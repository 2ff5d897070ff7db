/*
 * Builds a user-defined yoga program from chosen poses and saves it to the database. The poses
 * appear in a reorderable, editable list with a running total duration. Pose identifiers and
 * per-pose durations live in two static lists in Constants, which are kept index-aligned with the
 * local Asana list. onCreate empties both lists. onResume reloads Asana rows for whatever
 * identifiers are held. onPause copies current durations back so edits survive leaving the screen,
 * for example while PosesActivity is open. Drag-and-drop and delete update the adapter, the local
 * list and the identifier list at the same positions. Saving validates the program name and pose
 * count first.
 */
package com.soldaria.yogacom.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedListActivity;
import com.soldaria.yogacom.pro.adapters.CleanAdapter;
import com.soldaria.yogacom.pro.beans.Asana;
import com.soldaria.yogacom.pro.beans.Program;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.ui.yogalistview.TouchInterceptor;
import com.soldaria.yogacom.pro.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 
 * Fast Mode activity lets build your custom yoga program according to your needs. You can select yoga poses to your custom program
 *
 */
public class FastModeActivity extends TrackedListActivity {
	private static final String TAG = FastModeActivity.class.getSimpleName();
	private TextView mProgramDuration;
	private CleanAdapter mAdapter;
	private Button mAddPoseBtn, mAddProgramBtn;
	private EditText mProgramNameField;
	private static final String VIEW_POSES = "view_poses";
	private List<Asana>	list = new ArrayList<Asana>();
	private int duration;
	private DBHelper dbHelper;
	/**
	 * Moves one row in the adapter, the local list and the identifier list. For example, [A,B,C]
	 * with from 0 and to 2 becomes [B,C] after the removal, then [B,C,A]. The durations list is
	 * not reordered here; onPause rebuilds it from the local list.
	 */
	private TouchInterceptor.DropListener dropListener = new TouchInterceptor.DropListener() {
		
		@Override
		public void drop(int from, int to) {
					ListAdapter adapter = getListAdapter();
					if(adapter instanceof CleanAdapter){
						((CleanAdapter)adapter).onDrop(from,to);
						getListView().invalidateViews();
						
						Asana temp = list.get(from);
						list.remove(from);
						list.add(to, temp);
						
						String tempId = Constants.mSelectedAsanas.get(from);
						Constants.mSelectedAsanas.remove(from);
						Constants.mSelectedAsanas.add(to, tempId);
					}
				
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fastmode);
		
		mProgramDuration = (TextView)findViewById(R.id.programDuration);
		mAddPoseBtn = (Button)findViewById(R.id.addPose);
		mAddProgramBtn = (Button)findViewById(R.id.addProgram);
		mProgramNameField = (EditText) findViewById(R.id.programNameField);
		
		// Starting a new program discards any selection and durations left in the static lists.
		Constants.mSelectedAsanas.clear();
		Constants.mSelectedAsanasDurations.clear();
		
		mAddPoseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent poses = new Intent(FastModeActivity.this, PosesActivity.class);
				poses.putExtra(VIEW_POSES, false);
				startActivity(poses);
			}
		});
		
		mAddProgramBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addProgram();
			}
		});
		
		dbHelper = DBHelper.getInstance(this);
		mAdapter = new CleanAdapter(this);
		mProgramDuration.setText(String.valueOf(duration) + " " + getString(R.string.Min));
		setListAdapter(mAdapter);
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		ListView listView = getListView();
		// Drag-and-drop is wired only when the layout's list view is a TouchInterceptor.
		if(listView instanceof TouchInterceptor)
			((TouchInterceptor)listView).setDropListener(dropListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		list.clear();
		// The database query is skipped when no identifiers are selected, leaving the list empty.
		if (Constants.mSelectedAsanas.size() > 0) {
			list.addAll(dbHelper.getAsanasByIdentifiers(Constants.mSelectedAsanas));
		}
		// Only rows beyond the stored durations get the pose's own duration. With 2 stored
		// durations and 3 loaded poses, index 2 is appended from its Asana.
		for(int i = Constants.mSelectedAsanasDurations.size(); i < list.size(); i++){
			Constants.mSelectedAsanasDurations.add(list.get(i).getAsanaDuration());
		}
		updateList(list);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Rebuilt from the local list, so the durations follow the current order and any edits
		// made in the rows.
		Constants.mSelectedAsanasDurations.clear();
		for(Asana asana : list){
			Constants.mSelectedAsanasDurations.add(asana.getAsanaDuration());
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
	
	/**
	 * Recounts total duration for the program
	 */
	public void durationRecount(){
		// A breathing pose lasts its duration too, as in training. The label shows whole minutes,
		// for example 150 gives "2 Min".
		duration = 0;
		for (Asana asana : list) {
				duration += asana.getAsanaDuration();
		}
	mProgramDuration.setText(String.valueOf(duration / 60) + " " + getString(R.string.Min));
}
	/**
	 * Removes item from a list
	 */
	public void deleteProgramFromList(int position) {
		// The same position is removed from all four lists to keep them index-aligned.
		mAdapter.removeItem(position);
		list.remove(position);
		Constants.mSelectedAsanas.remove(position);
		Constants.mSelectedAsanasDurations.remove(position);
		mAdapter.notifyDataSetChanged();
		durationRecount();
	}
	/**
	 * Updates list with changed items and durations
	 */
	private void updateList(List<Asana> list) {
		mAdapter.clear();
		duration = 0;
		for(int i = 0; i < list.size(); i++) {
			// A stored duration overrides the duration loaded from the database, which preserves
			// user edits across onPause and onResume.
			if (i < Constants.mSelectedAsanasDurations.size()) {
				list.get(i).setAsanaDuration(Constants.mSelectedAsanasDurations.get(i));
			}
			duration = duration + list.get(i).getAsanaDuration();
			list.get(i).setEditMode(true);
			// Each row's edit callbacks recount the total or delete by position through this
			// activity.
			list.get(i).setOnItemEdit(new Asana.onItemEdit() {
				
				@Override
				public void onDurationChange() {
					durationRecount();
				}
				@Override
				public void onDelete(int pos) {
					deleteProgramFromList(pos);
				}
			});
			mAdapter.addItem(list.get(i));
		}
		// Integer division by 60, so a total below 60 shows 0.
		mProgramDuration.setText(String.valueOf(duration / 60) + " " + getString(R.string.Min));
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * Store custom program in a database after validation
	 */
	private void addProgram(){
		Program newProgram = validateProgram();
		if(newProgram != null){
			// Both current maxima are read before saving and handed to saveUserDefinedProgram
			// together with the poses in list order.
			int programIndex = dbHelper.getMaxProgramIndex();
			int poseIndex =  dbHelper.getMaxPoseIndex();
			dbHelper.saveUserDefinedProgram(list, newProgram, programIndex, poseIndex);
			// CLEAR_TOP removes activities above an existing MyProgramsActivity instead of
			// stacking another one.
			startActivity(new Intent(this, MyProgramsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}
	/**
	 * Checks if all the data related to this custom program is typed in correctly
	 */
	private Program validateProgram(){
		Program newProgram = null;
		// A blank or whitespace-only name fails first. An empty pose list is checked only when the
		// name is present, and either failure returns null after a toast.
		if(mProgramNameField.getText().toString().trim().equals("")){
			Toast.makeText(this, getString(R.string.ProgramNameIsRequiredField_YouMustFillIt), Toast.LENGTH_LONG).show();
			}
		else if(list.size() == 0){
			Toast.makeText(this, getString(R.string.PleaseAddPosesToProgram), Toast.LENGTH_LONG).show();
			}
		else{
			newProgram = new Program();
			newProgram.setName(mProgramNameField.getText().toString().trim());
			newProgram.setReadonly(false);
			// Stores the raw summed total, not the minutes value shown in the label.
			newProgram.setDuration(duration);
			newProgram.setIdentifier(UUID.randomUUID().toString());
		}
		return newProgram;
		}
	}
