package com.soldaria.yogacom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.facebook.android.Facebook;
import com.soldaria.yogacom.pro.social.TwitterClient;
import com.soldaria.yogacom.pro.util.Constants;

import java.lang.reflect.Field;

import standins.TwitterStandIn;

/** Training: run a program, music, video, the log, sharing on Facebook and Twitter. */
public class TrainingTest extends AppTest {

	@Test
	public void facebookSignsInAndPostsTheMessage() throws Exception {
		Field token = Facebook.class.getDeclaredField("accessToken");
		token.setAccessible(true);
		token.set(Constants.FACEBOOK_APP, null); // a new process: no session yet
		Dashboard from = dashboard();
		FacebookPostActivity post = Robolectric.buildActivity(FacebookPostActivity.class,
				new Intent(from, FacebookPostActivity.class).putExtra("message", "I have just done 10 minutes of yoga.")).setup().get();
		type(post, R.id.message, "Ten minutes of yoga");
		click(post, R.id.postBtn);
		waitFor(post::isFinishing);
		assertEquals("Ten minutes of yoga", Facebook.POSTED.get(Facebook.POSTED.size() - 1));
		assertEquals(app.getString(R.string.MessagePostSuccessful), toast());
		assertEquals("token-YOUR_FACEBOOK_APP_ID", PreferenceManager.getDefaultSharedPreferences(app).getString("access_token", null));
	}

	@Test
	public void twitterSignsInThroughTheOAuthPageAndPosts() throws Exception {
		Dashboard from = dashboard();
		TwitterStandIn.STATUSES.clear();
		TwitterClient.sendTwit(from, "", "I have just done 10 minutes of yoga.");
		Field f = TwitterClient.class.getDeclaredField("mDialog");
		f.setAccessible(true);
		WebView page = ((Dialog) f.get(null)).findViewById(R.id.webview);
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("http://twitter.example/oauth/authorize?oauth_token=request&force_login=true", shadowOf(page).getLastLoadedUrl());
		// the device's part: the page loads, the user signs in and the service redirects to the callback
		WebViewClient client = shadowOf(page).getWebViewClient();
		client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		client.onPageStarted(page, "yoga://oauth?oauth_token=request&oauth_verifier=v", null);
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		assertEquals("access", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.id_token), null));
		TwitterClient editor = next(from, TwitterClient.class);
		assertEquals("I have just done 10 minutes of yoga.", text(editor.findViewById(R.id.twitEditor)));
		assertEquals("104", text(editor.findViewById(R.id.countdown)));

		type(editor, R.id.twitEditor, "");
		click(editor, R.id.sendBtn);
		assertEquals(app.getString(R.string.YouMustEnterAMessageInOrderToPost), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		type(editor, R.id.twitEditor, "x".repeat(141));
		assertEquals("-1", text(editor.findViewById(R.id.countdown)));
		click(editor, R.id.sendBtn);
		assertEquals(app.getString(R.string.TwitterPostCanBeOnly140CharactersInLength), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		waitFor(() -> true);
		assertTrue(TwitterStandIn.STATUSES.isEmpty());

		type(editor, R.id.twitEditor, "Yoga today");
		click(editor, R.id.sendBtn);
		waitFor(editor::isFinishing);
		assertEquals(app.getString(R.string.MessagePostSuccessful), toast());
		assertEquals("Yoga today", TwitterStandIn.STATUSES.get(0));
	}
}
