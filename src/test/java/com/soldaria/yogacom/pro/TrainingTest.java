/*
 * Drives the training screens under Robolectric: each test adds a Quick recipes program through
 * the app's own screens, opens it in TrainingModeActivity, then moves the main looper's clock on
 * so pose timers, sounds and dialogs run. Before every test the media player shadow is set so each
 * sound lasts one second unless lengths says otherwise, and every player created is kept in
 * players, which is how playing() tells what is heard. Results between activities are handed back
 * by hand with receiveResult, and the Twitter sign-in dialog is reached through a static field of
 * TwitterClient. The assertions read back state kept in DBHelper, DownloadManager and the default
 * preferences.
 */
package com.soldaria.yogacom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import com.facebook.android.Facebook;
import com.soldaria.yogacom.pro.beans.MusicTrack;
import com.soldaria.yogacom.pro.beans.Program;
import com.soldaria.yogacom.pro.beans.ProgramLog;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.net.DownloadManager;
import com.soldaria.yogacom.pro.social.TwitterClient;
import com.soldaria.yogacom.pro.util.Constants;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standins.TwitterStandIn;

/** Training: run a program, music, video, the log, sharing on Facebook and Twitter. */
public class TrainingTest extends AppTest {
	/**
	 * Every MediaPlayer the app creates during a test, in creation order; an index taken before a
	 * click picks out the players that click creates, as the relax test does with the signal.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Play length in milliseconds per file; a test puts a longer length here before the file
	 * starts when it must still be playing seconds later, as voice_1.mp3 at 60000 does.
	 */
	private final Map<DataSource, Integer> lengths = new HashMap<DataSource, Integer>();
	/**
	 * The My programs screen the current test works on; add() replaces it with the screen that
	 * opens after the program is added, and start() and share() act on it.
	 */
	private MyProgramsActivity my;

