/*
 * Shows a program's details and its asanas, loaded from the database for the program id in the
 * launch intent, and lets the user copy the program into their own list. onCreate loads the
 * program, its asana ids and asanas, then configView fills the header views and wires the add
 * button, and fillAdapter lists the asanas. Tapping an asana opens its pose screen. The add button
 * saves a read-only copy under a new id and identifier unless the program is already in the user's
 * list, and in both cases then opens the user's programs.
 */
package com.soldaria.yogacom.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedListActivity;
import com.soldaria.yogacom.pro.adapters.AsanasAdapter;
import com.soldaria.yogacom.pro.beans.Asana;
import com.soldaria.yogacom.pro.beans.Program;
import com.soldaria.yogacom.pro.db.DBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NewProgramActivity extends TrackedListActivity {
	private static final String TAG = NewProgramActivity.class.getSimpleName();
	
	private final static String PROGRAM_ID = "program_id";
	private final static String ASANA_ID = "asana_id";
	
	private static final int VIEW_ASANA_REQUEST = 334;
	
	private ImageView mProgramIcon;
	private TextView mProgramName;
	private TextView mProgramInfo;
	private Button mAddBtn;
	
	private List<String> mAsanaIdsList;
	private List<Asana> mProgramAsanas = new ArrayList<Asana>();
	
	private AsanasAdapter mAsanaAdapter;
	
	private Program mProgram;
	
	private DBHelper dbHelper;
	private int mProgramId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_program);
		
		mProgramIcon = (ImageView) findViewById(R.id.programIcon);
		mProgramName = (TextView) findViewById(R.id.programName);
		mProgramInfo = (TextView) findViewById(R.id.programInfo);
		
		mAddBtn = (Button) findViewById(R.id.add);
		
		dbHelper = DBHelper.getInstance(this);
		// Without extras mProgramId stays 0 and program 0 is loaded.
		if (getIntent().getExtras() != null) {
			mProgramId = getIntent().getExtras().getInt(PROGRAM_ID);
		}
		// mProgram must be loaded before configView, which reads it without a null check.
		mProgram = dbHelper.getProgram(mProgramId);
		mAsanaIdsList = dbHelper.getAsanasIdsInProgram(mProgramId);
		mProgramAsanas = dbHelper.getAsanasInProgram(mAsanaIdsList);
		
		mAsanaAdapter = new AsanasAdapter(this);
		
		configView();
		
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		
		getListView().setAdapter(mAsanaAdapter);
		
		fillAdapter();
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Asana asana = (Asana) mAsanaAdapter.getItem(position);
				
				Intent intent = new Intent(NewProgramActivity.this, PoseActivity.class);
				intent.putExtra(ASANA_ID, asana.getAsanaId());
				startActivityForResult(intent, VIEW_ASANA_REQUEST);
			}
		});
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
	
	private void configView() {
		// The icon comes from getResourceId only when an image name is set; otherwise the layout's
		// default stays.
		if (mProgram.getImage() != null) {
			mProgramIcon.setImageResource(mProgram.getResourceId());
		}

		if (mProgram.getName() != null) {
			mProgramName.setText(mProgram.getName());
		}

		if (mProgram.getInformation() != null) {
			mProgramInfo.setText(mProgram.getInformation());
		}
		
		mAddBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		// A program already in the user's list is not saved twice; a toast explains, and
	    		// navigation still follows.
	    		if (dbHelper.isProgramAddedToUsersList(mProgramId)) {
	    			Toast.makeText(NewProgramActivity.this, NewProgramActivity.this.getString(R.string.ThisProgramHasAlreadyBeenAddedToMyPrograms), Toast.LENGTH_LONG).show();
	    		} else {
	    			mProgram.setOriginalId(mProgram.getId());  // store original program id
	    			mProgram.setId(dbHelper.getMaxProgramIndex()); // make program id unique for this base
	    			mProgram.setReadonly(true); // make program not editable
	    			mProgram.setIdentifier(UUID.randomUUID().toString()); // create unique identifier
	    			
	    			// These indexes are read after the program's id has been reassigned and are
	    			// passed with the asanas to saveUserDefinedProgram.
	    			int userProgramIndex = dbHelper.getMaxProgramIndex();
	    			int userPoseIndex = dbHelper.getMaxPoseIndex();
	    			
	    			dbHelper.saveUserDefinedProgram(mProgramAsanas, mProgram, userProgramIndex, userPoseIndex);
	    		}
	    		// Runs on both branches, so the user always lands on their programs list.
	    		startActivity(new Intent(NewProgramActivity.this, MyProgramsActivity.class));
			}
		});
	}	
	private void fillAdapter() {
		// Clearing first keeps rows from doubling if this runs again.
		mAsanaAdapter.clear();
		
		for (Asana asana : mProgramAsanas) {
			mAsanaAdapter.addItem(asana);
		}
		mAsanaAdapter.notifyDataSetChanged();
	}
}
