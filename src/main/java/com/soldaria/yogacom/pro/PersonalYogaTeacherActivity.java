/*
 * Collects age, weight, goal, level and duration, pre-filled from the stored user, and on the
 * button press picks one program from the database and opens NewProgramActivity with its id.
 * Spinner listeners keep mTarget, mLevel and the duration bounds in step with the selections.
 * findProgram reads those fields and the two text fields, saves age and weight back to the user,
 * and filters programs by duration (unless the goal is 5), age and weight. It then rates and sorts
 * the remaining programs and returns the top one, subject to a "premium" preference. onStart and
 * onStop open and close a Flurry session.
 */
package com.soldaria.yogacom.pro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.beans.Program;
import com.soldaria.yogacom.pro.beans.User;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PersonalYogaTeacherActivity extends TrackedActivity {

    private static final String TAG = PersonalYogaTeacherActivity.class.getSimpleName();
    /**
     * Intent extra key under which the chosen program's id is handed to NewProgramActivity.
     */
    private static final String PROGRAM_ID = "program_id";

    private Button mFindProgramBtn;
    private DBHelper dbHelper;
    private List<String> mProgramGoalNames;
    private List<String> mProgramLevelNames;
    private EditText mAgeField;
    private EditText mWeightField;
    private Spinner mGoalBtn;
    private Spinner mLevelBtn;
    private Spinner mDurationBtn;
    private List<String> mProgramGoals;
    private List<String> mProgramLevels;
    /**
     * Goal and level ids taken from the database lists, not spinner positions; findProgram
     * compares them with each program's target and level.
     */
    private int mTarget;
    private int mLevel;
    private int mMaxDuration;
    private int mMinDuration;
    /**
     * Flat pairs of bounds, one pair per duration spinner entry: position 0 uses indexes 0 and 1,
     * position 1 uses 2 and 3, position 2 uses 4 and 5.
     */
    private int[] mDurations;
    /**
     * mWeight holds the weight in the user's own unit, rounded to two decimals; mWeightInKg is the
     * value compared against program weight bounds.
     */
    private double mWeightInKg;
    private double mWeight;
    private TextView mDurationText;
    private TextView mWeightMeasure;
    private int mAge;
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_yoga_teacher);


        mGoalBtn = (Spinner) findViewById(R.id.goal);
        mLevelBtn = (Spinner) findViewById(R.id.level);
        mDurationBtn = (Spinner) findViewById(R.id.duration);
        mAgeField = (EditText) findViewById(R.id.age);
        mWeightField = (EditText) findViewById(R.id.weight);
        mFindProgramBtn = (Button) findViewById(R.id.findProgramBtn);
        mDurationText = (TextView) findViewById(R.id.durationTitle);
        mWeightMeasure = (TextView) findViewById(R.id.weightMeasure);


        dbHelper = DBHelper.getInstance(this);

        // A spinner position indexes both the resource name list and the matching database id
        // list, so the two must line up entry for entry.
        mProgramGoalNames = Arrays.asList(getResources().getStringArray(R.array.program_goals));
        mProgramLevelNames = Arrays.asList(getResources().getStringArray(R.array.program_levels));

        mProgramGoals = dbHelper.getProgramGoals();
        mProgramLevels = dbHelper.getProgramLevels();

        // Starting values match spinner position 0, so findProgram has a goal, level and duration
        // range even if no listener has fired yet.
        mTarget = Integer.valueOf(mProgramGoals.get(0));
        mLevel = Integer.valueOf(mProgramLevels.get(0));
        mDurations = getResources().getIntArray(R.array.durations);
        mMinDuration = mDurations[0];
        mMaxDuration = mDurations[1];

        mUser = dbHelper.getUser();
        // Pre-fills the fields from the stored user so a returning user can press the button
        // straight away.
        mAgeField.setText(String.valueOf(mUser.getAge()));
        mWeightField.setText(String.valueOf(mUser.getWeight()));

        ArrayAdapter<String> goalAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mProgramGoalNames);
        ArrayAdapter<String> levelAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mProgramLevelNames);
        ArrayAdapter<String> durationAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.program_duration));

        goalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mGoalBtn.setAdapter(goalAdapter);
        mLevelBtn.setAdapter(levelAdapter);
        mDurationBtn.setAdapter(durationAdapter);

        mFindProgramBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // user must enter Age and weight
                if (!mAgeField.getText().toString().equals("")
                        && !mWeightField.getText().toString().equals("")) {
                    // Reached only when both fields are non-empty; findProgram also saves the
                    // entered age and weight, and returns null when no program fits.
                    Program suggestedProgram = findProgram();
                    if (suggestedProgram != null) {
                        Intent intent = new Intent(PersonalYogaTeacherActivity.this,
                                NewProgramActivity.class);
                        intent.putExtra(PROGRAM_ID, suggestedProgram.getId());
                        startActivity(intent);
                    } else {
                        Toast.makeText(
                                PersonalYogaTeacherActivity.this,
                                getString(R.string.Sorry_ProgramNotFound_ReviseYourParameters_Please_),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(PersonalYogaTeacherActivity.this,
                            getString(R.string.PleaseEnterYourAgeAndWeight), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        mGoalBtn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Turns the position into a goal id; for goal 5 the duration controls are hidden
                // and findProgram skips the duration filter.
                mTarget = Integer.valueOf(mProgramGoals.get(position));
                // goal 5 has no duration choice
                mDurationBtn.setVisibility((mTarget == 5) ? View.GONE : View.VISIBLE);
                mDurationText.setVisibility((mTarget == 5) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mLevelBtn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mLevel = Integer.valueOf(mProgramLevels.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mDurationBtn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions other than 0 to 2 leave the previous bounds in place.
                switch (position) {
                    case 0:
                        mMinDuration = mDurations[0];
                        mMaxDuration = mDurations[1];
                        break;
                    case 1:
                        mMinDuration = mDurations[2];
                        mMaxDuration = mDurations[3];
                        break;
                    case 2:
                        mMinDuration = mDurations[4];
                        mMaxDuration = mDurations[5];
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // measurement system 1 is metric
        mWeightMeasure.setText((mUser.getMeasurementSystem() == 1) ? getString(R.string.Kg)
                : getString(R.string.Lb));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session opened here is closed in onStop, so each visible period of the activity is
        // one session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Returns the best-rated program that fits the duration range, age and weight, or null when
     * none fits or the premium rule rejects the top result. It persists the user's age and weight
     * as a side effect.
     */
    private Program findProgram() {
        List<Program> allPrograms = dbHelper.getAllPrograms();
        List<Program> rates = new ArrayList<Program>();

        // The duration range filters programs for every goal except 5, whose duration spinner is
        // hidden.
        boolean needAnalyzeDurations = (mTarget != 5);
        // Rounds to at most two decimals; a locale may format with a comma, hence the replace. For
        // example 70.456 becomes "70.46", and in a comma locale "70,46" is turned into "70.46".
        DecimalFormat df = new DecimalFormat("#.##");

        mWeight = Double.valueOf(df.format(Double.parseDouble(mWeightField.getText().toString()))
                .replace(",", "."));
        // In any system other than 1, the raw text goes through Utils.convertToMetric, and the
        // first returned value is used as kilograms.
        if (mUser.getMeasurementSystem() != 1) {
            List<String> convertedValues = new ArrayList<String>();
            convertedValues.addAll(Utils.convertToMetric(mWeightField.getText().toString(), "0"));
            mWeightInKg = Double.parseDouble(convertedValues.get(0));
        } else {
            mWeightInKg = mWeight;
        }
        mAge = Integer.valueOf(mAgeField.getText().toString());

        // The user is saved before matching, so the entered values are stored even when no program
        // is found.
        mUser.setAge(mAge);
        mUser.setWeight(df.format(mWeight).replace(",", "."));

        dbHelper.saveUser(mUser);

        for (Program p : allPrograms) {
            // Both bounds are inclusive: with a 20 to 40 minute range, programs of 20 and 40
            // minutes are kept.
            if (needAnalyzeDurations && (p.getDurationInMinutes() < mMinDuration || p.getDurationInMinutes() > mMaxDuration)) {
                continue;
            }
            // Age and weight bounds are inclusive as well; only programs that pass all three
            // filters are rated.
            if (mAge <= p.getMaxAge() && mAge >= p.getMinAge()) {
                if (mWeightInKg <= p.getMaxWeight() && mWeightInKg >= p.getMinWeight()) {
                    int targetRate = 0;
                    if (p.getTarget() == mTarget) {
                        targetRate = 1;
                    }
                    int levelRate = 0;
                    boolean universalevel = false;
                    // A program with level 5 counts as matching whatever level was selected.
                    if (p.getLevel() == 5) {
                        universalevel = true;
                    }
                    if (p.getLevel() == mLevel || universalevel) {
                        levelRate = 1;
                    }
                    // The rates are written onto the Program objects themselves so the comparator
                    // can read them.
                    p.setLevelRate(levelRate);
                    p.setTargetRate(targetRate);
                    rates.add(p);
                }
            }
        }

        // An empty list leads the click handler to show the "program not found" toast.
        if (rates.size() == 0) {
            return null;
        } else {
            // The comparator is built with level rate given first and target rate second, so a
            // program that passes the filters need not match the chosen goal to win.
            Collections.sort(rates, Program.getComparator(Program.SortParameter.LEVEL_RATE_DESCEDING,
                    Program.SortParameter.TARGET_RATE_DESCEDING));
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // without premium only the first programs are available
            if (!sharedPreferences.getBoolean("premium", false)) {
                // Without the preference only the top candidate is considered: if its id is 26 or
                // more, null is returned even when a lower-ranked candidate has a smaller id.
                return (rates.get(0).getId() < 26) ? rates.get(0) : null;
            } else {
                return rates.get(0);
            }
        }

    }
}