	/** A new process (no download manager left from before) on a device that plays each sound file for a second unless the test says otherwise. */
	@Before
	public void device() {
		// getInstance returns the one manager shared by every test in the process, so its thread
		// is stopped before each test.
		DownloadManager.getInstance(app, new Handler()).stopThread();
		// getOrDefault makes 1000 ms the length of any file not in lengths; the second MediaInfo
		// value gives no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(lengths.getOrDefault(source, 1000), 0));
		// Collects each player as it is created, which playing() and the relax test rely on.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** Adds a Quick recipes program to My programs (with a subscription bought, if premium). */
	private void add(String program, boolean premium) {
		Dashboard d = dashboard();
		// commit() writes synchronously, so the flag is in place before the screens opened next
		// read it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("premium", premium).commit();
		click(d, R.id.myprograms_btn);
		// The screens are walked in the order the clicks open them: My programs, add, Quick
		// recipes, the program, then its add button.
		my = next(d, MyProgramsActivity.class);
		click(my, R.id.addProgram);
		ChooseModeActivity choose = next(my, ChooseModeActivity.class);
		click(choose, R.id.quickRecipes);
		QuickRecipesActivity quick = next(choose, QuickRecipesActivity.class);
		tap(quick, program);
		NewProgramActivity add = next(quick, NewProgramActivity.class);
		click(add, R.id.add);
		// A new My programs screen opens after the program is added, and later taps must go to
		// that one, so the field is reassigned.
		my = next(add, MyProgramsActivity.class);
	}

	/** Taps a program in My programs: its files come from the content stand-in, then the training opens. */
	private TrainingModeActivity start(String program) {
		tap(my, program);
		// Waits until My programs has queued the training's intent, since it is started only once
		// the program's files are in, not on the tap itself.
		waitFor(() -> shadowOf(my).peekNextStartedActivity() != null);
		return next(my, TrainingModeActivity.class);
	}

	private TrainingModeActivity train(String program, boolean premium) {
		add(program, premium);
		return start(program);
	}

	/**
	 * Finds the first row whose Program name or MusicTrack title equals name and clicks it with a
	 * view built by the adapter for that row, passing the position as the id. No match fails the
	 * test with the name as message, so a renamed program or track shows at once.
	 */
	private void tap(ListActivity a, String name) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Program && name.equals(((Program) item).getName())
					|| item instanceof MusicTrack && name.equals(((MusicTrack) item).getTitle())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				waitFor(() -> true);
				return;
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * Moves the main looper's clock on and runs what falls due, so delayed timer posts fire as if
	 * that many seconds had passed; pass(11) after Start takes the first pose's clock from 2:29 to
	 * 2:20.
	 */
	private void pass(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * folderAndFile must start with a slash, as it is appended straight to the files directory:
	 * /voice_en/voice_1.mp3 lands in the voice_en folder there.
	 */
	private String path(String folderAndFile) {
		return app.getFilesDir().getAbsolutePath() + folderAndFile;
	}

	/** Whether the device is playing that file now. */
	private boolean playing(String folderAndFile) {
		// Checks every player ever created and needs both the same data source and the STARTED
		// state, so a paused or stopped player of that file does not count.
		for (MediaPlayer p : players) {
			ShadowMediaPlayer s = shadowOf(p);
			if (DataSource.toDataSource(path(folderAndFile)).equals(s.getDataSource()) && s.getState() == ShadowMediaPlayer.State.STARTED) {
				return true;
			}
		}
		return false;
	}

	/** Back as TrainingModeActivity handles it: in onKeyDown. */
	private void backKeyDown(Activity a) {
		// Calls onKeyDown directly with a back key down, the way this test passes Back to
		// TrainingModeActivity and MusicActivity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> true);
	}

	/** Taps a control where the screen draws it: inside the window with a size, no view drawn over it. */
	private void tapWhereDrawn(Activity a, int id) {
		View control = a.findViewById(id);
		View screen = a.getWindow().getDecorView();
		Rect shown = new Rect();
		// getGlobalVisibleRect is false for a control not on screen; a true result with an empty
		// rect, a control of no size, fails as well.
		assertTrue(control.getGlobalVisibleRect(shown) && !shown.isEmpty());
		// The visible rect must lie wholly inside the window, so a control reaching past its edge
		// fails.
		assertTrue(new Rect(0, 0, screen.getWidth(), screen.getHeight()).contains(shown));
		List<View> drawn = new ArrayList<View>();
		drawingOrder(screen, drawn);
		Rect other = new Rect();
		// No visible view after the control in drawing order may overlap it; that list also holds
		// the control's own children, so the check suits controls without children.
		for (View later : drawn.subList(drawn.indexOf(control) + 1, drawn.size())) {
			assertFalse(later + " is drawn over it", later.getGlobalVisibleRect(other) && Rect.intersects(other, shown));
		}
		long t = SystemClock.uptimeMillis();
		// A down and an up at the rect's center, sharing one down time and 50 ms apart, go through
		// the decor view, so touch dispatch picks the view that gets them, as on a device.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
		waitFor(() -> true);
	}

	/** The views shown, in the order they are drawn. */
	private static void drawingOrder(View v, List<View> order) {
		// Depth first: a view comes before its children and children go by index; a view that is
		// not VISIBLE is left out with all it holds. Elevation and custom child drawing order are
		// not taken into account.
		if (v.getVisibility() == View.VISIBLE) {
			order.add(v);
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				drawingOrder(((ViewGroup) v).getChildAt(i), order);
			}
		}
	}

	private void press(int button) {
		// Acts on the most recently shown alert dialog, so the dialog being answered must be the
		// last one created.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		waitFor(() -> true);
	}

	/** My programs gets the training's result and offers to share it. */
	private void share(TrainingModeActivity t, int network) {
		// Hands the training's result code and data to My programs as if the training had just
		// returned; network is the row clicked in the dialog that follows, 0 for Facebook and 1
		// for Twitter in these tests.
		shadowOf(my).receiveResult(t.getIntent(), shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(network);
		waitFor(() -> true);
	}

	@Test
	public void aProgramRunsPoseByPoseItsEndIsLoggedOnceAndSharedOnFacebook() throws Exception {
		TrainingModeActivity t = train("First Steps", false);
		assertEquals("First Steps", text(t.findViewById(R.id.programName)));
		assertEquals("4", text(t.findViewById(R.id.poseCount)));
		assertEquals("1", text(t.findViewById(R.id.poseNumber)));
		assertEquals("Tadasana", text(t.findViewById(R.id.poseSanskritName)));
		assertEquals("2:29", text(t.findViewById(R.id.poseTime)));
		click(t, R.id.startBtn);
		assertTrue(playing("/voice_en/asana_sanskrit_1.mp3"));
		pass(11);
		assertEquals("2:20", text(t.findViewById(R.id.poseTime)));
		// pass(145) makes 156 seconds since Start, past the first pose's 149 seconds (2:29), so
		// pose 2 shows.
		pass(145);
		assertEquals("2", text(t.findViewById(R.id.poseNumber)));
		assertEquals("Vrikshasana", text(t.findViewById(R.id.poseSanskritName)));
		// Another 160 seconds for each of the three poses left runs the program to its end and the
		// completion dialog.
		pass(3 * 160);
		assertEquals(app.getString(R.string.TrainingIsComplete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		// The completion dialog's positive button sets RESULT_OK, which share() later hands to My
		// programs.
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		List<ProgramLog> log = DBHelper.getInstance(app).getTrainingLog();
		assertEquals(1, log.size());
		// Exactly one log row for the run, with name, level and 10 as the duration, read back
		// through DBHelper.
		assertEquals("First Steps Beginner 10", log.get(0).getName() + " " + log.get(0).getLevel() + " " + log.get(0).getDuration());

		Field token = Facebook.class.getDeclaredField("accessToken");
		token.setAccessible(true);
		token.set(Constants.FACEBOOK_APP, null); // a new process has no session
		share(t, 0);
		FacebookPostActivity post = next(my, FacebookPostActivity.class);
		assertEquals("I have just done 10 minutes of yoga.", text(post.findViewById(R.id.message)));
		click(post, R.id.postBtn);
		// The post finishes the screen only when it is done, so the posted text and the toast are
		// read after waiting.
		waitFor(post::isFinishing);
		assertEquals("I have just done 10 minutes of yoga.", Facebook.POSTED.get(Facebook.POSTED.size() - 1));
		assertEquals(app.getString(R.string.MessagePostSuccessful), toast());
		assertEquals("token-YOUR_FACEBOOK_APP_ID", PreferenceManager.getDefaultSharedPreferences(app).getString("access_token", null));
	}

	@Test
	public void finishLogsTheProgramsLevelAndTwitterPostsIt() throws Exception {
		TrainingModeActivity t = train("Healthy Back", true);
		// Unlike click, tapWhereDrawn first checks that the button is really on screen and
		// uncovered.
		tapWhereDrawn(t, R.id.startBtn);
		// 125 seconds of training, which the log later shows as a duration of 2.
		pass(125);
		click(t, R.id.poseImage); // the photo leaves full screen
		tapWhereDrawn(t, R.id.pauseBtn);
		assertEquals(app.getString(R.string.Resume), text(t.findViewById(R.id.pauseBtn)));
		tapWhereDrawn(t, R.id.finishBtn);
		assertEquals(app.getString(R.string.TrainingIsComplete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Negative keeps the training, still paused, as the Resume label shows next.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.Resume), text(t.findViewById(R.id.pauseBtn)));
		click(t, R.id.finishBtn);
		// This time the completion is confirmed, so the training finishes and its level is logged.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(t.isFinishing());
		List<ProgramLog> log = DBHelper.getInstance(app).getTrainingLog();
		assertEquals(1, log.size());
		assertEquals("Healthy Back Intermediate 2", log.get(0).getName() + " " + log.get(0).getLevel() + " " + log.get(0).getDuration());

		// Cleared so the isEmpty check further down sees only posts from this test.
		TwitterStandIn.STATUSES.clear();
		share(t, 1);
		// Read with get(null), as the field is static.
		Field f = TwitterClient.class.getDeclaredField("mDialog"); // the sign-in dialog, not shown until its page loads
		f.setAccessible(true);
		WebView page = ((Dialog) f.get(null)).findViewById(R.id.webview);
		// Waits until the dialog's WebView has requested a URL: the authorize page with the
		// request token and force_login.
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("http://twitter.example/oauth/authorize?oauth_token=request&force_login=true", shadowOf(page).getLastLoadedUrl());
		// the device's part: the page loads, the user signs in and the service redirects to the callback
		WebViewClient client = shadowOf(page).getWebViewClient();
		client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		// A callback with token request and verifier v leads to the access token access being
		// saved under id_token and the editor opening.
		client.onPageStarted(page, "yoga://oauth?oauth_token=request&oauth_verifier=v", null);
		waitFor(() -> shadowOf(my).peekNextStartedActivity() != null);
		assertEquals("access", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.id_token), null));
		TwitterClient editor = next(my, TwitterClient.class);
		assertEquals("I have just done 2 minutes of yoga.", text(editor.findViewById(R.id.twitEditor)));
		// 140 minus the 35 characters of the prefilled message gives 105.
		assertEquals("105", text(editor.findViewById(R.id.countdown)));

		// An empty message is refused with a dialog and nothing is posted.
		type(editor, R.id.twitEditor, "");
		click(editor, R.id.sendBtn);
		assertEquals(app.getString(R.string.YouMustEnterAMessageInOrderToPost), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// 141 characters make the countdown 140 - 141 = -1, and sending is refused.
		type(editor, R.id.twitEditor, "x".repeat(141));
		assertEquals("-1", text(editor.findViewById(R.id.countdown)));
		click(editor, R.id.sendBtn);
		assertEquals(app.getString(R.string.TwitterPostCanBeOnly140CharactersInLength), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		waitFor(() -> true);
		// Neither refused send posted a status.
		assertTrue(TwitterStandIn.STATUSES.isEmpty());
		type(editor, R.id.twitEditor, "I have just done 2 minutes of yoga.");
		click(editor, R.id.sendBtn);
		waitFor(editor::isFinishing);
		assertEquals(app.getString(R.string.MessagePostSuccessful), toast());
		assertEquals("I have just done 2 minutes of yoga.", TwitterStandIn.STATUSES.get(0));

		// logged out, the login preferences show the sign-in page again
		TwitterClient.logout(my);
		// After logout isLoggedIn is false, so the preferences and the next share both go through
		// the sign-in page again.
		assertFalse(TwitterClient.isLoggedIn(app));
		TwitterClient.showTwitPreferences(my);
		WebView again = ((Dialog) f.get(null)).findViewById(R.id.webview);
		waitFor(() -> shadowOf(again).getLastLoadedUrl() != null);
		// sharing again, the user denies the app on the service's page: no editor, the post is reported unsuccessful
		share(t, 1);
		Dialog signIn = (Dialog) f.get(null);
		WebView denied = signIn.findViewById(R.id.webview);
		waitFor(() -> shadowOf(denied).getLastLoadedUrl() != null);
		shadowOf(denied).getWebViewClient().onPageFinished(denied, shadowOf(denied).getLastLoadedUrl());
		shadowOf(denied).getWebViewClient().onPageStarted(denied, "yoga://oauth?denied=request", null);
		// Waits for the dialog to close before checking that no editor was started.
		waitFor(() -> !signIn.isShowing());
		assertNull(shadowOf(my).peekNextStartedActivity());
		assertEquals(app.getString(R.string.MessagePostUnsuccessful), toast());
	}

	@Test
	public void prevNextPauseResumeAndTheTeacherVoice() {
		TrainingModeActivity t = train("First Steps", false);
		// Prev on the first pose stays on pose 1.
		click(t, R.id.prevPose);
		assertEquals("1", text(t.findViewById(R.id.poseNumber)));
		click(t, R.id.nextPose);
		assertEquals("Vrikshasana", text(t.findViewById(R.id.poseSanskritName)));
		click(t, R.id.prevPose);
		assertEquals("Tadasana", text(t.findViewById(R.id.poseSanskritName)));
		// voice_1.mp3 is made to last 60 s, so it is still playing 11 s after Start and can be
		// seen stopping and starting.
		lengths.put(DataSource.toDataSource(path("/voice_en/voice_1.mp3")), 60000);
		click(t, R.id.startBtn);
		pass(11);
		assertTrue(playing("/voice_en/voice_1.mp3"));
		assertTrue(t.findViewById(R.id.soundBtn).isSelected());
		// Turning the sound off stops the teacher voice; turning it on again restarts it.
		click(t, R.id.soundBtn);
		assertFalse(t.findViewById(R.id.soundBtn).isSelected());
		assertFalse(playing("/voice_en/voice_1.mp3"));
		click(t, R.id.soundBtn);
		assertTrue(playing("/voice_en/voice_1.mp3"));

		click(t, R.id.pauseBtn);
		assertEquals(app.getString(R.string.Resume), text(t.findViewById(R.id.pauseBtn)));
		// While paused, 30 seconds pass and the clock stays at 2:20; after resuming, 10 seconds
		// take it to 2:10.
		pass(30);
		assertEquals("2:20", text(t.findViewById(R.id.poseTime)));
		assertFalse(playing("/voice_en/voice_1.mp3"));
		click(t, R.id.pauseBtn);
		pass(10);
		assertEquals("2:10", text(t.findViewById(R.id.poseTime)));
		assertTrue(playing("/voice_en/voice_1.mp3"));
		// Next stops the voice of pose 1 and plays the Sanskrit name file of the next pose,
		// asana_sanskrit_3.mp3 here.
		click(t, R.id.nextPose);
		assertEquals("2", text(t.findViewById(R.id.poseNumber)));
		assertFalse(playing("/voice_en/voice_1.mp3"));
		assertTrue(playing("/voice_en/asana_sanskrit_3.mp3"));
	}

	@Test
	public void theVideoIsDownloadedAndPlayedAndInfoOpensThePose() {
		TrainingModeActivity t = train("First Steps", false);
		String file = path("/iphone_video/video_1.mp4");
		// The first tap downloads the video; the test waits for the path to be set, then finds the
		// file under iphone_video.
		click(t, R.id.videoBtn);
		VideoActivity v = next(t, VideoActivity.class);
		VideoView video = v.findViewById(R.id.videoView);
		waitFor(() -> shadowOf(video).getVideoPath() != null);
		assertEquals(file, shadowOf(video).getVideoPath());
		assertTrue(new File(file).exists());
		// the device's part: the video is prepared, plays and ends
		shadowOf(video).setDuration(5000);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertEquals("0:05", text(v.findViewById(R.id.videoTime)));
		pass(1);
		assertEquals("0:04", text(v.findViewById(R.id.videoTime)));
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(v.isFinishing());

		// The file is there now, so the path is set at once, with no wait.
		click(t, R.id.videoBtn);
		VideoView again = next(t, VideoActivity.class).findViewById(R.id.videoView);
		assertEquals(file, shadowOf(again).getVideoPath());
		// A playback error deletes the downloaded file.
		shadowOf(again).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertFalse(new File(file).exists());

		click(t, R.id.infoBtn);
		PoseActivity pose = next(t, PoseActivity.class);
		assertEquals("1", pose.getIntent().getStringExtra("asana_id"));
		assertTrue(pose.getIntent().getBooleanExtra("training_request", false));
	}

	@Test
	public void theVideoPlaysAgainAfterTheScreenPausesEvenWhileItDownloads() {
		TrainingModeActivity t = train("First Steps", false);
		List<Runnable> download = new ArrayList<Runnable>();
		// AsyncTasks are collected in download instead of run, so the test decides when the
		// download ends: here after the video screen has been paused.
		ShadowPausedAsyncTask.overrideExecutor(download::add);
		click(t, R.id.videoBtn);
		ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, shadowOf(t).getNextStartedActivity()).setup();
		ShadowVideoView video = shadowOf((VideoView) c.get().findViewById(R.id.videoView));
		c.pause(); // the screen goes off, then the download ends
		download.forEach(Runnable::run);
		// The path is set even while paused; resume must then start playback, and pause and resume
		// go on stopping and starting it.
		waitFor(() -> video.getVideoPath() != null);
		c.resume();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		c.pause();
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		c.resume();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void theRelaxPoseEndsTheProgramAndTheTimerSignalSounds() throws Exception {
		add("First Steps", false);
		DBHelper options = DBHelper.getInstance(app); // as Options saves them
		options.setRelaxPoseEnabled(true);
		options.setRelaxPoseDuration(1);
		options.setTimerPeriod(30);
		options.setRelaxTrackIdentifier("001"); // its file as Options downloads it
		new File(path("/relax")).mkdirs();
		new File(path("/relax/relax_001.mp3")).createNewFile();
		DataSource relax = DataSource.toDataSource(path("/relax/relax_001.mp3"));
		// The relax track lasts 120 s, longer than the relax pose, so it is still playing when the
		// countdown ends.
		lengths.put(relax, 120000);
		TrainingModeActivity t = start("First Steps");
		// 5 poses: the 4 of First Steps plus the relax pose.
		assertEquals("5", text(t.findViewById(R.id.poseCount)));
		// Players made before Start are counted, so players.get(created) is the first one Start
		// creates, which the test takes as the timer signal.
		int created = players.size();
		click(t, R.id.startBtn);
		MediaPlayer signal = players.get(created);
		for (int i = 0; i < 4; i++) {
			click(t, R.id.nextPose);
		}
		assertEquals("Savasana", text(t.findViewById(R.id.poseSanskritName)));
		assertEquals("0:59", text(t.findViewById(R.id.poseTime)));
		// 30 seconds, one timer period, start the signal.
		pass(30);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(signal).getState());
		click(t, R.id.soundBtn); // the teacher voice off and on: the relax track and countdown go on
		click(t, R.id.soundBtn);
		// Exactly one player of the relax file is playing: toggling the voice neither stopped it
		// nor started a second one.
		assertEquals(1, players.stream().filter(p -> relax.equals(shadowOf(p).getDataSource()) && shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED).count());
		// 35 more seconds make 65 in the relax pose, past its one minute, so the program ends.
		pass(35);
		assertEquals(app.getString(R.string.TrainingIsComplete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** The chooser's answer for a song the user picks: the media store knows its file. */
	private Intent song(String file) {
		MatrixCursor row = new MatrixCursor(new String[] { MediaStore.Audio.Media.DATA });
		row.addRow(new Object[] { file });
		// Every query to the media authority, whatever its arguments, gets this same one-row
		// cursor holding the file in DATA.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return row; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		// The URI is under the registered media authority, so the app's lookup of the picked song
		// reaches the provider above.
		return new Intent().setData(Uri.parse("content://media/external/audio/media/1"));
	}

	/** The music button, then a track picked in MusicActivity (the user's own song, when a file is given), then Back. */
	private void music(TrainingModeActivity t, String track, String song) throws Exception {
		click(t, R.id.musicBtn);
		waitFor(() -> shadowOf(t).peekNextStartedActivity() != null);
		MusicActivity m = next(t, MusicActivity.class);
		if (song != null) {
			// The file is created first, since the media row points at it and playing() matches it
			// by path.
			new File(song).createNewFile();
			click(m, R.id.addUserTrack);
			Intent chooser = shadowOf(m).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			shadowOf(m).receiveResult(chooser, Activity.RESULT_OK, song(song));
		}
		tap(m, track);
		// Back ends MusicActivity with its result, which the test delivers to the training itself
		// with receiveResult.
		backKeyDown(m);
		shadowOf(t).receiveResult(m.getIntent(), shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		waitFor(() -> true);
	}

	@Test
	public void theMusicChosenIsDownloadedAndPlays() throws Exception {
		TrainingModeActivity t = train("First Steps", true);
		click(t, R.id.startBtn);
		music(t, "Quiet Water", null);
		// Opening the music screen left the training paused, so the button reads Resume after
		// coming back.
		assertEquals(app.getString(R.string.Resume), text(t.findViewById(R.id.pauseBtn)));
		// morning_breeze.mp3 is in the music folder as well as the quiet water track now playing.
		assertTrue(new File(path("/music/morning_breeze.mp3")).exists());
		assertTrue(playing("/music/quiet_water.mp3"));
		// None stops the music, and the resume tap that follows brings no track back.
		music(t, "None", null);
		click(t, R.id.pauseBtn);
		assertEquals(app.getString(R.string.Pause), text(t.findViewById(R.id.pauseBtn)));
		assertFalse(playing("/music/quiet_water.mp3"));
		// The user's own file, picked through the chooser, plays from its own path.
		music(t, "my song", path("/my song.mp3"));
		assertTrue(playing("/my song.mp3"));
	}

	@Test
	public void leavingPausingAndBackHoldTheScreenLockOnceAndLogOnlyTheTimeTrained() {
		add("First Steps", false);
		tap(my, "First Steps");
		waitFor(() -> shadowOf(my).peekNextStartedActivity() != null);
		ActivityController<TrainingModeActivity> c = Robolectric.buildActivity(TrainingModeActivity.class, shadowOf(my).getNextStartedActivity()).setup();
		TrainingModeActivity t = c.get();
		click(t, R.id.startBtn);
		// The lock the Start tap took; the test follows this one object to the end.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		pass(60);
		c.pause(); // the user leaves the app a while
		pass(300);
		// After resume the training is still paused, so the next tap resumes it and the one after
		// pauses it again, releasing the lock.
		c.resume();
		click(t, R.id.pauseBtn);
		pass(60);
		click(t, R.id.pauseBtn);
		assertFalse(lock.isHeld());
		pass(300);
		click(t, R.id.finishBtn);
		press(AlertDialog.BUTTON_NEGATIVE);
		// Resuming takes the lock again.
		click(t, R.id.pauseBtn);
		assertTrue(lock.isHeld());
		// Back asks first and does not finish the screen.
		back(t);
		assertFalse(t.isFinishing());
		pass(300);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(t.isFinishing());
		// Only the 60 s before leaving and the 60 s between the two pause taps are trained; the
		// 300 s away, paused and in the back dialog are not, so the log shows 2.
		assertEquals(2, DBHelper.getInstance(app).getTrainingLog().get(0).getDuration());
		c.pause().stop().destroy();
		// Destroying the screen releases the lock.
		assertFalse(lock.isHeld());
	}

	@Test
	public void backDuringATrainingAsksFirst() {
		TrainingModeActivity t = train("First Steps", false);
		click(t, R.id.startBtn);
		// Back asks to confirm and pauses the training meanwhile.
		backKeyDown(t);
		assertEquals(app.getString(R.string.AreYouSureYouWantToLeaveTheTraining_YourCurrentProgressWillNotBeLogged),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(app.getString(R.string.Resume), text(t.findViewById(R.id.pauseBtn)));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(t.isFinishing());
		backKeyDown(t);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(t.isFinishing());
		// Leaving through Back gives RESULT_CANCELED, not the RESULT_OK a completed training
		// gives.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());
	}
}
