/*
 * Posts a text message to the user's Facebook feed from an editable field, which is pre-filled
 * from the "message" intent extra when extras are present. A button click checks the Facebook
 * session shared through Constants.FACEBOOK_APP. If the session is not valid, it first runs
 * authorization, stores the returned access token in the default shared preferences, and then
 * posts. The post runs in an AsyncTask: it shows a progress dialog, sends a POST to me/feed in the
 * background, shows a success or failure toast, and closes the activity either way.
 */
package com.soldaria.yogacom.pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.util.Constants;

/**
 * 
 * Activity which make an attempt to post to facebook. Will ask permissions if needed
 * 
 */
public class FacebookPostActivity extends TrackedActivity {
	
	private Button mPostBtn;
	private EditText mMessageField;
	private String mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_post);
		
		mPostBtn = (Button) findViewById(R.id.postBtn);
		mMessageField = (EditText)findViewById(R.id.message);
		if (getIntent().getExtras() != null) {
			// With extras present but no "message" key, getString returns null and that null is
			// stored and passed to the field.
			mMessage = getIntent().getExtras().getString("message");
			mMessageField.setText(mMessage);
		}
		mPostBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The session object is static and shared, so a session authorized elsewhere in
				// the app skips authorization here.
				if (!Constants.FACEBOOK_APP.isSessionValid()) {
					Constants.FACEBOOK_APP.authorize(FacebookPostActivity.this, Constants.FB_PERMISSIONS, new Facebook.DialogListener() {
						
						// An error or cancel from authorization runs these empty callbacks, so the
						// screen stays open and nothing is posted.
						@Override
						public void onFacebookError(FacebookError e) {
							
						}
						
						@Override
						public void onError(DialogError e) {
							
						}
						
						@Override
						public void onCancel() {
							
						}
						
						@Override
						public void onComplete(Bundle values) {
							saveInSharedPreferences(FacebookPostActivity.this, "access_token", values.getString("access_token"));
							// The text is read when authorization completes, so edits made while
							// the login dialog was open are included.
							new FacebookPoster(FacebookPostActivity.this, mMessageField.getText().toString().trim()).execute();
						}
					});
				}
				else {
					new FacebookPoster(FacebookPostActivity.this, mMessageField.getText().toString().trim()).execute();
				}
			}
		});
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
	
	private class FacebookPoster extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Built as a field initializer against the outer activity, so the dialog exists before
		 * onPreExecute shows it.
		 */
		private ProgressDialog dialog = new ProgressDialog(FacebookPostActivity.this);
		private Context context;
		private String message;
		
		public FacebookPoster(Context context, String message) {
			super();
			this.context = context;
			this.message = message;
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(context.getString(R.string.Posting_));
            dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			Bundle params1 = new Bundle();
			params1.putString ("message", message);
			try {
				// The response is discarded: success means only that request returned without
				// throwing.
				Constants.FACEBOOK_APP.request("me/feed", params1, "POST");
				result = true;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
			return result;
		}
			
		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			Toast.makeText(context, result ? R.string.MessagePostSuccessful : R.string.MessagePostUnsuccessful, Toast.LENGTH_LONG).show();
			// Runs after both success and failure, so the user always returns to the previous
			// screen.
			finish();
		}
	}
	
	private void saveInSharedPreferences(Context c, String key, String value){
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(key, value);
		// commit writes synchronously and its boolean result is ignored.
		editor.commit();
	}
}
