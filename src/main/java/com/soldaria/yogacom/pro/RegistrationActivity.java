/*
 * Registers the entered email as a new user on a remote service and, on success, stores the
 * returned user id locally before opening the question screen. Tapping the button validates the
 * address: an invalid one gets an OK-only alert, while a valid one starts DataLoader. DataLoader
 * shows a progress dialog, posts an XML user record with basic authentication on a background
 * thread, and handles the response back on the UI thread. mEmail is captured at click time and
 * read by both ends of the task. Stored values are keyed by the username held in default shared
 * preferences, so each logged-in user keeps separate entries.
 */
package com.soldaria.yogacom.pro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.soldaria.yogacom.pro.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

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

public class RegistrationActivity extends TrackedActivity {
    private static final String TAG = RegistrationActivity.class.getSimpleName();
    private Button mRegisterBtn;
    private EditText mEmailField;
    /**
     * Captured on each click so that the request body and the saved email refer to the same
     * address, even if the field is edited while the request runs.
     */
    private String mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        mEmailField = (EditText) findViewById(R.id.emailField);
        mRegisterBtn = (Button) findViewById(R.id.registerBtn);
        mRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmail = mEmailField.getText().toString();
                if (Utils.isValidEmail(mEmail)) {
                    // A fresh task is created per click because an AsyncTask instance can be
                    // executed only once.
                    new DataLoader().execute();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                    builder.setMessage(R.string.VerifyYourEmail);
                    builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                    builder.create().show();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session is opened and closed in step with the activity's visible lifetime.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private class DataLoader extends AsyncTask<Void, Void, HttpResponse> {
        /**
         * Created with the task on the UI thread; every path through onPostExecute dismisses it,
         * the parse-failure paths doing so through the null branch.
         */
        ProgressDialog dialog = new ProgressDialog(RegistrationActivity.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.LOADING_));
            dialog.show();
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // A null response means doInBackground caught an exception and nothing came back from
            // the server.
            if (response != null) {
                // Only 201 Created counts as success; any other status, including 200, is treated
                // as an error response.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                    // The new id is the last path segment of the first Location header, e.g.
                    // ".../users/123.xml" gives "123.xml", which the next step trims to "123".
                    String[] locationArray = response.getHeaders("Location")[0].getValue().split("/");
                    String userId = locationArray[locationArray.length - 1];
                    // Strip the ".xml" extension from the user id
                    userId = userId.substring(0, userId.length() - 4);
                    // Keys are prefixed with the stored username, e.g. "<username>_user_id"; an
                    // empty username yields "_user_id".
                    String loggedUser = PreferenceManager.getDefaultSharedPreferences(RegistrationActivity.this).getString("username", "");
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RegistrationActivity.this).edit();
                    editor.putString(loggedUser + "_user_email", mEmail);
                    editor.putString(loggedUser + "_user_id", userId);
                    // commit writes synchronously, so the values are stored before the next
                    // activity is started.
                    editor.commit();
                    dialog.dismiss();
                    startActivity(new Intent(RegistrationActivity.this, NewQuestionActivity.class));
                } else {
                    try {
                        // Any other status is expected to carry an XML error body whose message is
                        // shown to the user; a body that cannot be read is reported as a connection
                        // problem.
                        String message = Utils.getErrorMessage(response.getEntity().getContent());
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                        dialog.dismiss();
                        builder.create().show();
                    } catch (XmlPullParserException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                        // Re-entering with null dismisses the still-open progress dialog and shows
                        // the connection alert instead of the server message.
                        onPostExecute(null);
                    } catch (IOException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                        onPostExecute(null);
                    }
                }
            } else {
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                builder.setMessage(getString(R.string.TheDataCannotBeLoaded_PleaseCheckYourInternetConnection));
                builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.create().show();
            }
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            // Stays null when any exception is caught, which onPostExecute reports as a connection
            // problem.
            HttpResponse result = null;
            try {
                String loggedUser = PreferenceManager.getDefaultSharedPreferences(RegistrationActivity.this).getString("username", "");
                // Both values are HTML-escaped so characters such as & or < in the email or
                // username cannot break the XML body; roles is always sent as 0.
                String data = String.format("<user><email>%s</email><name>%s</name><roles>0</roles></user>",
                        TextUtils.htmlEncode(mEmail), TextUtils.htmlEncode(loggedUser));
                HttpClient hc = new DefaultHttpClient();
                HttpPost hp = new HttpPost(String.format("https://%s.example", "support-desk") + "/users.xml");
                hp.setHeader("Content-Type", "application/xml");
                // Adds a basic Authorization header computed from fixed credentials, encoded as
                // UTF-8 and sent as a server header rather than a proxy one.
                hp.setHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("admin@mail.example", "YOUR_PASSWORD"), "UTF-8", false));
                StringEntity se = new StringEntity(data, "utf-8");
                hp.setEntity(se);
                // Blocks this worker thread until the response arrives; the entity is left unread
                // so onPostExecute can parse an error body from it.
                result = hc.execute(hp);
            } catch (ClientProtocolException e) {
                Log.e(TAG, e.getLocalizedMessage());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getLocalizedMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            return result;
        }
    }
}
