/*
 * Lets the user send a support question made of a subject and a description. The send button's
 * listener checks both fields, builds a Ticket holding one own comment with the description, and
 * starts DataLoader. DataLoader shows a progress dialog, posts an XML ticket with basic
 * authentication on a background thread, and handles the reply on the UI thread. A created reply
 * gives the ticket an identifier taken from the Location header, stores it through DBHelper and
 * opens LiveSupportActivity; any other reply, or a failed request, shows an alert. mSubject,
 * mDescription and mTicket are set on click, before the task starts, and the task reads them
 * later.
 */
package com.soldaria.yogacom.pro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.beans.Ticket;
import com.soldaria.yogacom.pro.beans.TicketComment;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParserException;

public class NewQuestionActivity extends TrackedActivity {

	private final static String TAG = NewQuestionActivity.class.getSimpleName();

	private Button mSendBtn;
	private EditText mSubjectField;
	private EditText mDescriptionField;

	/**
	 * Trimmed field values captured on click; doInBackground reads them afterwards, so they must
	 * be assigned before DataLoader is executed.
	 */
	private String mSubject;
	private String mDescription;

	/**
	 * Built on click and completed in onPostExecute with the server identifier before it is saved.
	 */
	private Ticket mTicket;

	private TicketComment mTicketComment;

