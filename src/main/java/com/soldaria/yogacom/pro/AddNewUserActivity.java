/*
 * Collects a new profile's name, password, confirmation and e-mail, and creates the profile once
 * they pass validation. The Next button runs validateInput, which fills the shared User only on
 * success; DBCopier then copies the bundled SQLite assets into per-user database files in the
 * background. Its onPostExecute stores the name as the current "username", gets DBHelper, creates
 * the profile directory, saves the user and sends the welcome e-mail. VerifyPurchasesTask starts
 * when the mailer reports back, or at once if no e-mail was given. The mail listener is attached
 * only between onResume and onPause.
 */
package com.soldaria.yogacom.pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.beans.User;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.purchase.VerifyPurchasesTask;
import com.soldaria.yogacom.pro.util.DetachableResultReceiver;
import com.soldaria.yogacom.pro.util.DetachableResultReceiver.Receiver;
import com.soldaria.yogacom.pro.util.FileUtils;
import com.soldaria.yogacom.pro.util.MailerService;
import com.soldaria.yogacom.pro.util.PasswordMailerService;
import com.soldaria.yogacom.pro.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AddNewUserActivity extends TrackedActivity {
    private static final String TAG = AddNewUserActivity.class.getSimpleName();
    private EditText mName;
    private EditText mPass;
    private EditText mConfPass;
    private EditText mEmail;

    private Button mNextBtn;
    /**
     * One User filled by validateInput and then read by DBCopier, saveUserCredentials and
     * sendEmail; a failed validation leaves its fields as they were.
     */
    private User user;
    /**
     * Obtained in DBCopier.onPostExecute after the username preference is committed, and used by
     * saveUserCredentials.
     */
    private DBHelper dbHelper;
    
    private DetachableResultReceiver mEmaiStatusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_new_user);
        mEmaiStatusReceiver = new DetachableResultReceiver(new Handler());
        
        mName = (EditText) findViewById(R.id.userName);
        mPass = (EditText) findViewById(R.id.userPassword);
        mConfPass = (EditText) findViewById(R.id.userConfirmedPassword);
        mEmail = (EditText) findViewById(R.id.userEmail);
        mNextBtn = (Button) findViewById(R.id.nextBtn);
        
        mNextBtn.setOnClickListener(nextClickListener);
        user = new User();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession( this );
    }


    OnClickListener nextClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only valid input starts the copy; otherwise a toast names the problem and the form
            // stays as it is.
            boolean isValid = validateInput(user);
            if (isValid) {
                new DBCopier(AddNewUserActivity.this).execute();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        mEmaiStatusReceiver.setReceiver(mEmailResultReceiver);
    }

    @Override
    protected void onPause() {
        mEmaiStatusReceiver.setReceiver(null);
        super.onPause();
    }

    /**
     * Runs the checks in order and reports only the first failure: empty name, existing profile
     * name, passwords differ, password without e-mail, malformed e-mail. A password is optional,
     * but one that is set needs an e-mail; an e-mail alone is allowed. For example, name Anna,
     * both passwords abc and an empty e-mail stop at the fourth check. On success the user gets
     * the entered values, with weight and height set to "0".
     */
    private boolean validateInput(User user) {
        boolean isValid = false;
        if (mName.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.PleaseEnterYourName),
                            Toast.LENGTH_LONG).show();
        } else if (FileUtils.checkUserExist(this, mName.getText().toString())) {
            Toast.makeText(this,
                            getString(R.string.UserWithThisNameAlreadyExists),
                            Toast.LENGTH_LONG).show();
        } else if (!mConfPass.getText().toString().equals(
                        mPass.getText().toString())) {
            Toast.makeText(this,
                            getString(R.string.PasswordsDoNotMatch),
                            Toast.LENGTH_LONG).show();
        } else if (!mPass.getText().toString().equals("")&& mEmail.getText().toString().equals("")) {
            Toast.makeText(this,
                getString(R.string.PleaseEnterYourEmail),
                Toast.LENGTH_LONG).show();
        } else if (!mEmail.getText().toString().equals("")
                        && !Utils.isValidEmail(mEmail.getText().toString())
                       ) {
            Toast.makeText(this, getString(R.string.CheckYourEmail),
                            Toast.LENGTH_LONG).show();
        } else {
            isValid = true;
            user.setName(mName.getText().toString());
            user.setPassword(mPass.getText().toString());
            user.setConfirmedPassword(mConfPass.getText().toString());
            user.setEmail(mEmail.getText().toString());
            user.setWeight("0");
            user.setHeight("0");
        }
        return isValid;
    }

    /**
     * A directory named after the profile under files/users is what AccountActivity lists as the
     * profile; the user record goes through DBHelper, so dbHelper must already be set.
     */
    private void saveUserCredentials() {
        String path = getFilesDir().getAbsolutePath() + "/users/"
                        + user.getName();

        FileUtils.createDirectory(path);
        dbHelper.saveUser(user);

    }

    private void sendEmail() {
        // With an e-mail, the purchase check waits for the mailer's result in
        // mEmailResultReceiver.
        if (user.getEmail() != null&& !user.getEmail().equals("")) {
            Intent emailIntent = new Intent(this,PasswordMailerService.class);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, user.getEmail());
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,this.getString(R.string.WelcomeToAllInYoga));
            emailIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.Dear_S_YouveJustSetUpAProfileForAllInYogaApp_, user.getName(),user.getName(),user.getPassword()));
            emailIntent.putExtra("ResultReceiver",
                            mEmaiStatusReceiver);
            startService(emailIntent);

        } else {
            // Without an e-mail nothing is mailed, so the purchase check starts immediately.
            new VerifyPurchasesTask(this).execute();
        }
    }

    DetachableResultReceiver.Receiver mEmailResultReceiver = new Receiver() {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case MailerService.RESULT_SENT:
                    showToast(R.string.PasswordSentToYourEmailAddress);
                    break;
                case MailerService.RESULT_FAILED:
                    showToast(R.string.ErrorSendingPassword_PleaseCheckYourInternetConnection);
                    break;
            }
            // Runs for every result code, so a failed send still continues to the purchase check.
            new VerifyPurchasesTask(AddNewUserActivity.this).execute();
        }
    };

    // Copies the bundled databases from assets into per-user database files
    private class DBCopier extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private ProgressDialog dialog;

        public DBCopier(Context context) {
            super();
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate progress dialog shown on the main thread before copying; onPostExecute
            // dismisses it.
            dialog = ProgressDialog.show(mContext, "",
                    mContext.getString(R.string.LOADING_), true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            byte[] buffer;
            int length;
            try {
               
                // Opening each file once creates the databases directory and an empty file, so
                // getDatabasePath below points at an existing location before FileOutputStream
                // overwrites it. File names are the profile name followed by the asset name, e.g.
                // Anna gives AnnaAsanasBase-ru.sqlite.
                SQLiteDatabase db = mContext.openOrCreateDatabase(user.getName() +String.format("AsanasBase-%s.sqlite", "ru"),
                        SQLiteDatabase.CREATE_IF_NECESSARY,
                        null);
                db.close();
                db = mContext.openOrCreateDatabase(user.getName() + String.format("AsanasBase-%s.sqlite", "en"),
                        SQLiteDatabase.CREATE_IF_NECESSARY,
                        null);
                db.close();
                db = mContext.openOrCreateDatabase(user.getName() + String.format("AsanasBase-%s.sqlite", "de"),
                        SQLiteDatabase.CREATE_IF_NECESSARY,
                        null);
                db.close();
                db = mContext.openOrCreateDatabase(user.getName() +"QRPrograms.sqlite",
                        SQLiteDatabase.CREATE_IF_NECESSARY,
                        null);
                db.close();

                File f = mContext.getDatabasePath(user.getName() + String.format("AsanasBase-%s.sqlite", "ru"));
                InputStream fis = mContext.getAssets().open(String.format("AsanasBase-%s.sqlite", "ru"));
                OutputStream output = new FileOutputStream(f.getAbsolutePath());

                // Copies in 1024-byte chunks until read returns no more data; a 2500-byte asset is
                // written as 1024, 1024 and 452 bytes.
                buffer = new byte[1024];
                while ((length = fis.read(buffer)) > 0)
                    output.write(buffer, 0, length);
                output.flush();
                output.close();
                fis.close();

                f = mContext.getDatabasePath(user.getName() + "QRPrograms.sqlite");

                fis = mContext.getAssets().open("QRPrograms.sqlite");
                output = new FileOutputStream(f.getAbsolutePath());
                buffer = new byte[1024];
                while ((length = fis.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                output.flush();
                output.close();
                fis.close();

                // Options.sqlite gets no openOrCreateDatabase call; it relies on the databases
                // directory created by the files opened above.
                f = mContext.getDatabasePath(user.getName() +"Options.sqlite");
                fis = mContext.getAssets().open("Options.sqlite");
                output = new FileOutputStream(f.getAbsolutePath());
                buffer = new byte[1024];
                while ((length = fis.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                output.flush();
                output.close();
                fis.close();


                f = mContext.getDatabasePath(user.getName() + String.format("AsanasBase-%s.sqlite", "en"));
                fis = mContext.getAssets().open(String.format("AsanasBase-%s.sqlite", "en"));
                output = new FileOutputStream(f.getAbsolutePath());
                buffer = new byte[1024];
                while ((length = fis.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }

                output.flush();
                output.close();
                fis.close();

                f = mContext.getDatabasePath(user.getName() + String.format("AsanasBase-%s.sqlite", "de"));
                fis = mContext.getAssets().open(String.format("AsanasBase-%s.sqlite", "de"));
                output = new FileOutputStream(f.getAbsolutePath());
                buffer = new byte[1024];
                while ((length = fis.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                output.flush();
                output.close();
                fis.close();

            } catch (Throwable e) {
                e.printStackTrace();
                Log.e(TAG, "Exception while copying databases");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after the copy. The username is committed before
            // DBHelper.getInstance, and saveUserCredentials uses dbHelper, so these steps keep
            // this order.
            SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(AddNewUserActivity.this)
                            .edit();
            editor.putString("username", user.getName());
            editor.commit();
            dbHelper = DBHelper.getInstance(getApplicationContext());

            saveUserCredentials();
            sendEmail();
            // The progress dialog is closed last, after the mail service or the purchase check has
            // been started.
            dialog.dismiss();
        }
    }

    /**
     * Short toast centred on the screen.
     */
    private void showToast(int resId) {
        Toast toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
