/*
 * Shows either an HTML fragment passed in the intent, wrapped in a fixed styled page, or a bundled
 * credits page picked by the saved language. The header text comes from the same extras. With no
 * extras the header is not set and the credits page loads. onStart and onStop open and close a
 * Flurry analytics session.
 */
package com.soldaria.yogacom.pro;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;

public class YogaWebViewActivity extends TrackedActivity {
	
	private static final String TAG = YogaWebViewActivity.class.getSimpleName();
	
	/**
	 * Intent extra keys: the HTML fragment to show and the header title.
	 */
	private static final String HTML_TO_DISPLAY = "html_to_display";
	private static final String ACTIVITY_TITLE = "activity_title";
	
	private WebView mWebView;
	private String mText;
	private TextView mActivityTitle;
	

	/**
	 * Called when the activity is first created. 
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.credits);

		mWebView = (WebView) findViewById(R.id.creditsContent);
		mActivityTitle = (TextView) findViewById(R.id.header);

		// The WebView's own background is the drawable. The page body below is transparent so the
		// drawable shows through.
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setBackgroundResource(R.drawable.background);
		
		// if text is not sent from parent Activity then load and display text from html files for credits. 
		if (getIntent().getExtras() != null) {
			mText = getIntent().getExtras().getString(HTML_TO_DISPLAY);
			mActivityTitle.setText(getIntent().getExtras().getString(ACTIVITY_TITLE));
		}
		
		if (mText != null) {
			
			// Wraps the fragment in a page with white 15px body text and bold orange h4 and h5
			// headings. mText is inserted as raw markup.
			String html = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
		    + "<html>"
			+ "   <style type=\"text/css\">" 
			+ "       body" 
			+ "       {" 
			+ "           margin:             0px;" 
			+ "           padding:            10px;" 
			+ "           background-color:   transparent;" 
			+ "           font-size:          15px;" 
			+ "           font-family:        Helvetica;" 
			+ "           color:              white" 
			+ "       }" 
			+ "       h4 " 
			+ "       {" 
			+ "           font-size:          18px;" 
			+ "           font-family:        Helvetica;" 
			+ "           font-weight:        bold;" 
			+ "           color:              #f6951a;" 
			+ "       }" 
			+ "       h5 " 
			+ "       {" 
			+ "           font-size:          16px;" 
			+ "           font-family:        Helvetica;" 
			+ "           font-weight:        bold;" 
			+ "           color:              #f6951a;" 
			+ "       }" 
			+ "   </style>" 
			+ "   <body>       " 
			+     mText
			+ "   </body>"
            + "</html>";
		
			// With a null base URL, relative links or images in the fragment have no base to
			// resolve against.
			mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "");
		} else {
			// The "lang" preference defaults to "en". For example, "de" loads
			// credits/Credits-de.html from the assets.
			String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("lang", "en");
			
			mWebView.loadUrl(String.format("file:///android_asset/credits/Credits-%s.html", lang));
		}
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	};
}
