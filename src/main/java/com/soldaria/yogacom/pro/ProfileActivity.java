/*
 * Shows the stored user profile in an editable form, lets the user switch between metric and
 * imperial units, and either saves the edited profile or wipes all stored data. onCreate loads the
 * single User from DBHelper, fills the fields and spinners from it, then wires listeners. Gender
 * and unit choices are written into that User at once, while text fields are copied in only by
 * validateUser when Save is pressed. Nothing is persisted until Save passes validation.
 */
package com.soldaria.yogacom.pro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.beans.User;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.ui.ImperialHeightFilter;
import com.soldaria.yogacom.pro.util.FileUtils;
import com.soldaria.yogacom.pro.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends TrackedActivity {

    /**
     * Shared instance from DBHelper.getInstance; it loads the user, saves it and deletes the
     * database.
     */
    private DBHelper dbHelper;

    private EditText mNameField;
    private EditText mPasswordField;
    private EditText mRepeatPasswordField;
    private EditText mEmailField;
    private Spinner mGenderSpinner;
    private Spinner mMeasureSystemSpinner;
    private EditText mAgeField;
    private EditText mWeightField;
    private EditText mHeightField;
    private EditText mHeightFeetField;
    private Button mSaveBtn;
    private Button mDeleteBtn;
    private TextView mWeightMeasure;
    private TextView mHeightMeasure;

    /**
     * Cleared by the first unit-spinner callback so that the selection restored from the stored
     * user does not start a unit conversion.
     */
    private boolean isFirstLaunch = true;
    private User user;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mNameField = (EditText) findViewById(R.id.userName);
        mPasswordField = (EditText) findViewById(R.id.userPassword);
        mRepeatPasswordField = (EditText) findViewById(R.id.repeatPassword);
        mEmailField = (EditText) findViewById(R.id.userEmail);
        mGenderSpinner = (Spinner) findViewById(R.id.userGender);
        mAgeField = (EditText) findViewById(R.id.userAge);
        mWeightField = (EditText) findViewById(R.id.userWeight);
        mHeightField = (EditText) findViewById(R.id.userHeight);
        mHeightFeetField = (EditText) findViewById(R.id.userHeightFeet);
        mMeasureSystemSpinner = (Spinner) findViewById(R.id.userMeasureSystem);
        mSaveBtn = (Button) findViewById(R.id.saveBtn);
        mDeleteBtn = (Button) findViewById(R.id.deleteBtn);
        mWeightMeasure = (TextView) findViewById(R.id.weightMeasure);
        mHeightMeasure = (TextView) findViewById(R.id.heightMeasure);

        dbHelper = DBHelper.getInstance(ProfileActivity.this);
        // Every field below is filled from this object, so it must be loaded before any setText or
        // setSelection call.
        user = dbHelper.getUser();

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.genders));
        ArrayAdapter<String> measuringSystemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.measuring_systems));

        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        measuringSystemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mGenderSpinner.setAdapter(genderAdapter);
        mMeasureSystemSpinner.setAdapter(measuringSystemAdapter);

        mNameField.setText(user.getName());
        // Spinner positions are used directly as stored codes, and measurement system 1 means
        // metric everywhere in this class: kg and cm labels and the metric height field.
        mGenderSpinner.setSelection(user.getGender());
        mMeasureSystemSpinner.setSelection(user.getMeasurementSystem());
        mAgeField.setText(Integer.toString(user.getAge()));
        mEmailField.setText(user.getEmail());
        mPasswordField.setText(user.getPassword());
        // Both password boxes start with the stored password, so an untouched form passes the
        // match check in validateUser.
        mRepeatPasswordField.setText(user.getPassword());
        mWeightField.setText(user.getWeight());
        // Runs after the unit spinner's selection is set, so the visible height field matches the
        // stored system.
        configHeightControls();

        mGenderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                user.setGender(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mMeasureSystemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                user.setMeasurementSystem(position);

                // Android calls onItemSelected once when the spinner is first laid out with the
                // restored selection. That first call only sets the unit labels, because the
                // loaded values are already in the user's units; every later call converts the
                // typed weight and height.
                if(isFirstLaunch) {
                    isFirstLaunch = false;
                    mWeightMeasure.setText(user.getMeasurementSystem() == 1 ? getString(R.string.Kg) : getString(R.string.Lb));
                    mHeightMeasure.setText(user.getMeasurementSystem() == 1 ? getString(R.string.Cm) : getString(R.string.Ft));
                }
                else {
                    // Conversion must come first: it stores the converted height on user, which
                    // configHeightControls then writes into the field it makes visible.
                    changeMeasureSystem();
                    configHeightControls();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                builder.setMessage(getString(R.string.AreYouSureYouWantToRemoveYourProfile));
                // The positive button is labelled Cancel and closes the dialog without action;
                // removal runs from the negative button labelled Delete.
                builder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.setNegativeButton(R.string.Delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dbHelper.deleteDatabase();
                        // Uses the name held on user, which is still the stored name because form
                        // edits are only copied in after Save validation.
                        FileUtils.deletePath(getFilesDir().getAbsolutePath() + "/users/" + user.getName());
                        startActivity(new Intent(ProfileActivity.this, AccountActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // validateUser both checks the form and copies it into user, so saveUser gets the
                // updated object; on failure a toast is shown and the activity stays open.
                if (validateUser()) {
                    dbHelper.saveUser(user);
                    finish();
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
     * Runs the checks in order and stops at the first failure, showing its toast and returning
     * false; only when all pass are the text fields copied into user. The duplicate-name check is
     * skipped when the trimmed name equals the username in default preferences, so keeping one's
     * own name is allowed. A password requires an email, and age must be 1 to 9 digits, so the
     * largest accepted value, 999999999, fits in an int.
     */
    private boolean validateUser() {
        boolean isValid = false;
        if (mNameField.getText().toString().trim().equals("")) {
            Toast.makeText(this, getString(R.string.PleaseEnterYourName), Toast.LENGTH_LONG).show();
        } else if (!PreferenceManager.getDefaultSharedPreferences(this).getString("username", "").equals(mNameField.getText().toString().trim()) && FileUtils.checkUserExist(this, mNameField.getText().toString().trim())) {
            Toast.makeText(this, getString(R.string.UserWithThisNameAlreadyExists), Toast.LENGTH_LONG).show();
        } else if (!mRepeatPasswordField.getText().toString().equals(mPasswordField.getText().toString())) {
            Toast.makeText(this, getString(R.string.PasswordsDoNotMatch), Toast.LENGTH_LONG).show();
        } else if (!mPasswordField.getText().toString().equals("") && mEmailField.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.PleaseEnterYourEmail), Toast.LENGTH_LONG).show();
        } else if (!mEmailField.getText().toString().equals("") && !Utils.isValidEmail(mEmailField.getText().toString())) {
            Toast.makeText(this, getString(R.string.CheckYourEmail), Toast.LENGTH_LONG).show();
        } else if (!mAgeField.getText().toString().matches("[0-9]{1,9}")) {
            Toast.makeText(this, getString(R.string.PleaseEnterYourAgeAndWeight), Toast.LENGTH_LONG).show();
        } else {
            user.setName(mNameField.getText().toString().trim());
            user.setPassword(mPasswordField.getText().toString());
            user.setEmail(mEmailField.getText().toString());
            user.setAge(Integer.valueOf(mAgeField.getText().toString()));
            user.setWeight(mWeightField.getText().toString());

            // Height comes from whichever field is visible: the metric field for system 1, the
            // imperial field otherwise.
            if(user.getMeasurementSystem() == 1) {
                user.setHeight(mHeightField.getText().toString());
            } else {
                user.setHeight(mHeightFeetField.getText().toString());
            }

            isValid = true;
        }

        return isValid;
    }

    /**
     * Sets the unit labels for the system already on user, then converts from the other system: a
     * switch to 0 reads the metric height field, a switch to 1 the imperial one. Utils returns
     * weight at index 0 and height at index 1. Height goes to user for configHeightControls to
     * show, while weight is written straight into its field, so user's weight changes only on
     * Save.
     */
    private void changeMeasureSystem() {
        mWeightMeasure.setText(user.getMeasurementSystem() == 1 ? getString(R.string.Kg) : getString(R.string.Lb));
        mHeightMeasure.setText(user.getMeasurementSystem() == 1 ? getString(R.string.Cm) : getString(R.string.Ft));

        // Convert weight and height
        List<String> convertedValues = new ArrayList<String>();
        switch (user.getMeasurementSystem()) {
            case 0:
                convertedValues.addAll(Utils.convertToImperial(mWeightField.getText().toString(), mHeightField.getText().toString()));
                user.setHeight(convertedValues.get(1));
                break;
            case 1:
                convertedValues.addAll(Utils.convertToMetric(mWeightField.getText().toString(), mHeightFeetField.getText().toString()));
                user.setHeight(convertedValues.get(1));
                break;
        }

        mWeightField.setText(convertedValues.get(0));
    }

    /**
     * Shows the metric field for system 1 and the imperial one otherwise, fills it from user's
     * height, and installs ImperialHeightFilter on the imperial field each time it is shown.
     */
    private void configHeightControls() {
        // Config height controls
        if (user.getMeasurementSystem() == 1) {
            mHeightField.setVisibility(View.VISIBLE);
            mHeightFeetField.setVisibility(View.GONE);
            mHeightField.setText(user.getHeight());
        } else {
            mHeightField.setVisibility(View.GONE);
            mHeightFeetField.setVisibility(View.VISIBLE);
            mHeightFeetField.setFilters(new InputFilter[]{new ImperialHeightFilter()});
            mHeightFeetField.setText(user.getHeight());
        }
    }
}
