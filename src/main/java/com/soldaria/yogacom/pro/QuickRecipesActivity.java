/*
 * Shows programs grouped either by level or by goal, with a header row before each group, and
 * opens a program or the premium screen when a row is tapped. configView builds both grouped lists
 * once from DBHelper. The Level and Goal buttons then only swap which list updateAdapter loads
 * into the shared ProgramsAdapter, with level grouping shown first.
 */
package com.soldaria.yogacom.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedListActivity;
import com.soldaria.yogacom.pro.adapters.ProgramsAdapter;
import com.soldaria.yogacom.pro.beans.IVizualizer;
import com.soldaria.yogacom.pro.beans.Program;
import com.soldaria.yogacom.pro.beans.SeparatorItem;
import com.soldaria.yogacom.pro.db.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class QuickRecipesActivity extends TrackedListActivity {

    private static final String TAG = QuickRecipesActivity.class.getSimpleName();

    private static final String PROGRAM_ID = "program_id";
    /**
     * Row view type treated as a header; the click listener ignores rows the adapter reports with
     * this type.
     */
    private static final int TYPE_SEPARATOR = 1;

    private DBHelper dbHelper;
    
    private ProgramsAdapter mProgramsAdapter;
    
    private LinearLayout mLevelBtn;
	private LinearLayout mGoalBtn;
    
    /**
     * Grouping currently shown; the buttons change it and setContentType applies it.
     */
    private ContentType mContentType = ContentType.Level;
    
    private List<IVizualizer> mProgramsByLevel;
    private List<String> mLevels;
    private List<String> mLevelNames;
    private List<IVizualizer> mProgramsByGoal;
    private List<String> mGoals;
    private List<String> mGoalNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_recipes);

        mLevelBtn = (LinearLayout) findViewById(R.id.levelBtn);
        mLevelBtn.setOnClickListener(onClickListener);

        mGoalBtn = (LinearLayout) findViewById(R.id.goalBtn);
        mGoalBtn.setOnClickListener(onClickListener);

        dbHelper = DBHelper.getInstance(QuickRecipesActivity.this);
        mProgramsAdapter = new ProgramsAdapter(this);
        
        configView();
        setContentType(mContentType);

        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        getListView().setAdapter(mProgramsAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mProgramsAdapter.getItemViewType(position) != TYPE_SEPARATOR) {
                    Program program = (Program) mProgramsAdapter.getItem(position);
                    // Programs whose isPaid returns true open NewProgramActivity with their id
                    // under program_id; all others open PremiumActivity.
                    if(program.isPaid()) {
                        Intent intent = new Intent(QuickRecipesActivity.this, NewProgramActivity.class);
                        intent.putExtra(PROGRAM_ID, program.getId());
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(QuickRecipesActivity.this, PremiumActivity.class));
                    }
                }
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

    /**
     * Builds each grouped list as a header named from a string array followed by that group's
     * programs. Header names are matched by position to the groups from the database, so each
     * array must hold at least as many names as there are groups.
     */
    private void configView() {
        mLevelNames = Arrays.asList(getResources().getStringArray(R.array.program_levels));
        mLevels = dbHelper.getProgramLevels();
        mProgramsByLevel = new ArrayList<IVizualizer>();
        int size = mLevels.size();
        for(int i = 0; i < size; i++) {
            mProgramsByLevel.add(new SeparatorItem(mLevelNames.get(i)));
            mProgramsByLevel.addAll(dbHelper.getProgramsByLevel(mLevels.get(i)));
        }

        Iterator<IVizualizer> iterator = mProgramsByLevel.iterator();
        while(iterator.hasNext()) {
            IVizualizer entity = iterator.next();
            if(!(entity instanceof Program)) continue;
            // Drops every program whose id is 26 or more and keeps headers; for example ids 3, 25
            // and 26 leave 3 and 25.
            if(((Program) entity).getId() >= 26) {
                iterator.remove();
            }
        }
        // Removes the last entry of the filtered level list, which needs at least one entry left.
        mProgramsByLevel.remove(mProgramsByLevel.size() - 1);

        mGoalNames = Arrays.asList(getResources().getStringArray(R.array.program_goals));
        mGoals = dbHelper.getProgramGoals();
        mProgramsByGoal = new ArrayList<IVizualizer>();
        int sizeGoals = mGoals.size();
        for(int i = 0; i < sizeGoals; i++) {
            mProgramsByGoal.add(new SeparatorItem(mGoalNames.get(i)));
            mProgramsByGoal.addAll(dbHelper.getProgramsByGoal(mGoals.get(i)));
        }

        iterator = mProgramsByGoal.iterator();
        while(iterator.hasNext()) {
            IVizualizer entity = iterator.next();
            if(!(entity instanceof Program)) continue;
            if(((Program) entity).getId() >= 26) {
                iterator.remove();
            }
        }
        // The goal list loses its last two entries.
        mProgramsByGoal.remove(mProgramsByGoal.size() - 1);
        mProgramsByGoal.remove(mProgramsByGoal.size() - 1);

        updateAdapter(mProgramsByLevel);
    }

    /**
     * Created with the activity instance, so it already exists when onCreate hands it to both
     * buttons.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.levelBtn:
                	mContentType = ContentType.Level;
                	break;
                case R.id.goalBtn:
                	mContentType = ContentType.Goal;
                	break;
            }
            setContentType(mContentType);
        }
    };
    
    /**
     * Marks only the matching button as selected, loads that list and scrolls back to the first
     * row.
     */
    private void setContentType(ContentType contentType) {
        mLevelBtn.setSelected(contentType == ContentType.Level);
        mGoalBtn.setSelected(contentType == ContentType.Goal);

        switch (contentType) {
            case Level:
            	updateAdapter(mProgramsByLevel);
            	break;
            case Goal:
            	updateAdapter(mProgramsByGoal);
            	break;
        }

        getListView().setSelection(0);
    }
    
    /**
     * Programs go in as regular rows and every other item as a header, so the adapter's row types
     * follow the instanceof check here.
     */
    private void updateAdapter(List<IVizualizer> programs) {
        mProgramsAdapter.clear();

        for (IVizualizer item : programs) {
            if (item instanceof Program) {
                mProgramsAdapter.addItem(item);
            } else {
                mProgramsAdapter.addSeparatorItem(item);
            }
        }

        mProgramsAdapter.notifyDataSetChanged();
    }
    
    /**
     * The two groupings the screen can show.
     */
    enum ContentType {
        Level,
        Goal
    }
}
