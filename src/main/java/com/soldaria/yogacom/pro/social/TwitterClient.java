/*
 * Lets the user sign in to Twitter through OAuth in a web view dialog and then post a status from
 * an editor screen. The static sendTwit entry point puts the message into a static field. If a
 * token pair is stored in default shared preferences, it starts this activity right away.
 * Otherwise a helper instance shows a progress dialog and a WebView dialog, DataLoader fetches a
 * request token and loads the authorize page, and CustomWebViewClient catches the callback, stores
 * the access token and starts the activity. The activity shows the message with a
 * remaining-character countdown, and TwitSender posts it. Client, dialogs, token pair and message
 * live in static fields, so the helper instance and the started activity see the same values.
 */
package com.soldaria.yogacom.pro.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.util.Utils;

import java.net.HttpURLConnection;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterClient extends Activity {
	
	private static final String LOG_TAG = "TwitterClient";
	
	private static final String TEMPLATE = "@%s %s";
	
	/**
	 * Character limit used by both the countdown and the length check in TwitSender.
	 */
	private static final int MAX_TWIT_LEN = 140;
	
	/**
	 * Shared client created lazily by getTwitterInstance; DataLoader sets it to null after a
	 * failure and logout replaces it, so the next call starts from a fresh configuration.
	 */
	private static Twitter mTwitter;
	
	private static Dialog mDialog;
	private static String mToken;
	private static String mTokenSecret;
	private static ProgressDialog mProgress;
	/**
	 * Message text prepared by sendTwit and copied into the editor in onCreate.
	 */
	private static String mTwit;
	private Activity act;
	
	/**
	 * Decides whether a finished login opens the editor; showTwitPreferences turns it off, and it
	 * is cleared once the editor has been started.
	 */
	private boolean mStartSendTask = true;
	
	private TwitterException mException;
	
	private Handler mHandler;		
	
	private EditText mTwitEditor;
	private TextView mCoundown;

	/**
	 * Builds the client on first use or after it was set to null, then reuses it; twitter4j keeps
	 * the request token inside this instance, so the request-token and access-token steps must
	 * both run on it.
	 */
	public static Twitter getTwitterInstance() {
		if (mTwitter == null) {
			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			confbuilder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
					.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
			Configuration conf = confbuilder.build();
			mTwitter = new TwitterFactory(conf).getInstance();
		}
		return mTwitter;
	}

	/**
	 * True only when both token and secret are non-empty; a missing key reads as null and counts
	 * as empty.
	 */
	public static boolean isLoggedIn(Context ctx) {
		
		if (!TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(
				ctx).getString(
				ctx.getString(R.string.id_token), null))
				&& !TextUtils.isEmpty(PreferenceManager
						.getDefaultSharedPreferences(ctx).getString(
								ctx.getString(R.string.id_tokenSecret), null))) {
			return true;
		} else {
			return false;
		}		
	}

    /**
     * Removes the stored access token and replaces the Twitter instance
     * with one that carries no OAuth access token.
     *			
     * @param activity - this is activity object
     */
	public static void logout(Activity activity) {
		// When no token pair is stored nothing changes, including the current client.
		if (isLoggedIn(activity)) {
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			editor.remove(activity.getString(R.string.id_token));
			editor.remove(activity.getString(R.string.id_tokenSecret));
			editor.commit();
			
			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			confbuilder
					.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
					.setOAuthConsumerSecret(
							"YOUR_TWITTER_CONSUMER_SECRET");
			Configuration conf = confbuilder.build();
			// The new client has no access token, so the next login starts from a fresh request
			// token.
			mTwitter = new TwitterFactory(conf).getInstance();
		}
	}
	
    /**
     * Opens the tweet editor with an empty message addressed to msgPrefix.
     *			
     * @param activity - this is activity object
     * @param msgPrefix - this is msgPrefix
     */
	public static void sendTwit(Activity activity, String msgPrefix) {
		sendTwit(activity, msgPrefix, "");
	}

	/**
	 * Opens the tweet editor if a token is stored, otherwise shows
	 * the login web view first.
	 *
	 * @param activity - this is activity object
	 * @param msgPrefix - this is msgPrefix
	 * @param msg - message to send
	 */
	public static void sendTwit(Activity activity, String msgPrefix, String msg) {
		// Example: prefix "bob" and msg "hi" give "@bob hi"; the two-argument overload passes "",
		// giving "@bob " with a trailing space; an empty or null prefix leaves msg unchanged.
		if (TextUtils.isEmpty(msgPrefix)) {
			mTwit = msg;
		} else {
			mTwit = String.format(TEMPLATE, msgPrefix, msg);
		}
		
		// Tokens are kept in static fields because TwitSender builds its access token from them.
		mToken = PreferenceManager.getDefaultSharedPreferences(activity).getString(
				activity.getString(R.string.id_token), null);
		mTokenSecret = PreferenceManager.getDefaultSharedPreferences(activity).getString(
				activity.getString(R.string.id_tokenSecret), null);
		if (!TextUtils.isEmpty(mToken) && !TextUtils.isEmpty(mTokenSecret)) {
							activity.startActivity(new Intent(activity, TwitterClient.class));						
		} else {
			try {
				// This instance is not started as an activity; it only owns the login dialog and
				// the web client, whose callbacks use its mStartSendTask and mHandler.
				final TwitterClient tc = new TwitterClient();
				
				mProgress = new ProgressDialog(activity);
				mProgress.setMessage(activity.getString(R.string.LOADING_));
				mProgress.show();
				
				tc.createDialog(activity);
				tc.new DataLoader(activity).execute();
			} catch (Throwable e) {
				e.printStackTrace();
				Toast.makeText(activity, R.string.MessagePostUnsuccessful, Toast.LENGTH_LONG).show();			
			}			
		}		
	}

    /**
     * Shows the login web view without opening the tweet editor afterwards.
     *
     * @param activity - this is activity object
     */
	public static void showTwitPreferences(Activity activity) {		
		final TwitterClient tc = new TwitterClient();
		// With the flag off, a finished login only closes the dialog and does not open the editor.
		tc.setStartSendTask(false);        

		mProgress = new ProgressDialog(activity);
		mProgress.setMessage(activity.getString(R.string.LOADING_));
		mProgress.show();
		
		tc.createDialog(activity);		
		// Clears any access token on the shared client so the request-token step below starts
		// without one.
		getTwitterInstance().setOAuthAccessToken(null);
		tc.new DataLoader(activity).execute();
	}
	
	/**
	 * The dialog is kept in a static field so the started activity can close it, and it stays
	 * hidden until the first page finishes loading; the WebView gets R.id.webview so DataLoader
	 * can find it.
	 */
	private void createDialog(Activity activity) {
		mDialog = new Dialog(activity);        
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView browser = new WebView(activity);
        browser.setId(R.id.webview);
        browser.setWebViewClient(new CustomWebViewClient());
        mDialog.setContentView(browser);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitview);
		// Closes a login dialog still open from the login flow and drops the reference.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		
		mTwitEditor = ((EditText)findViewById(R.id.twitEditor));
		mTwitEditor.setText(mTwit);
		mCoundown = (TextView) findViewById(R.id.countdown);

		mTwitEditor.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				updateCountdown();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mTwitEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					new TwitSender().execute();
				}
				// Returning false leaves the key event to the editor's default handling.
				return false;
			}
		});
		
		findViewById(R.id.sendBtn).setOnClickListener(sendListener);
	}
	
	private View.OnClickListener sendListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			new TwitSender().execute();			
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mTwitEditor.requestFocus();
		// Refreshes the count so it reflects the text set in onCreate.
		updateCountdown();
		
		Utils.showVirtualKeyboard(this);
	}

	protected void setStartSendTask(boolean b) {
		this.mStartSendTask = b;
		
	}

	/**
	 * Example: 150 characters give -10 shown in red, and an empty editor gives 140; TwitSender
	 * refuses to post in both cases.
	 */
	private void updateCountdown() {
		int left = MAX_TWIT_LEN - mTwitEditor.getText().length();
		mCoundown.setText(String.valueOf(left));
		mCoundown.setTextColor( (left < 0) ? Color.RED : Color.DKGRAY );
	}
	
	
	private class CustomWebViewClient extends WebViewClient {

		/**
		 * Last URL handled; a repeated onPageStarted for the same URL is skipped, so the callback
		 * is processed once.
		 */
		private String mPrevUrl = "";
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only the first finished page finds the progress dialog showing; it swaps it for the
			// login dialog, and later pages do nothing here.
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
				if (mDialog != null) {
					mDialog.show();
				}
			}
		}
		
		@Override
		public void onPageStarted(WebView view, final String url,
				Bitmap favicon) {
			
			if (mPrevUrl.equals(url)) {
				Log.d("TwitterClient", "Url ["+url+"] doubled. Skipped.");
			} else {
				super.onPageStarted(view, url, favicon);
				mPrevUrl  = url;					
				Log.d("TwitterClient", url);	
				
				// the OAuth callback: fetch and store the access token off the UI thread
				if (url.startsWith("yoga://oauth")) {
					final Context context = view.getContext();
					// Created on the thread running this callback, the UI thread, so the posted
					// runnable below runs there.
					mHandler = new Handler();
					
					final Runnable r = new Runnable() {
						@Override
						public void run() {
							try {
								// The verifier from the callback query is exchanged on the shared
								// client that issued the request token.
								AccessToken accessToken = getTwitterInstance().getOAuthAccessToken(Uri.parse(url).getQueryParameter("oauth_verifier"));
								
								mToken = accessToken.getToken();
								mTokenSecret = accessToken.getTokenSecret();
																				
								saveInSharedPreferences(context, context.getString(R.string.id_token), mToken);
								saveInSharedPreferences(context, context.getString(R.string.id_tokenSecret), mTokenSecret);
							} catch (Throwable e) {
								e.printStackTrace();
								// Nothing is written to preferences on failure, so isLoggedIn
								// stays false and the editor is not opened.
								mToken = null;
								mTokenSecret = null;							
							}
							// Back on the UI thread: with the flag off only the dialog closes;
							// otherwise a failed exchange shows a toast and a successful one opens
							// the editor once.
							mHandler.post(new Runnable() {							
								@Override
								public void run() {
									mDialog.dismiss();
									if (mStartSendTask && mToken == null) {
										Toast.makeText(context, R.string.MessagePostUnsuccessful, Toast.LENGTH_LONG).show();
									} else if (mStartSendTask) {
										context.startActivity(new Intent(context, TwitterClient.class));
										mStartSendTask = false;
									}								
								}
							});
						}
					};
					new Thread(r).start();
				}
			}
		}
	}
	
	
	/**
	 * Fetches a request token in the background and loads its authorization URL into the dialog's
	 * WebView.
	 */
	private class DataLoader extends AsyncTask<Void, Void, Void> {
		
		Activity mActivity;
		/**
		 * Attempts left; each failure decrements and retries while the value stays at zero or
		 * above, so 3 gives up to four tries, ending at -1.
		 */
		int mCanRepeat = 3;
		
		DataLoader(Activity activity) {
			mActivity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The callback URL given here is where the authorize page redirects, which
				// onPageStarted looks for.
				RequestToken requestToken = getTwitterInstance().getOAuthRequestToken("yoga://oauth");									
				final String url = requestToken.getAuthorizationURL();
				final WebView browser = (WebView)mDialog.findViewById(R.id.webview);		
				// force_login asks the authorize page to show the login form even when a session
				// already exists. The WebView takes calls on the UI thread only.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						browser.loadUrl(url+"&force_login=true");
					}
				});
			} catch (Throwable e) {
				// Dropping the client makes the retry build a new one through getTwitterInstance.
				mTwitter = null;
				e.printStackTrace();
				mCanRepeat--;
				
				// retry until the attempts are used up
				if (mCanRepeat >= 0) {
					doInBackground(params);
				}
			}			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Only reached with -1 when every attempt failed; on success onPageFinished closes the
			// progress dialog instead.
			if (mCanRepeat < 0) {
				mProgress.dismiss();
				Toast.makeText(mActivity, R.string.TheInternetConnectionAppearsToBeOffline, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * commit writes synchronously; it is called from the background thread of the OAuth callback.
	 */
	private void saveInSharedPreferences(Context ctx, String id, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putString(id, value);
		editor.commit();
	}	
	
	
	private class TwitSender extends AsyncTask<Void, Void, Integer> {
		
		ProgressDialog dialog;
		/**
		 * Set to false when validation fails; doInBackground then skips posting, and onPostExecute
		 * shows nothing because no progress dialog was created.
		 */
		boolean needSend = true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			int left = MAX_TWIT_LEN - mTwitEditor.getText().length();
			// A value of 140 means the editor is empty; a negative value means the text is too
			// long.
			if (left < 0 || left == MAX_TWIT_LEN) {
				AlertDialog.Builder builder = new AlertDialog.Builder(TwitterClient.this);				
				builder.setTitle((left == MAX_TWIT_LEN) ? R.string.MessageIsEmpty : R.string.MessageIsTooLong);
				builder.setMessage((left == MAX_TWIT_LEN) ? R.string.YouMustEnterAMessageInOrderToPost : R.string.TwitterPostCanBeOnly140CharactersInLength);
				builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {					
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
				needSend = false;
				
			} else {
				dialog = ProgressDialog.show(TwitterClient.this, "", getString(R.string.Sending__), true);				
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int retCode = HttpURLConnection.HTTP_OK;
			if (needSend) {
				// A separate client is built for each send from the stored token pair, apart from
				// the shared login client.
				AccessToken at = new AccessToken(mToken, mTokenSecret);
                Twitter twitter = new TwitterFactory().getInstance();
				twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
                twitter.setOAuthAccessToken(at);
				// try post
				int repeat = 3;
				while (repeat > 0) {
					try {
						twitter.updateStatus(mTwitEditor.getText().toString());
						return HttpURLConnection.HTTP_OK;
					} catch (TwitterException e) {
						repeat--;
						mException = e;
						// Keeps the status of the last failure; twitter4j reports -1 when there
						// was no HTTP response.
						retCode = e.getStatusCode();
					}
				}						
			} 
			return retCode;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);			
			// A null dialog means validation failed and an alert was already shown.
			if (dialog != null) {
				dialog.dismiss();
				if (result.intValue() == HttpURLConnection.HTTP_OK) {
					Toast.makeText(TwitterClient.this, R.string.MessagePostSuccessful, Toast.LENGTH_LONG).show();
					finish();
				} else if (result.intValue() == -1 || result.intValue() == HttpURLConnection.HTTP_FORBIDDEN) {
    				Toast.makeText(TwitterClient.this, R.string.MessagePostUnsuccessful_Reason__, Toast.LENGTH_LONG).show();
    			} else {
    				Toast.makeText(TwitterClient.this, R.string.MessagePostUnsuccessful, Toast.LENGTH_LONG).show();    				
				}
			}
		}
	}
	
}
