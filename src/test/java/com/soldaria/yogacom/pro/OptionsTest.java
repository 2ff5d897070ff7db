/*
 * Drives the Options screen under Robolectric and checks where each choice ends up: shared
 * preferences, the database through DBHelper, files in the data folders, and the dialogs shown.
 * Every test opens Options from the Dashboard's menu. named() lists every file the data refers to,
 * so expected counts of missing files come from the data and are not fixed numbers. check() taps
 * the content check and waits for the dialog that follows it. stopDownloads runs after every test
 * because the download thread is shared app state.
 */
package com.soldaria.yogacom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import com.soldaria.yogacom.pro.beans.Asana;
import com.soldaria.yogacom.pro.beans.MusicTrack;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.net.DownloadManager;
import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Options: language, training settings, relax pose and the content download. */
public class OptionsTest extends AppTest {

	/** The download thread is a static of the app; each test starts on a new device. */
	@After
	public void stopDownloads() {
		DownloadManager.getInstance(app, null).stopThread();
	}

	/** Every file the data names, by name, with its folder: what the content check looks for. */
	private Map<String, String> named() {
		// Files are keyed by name, so a name the data gives twice is counted once. The value is
		// the folder passed to Constants.getDataPath.
		DBHelper db = DBHelper.getInstance(app);
		// The voice folder follows the current language: it becomes "/voice_ru/" once Russian is
		// chosen, as the language test checks. Program voices and both asana voices are expected
		// there.
		String voices = Constants.getlocalizedVoiceFolder(app);
		Map<String, String> files = new HashMap<String, String>();
		for (String voice : db.getAllProgramVoices()) {
			files.put(voice, voices);
		}
		for (MusicTrack track : Utils.getRelaxTracksToDownload(app)) {
			// Relax tracks are named by identifier: identifier "003" gives relax_003.mp3 in
			// /relax/, the file the relax test expects on disk.
			files.put("relax_" + track.getIdentifier() + ".mp3", "/relax/");
		}
		for (MusicTrack track : Utils.getMusicTracksToDownload(app)) {
			// Music file names come from the title, lowercased with spaces turned to underscores.
			// The title "lost track" gives lost_track.mp3, as the last test checks.
			files.put(track.getTitle().toLowerCase().replace(" ", "_") + ".mp3", "/music/");
		}
		for (Asana a : db.getAllAsanasOrderBySanskritName()) {
			files.put(a.getAsanaPhoto(), "/image/");
			files.put(a.getAsanaFullscreenPhoto(), "/image/");
			// isBreathing is an int. Any non-zero value means only the breathing video is
			// expected; otherwise only the normal video is.
			files.put(a.isBreathing() != 0 ? a.getAsanaBreathingVideo() : a.getAsanaVideo(), "/iphone_video/");
			files.put("asana_english_" + a.getAsanaIdentifier() + ".mp3", voices);
			files.put("asana_sanskrit_" + a.getAsanaIdentifier() + ".mp3", voices);
		}
		return files;
	}

