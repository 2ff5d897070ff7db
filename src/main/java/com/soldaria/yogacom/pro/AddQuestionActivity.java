/*
 * Lets the user post a follow-up comment on an existing helpdesk ticket. onCreate loads the ticket
 * named by the "ticket_id" extra from DBHelper. The send button trims the typed text, builds a
 * TicketComment marked as the user's own and starts DataLoader. DataLoader sends the text as an
 * XML body in an HTTP PUT to the ticket's URL off the UI thread. Back on the UI thread it either
 * stores the comment locally and closes the screen, or shows an error dialog. The fields mComment
 * and mTicketComment carry the text from the click handler to the background task and the result
 * handler.
 */
package com.soldaria.yogacom.pro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParserException;

public class AddQuestionActivity extends TrackedActivity {

    private static final String TAG = AddQuestionActivity.class.getSimpleName();

    private Button mSendBtn;
    private EditText mQuestionField;
    /**
     * Stays null when the intent has no extras or the id is not in the database; the send button
     * then ignores every click.
     */
    private Ticket mTicket;
    /**
     * Built on each non-empty send and written to the database only after the server answers 200.
     */
    private TicketComment mTicketComment;
    /**
     * Trimmed text that doInBackground later reads; for example, typed "  Hi  " is sent as "Hi".
     */
    private String mComment;
    private DBHelper dbHelper;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_question);

        mQuestionField = (EditText)findViewById(R.id.questionField);
        mSendBtn = (Button)findViewById(R.id.sendBtn);

        dbHelper = DBHelper.getInstance(this);
        if (getIntent().getExtras() != null) {
            String id = getIntent().getExtras().getString("ticket_id");
            mTicket = dbHelper.getTicket(id);
        }

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mTicket != null) {
                    mComment = mQuestionField.getText().toString().trim();

                    // Whitespace-only input trims to the empty string and gets the prompt dialog
                    // instead of a request.
                    if(!mComment.equals("")) {
                        mTicketComment = new TicketComment();
                        mTicketComment.setText(mComment);
                        mTicketComment.setTicket(mTicket);
                        mTicketComment.setMy(true);

                        // A new task is created for each send because an AsyncTask instance can be
                        // executed only once.
                        new DataLoader().execute();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddQuestionActivity.this);

                        builder.setMessage(getString(R.string.PleaseEnterQuestion));
                        // The OK button only closes the dialog; the typed text stays in the field.
                        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each onStart opens an analytics session that the matching onStop closes.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Runs the PUT in doInBackground and owns the progress dialog, which is shown from
     * onPreExecute and dismissed on every path through onPostExecute.
     */
    private class DataLoader extends AsyncTask<Void, Void, HttpResponse> {

        /**
         * Created together with the task object, so each send gets its own dialog.
         */
        ProgressDialog dialog = new ProgressDialog(AddQuestionActivity.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.LOADING_));
            dialog.show();
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            if(response != null) {
                // Only status 200 saves the comment locally and closes the screen. Any other
                // status shows the message parsed from the response body and keeps the typed text;
                // a body that cannot be read is reported as a connection problem.
                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    // Saved only after the server accepted it, so a failed send leaves no local
                    // copy.
                    dbHelper.addTicketComment(mTicketComment);
                    dialog.dismiss();
                    finish();
                } else {
                    try {
                        // Utils.getErrorMessage reads the error body; its parse or read failures
                        // fall through to the catch blocks below.
                        String errorMsg = Utils.getErrorMessage(response.getEntity().getContent());

                        AlertDialog.Builder builder = new AlertDialog.Builder(AddQuestionActivity.this);
                        builder.setMessage(errorMsg);
                        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        dialog.dismiss();
                        builder.create().show();
                    } catch (XmlPullParserException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                        // Calling again with null reuses the connection-error branch, which
                        // dismisses the progress dialog and shows that message.
                        onPostExecute(null);
                    } catch (IOException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                        onPostExecute(null);
                    }
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddQuestionActivity.this);

                // Reached when doInBackground caught an exception and returned null, or when an
                // error body could not be read.
                builder.setMessage(getString(R.string.TheDataCannotBeLoaded_PleaseCheckYourInternetConnection));
                builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                dialog.dismiss();
                builder.create().show();
            }
        }

        @Override
        protected HttpResponse doInBackground(Void... voids) {
            try {
                // the comment text is escaped so it cannot break the XML body
                String data = String.format("<comment><value>%s</value></comment>", TextUtils.htmlEncode(mComment));
                HttpClient httpClient = new DefaultHttpClient();
                // The ticket identifier forms the resource path; identifier 42 gives
                // .../tickets/42.xml.
                HttpPut httpPut = new HttpPut(String.format("https://helpdesk.example/tickets/%s.xml", mTicket.getIdentifier()));
                // BasicScheme.authenticate returns a complete Authorization header for HTTP Basic
                // auth with UTF-8 encoded credentials; false makes it a server header rather than
                // a proxy header.
                httpPut.setHeader(
                        BasicScheme.authenticate(
                                new UsernamePasswordCredentials("user@mail.example", "YOUR_PASSWORD"),
                                "UTF-8", false)
                );

                httpPut.setHeader("Content-Type", "application/xml");
                // The entity is encoded as UTF-8, the same charset used for the credentials.
                StringEntity se = new StringEntity(data, "UTF-8");
                httpPut.setEntity(se);

                // execute blocks until the response arrives, which is why this runs off the UI
                // thread.
                return httpClient.execute(httpPut);
            } catch (ClientProtocolException e) {
                Log.e(TAG, e.getLocalizedMessage());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getLocalizedMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            // Every caught failure ends here and becomes the connection-error dialog in
            // onPostExecute.
            return null;
        }
    }
}
