/*
 * Exercises the pose base: the level and A–Z tabs of PosesActivity, a single pose whose files are
 * fetched on demand, and own asanas being added, edited, shared and deleted. poses() reaches the
 * list from the Dashboard. rows() renders every adapter row to read the titles a user would see,
 * and open() taps one of them by Sanskrit name. Robolectric records started activities instead of
 * running them, so returnResult passes a finished screen's result back by hand. Before each test,
 * deviceMedia registers Media for a test authority and for MediaStore. Media.file is static and is
 * set before each capture or pick.
 */
package com.soldaria.yogacom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import com.soldaria.yogacom.pro.beans.Asana;
import com.soldaria.yogacom.pro.parsers.plist.PListXMLHandler;
import com.soldaria.yogacom.pro.parsers.plist.PListXMLParser;
import com.soldaria.yogacom.pro.ui.YogaListButton;
import com.soldaria.yogacom.pro.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

/** Pose base: the level and A-Z tabs, a pose's tabs and files, own asanas. */
public class PoseBaseTest extends AppTest {

	/** Pose base from the Dashboard; premium is set as a bought subscription would set it. */
	private PosesActivity poses(boolean premium) {
		Dashboard dashboard = dashboard();
		// Premium is written after the Dashboard is up and before the pose base starts, so the
		// pose base reads the new value when it is created.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("premium", premium).commit();
		click(dashboard, R.id.posebase_btn);
		PosesActivity poses = next(dashboard, PosesActivity.class);
		// The adapter is set only when the background load has finished. Rows read before that
		// would be empty.
		waitFor(() -> poses.getListView().getAdapter() != null);
		return poses;
	}

