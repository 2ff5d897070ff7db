package com.soldaria.yogacom.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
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
		DBHelper db = DBHelper.getInstance(app);
		String voices = Constants.getlocalizedVoiceFolder(app);
		Map<String, String> files = new HashMap<String, String>();
		for (String voice : db.getAllProgramVoices()) {
			files.put(voice, voices);
		}
		for (MusicTrack track : Utils.getRelaxTracksToDownload(app)) {
			files.put("relax_" + track.getIdentifier() + ".mp3", "/relax/");
		}
		for (MusicTrack track : Utils.getMusicTracksToDownload(app)) {
			files.put(track.getTitle().toLowerCase().replace(" ", "_") + ".mp3", "/music/");
		}
		for (Asana a : db.getAllAsanasOrderBySanskritName()) {
			files.put(a.getAsanaPhoto(), "/image/");
			files.put(a.getAsanaFullscreenPhoto(), "/image/");
			files.put(a.isBreathing() != 0 ? a.getAsanaBreathingVideo() : a.getAsanaVideo(), "/iphone_video/");
			files.put("asana_english_" + a.getAsanaIdentifier() + ".mp3", voices);
			files.put("asana_sanskrit_" + a.getAsanaIdentifier() + ".mp3", voices);
		}
		return files;
	}

	private AlertDialog check(DownloadContentActivity download) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(download, R.id.checkForContentBtn);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void downloadContentCountsTheMissingFilesAndDownloadsThem() throws Exception {
		dashboard();
		DownloadContentActivity download = Robolectric.buildActivity(DownloadContentActivity.class).setup().get();
		assertEquals(View.GONE, download.findViewById(R.id.manualContainer).getVisibility());
		Map<String, String> files = named();
		AlertDialog dialog = check(download);
		assertEquals(app.getString(R.string.YouHaventDownloadedTheEntireContentofTheApp_, files.size()), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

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
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		View waitbar = download.findViewById(R.id.waitbarPanel);
		waitFor(() -> text(waitbar.findViewById(R.id.percents)).equals("(100%)"));
		assertEquals(View.GONE, waitbar.getVisibility());
		for (Map.Entry<String, String> file : files.entrySet()) {
			assertTrue(file.getKey(), new File(Constants.getDataPath(app, file.getValue()) + file.getKey()).exists());
		}
		assertEquals(app.getString(R.string.TheEntireContentHasBeenDownloaded), shadowOf(check(download)).getMessage());
	}

	@Test
	public void premiumUsersAlsoSeeTheBundledDownloadPage() throws Exception {
		dashboard();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("premium", true).commit();
		DownloadContentActivity download = Robolectric.buildActivity(DownloadContentActivity.class).setup().get();
		assertEquals(View.VISIBLE, download.findViewById(R.id.manualContainer).getVisibility());
		assertEquals("file:///android_asset/download/download-en.html", shadowOf((WebView) download.findViewById(R.id.manual)).getLastLoadedUrl());
		app.getAssets().open("download/download-en.html").close();
	}
}