	private AlertDialog check(DownloadContentActivity download) {
		// The dialog from before the tap is remembered, so the wait can end only on a new dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(download, R.id.checkForContentBtn);
		// ProgressDialog is itself an AlertDialog. Without this exclusion the wait would return
		// the progress dialog shown while the check runs, not its answer.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Options, opened from the Dashboard's menu. */
	private OptionsActivity options() {
		Dashboard d = dashboard();
		// onCreateOptionsMenu fills the RoboMenu, and the item is then found by its localized
		// title. This lookup needs the app to be in English when it starts.
		RoboMenu menu = new RoboMenu(d);
		d.onCreateOptionsMenu(menu);
		d.onOptionsItemSelected(menu.findMenuItem(app.getString(R.string.Options)));
		return next(d, OptionsActivity.class);
	}

	@Test
	public void aNewLanguageIsStoredWithTheMessageAndUsedFromTheNextStart() {
		OptionsActivity options = options();
		// A new device starts with "en" stored under "lang".
		assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("lang", ""));
		// Entry 1 of the language list is the one the following asserts show to be Russian.
		select(options, R.id.languageBtn, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Чтобы сменить язык, закройте приложение и выгрузите его из памяти устройства", shadowOf(dialog).getMessage());
		// The preference is written as soon as the entry is picked, before the dialog is
		// confirmed.
		assertEquals("ru", PreferenceManager.getDefaultSharedPreferences(app).getString("lang", ""));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work that the click posted, so Options has finished by
		// the next line.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(options.isFinishing());

		// The helper is closed so that the start below behaves like a restart. The following
		// asserts expect Russian data from it.
		DBHelper.getInstance(app).close();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		((LinearLayout) account.findViewById(R.id.usersContainer)).getChildAt(0).performClick();
		waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
		next(account, Dashboard.class);
		// The relax asana's name now comes in the new language.
		assertEquals("Поза трупа", DBHelper.getInstance(app).getRelaxAsana().getAsanaName());
		assertEquals("/voice_ru/", Constants.getlocalizedVoiceFolder(app));
	}

	@Test
	public void trainingSettingsAreSavedOnBack() {
		OptionsActivity options = options();
		// isSanskritVoice returns the int 2 here, so the chosen index is stored, not a yes or no.
		select(options, R.id.poseNameVoicingBtn, 2);
		// The timer keeps the value at the chosen index of time_period_values, not the index
		// itself.
		select(options, R.id.timePeriodBtn, 2);
		// Each switch is tapped once from its default. The teacher voice ends up off and video in
		// training ends up on.
		click(options, R.id.teacherVoiceSwitcher);
		click(options, R.id.videoInTrainingSwitcher);
		// Nothing is written until back is pressed. The asserts below read what the back press
		// saved.
		back(options);
		assertTrue(options.isFinishing());
		DBHelper db = DBHelper.getInstance(app);
		assertEquals(2, db.isSanskritVoice());
		assertEquals(app.getResources().getIntArray(R.array.time_period_values)[2], db.getTimerPeriod());
		assertFalse(db.isTeacherVoice());
		assertTrue(db.isVideoInTraining());
	}

	@Test
	public void relaxPoseTracksAreDownloadedFirstAndItsSettingsSavedOnBack() {
		OptionsActivity options = options();
		options.findViewById(R.id.relaxPoseBtn).performClick();
		View waitbar = options.findViewById(R.id.waitbarPanel);
		// The wait bar shows while the relax tracks are fetched, before the relax pose screen is
		// started.
		assertEquals(View.VISIBLE, waitbar.getVisibility());
		waitFor(() -> shadowOf(options).peekNextStartedActivity() != null);
		assertEquals(View.GONE, waitbar.getVisibility());
		String relax = Constants.getDataPath(app, "/relax/");
		assertTrue(new File(relax + "relax_003.mp3").exists());
		// Only relax_003.mp3 is fetched at this point, not relax_004.mp3.
		assertFalse(new File(relax + "relax_004.mp3").exists());
		RelaxPoseActivity pose = next(options, RelaxPoseActivity.class);
		ListView tracks = pose.getListView();
		assertEquals(4, tracks.getCount());
		click(pose, R.id.relaxPoseSwitcher);
		type(pose, R.id.durationField, "12");
		// Row 3 is the track whose identifier "003" is stored below.
		shadowOf(tracks).performItemClick(3);
		back(pose);
		DBHelper db = DBHelper.getInstance(app);
		assertTrue(db.isRelaxPoseEnabled());
		assertEquals("003", db.getRelaxTrackIdentifier());
		// The text "12" typed into the duration field is stored as the int 12.
		assertEquals(12, db.getRelaxPoseDuration());

		click(options, R.id.relaxPoseBtn);
		// On the second visit the track is already on disk, so no wait bar appears.
		assertEquals(View.GONE, waitbar.getVisibility());
		pose = next(options, RelaxPoseActivity.class);
		assertTrue(((ToggleButton) pose.findViewById(R.id.relaxPoseSwitcher)).isChecked());
		assertTrue(((MusicTrack) pose.getListView().getItemAtPosition(3)).isTrackSelected());
	}

	@Test
	public void buySubscriptionOpensPremium() {
		OptionsActivity options = options();
		click(options, R.id.buySubscriptionBtn);
		assertEquals(PremiumActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadContentCountsTheMissingFilesAndDownloadsThem() throws Exception {
		OptionsActivity options = options();
		click(options, R.id.downloadContent);
		DownloadContentActivity download = next(options, DownloadContentActivity.class);
		// The bundled manual stays hidden for users without premium.
		assertEquals(View.GONE, download.findViewById(R.id.manualContainer).getVisibility());
		Map<String, String> files = named();
		AlertDialog dialog = check(download);
		// On a new device every named file is missing, so the count in the message equals
		// files.size().
		assertEquals(app.getString(R.string.YouHaventDownloadedTheEntireContentofTheApp_, files.size()), shadowOf(dialog).getMessage());
		// The positive button leaves the files alone. The next check still counts every relax and
		// music track.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Every file except relax and music tracks is created empty, which leaves only those
		// missing. For example, with 2 relax and 3 music tracks the expected count is 5.
		// createNewFile must return true, so each folder already exists and no file was there
		// before.
		int missing = 0;
		for (Map.Entry<String, String> file : files.entrySet()) {
			if (file.getValue().equals("/relax/") || file.getValue().equals("/music/")) {
				missing++;
			} else {
				assertTrue(new File(Constants.getDataPath(app, file.getValue()) + file.getKey()).createNewFile());
			}
		}
		dialog = check(download);
		assertEquals(app.getString(R.string.YouHaventDownloadedTheEntireContentofTheApp_, missing), shadowOf(dialog).getMessage());
		// The negative button is the one that starts the download.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		View waitbar = download.findViewById(R.id.waitbarPanel);
		// The download counts as done when the percent label reads "(100%)". After that the wait
		// bar must be hidden.
		waitFor(() -> text(waitbar.findViewById(R.id.percents)).equals("(100%)"));
		assertEquals(View.GONE, waitbar.getVisibility());
		for (Map.Entry<String, String> file : files.entrySet()) {
			assertTrue(file.getKey(), new File(Constants.getDataPath(app, file.getValue()) + file.getKey()).exists());
		}
		// Once everything is on disk, the check answers with the "entire content downloaded"
		// message instead of a count.
		assertEquals(app.getString(R.string.TheEntireContentHasBeenDownloaded), shadowOf(check(download)).getMessage());
	}

	@Test
	public void premiumUsersAlsoSeeTheBundledDownloadPage() throws Exception {
		OptionsActivity options = options();
		// Premium is set after Options is open. It still takes effect because the download screen
		// is created afterwards.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("premium", true).commit();
		click(options, R.id.downloadContent);
		DownloadContentActivity download = next(options, DownloadContentActivity.class);
		assertEquals(View.VISIBLE, download.findViewById(R.id.manualContainer).getVisibility());
		// The page loaded is the English asset page, matching the current language.
		assertEquals("file:///android_asset/download/download-en.html", shadowOf((WebView) download.findViewById(R.id.manual)).getLastLoadedUrl());
		// Opening the asset throws if the app does not ship it, so this line fails the test when
		// the page is absent.
		app.getAssets().open("download/download-en.html").close();
	}

	@Test
	public void aFileTheContentServerLacksStopsTheDownloadWithTheCodesMessage() throws Exception {
		OptionsActivity options = options();
		// All named files are created first, so the only missing file is the one added below.
		for (Map.Entry<String, String> file : named().entrySet()) {
			new File(Constants.getDataPath(app, file.getValue()) + file.getKey()).createNewFile();
		}
		SQLiteDatabase catalogue = SQLiteDatabase.openDatabase(app.getDatabasePath("AnnQRPrograms.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// An internal, unpaid playlist titled "lost track" makes lost_track.mp3 a track to
		// download, and the test expects the server to lack it.
		catalogue.execSQL("insert into zplaylist (z_pk, zisinternal, zispaid, ztitle) values (?, 1, 0, ?)", new Object[] { 4, "lost track" });
		catalogue.close();
		click(options, R.id.downloadContent);
		DownloadContentActivity download = next(options, DownloadContentActivity.class);
		AlertDialog dialog = check(download);
		// The check therefore counts exactly 1 missing file.
		assertEquals(app.getString(R.string.YouHaventDownloadedTheEntireContentofTheApp_, 1), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button starts the download. The next dialog to appear is its failure
		// message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals(app.getString(R.string.TheDataCannotBeLoaded_PleaseCheckYourInternetConnection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(View.GONE, download.findViewById(R.id.waitbarPanel).getVisibility());
		// The wait bar is hidden again, and no file is left behind for the track that failed.
		assertFalse(new File(Constants.getDataPath(app, "/music/") + "lost_track.mp3").exists());
	}
}