	/** The rows as the list shows them: a type's title, then its asanas' Sanskrit names. */
	private List<String> rows(PosesActivity poses, int tab) {
		// The tab is tapped first, so the adapter read afterwards belongs to that tab.
		click(poses, tab);
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = poses.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, poses.getListView());
			// Items of view type 1 are the type headers and show their text in groupTitle. Every
			// other row is an asana with its name in asanaTitle. getView gets no view to reuse, so
			// each row is built fresh.
			rows.add(text(row.findViewById(adapter.getItemViewType(i) == 1 ? R.id.groupTitle : R.id.asanaTitle)));
		}
		return rows;
	}

	/** Taps the row showing this Sanskrit name; in view mode that opens the pose. */
	private PoseActivity open(PosesActivity poses, String name) {
		// The A–Z tab is always used, so the index found is the position clicked. A name not in
		// the list gives -1.
		List<String> rows = rows(poses, R.id.allPosesBtn);
		poses.getListView().performItemClick(null, rows.indexOf(name), 0);
		return next(poses, PoseActivity.class);
	}

	/** The device hands the finished screen's result to the one that started it. */
	private void returnResult(Activity from, Activity child) {
		waitFor(child::isFinishing);
		// The child's intent, result code and result data are handed to the parent as its activity
		// result.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		waitFor(() -> true);
	}

	/** The host's part: a media store, and a media player that knows every sound file it is given. */
	@Before
	public void deviceMedia() {
		Robolectric.setupContentProvider(Media.class, "media.test");
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// Every source reports a duration of 1000 ms and no preparation delay, so any file the app
		// plays can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void tabsListTheAsanasOfALevelByPositionTypeAndAllOfThemAToZAndTheBannerOffersPremium() {
		PosesActivity poses = poses(false);
		assertEquals("Guru", text(poses.findViewById(R.id.guruTitle)));
		assertEquals(Arrays.asList("Standing", "Tadasana", "Vrikshasana", "Sitting", "Balasana", "Nadi Shodhana",
				"Lying", "Bhujangasana", "Savasana"), rows(poses, R.id.beginnerBtn));
		assertEquals(Arrays.asList("Standing", "Trikonasana", "Sitting", "Paschimottanasana", "Lying", "Setu Bandhasana"),
				rows(poses, R.id.intermediateBtn));
		// The advanced level has only inverted asanas, so only one header appears.
		assertEquals(Arrays.asList("Inverted", "Halasana", "Sarvangasana"), rows(poses, R.id.advancedBtn));
		assertEquals(Arrays.asList("Sitting", "Kurmasana", "Inverted", "Sirsasana"), rows(poses, R.id.guruBtn));
		assertEquals(Arrays.asList("Balasana", "Bhujangasana", "Halasana", "Kurmasana", "Nadi Shodhana", "Paschimottanasana",
				"Sarvangasana", "Savasana", "Setu Bandhasana", "Sirsasana", "Tadasana", "Trikonasana", "Vrikshasana"),
				rows(poses, R.id.allPosesBtn));
		assertTrue(poses.findViewById(R.id.allPosesBtn).isSelected());
		SectionIndexer letters = (SectionIndexer) poses.getListView().getAdapter();
		// Sections are the first letters of the A–Z rows, each letter once.
		assertEquals("[B, H, K, N, P, S, T, V]", Arrays.toString(letters.getSections()));
		// Section 5 is "S". Its first row is Sarvangasana at position 6, after Balasana,
		// Bhujangasana, Halasana, Kurmasana, Nadi Shodhana and Paschimottanasana.
		assertEquals(6, letters.getPositionForSection(5));
		// Leaving A–Z and coming back must rebuild the same sections, with none lost or doubled.
		rows(poses, R.id.beginnerBtn);
		rows(poses, R.id.allPosesBtn);
		assertEquals("[B, H, K, N, P, S, T, V]", Arrays.toString(letters.getSections()));

		// Without premium the add button is hidden, and the banner leads to the Premium screen
		// instead.
		assertEquals(View.GONE, poses.findViewById(R.id.addOwnAsanaBtn).getVisibility());
		click(poses, R.id.ownAsanaBanner);
		assertEquals(PremiumActivity.class.getName(), shadowOf(poses).getNextStartedActivity().getComponent().getClassName());
	}

	/** The base loads in the background; a level tapped meanwhile is the one shown once it is loaded. */
	@Test
	public void aLevelTappedWhileTheBaseLoadsIsShownWhenLoaded() {
		Dashboard dashboard = dashboard();
		List<Runnable> background = new ArrayList<>();
		// Background tasks are collected instead of run, so the tab tap below happens while the
		// base is still loading.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		click(dashboard, R.id.posebase_btn);
		PosesActivity poses = next(dashboard, PosesActivity.class);
		click(poses, R.id.allPosesBtn);
		// The held tasks now run on their own threads, after the tap.
		background.forEach(task -> new Thread(task).start());
		waitFor(() -> poses.getListView().getAdapter() != null);
		assertTrue(poses.findViewById(R.id.allPosesBtn).isSelected());
		// The A–Z tab has 13 rows: one per asana, with no headers.
		assertEquals(13, poses.getListView().getAdapter().getCount());
	}

	@Test
	public void aPoseShowsItsFilesDownloadedWhenMissing() {
		PosesActivity poses = poses(false);
		PoseActivity pose = open(poses, "Tadasana");
		View waitbar = pose.findViewById(R.id.waitbarPanel);
		// The load counts as done only when the sound button shows, the wait bar is hidden and the
		// muscles picture is set.
		waitFor(() -> pose.findViewById(R.id.soundBtn).getVisibility() == View.VISIBLE && waitbar.getVisibility() == View.GONE
				&& ((ImageView) pose.findViewById(R.id.asanaMuscles)).getDrawable() != null);
		assertTrue(pose.findViewById(R.id.dot1).isSelected());
		// Tadasana's photo, photo_1.jpg, has been fetched into the image folder under the app's
		// files dir.
		assertTrue(new File(app.getFilesDir(), "image/photo_1.jpg").exists());
		assertTrue(((ImageView) pose.findViewById(R.id.asanaPhoto)).getDrawable() instanceof BitmapDrawable);
		assertEquals("Tadasana", text(pose.findViewById(R.id.asanaTitle)));

		click(pose, R.id.soundBtn);
		// The sound button stays selected while the voice plays.
		assertTrue(pose.findViewById(R.id.soundBtn).isSelected());
		click(pose, R.id.infoBtn);
		assertEquals(View.VISIBLE, pose.findViewById(R.id.poseInfoPanel).getVisibility());
		assertEquals("Mountain Pose", text(pose.findViewById(R.id.asanaName)));
		assertTrue(text(pose.findViewById(R.id.asanaInfo)).startsWith("Stand tall"));
		click(pose, R.id.musclesBtn);
		assertEquals(View.VISIBLE, pose.findViewById(R.id.asanaMuscles).getVisibility());

		click(pose, R.id.videoBtn);
		// Switching to the video stops the voice, so the sound button is no longer selected.
		assertFalse(pose.findViewById(R.id.soundBtn).isSelected());
		VideoView video = pose.findViewById(R.id.videoView);
		waitFor(() -> shadowOf(video).getVideoPath() != null);
		// The video path is the files dir, then "/iphone_video/", then the asana's video name.
		assertEquals(app.getFilesDir() + "/iphone_video/video_1.mp4", shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(View.GONE, waitbar.getVisibility());
		assertTrue(pose.findViewById(R.id.dot1).isSelected());
	}

	/** The voice playing when the screen is left plays again on return; the host's player refuses calls once released, as a device's does. */
	@Test
	public void aPosesVoicePlaysAgainAfterTheScreenIsLeft() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		PosesActivity poses = poses(false);
		List<String> rows = rows(poses, R.id.allPosesBtn);
		poses.getListView().performItemClick(null, rows.indexOf("Tadasana"), 0);
		// The screen is built through a controller so its lifecycle can be driven by hand below.
		ActivityController<PoseActivity> screen = Robolectric.buildActivity(PoseActivity.class, shadowOf(poses).getNextStartedActivity()).setup();
		View sound = screen.get().findViewById(R.id.soundBtn);
		waitFor(() -> sound.getVisibility() == View.VISIBLE);
		click(screen.get(), R.id.soundBtn);
		// A full leave-and-return cycle with the voice playing.
		screen.pause().stop().restart().start().resume();
		click(screen.get(), R.id.soundBtn);
		// After the return, the first tap starts the voice again and the second stops it.
		assertTrue(sound.isSelected());
		click(screen.get(), R.id.soundBtn);
		assertFalse(sound.isSelected());
	}

	/** Files the server sends without a length (chunked) are kept and shown. */
	@Test
	public void aPoseTakesFilesSentWithoutALength() throws Exception {
		// AppTest::chunked is given as the content server's responder for this test.
		contentServer(AppTest::chunked);
		PoseActivity pose = open(poses(false), "Tadasana");
		// The wait ends on either outcome, so a failed download does not wait for a hidden wait
		// bar that will never come. The next line then rejects the failure.
		waitFor(() -> pose.isFinishing() || pose.findViewById(R.id.waitbarPanel).getVisibility() == View.GONE);
		assertFalse(pose.isFinishing());
		// A length above 0 shows the body was kept even though no length was sent.
		assertTrue(new File(app.getFilesDir(), "image/photo_1.jpg").length() > 0);
		assertTrue(((ImageView) pose.findViewById(R.id.asanaPhoto)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aBreathingAsanaRepeatsItsVideoOncePerBreathAndHasNoMusclesTab() {
		PoseActivity pose = open(poses(false), "Nadi Shodhana");
		// Breathing asanas have no muscles tab.
		assertEquals(View.GONE, pose.findViewById(R.id.musclesBtn).getVisibility());
		click(pose, R.id.videoBtn);
		VideoView video = pose.findViewById(R.id.videoView);
		waitFor(() -> shadowOf(video).getVideoPath() != null);
		// A breathing asana plays its breathing video, here breathing_301.mp4, not its normal
		// video.
		assertEquals(app.getFilesDir() + "/iphone_video/breathing_301.mp4", shadowOf(video).getVideoPath());
		// Pausing before each completion means a START state afterwards can only come from a new
		// start. Completions 1 to 5 restart the video. The sixth leaves it paused, so it plays six
		// times in all.
		for (int play = 1; play <= 6; play++) {
			video.pause();
			shadowOf(video).getOnCompletionListener().onCompletion(null);
			assertEquals(play < 6 ? ShadowVideoView.START : ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		}
		// A video that fails to play is deleted, to be downloaded again.
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// The error listener removes the file from disk.
		assertFalse(new File(app.getFilesDir(), "iphone_video/breathing_301.mp4").exists());
	}

	@Test
	public void aFileTheServerLacksEndsThePoseWithTheCodesMessage() {
		PosesActivity poses = poses(false);
		SQLiteDatabase base = SQLiteDatabase.openDatabase(app.getDatabasePath("AnnAsanasBase-en.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// The asana with z_pk 2, Vrikshasana, gets a photo name the server is expected not to
		// have.
		base.execSQL("update zasana set zphoto = 'photo_missing.jpg' where z_pk = 2");
		base.close();
		PoseActivity pose = open(poses, "Vrikshasana");
		returnResult(poses, pose);
		// The pose finishes with result code 544. The pose base answers that code with the
		// connection message checked below.
		assertEquals(544, shadowOf(pose).getResultCode());
		assertEquals(app.getString(R.string.TheDataCannotBeLoaded_PleaseCheckYourInternetConnection),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The colour a view draws at its centre. */
	private static int centre(View v) {
		// The bitmap matches the view's size, so the view must already be laid out with a width
		// and height above zero. For a 120 by 160 view the pixel read is (60, 80).
		Bitmap drawn = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(drawn));
		return drawn.getPixel(v.getWidth() / 2, v.getHeight() / 2);
	}

	private static void writePng(File file, int colour) throws IOException {
		// PNG is lossless, so every pixel read back equals the colour exactly. The quality value
		// 100 does not affect PNG.
		Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Picks the dialog's entry at index; returns the request the app then made. */
	private ShadowActivity.IntentForResult choose(Activity a, int button, int index) {
		click(a, button);
		// The button opens a dialog of sources, and index picks one: 0 is the camera and 1 the
		// gallery, as the asserts on the actions show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		waitFor(() -> true);
		// The request is taken from the activity's record, so the next call sees only a newer one.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** Adds an own asana (premium set as a bought subscription would): level Intermediate, type Inverted, camera photo, video, voice. */
	private String addOwnAsana(PosesActivity poses) throws IOException {
		click(poses, R.id.addOwnAsanaBtn);
		AddOwnAsanaActivity add = next(poses, AddOwnAsanaActivity.class);
		// Menu item 0 saves. Each required field that is missing stops the save with its own
		// toast, checked in order: Sanskrit name, then name, then image.
		shadowOf(add).clickMenuItem(0);
		assertEquals(app.getString(R.string.RequiredFieldSanskritNameIsNotField), toast());
		type(add, R.id.sanskritNameField, "Bakasana");
		shadowOf(add).clickMenuItem(0);
		assertEquals(app.getString(R.string.RequiredFieldNameIsNotField), toast());
		type(add, R.id.englishNameField, "Crow Pose");
		type(add, R.id.descriptionField, "Balance on the hands.");
		shadowOf(add).clickMenuItem(0);
		assertEquals(app.getString(R.string.AsanaImageIsNotMade), toast());

		click(add, R.id.levelAndTypeBtn);
		LevelAndTypeActivity levelAndType = next(add, LevelAndTypeActivity.class);
		ListView levels = levelAndType.findViewById(R.id.levelList);
		// Level position 1 and type position 3 show as "Intermediate, Inverted". In the shared
		// data they become level 2 and type 4.
		levels.performItemClick(null, 1, 1);
		ListView types = levelAndType.findViewById(R.id.typeList);
		types.performItemClick(null, 3, 3);
		back(levelAndType);
		returnResult(add, levelAndType);
		assertEquals("Intermediate, Inverted", ((YogaListButton) add.findViewById(R.id.levelAndTypeBtn)).getValue());

		ShadowActivity.IntentForResult camera = choose(add, R.id.photo, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera request names the file to write. Writing a PNG there stands in for the
		// camera's output.
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writePng(photo, 0xFF3366AA);
		shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The new asana's uuid is taken from the photo name, photo_<uuid>.jpg.
		String uuid = photo.getName().replace("photo_", "").replace(".jpg", "");

		// The media provider registered in deviceMedia is set up to serve Media.file for this
		// recording.
		Media.file = new File(app.getCacheDir(), "capture.3gp");
		Files.write(Media.file.toPath(), new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'});
		ShadowActivity.IntentForResult video = choose(add, R.id.videoRecBtn, 0);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
		shadowOf(add).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/video/1")));
		assertEquals(app.getString(R.string.Recorded), ((YogaListButton) add.findViewById(R.id.videoRecBtn)).getValue());
		// After the recording is taken, the cache copy it came from no longer exists.
		assertFalse(Media.file.exists());

		click(add, R.id.recBtn);
		// Between the two taps, the voice file is written where the app looks for the recording,
		// under the uuid.
		Files.write(new File(app.getFilesDir(), "voice_en/asana_voice_" + uuid + ".mp3").toPath(), new byte[] {1, 2, 3});
		click(add, R.id.recBtn);
		// Play is enabled because the voice file now exists.
		assertTrue(add.findViewById(R.id.playBtn).isEnabled());

		shadowOf(add).clickMenuItem(0);
		// Saving finishes the add screen, and its result goes back to the pose base.
		returnResult(poses, add);
		return uuid;
	}

	/** On a low-density device. */
	@Test
	@Config(qualifiers = "ldpi")
	public void anOwnAsanaIsAddedToItsLevelsTab() throws IOException {
		PosesActivity poses = poses(true);
		String uuid = addOwnAsana(poses);
		// After saving, the list switches to the tab of the new asana's level.
		assertTrue(poses.findViewById(R.id.intermediateBtn).isSelected());
		assertEquals(Arrays.asList("Standing", "Trikonasana", "Sitting", "Paschimottanasana", "Lying", "Setu Bandhasana",
				"Inverted", "Bakasana"), rows(poses, R.id.intermediateBtn));
		// A saved own asana keeps four files under its uuid: photo, PNG thumbnail, .3gp video and
		// voice.
		for (String file : new String[] {"image/photo_" + uuid + ".jpg", "thumbs/photo_thumb_" + uuid + ".png",
				"iphone_video/" + uuid + ".3gp", "voice_en/asana_voice_" + uuid + ".mp3"}) {
			assertTrue(file, new File(app.getFilesDir(), file).exists());
		}
	}

	@Test
	public void anOwnAsanaIsEditedSharedAndDeleted() throws Exception {
		PosesActivity poses = poses(true);
		String uuid = addOwnAsana(poses);
		PoseActivity pose = open(poses, "Bakasana");
		// An own asana shows the edit, share and delete buttons, no muscles tab, and sound because
		// a voice was recorded.
		assertEquals(View.VISIBLE, pose.findViewById(R.id.ownAsanaBtns).getVisibility());
		assertEquals(View.GONE, pose.findViewById(R.id.musclesBtn).getVisibility());
		assertEquals(View.VISIBLE, pose.findViewById(R.id.soundBtn).getVisibility());
		// The thumbnail's centre has the camera photo's colour.
		assertEquals(0xFF3366AA, centre(pose.findViewById(R.id.asanaThumb)));

		click(pose, R.id.editBtn);
		AddOwnAsanaActivity edit = next(pose, AddOwnAsanaActivity.class);
		assertEquals("Crow Pose", text(edit.findViewById(R.id.englishNameField)));
		type(edit, R.id.englishNameField, "Crane Pose");
		Media.file = new File(app.getCacheDir(), "picked.png");
		writePng(Media.file, 0xFF00AA00);
		ShadowActivity.IntentForResult gallery = choose(edit, R.id.photo, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// This gallery result points at images/1 on the test authority, which Media serves from
		// picked.png.
		shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/images/1")));
		back(edit);
		// Back asks whether to keep the changes. The positive button saves them.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		returnResult(pose, edit);
		click(pose, R.id.infoBtn);
		assertEquals("Crane Pose", text(pose.findViewById(R.id.asanaName)));
		File photo = new File(app.getFilesDir(), "image/photo_" + uuid + ".jpg");
		// The stored photo is replaced by the picked one, with the green read at pixel (0, 0).
		assertEquals(0xFF00AA00, BitmapFactory.decodeFile(photo.getPath()).getPixel(0, 0));
		// The thumbnail is rebuilt from the new photo.
		assertEquals(0xFF00AA00, centre(pose.findViewById(R.id.asanaThumb)));

		click(pose, R.id.shareBtn);
		Intent send = shadowOf(pose).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/vmy", send.getType());
		List<String> entries = new ArrayList<>();
		String plist;
		// The stream the share sends is a zip file on disk.
		try (ZipFile zip = new ZipFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
			zip.stream().forEach(entry -> entries.add(entry.getName()));
			plist = new String(zip.getInputStream(zip.getEntry("asanas.vmya")).readAllBytes(), "UTF-8");
		}
		assertEquals(Arrays.asList("asanas.vmya", "photo_" + uuid + ".jpg", uuid + ".3gp", "asana_voice_" + uuid + ".mp3",
				"photo_thumb_" + uuid + ".png"), entries);
		PListXMLHandler handler = new PListXMLHandler();
		PListXMLParser parser = new PListXMLParser();
		parser.setHandler(handler);
		parser.parse(plist);
		// The shared asana is the first dict in the root dictionary's "root" array.
		Asana shared = Asana.initWithDict((PListXMLHandler.PList.Dict) handler.getPlist().getRootDictionary().getConfigurationArray("root").get(0));
		assertEquals("Crane Pose", shared.getAsanaName());
		assertEquals(uuid, shared.getAsanaIdentifier());
		assertEquals(2, shared.getAsanaLeveIdentifier());
		// Level 2 and type 4 come from the picks at positions 1 and 3 in addOwnAsana.
		assertEquals(4, shared.getAsanaTypeIdentifier());
		View row = LayoutInflater.from(pose).inflate(R.layout.asanas_list_row, null);
		// The shared asana can draw a list row with a bitmap thumbnail.
		shared.showTo(pose, row, 0, 0);
		assertTrue(((ImageView) row.findViewById(R.id.asanaThumb)).getDrawable() instanceof BitmapDrawable);

		click(pose, R.id.deleteBtn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting finishes the pose, and its result returns to the pose base.
		returnResult(poses, pose);
		// The list stays on the deleted asana's level tab, and the Inverted group is gone.
		assertTrue(poses.findViewById(R.id.intermediateBtn).isSelected());
		assertEquals(Arrays.asList("Standing", "Trikonasana", "Sitting", "Paschimottanasana", "Lying", "Setu Bandhasana"),
				rows(poses, R.id.intermediateBtn));
		// Deleting also removes the photo and voice from disk.
		assertFalse(photo.exists());
		assertFalse(new File(app.getFilesDir(), "voice_en/asana_voice_" + uuid + ".mp3").exists());
	}

	/** Leaving the screen while recording ends the take: the record button stops blinking, and a new take can start on return. */
	@Test
	public void leavingAnOwnAsanaWhileRecordingEndsTheTake() {
		PosesActivity poses = poses(true);
		click(poses, R.id.addOwnAsanaBtn);
		ActivityController<AddOwnAsanaActivity> screen = Robolectric.buildActivity(AddOwnAsanaActivity.class, shadowOf(poses).getNextStartedActivity()).setup();
		View rec = screen.get().findViewById(R.id.recBtn);
		click(screen.get(), R.id.recBtn);
		screen.pause();
		// The pressed state is sampled just after the pause. One second of main-looper time later
		// it must be unchanged, so no blinking is still toggling it.
		boolean pressed = rec.isPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(pressed, rec.isPressed());
		screen.resume();
		click(screen.get(), R.id.recBtn);
		// Play is disabled after the new take starts, because no voice file was written for it.
		assertFalse(screen.get().findViewById(R.id.playBtn).isEnabled());
	}

	private boolean ticked(PosesActivity poses, int row) {
		// The row is rendered fresh, so its tick shows what the adapter holds now.
		return poses.getListView().getAdapter().getView(row, null, poses.getListView()).findViewById(R.id.checkImg).isSelected();
	}

	@Test
	public void chooseModeKeepsTheTickedAsanasInStepAcrossTabs() {
		dashboard();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("premium", true).commit();
		// mSelectedAsanas is static and outlives a test, so it is emptied before ticking starts.
		Constants.mSelectedAsanas.clear();
		// Started directly and not from the Dashboard, the pose base is in choose mode: even with
		// premium, the add button stays hidden.
		PosesActivity poses = Robolectric.buildActivity(PosesActivity.class).setup().get();
		waitFor(() -> poses.getListView().getAdapter() != null);
		assertEquals(View.GONE, poses.findViewById(R.id.addOwnAsanaBtn).getVisibility());
		int all = rows(poses, R.id.allPosesBtn).indexOf("Tadasana");
		// Tadasana is row 1 of the beginner tab, after the Standing header.
		assertEquals("Tadasana", rows(poses, R.id.beginnerBtn).get(1));
		poses.getListView().performItemClick(null, 1, 1);
		// Ticking a row stores the asana's identifier as a string, "1" for Tadasana.
		assertEquals(Arrays.asList("1"), Constants.mSelectedAsanas);
		rows(poses, R.id.allPosesBtn);
		// The tick follows the asana into the A–Z tab, at Tadasana's row there.
		assertTrue(ticked(poses, all));
		poses.getListView().performItemClick(null, all, all);
		// Unticking in A–Z removes it from the shared list. The beginner tab then shows no tick
		// either.
		assertTrue(Constants.mSelectedAsanas.isEmpty());
		rows(poses, R.id.beginnerBtn);
		assertFalse(ticked(poses, 1));
	}
}
