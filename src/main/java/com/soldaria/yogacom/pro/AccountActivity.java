/*
 * Lists the profiles stored as subdirectories of the app's private users folder and lets the
 * person pick one, add one, or have a forgotten password mailed. Each onResume rebuilds the list
 * from the file system, so a profile created in AddNewUserActivity shows up on return. Picking a
 * row writes its name to the "username" preference, fetches DBHelper again, reads the User and,
 * after an optional password prompt, starts VerifyPurchasesTask. The mailer result listener is
 * attached to mEmaiStatusReceiver only between onResume and onPause.
 */
package com.soldaria.yogacom.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.tapjoy.TapjoyConnect;
import com.soldaria.yogacom.pro.beans.User;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.purchase.VerifyPurchasesTask;
import com.soldaria.yogacom.pro.ui.YogaDialog;
import com.soldaria.yogacom.pro.ui.YogaDialog.YogaDialogListener;
import com.soldaria.yogacom.pro.util.DetachableResultReceiver;
import com.soldaria.yogacom.pro.util.DetachableResultReceiver.Receiver;
import com.soldaria.yogacom.pro.util.FileUtils;
import com.soldaria.yogacom.pro.util.MailerService;
import com.soldaria.yogacom.pro.util.PasswordMailerService;
import com.soldaria.yogacom.pro.util.SponsormobHelperAdv;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AccountActivity extends TrackedActivity {
    private static final String TAG = AccountActivity.class.getSimpleName();
    /**
     * Screen density read in onCreate, used to turn the dp sizes of generated rows into pixels; at
     * density 2.0 the 30 dp padding becomes 60 px.
     */
    private float mDensity;
    /**
     * Assigned in onResume when a username is already stored, and again on every row click.
     */
    private DBHelper dbHelper;

    private LinearLayout mAddNewUserBtn;
    private TextView mTop;
    private LinearLayout mUsersContainer;
    /**
     * The generated row views, kept so onResume can remove exactly these and leave the layout's
     * own views in place.
     */
    private List<View> userViews;
    /**
     * Profile names, one per subdirectory of the users folder, in the order File.list returns
     * them.
     */
    private List<String> users = new ArrayList<String>();

    /**
     * Sent to the mailer service with the password e-mail; its listener is set in onResume and
     * cleared in onPause.
     */
    private DetachableResultReceiver mEmaiStatusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);
        // The first start takes the device language where the app has it, and English otherwise
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty value marks the first start; codes.get(0) is whatever the first entry of the
        // language_codes array is.
        if (prefs.getString("lang", "").equals("")) {
            List<String> codes = Arrays.asList(getResources().getStringArray(R.array.language_codes));
            String lang = Locale.getDefault().getLanguage();
            // commit writes synchronously, so the chosen language is stored before the rest of
            // onCreate runs.
            prefs.edit().putString("lang", codes.contains(lang) ? lang : codes.get(0)).commit();
        }
        TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
        // Runs the download report off the main thread; the task holds this activity as a Context
        // and casts it back to Activity.
        new ReportSender(this).execute();

        // The Handler is created in onCreate, so it binds to the main thread's looper.
        mEmaiStatusReceiver = new DetachableResultReceiver(new Handler());
        mTop = (TextView) findViewById(R.id.top);
        mAddNewUserBtn = (LinearLayout) findViewById(R.id.addNewUserBtn);
        mUsersContainer = (LinearLayout) findViewById(R.id.usersContainer);
        userViews = new ArrayList<View>();

        Typeface font = Typeface.createFromAsset(getAssets(), "JustTheWayYouAre.ttf");
        mTop.setTypeface(font);
        mAddNewUserBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AccountActivity.this.startActivity(new Intent(AccountActivity.this,AddNewUserActivity.class));

            }
        });
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Set before any row exists, since rows are built only from onResume.
        mDensity = metrics.density;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattaches the listener that onPause cleared.
        mEmaiStatusReceiver.setReceiver(mEmailResultReceiver);
        // Clearing both the names and the rows added last time keeps each resume from duplicating
        // every profile row.
        users.clear();
        for (View view : userViews) {
            mUsersContainer.removeView(view);
        }
        loadUserProfiles();
        // A non-empty username marks a profile chosen earlier; only then is the helper obtained,
        // and it is closed straight away.
        boolean isExist = !PreferenceManager.getDefaultSharedPreferences(this).getString("username", "").equals("");
        if (isExist) {
            dbHelper = DBHelper.getInstance(this);
            dbHelper.close();
        } 
    }

    @Override
    protected void onPause() {
        // Clearing the listener keeps mailer results from reaching this activity while it is
        // paused.
        mEmaiStatusReceiver.setReceiver(null);
        super.onPause();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session spans onStart to onStop.
        FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession( this );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Builds one row per subdirectory name of files/users. The add button takes the top-segment
     * background when rows follow it and the standalone one when there are none, so button and
     * rows read as one group; with three profiles, rows 0 and 1 get the middle background and row
     * 2 the bottom one.
     */
    private void loadUserProfiles() {
        String path = getFilesDir().getAbsolutePath() + "/users";
        if (FileUtils.cheackFileExist(path)) {
            File file = new File(path);
            users.addAll(Arrays.asList(file.list()));
        }

        mAddNewUserBtn.setBackgroundResource((users.size()>=1)?R.drawable.choose_user_top_bg:R.drawable.choose_user_bg);
        int size = users.size();
        for (int i = 0; i  < size; i++) {
            View view = createUserItem(users.get(i),i == size -1);
            mUsersContainer.addView(view);
            userViews.add(view);
        }
    }

    /**
     * Creates one clickable profile row; isLast picks the bottom background so only the final row
     * closes the group. Sizes are dp scaled by mDensity: at 1.5 the row is 75 px tall, with 45 px
     * side padding and 30 px side margins.
     */
    private View createUserItem(final String userName, boolean isLast) {
        TextView tvUserName = new TextView(this);
        tvUserName.setBackgroundResource((isLast)?R.drawable.choose_user_bottom_bg:R.drawable.choose_user_middle_bg);
        if (userName != null)
            tvUserName.setText(userName);
        tvUserName.setTextSize(15);
        tvUserName.setPadding((int)(30 * mDensity), 0, (int)(30 * mDensity), 0);
        tvUserName.setGravity(Gravity.CENTER_VERTICAL);
        tvUserName.setTextColor(getResources().getColor(R.color.DarkPinkTextColor));
        tvUserName.setSingleLine();
        tvUserName.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams params = new LayoutParams(
                        LayoutParams.FILL_PARENT,
                        (int)(50*mDensity));
        params.setMargins((int)(20 * mDensity), 0, (int)(20 * mDensity), 0);
        tvUserName.setLayoutParams(params);
        tvUserName.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The chosen name is committed first; the helper is then closed and fetched again,
                // and getUser reads the profile from that fresh instance.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AccountActivity.this).edit();
                editor.putString("username", userName);
                editor.commit();

                dbHelper.close();
                dbHelper = DBHelper.getInstance(AccountActivity.this);
                final User user = dbHelper.getUser();
                // Profiles with an e-mail are password protected
                if ((user.getEmail() != null) && !user.getEmail().equals("")) {
                    final YogaDialog dialog = new YogaDialog(AccountActivity.this);
                    dialog.setDialogTitle(getString(R.string.EnterPassword));
                    dialog.setDialogListener(new YogaDialogListener() {

                        @Override
                        public void onOkClick(String input) {
                            // The typed text must equal the stored password exactly; a match
                            // dismisses the prompt and starts the purchase check.
                            if (user.getPassword().equals(input)) {
                                dialog.dismiss();
                                new VerifyPurchasesTask(AccountActivity.this).execute();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
                                builder.setMessage(getString(R.string.IncorrectPassword));
                                builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                    int which) {
                                        // The alert's OK closes the helper and dismisses the
                                        // password prompt, returning the person to the list.
                                        dbHelper.close();
                                        dialog.dismiss();
                                    }
                                });
                                Dialog dialog1 = builder.create();
                                dialog1.show();
                            }

                        }

                        @Override
                        public void onCancelClick() {
                            // Cancel mails the password to the profile's address instead of
                            // opening the profile.
                            sendEmail(user);

                        }
                    });
                    dialog.show();
                } else {
                    // A profile without an e-mail opens without a prompt.
                    new VerifyPurchasesTask(AccountActivity.this).execute();
                }
            }
        });
        return tvUserName;
    }
    
    /**
     * Background task that sends a single download report and returns nothing.
     */
    private class ReportSender extends AsyncTask<Void, Void, Void>{
        Context mContext;
        
        ReportSender(Context context){
            mContext = context;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            SponsormobHelperAdv.reportDownload((Activity)mContext, "YOUR_SPONSORMOB_APP_ID");
            return null;
        }
        
    }
    
    /**
     * Starts PasswordMailerService with a message that carries the name and password, addressed to
     * the profile's e-mail; the outcome comes back through mEmaiStatusReceiver. Nothing is sent
     * when the e-mail is null or empty.
     */
    private void sendEmail(User user) {
        if ((user.getEmail() != null) && !user.getEmail().equals("")) {
          
            Intent emailIntent = new Intent(this,PasswordMailerService.class);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, user.getEmail());
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,this.getString(R.string.WelcomeToAllInYoga));
            emailIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.Dear_S_YouveJustSetUpAProfileForAllInYogaApp_, user.getName(),user.getName(),user.getPassword()));
            emailIntent.putExtra("ResultReceiver", mEmaiStatusReceiver);
            startService(emailIntent);
        }
    }

    /**
     * Maps the mailer's result code to a toast and ignores other codes; unlike the one in
     * AddNewUserActivity, it does not go on to the purchase check.
     */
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

        }
    };

    /**
     * Short toast centred on the screen.
     */
    private void showToast(int resId) {
        Toast toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
