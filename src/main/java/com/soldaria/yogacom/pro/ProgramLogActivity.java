/*
 * Lists the training-log entries recorded on one calendar day, passed in as year, month and day
 * extras, and lets each entry be deleted after confirmation. onCreate reads the date, loads every
 * log through DBHelper, then updateAdapter fills ProgramLogAdapter with the matching ones.
 */
package com.soldaria.yogacom.pro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedListActivity;
import com.soldaria.yogacom.pro.adapters.ProgramLogAdapter;
import com.soldaria.yogacom.pro.beans.ProgramLog;
import com.soldaria.yogacom.pro.db.DBHelper;

import java.util.Calendar;
import java.util.List;

public class ProgramLogActivity extends TrackedListActivity {

    private static final String TAG = ProgramLogActivity.class.getSimpleName();
    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";

    private ProgramLogAdapter adapter;
    private TextView mActivityTitle;

    private DBHelper dbHelper;

    private List<ProgramLog> mLogs;

    /**
     * Target date; month is zero-based like Calendar.MONTH, and all three stay 0 when the activity
     * is started without extras.
     */
    private int day;
    private int month;
    private int year;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_log);

        mActivityTitle = (TextView) findViewById(R.id.header);

        if (getIntent().getExtras() != null) {
            month = getIntent().getExtras().getInt(MONTH);
            year = getIntent().getExtras().getInt(YEAR);
            day = getIntent().getExtras().getInt(DAY);

            // month indexes month_names directly, so month 4 with day 12 gives the fifth name
            // followed by 12.
            mActivityTitle.setText(getResources().getStringArray(R.array.month_names)[month] + " " + String.valueOf(day));
        }

        dbHelper = DBHelper.getInstance(ProgramLogActivity.this);
        mLogs = dbHelper.getTrainingLog();

        adapter = new ProgramLogAdapter(this);

        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        getListView().setAdapter(adapter);

        updateAdapter();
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
     * Rebuilds the adapter from mLogs, keeping only logs whose calendar year, month and day all
     * equal the target date, and gives each kept log a delete callback before adding it.
     */
    private void updateAdapter() {
        adapter.clear();

        for (final ProgramLog log : mLogs) {
            if (year == log.getCalendarDate().get(Calendar.YEAR) &&
                    month == log.getCalendarDate().get(Calendar.MONTH) &&
                    day == log.getCalendarDate().get(Calendar.DAY_OF_MONTH)) {
                log.setOnProgramLoadDelete(new ProgramLog.OnProgramLoadDelete() {
                    @Override
                    public void onDelete(final ProgramLog log) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ProgramLogActivity.this);
                        builder.setMessage(R.string.DoYouReallyWantToDeleteLog_);
                        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletes from the database and from the adapter only; mLogs is
                                // left as loaded.
                                dbHelper.deleteProgramLog(log.getId());
                                adapter.removeItem(log);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Do nothing.
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
                adapter.addItem(log);
            }
        }

        // One notification after the loop redraws the list once for all added rows.
        adapter.notifyDataSetChanged();
    }
}
