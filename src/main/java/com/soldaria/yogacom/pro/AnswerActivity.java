/*
 * Shows the conversation of one helpdesk ticket and lets the user reply. onCreate loads the ticket
 * from DBHelper by the "ticket_id" extra and, when it is found, starts DataLoader. DataLoader
 * fetches the ticket's XML by HTTP GET off the UI thread and parses its comments with
 * getTicketFromXmlResponse. On the UI thread, each fetched comment is matched by exact text
 * against the comments stored locally for the ticket. Matches are drawn with the question layout
 * and the rest with the answer layout. The reply button hands the same ticket id to
 * AddQuestionActivity.
 */
package com.soldaria.yogacom.pro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.beans.Ticket;
import com.soldaria.yogacom.pro.beans.TicketComment;
import com.soldaria.yogacom.pro.db.DBHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnswerActivity extends TrackedActivity {
    private static final String TAG = AnswerActivity.class.getSimpleName();

    private DBHelper dbHelper;
    private Ticket mTicket;
    private Button mReplyBtn;
    private LinearLayout mTicketContainer;
    private LayoutInflater mInflater;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answer);

        dbHelper = DBHelper.getInstance(this);
        // The ticket comes from the local database. If it is absent, no fetch is started and
        // reply does nothing.
        if (getIntent().getExtras() != null) {
            String identifier = getIntent().getExtras().getString("ticket_id");
            mTicket = dbHelper.getTicket(identifier);
        }

        mInflater = LayoutInflater.from(this);
        mReplyBtn = (Button)findViewById(R.id.replyBtn);
        mTicketContainer = (LinearLayout)findViewById(R.id.ticketContainer);

        mReplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mTicket != null) {
                    // Passes the identifier under the same "ticket_id" key that
                    // AddQuestionActivity reads.
                    Intent intent = new Intent(AnswerActivity.this, AddQuestionActivity.class);
                    intent.putExtra("ticket_id", mTicket.getIdentifier());
                    startActivity(intent);
                }
            }
        });

        // The fetch runs once per onCreate, and its views are appended to the container.
        if(mTicket != null) {
            new DataLoader().execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session bounded by onStart and onStop, as in the other screens.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Pull-parses the ticket XML into comments. A comment starts at a comment start tag and is
     * added, with mTicket attached, at its end tag. Inside it, value, created-at and author-id set
     * the text, date and author id; other tags are ignored. Tag names match case-insensitively.
     * Example: <comment><value>Hi</value><author-id>5</author-id></comment> yields one comment
     * with text Hi and author id 5. Returns an empty list when no comment element is present.
     */
    public List<TicketComment> getTicketFromXmlResponse(InputStream inputStream) throws IOException, XmlPullParserException{
        List<TicketComment> ticketComments = null;

        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(inputStream, null);

        int eventType = xmlPullParser.getEventType();
        TicketComment ticketComment = null;

        while (eventType != XmlPullParser.END_DOCUMENT){
            String name;

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT: {
                    // The parser's first event is START_DOCUMENT, so the list exists before any
                    // tag is handled.
                    ticketComments = new ArrayList<TicketComment>();
                    break;
                }
                case XmlPullParser.START_TAG: {
                    name = xmlPullParser.getName();
                    if(name.equalsIgnoreCase("comment")) {
                            ticketComment = new TicketComment();
                    } else if(ticketComment != null){
                        if(name.equalsIgnoreCase("value")) {
                            // nextText consumes the element's text and leaves the parser on its
                            // end tag, so the following next() moves past it.
                            ticketComment.setText(xmlPullParser.nextText());
                        } else if(name.equalsIgnoreCase("created-at")) {
                            ticketComment.setModificationDate(xmlPullParser.nextText());
                        } else if(name.equalsIgnoreCase("author-id")) {
                            ticketComment.setAuthorId(xmlPullParser.nextText());
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    name = xmlPullParser.getName();
                    // The null check skips a comment end tag that has no open comment.
                    if (name.equalsIgnoreCase("comment") && ticketComment != null){
                        ticketComment.setTicket(mTicket);
                        ticketComments.add(ticketComment);
                        // Reset so tags between comments are not attached to the finished one.
                        ticketComment = null;
                    }
                    break;
                }
            }
            eventType = xmlPullParser.next();
        }
        return ticketComments;
    }

    /**
     * Fetches and parses off the UI thread, then builds the comment views; the progress dialog
     * spans the whole task.
     */
    private class DataLoader extends AsyncTask<Void, Void, List<TicketComment>> {

        ProgressDialog dialog = new ProgressDialog(AnswerActivity.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.LOADING_));
            dialog.show();
        }

        @Override
        protected void onPostExecute(List<TicketComment> comments) {
            // The ticket's locally stored comments serve as the reference for which fetched
            // comments belong to the user.
            List<TicketComment> myComments = mTicket.getComments();
            if (comments != null) {
                for(TicketComment comment: comments) {
                    for(TicketComment myComment: myComments) {
                        if(myComment.getText().equals(comment.getText())) {
                            comment.setMy(true);
                        }
                    }

                    // Inflating with a null parent yields no layout params, so they are set
                    // explicitly below.
                    View view = mInflater.inflate(comment.isMy() ? R.layout.question_item : R.layout.answer_item , null);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // A 10-pixel margin separates consecutive items.
                    lp.bottomMargin = 10;
                    view.setLayoutParams(lp);

                    TextView tvCommentText = (TextView)view.findViewById(R.id.commentText);
                    tvCommentText.setText(comment.getText());
                    mTicketContainer.addView(view);
                }
            }
            // Dismissed on every path; a null list from a failed fetch or parse leaves the
            // container empty without an error message.
            dialog.dismiss();
        }

        @Override
        protected List<TicketComment> doInBackground(Void... voids) {
            try {
                List<TicketComment> comments = null;
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(String.format("https://helpdesk.example/tickets/%s.xml",  mTicket.getIdentifier()));
                httpGet.setHeader(
                        BasicScheme.authenticate(
                                new UsernamePasswordCredentials("user@mail.example", "YOUR_PASSWORD"),
                                "UTF-8", false)
                );

                // The body is parsed whatever the status code, so a body with no comment elements
                // gives an empty list.
                HttpResponse response = httpClient.execute(httpGet);
                InputStream inputStream = response.getEntity().getContent();

                try {
                    comments = getTicketFromXmlResponse(inputStream);
                } catch (XmlPullParserException e) {
                    // A malformed body leaves comments null, which onPostExecute treats as nothing
                    // to show.
                    e.printStackTrace();
                }
                return comments;
            } catch (ClientProtocolException e) {
                Log.e(TAG, e.getLocalizedMessage());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getLocalizedMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }

            return null;
        }
    }
}
