/*
 * Edits an existing user-defined program. It loads the program's poses and name from the database,
 * shows them in a drag-reorderable list with a running total duration, and saves the changes back.
 * The local asana list, the adapter and the static Constants.mSelectedAsanas identifiers are kept
 * aligned by index. Constants.mSelectedAsanasDurations holds per-position durations that survive a
 * trip to PosesActivity. After poses are picked there, the list is reloaded from the shared
 * identifiers and the saved durations are reapplied by position. Saving checks the name and pose
 * count, writes the program under the same id and returns to MyProgramsActivity with the stack
 * cleared above it.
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

import java.util.List;

public class EditProgramActivity extends TrackedListActivity {
    private static final String TAG = EditProgramActivity.class.getSimpleName();

    /**
     * Request code for PosesActivity; onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    private static final int PROGRAM_ADDED = 888;
    /**
     * Key of the intent extra read in onCreate; Bundle.getInt yields 0 when the key is absent.
     */
    private static final String PROGRAM_ID = "program_id";
    private static final String VIEW_POSES = "view_poses";

    // Indicates program which will be edited
    private int mProgramId = -1;
    /**
     * Sum of the pose durations, displayed divided by 60 as minutes with integer division; for
     * example, 150 shows as "2 Min".
     */
    private int duration;
    private Program mProgram;
    private List<Asana> list;

    private TextView mProgramDuration;
    private TextView mActivityTitle;
    private Button mAddPoseBtn;
    private Button mSaveProgramBtn;
    private EditText mProgramNameField;
    private CleanAdapter mAdapter;
    private DBHelper dbHelper;

    /**
     * The adapter, the list and Constants.mSelectedAsanas must stay in the same order. Removing,
     * then adding at the target, moves from 0 to 2 in [A, B, C] to give [B, C, A].
     */
    private TouchInterceptor.DropListener dropListener = new TouchInterceptor.DropListener() {
        @Override
        public void drop(int from, int to) {
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof CleanAdapter) {
                ((CleanAdapter) adapter).onDrop(from, to);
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

        mProgramDuration = (TextView) findViewById(R.id.programDuration);
        mAddPoseBtn = (Button) findViewById(R.id.addPose);
        mSaveProgramBtn = (Button) findViewById(R.id.addProgram);
        mProgramNameField = (EditText) findViewById(R.id.programNameField);
        mActivityTitle = (TextView) findViewById(R.id.header);

        // Just in case.
        Constants.mSelectedAsanas.clear();
        // Both shared lists are emptied so that loadUserProgram refills them for this program
        // only.
        Constants.mSelectedAsanasDurations.clear();

        mAddPoseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EditProgramActivity.this, PosesActivity.class);
                i.putExtra(VIEW_POSES, false);
                startActivityForResult(i, PROGRAM_ADDED);
            }
        });

        mSaveProgramBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProgram();
            }
        });

        dbHelper = DBHelper.getInstance(this);
        mAdapter = new CleanAdapter(this);

        // Here we set 'editing-program' mode
        if (getIntent().getExtras() != null) {
            mProgramId = getIntent().getExtras().getInt(PROGRAM_ID);

            // Set save button text and activity title `Edit Program`
            mSaveProgramBtn.setText(R.string.SaveProgram);
            mActivityTitle.setText(R.string.EditProgram);
            loadUserProgram();
        }

        setListAdapter(mAdapter);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        ListView listView = getListView();
        // Drag-and-drop reordering is wired only when the layout's list view is a
        // TouchInterceptor.
        if (listView instanceof TouchInterceptor) {
            ((TouchInterceptor) listView).setDropListener(dropListener);
        }

        updateList(list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is replaced in place by the asanas for the current identifiers; updateList then
        // restores durations by index, and positions beyond the saved ones keep their database
        // durations.
        if (requestCode == PROGRAM_ADDED && resultCode == RESULT_OK) {
            list.clear();
            list.addAll(dbHelper.getAsanasByIdentifiers(Constants.mSelectedAsanas));
            updateList(list);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Snapshots each pose's edited duration when PosesActivity covers this screen, so
        // updateList can restore them after the list is reloaded from the database.
        Constants.mSelectedAsanasDurations.clear();
        for (Asana asana : list) {
            Constants.mSelectedAsanasDurations.add(asana.getAsanaDuration());
        }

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
     * Recomputes the total from every pose, because a single duration edit or deletion can change
     * it.
     */
    public void durationRecount() {
        duration = 0;
        for (Asana asana : list) {
            duration += (asana.getAsanaDuration());
        }
        mProgramDuration.setText(String.valueOf(duration / 60) + " " + getString(R.string.Min));
    }

    /**
     * Index i comes from the asana's onDelete callback; the same position is removed from the
     * adapter, the list and both shared lists, so their indexes keep matching.
     */
    public void deleteProgramFromList(int i) {
        mAdapter.removeItem(i);
        list.remove(i);
        Constants.mSelectedAsanasDurations.remove(i);
        Constants.mSelectedAsanas.remove(i);
        mAdapter.notifyDataSetChanged();
        durationRecount();
    }

    /**
     * Clears the adapter and re-adds every pose with edit mode and callbacks attached. A saved
     * duration is applied where one exists at that index; for example, saved durations [60, 90]
     * and three poses set the first two to 60 and 90, and the third keeps its own value.
     */
    private void updateList(List<Asana> list) {
        mAdapter.clear();
        duration = 0;
        for (int i = 0, n = list.size(); i < n; i++) {
            if (i < Constants.mSelectedAsanasDurations.size()) {
                list.get(i).setAsanaDuration(Constants.mSelectedAsanasDurations.get(i));
            }
            duration += (list.get(i).getAsanaDuration());
            list.get(i).setEditMode(true);
            list.get(i).setOnItemEdit(new Asana.onItemEdit() {
                @Override
                public void onDelete(int i) {
                    deleteProgramFromList(i);
                }

                @Override
                public void onDurationChange() {
                    durationRecount();
                }
            });

            mAdapter.addItem(list.get(i));
        }
        mProgramDuration.setText(String.valueOf(duration / 60) + " " + getString(R.string.Min));
        mAdapter.notifyDataSetChanged();
    }

    private void loadUserProgram() {
        Constants.mSelectedAsanas.clear();
        // Identifiers and asanas both come from the program's asana ids, so the shared identifier
        // list and the local list start in the same order.
        Constants.mSelectedAsanas.addAll(dbHelper.getAsanasIdentifiersByIds(dbHelper.getAsanasIdsInProgram(mProgramId)));
        list = dbHelper.getAsanasInProgram(dbHelper.getAsanasIdsInProgram(mProgramId));
        for (Asana asana : list) {
            Constants.mSelectedAsanasDurations.add(asana.getAsanaDuration());
        }

        mProgram = dbHelper.getUserDefinedProgram(mProgramId);
        mProgramNameField.setText(mProgram.getName());
    }

    private void updateProgram() {
        Program program = validateProgram();
        if (program != null) {
            // Set the same program id, as program which editing
            program.setId(mProgramId);
            dbHelper.updateUserDefinedProgram(list, program);
            startActivity(new Intent(this, MyProgramsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * Returns null after showing a toast when the trimmed name is empty (whitespace alone counts
     * as empty) or the list has no poses. Otherwise it returns a program with the trimmed name,
     * marked editable, carrying the current duration total.
     */
    private Program validateProgram() {
        Program program = null;
        if (mProgramNameField.getText().toString().trim().equals("")) {
            Toast.makeText(this, getString(R.string.ProgramNameIsRequiredField_YouMustFillIt),
                    Toast.LENGTH_LONG).show();
        } else if (list.size() == 0) {
            Toast.makeText(this, getString(R.string.PleaseAddPosesToProgram),
                    Toast.LENGTH_LONG).show();
        } else {
            program = new Program();
            program.setName(mProgramNameField.getText().toString().trim());
            program.setReadonly(false);
            program.setDuration(duration);
        }

        return program;
    }
}