	private DBHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_question);
		mSendBtn = (Button) findViewById(R.id.sendBtn);
		mSubjectField = (EditText) findViewById(R.id.subjectField);
		mDescriptionField = (EditText) findViewById(R.id.descriptionField);

		dbHelper = DBHelper.getInstance(this);

		mSendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSubject = mSubjectField.getText().toString().trim();
				// The subject is checked first, so with both fields empty only the subject prompt
				// appears; text made only of spaces counts as empty after trim.
				if (!mSubject.equals("")) {
					mDescription = mDescriptionField.getText().toString()
							.trim();
					if (!mDescription.equals("")) {

						mTicket = new Ticket();
						mTicket.setSubject(mSubject);
						mTicket.setStatus(Ticket.TicketStatus.VMZendeskTicketStatusNew
								.getStatus());
						List<TicketComment> comments = new ArrayList<TicketComment>();

						mTicketComment = new TicketComment();
						mTicketComment.setText(mDescription);
						// Marks the comment as the user's own and links it back to its ticket, so
						// the saved ticket carries the question as its opening comment.
						mTicketComment.setMy(true);
						mTicketComment.setTicket(mTicket);
						comments.add(mTicketComment);
						mTicket.setComments(comments);

						// A new task object is created per send, since an AsyncTask instance can
						// be executed only once.
						new DataLoader().execute();
					} else {
						// open builder
						AlertDialog.Builder builder = new AlertDialog.Builder(
								NewQuestionActivity.this);
						builder.setMessage(
								getString(R.string.PleaseEnterQuestion))
								.setPositiveButton(R.string.Ok,
										new DialogInterface.OnClickListener() {

											// The Ok button only closes the alert, leaving the
											// typed text in place for editing.
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
											}
										});
						builder.create().show();
					}

				} else {// open builder
					AlertDialog.Builder builder = new AlertDialog.Builder(
							NewQuestionActivity.this);
					builder.setMessage(getString(R.string.PleaseEnterSubject))
							.setPositiveButton(R.string.Ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					builder.create().show();
				}
			}
		});
	}

	private class DataLoader extends AsyncTask<Void, Void, HttpResponse> {

		/**
		 * Created with the task so onPreExecute can show it and every branch of onPostExecute can
		 * dismiss it.
		 */
		ProgressDialog dialog = new ProgressDialog(NewQuestionActivity.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.LOADING_));
			dialog.show();
		}

		@Override
		protected void onPostExecute(HttpResponse response) {
			// request failed before any response arrived
			if (response == null) {
				dialog.dismiss();
				new AlertDialog.Builder(NewQuestionActivity.this)
						.setMessage(R.string.TheDataCannotBeLoaded_PleaseCheckYourInternetConnection)
						.setPositiveButton(R.string.Ok, null).show();
				return;
			}
			// Only HTTP 201 Created counts as success; a 200 or any other code goes to the
			// error-message path.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
				// get ticket identifier
				String[] post = response.getHeaders("Location")[0].getValue()
						.split("/");
				// The identifier is the last path segment of the Location header minus its last
				// four characters: for a header ending in /tickets/123.xml the segment is 123.xml
				// and the identifier 123.
				String id = post[post.length - 1];
				id = id.substring(0, id.length() - 4);

				mTicket.setIdentifier(id);

				// The ticket is stored before the progress dialog closes and the live support
				// screen opens; this activity stays on the back stack.
				dbHelper.saveTicket(mTicket);

				dialog.dismiss();
				startActivity(new Intent(NewQuestionActivity.this,
						LiveSupportActivity.class));

			} else {
				try {
					// For any other status the body is parsed for an error message to show. If
					// parsing fails, it is reported as a request that got no response.
					String message = Utils.getErrorMessage(response.getEntity()
							.getContent());
					AlertDialog.Builder builder = new AlertDialog.Builder(
							NewQuestionActivity.this);
					builder.setMessage(message).setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
					dialog.dismiss();
					builder.create().show();
				} catch (XmlPullParserException e) {
					Log.e(TAG, e.getLocalizedMessage());
					// Re-entering with null dismisses the progress dialog and shows the connection
					// alert.
					onPostExecute(null);
				} catch (IOException e) {
					Log.e(TAG, e.getLocalizedMessage());
					onPostExecute(null);
				}
			}
		}

		@Override
		protected HttpResponse doInBackground(Void... params) {
			try {
				// The e-mail is stored under a key built from the logged user name: user name u1
				// reads key u1_user_email. With no stored user name the key is _user_email, and a
				// missing e-mail yields an empty requester.
				String loggedUser = PreferenceManager
						.getDefaultSharedPreferences(NewQuestionActivity.this)
						.getString("username", "");
				String userEmail = PreferenceManager
						.getDefaultSharedPreferences(NewQuestionActivity.this)
						.getString(loggedUser + "_user_email", "");

				// Only the sent subject gets this fixed prefix; the stored Ticket keeps the
				// subject as typed.
				String subj = "[Yoga.com Pro android] " + mSubject;
				// Each value is HTML-encoded so characters such as < and & in user text cannot
				// break the XML body.
				String xml = String
						.format("<ticket><description>%s</description><subject>%s</subject><requester-email>%s</requester-email></ticket>",
								TextUtils.htmlEncode(mDescription),
								TextUtils.htmlEncode(subj),
								TextUtils.htmlEncode(userEmail));
				HttpClient client = new DefaultHttpClient();
				String URL = String.format("https://%s.zendesk.example", "helpdesk");
				HttpPost httpPost = new HttpPost(URL + "/tickets.xml");
				httpPost.setHeader("Content-Type", "application/xml");
				// Sets a Basic Authorization header directly rather than waiting for a server
				// challenge, so the first request is already authenticated.
				httpPost.setHeader(BasicScheme.authenticate(
						new UsernamePasswordCredentials(
								"support@mail.example", "YOUR_ZENDESK_PASSWORD"), "UTF-8",
						false));
				// The body is encoded as UTF-8 so non-ASCII text in the subject or description is
				// sent intact.
				StringEntity se = new StringEntity(xml, "utf-8");
				httpPost.setEntity(se);
				return client.execute(httpPost);
			} catch (ClientProtocolException e) {
				Log.e(TAG, e.getLocalizedMessage());
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getLocalizedMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
			// Any caught failure leaves a null result, which onPostExecute treats as no
			// connection.
			return null;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opens an analytics session while the screen is visible; onStop closes it.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
