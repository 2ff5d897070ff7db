/*
 * Lets the user find out which media files the app still lacks and download them. A button starts
 * a background task that rebuilds the shared content map (file name to destination folder) from
 * the database and track lists, skipping most files already on disk. When the task finishes, a
 * dialog reports how many files are missing or says that everything is present. Choosing Download
 * hands the map to DownloadManager, shows the wait bar with a file count, and takes a Wi-Fi lock
 * that is released on completion, error or cancel. In premium mode the screen also shows a bundled
 * HTML page picked by the language preference.
 */
package com.soldaria.yogacom.pro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.beans.Asana;
import com.soldaria.yogacom.pro.beans.MusicTrack;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.net.DownloadManager;
import com.soldaria.yogacom.pro.ui.YogaWaitbar;
import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.FileUtils;
import com.soldaria.yogacom.pro.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DownloadContentActivity extends TrackedActivity {
    private static final String TAG = DownloadContentActivity.class.getSimpleName();
    private TextView mCheckForContentBtn;
    private YogaWaitbar mWaitbarPanel;
    private WebView mWebView;
    private TextView mOrLabel;
    private FrameLayout mManualContainer;

    private DownloadManager downloadManager;
    private DBHelper dbHelper;

    /**
     * Maps each file name to the folder it belongs in. Because it is a HashMap, a name queued
     * twice keeps one entry, and the last folder written wins. It is filled on the background
     * thread, then read on the UI thread in onPostExecute and downloadContent.
     */
    private Map<String, String> content = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_content);

        mCheckForContentBtn = (TextView) findViewById(R.id.checkForContentBtn);
        mWaitbarPanel = (YogaWaitbar) findViewById(R.id.waitbarPanel);
        mWebView = (WebView) findViewById(R.id.manual);
        mOrLabel = (TextView) findViewById(R.id.orLabel);
        mManualContainer = (FrameLayout) findViewById(R.id.manualContainer);

        dbHelper = DBHelper.getInstance(this);

        // A missing "premium" preference reads as false, so the "or" label and the manual section
        // keep their layout visibility.
        boolean isPremiumMode = PreferenceManager.getDefaultSharedPreferences(DownloadContentActivity.this).getBoolean("premium", false);
        if (isPremiumMode) {
            mOrLabel.setVisibility(View.VISIBLE);
            mManualContainer.setVisibility(View.VISIBLE);
            String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("lang", "en");
            // The language preference picks the page; for example "de" loads download-de.html, and
            // an unset preference falls back to download-en.html.
            mWebView.loadUrl(String.format("file:///android_asset/download/download-%s.html", lang));
            // A transparent background lets the layout behind show through the HTML page.
            mWebView.setBackgroundColor(Color.TRANSPARENT);
        }

        mCheckForContentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created on every click because an AsyncTask instance can be
                // executed only once.
                new AllContentLoader(DownloadContentActivity.this).execute();
            }
        });
    }

    /**
     * Shows a progress dialog, builds the missing-file map off the UI thread, and then offers the
     * download through a dialog. It writes into the activity's content map rather than returning a
     * result.
     */
    private class AllContentLoader extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private ProgressDialog dialog;

        public AllContentLoader(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created here on the UI thread and dismissed in onPostExecute, so it
            // covers the whole background scan.
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(getString(R.string.LOADING_));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The scan runs database queries and a file-existence check per item, which is why it
            // runs in doInBackground.
            prepareProContent();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            // The map size is the number of files to fetch; for example, 3 entries produce the
            // formatted message with 3. An empty map leads to the "entire content downloaded"
            // message instead.
            if (content.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(String.format(getString(R.string.YouHaventDownloadedTheEntireContentofTheApp_),
                        content.size()));
                // Cancel sits on the positive button and only closes the dialog. Download is the
                // negative button and starts downloadContent.
                builder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton(R.string.Download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadContent();
                    }
                });
                builder.create().show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(getString(R.string.TheEntireContentHasBeenDownloaded));
                builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        }

        /**
         * Clears the map, then queues program voices, relax tracks, music tracks and per-asana
         * files. For each asana these are: the fullscreen photo, the photo, one video, and the
         * English, Sanskrit and voice clips. Each asana entry is added only when the file is
         * absent from its data folder. Afterwards it drops a null key and three specific names, so
         * they are neither counted nor downloaded.
         */
        private void prepareProContent() {
            content.clear();

            List<String> voiceToDownload = dbHelper.getAllProgramVoices();
            for (String voice : voiceToDownload) {
                if (!FileUtils.cheackFileExist(Constants.getDataPath(mContext, Constants.getlocalizedVoiceFolder(mContext)) + voice)) {
                    content.put(voice, Constants.getlocalizedVoiceFolder(mContext));
                }
            }

            // Relax and music tracks are added without an existence check here; for example,
            // identifier 5 becomes "relax_5.mp3" in /relax/.
            List<MusicTrack> relaxTracks = Utils.getRelaxTracksToDownload(mContext);
            for (MusicTrack track : relaxTracks) {
                content.put("relax_" + track.getIdentifier() + ".mp3", "/relax/");
            }

            List<MusicTrack> tracks = Utils.getMusicTracksToDownload(mContext);
            for (MusicTrack track : tracks) {
                // The file name is derived from the title: "Morning Flow" becomes
                // "morning_flow.mp3", lower-cased by English rules in every locale.
                content.put(track.getTitle().toLowerCase(Locale.ENGLISH).replace(" ", "_") + ".mp3", "/music/");
            }

            List<Asana> asanas = dbHelper.getAllAsanasOrderBySanskritName();
            for (Asana asana : asanas) {
                if (!FileUtils.cheackFileExist(Constants.getDataPath(mContext, "/image/") + asana.getAsanaFullscreenPhoto())) {
                    content.put(asana.getAsanaFullscreenPhoto(), "/image/");
                }
                if (!FileUtils.cheackFileExist(Constants.getDataPath(mContext, "/image/") + asana.getAsanaPhoto())) {
                    content.put(asana.getAsanaPhoto(), "/image/");
                }
                // Any nonzero isBreathing value selects the breathing video, so each asana queues
                // at most one video.
                if (asana.isBreathing() != 0) {
                    if (!FileUtils.cheackFileExist(Constants.getDataPath(mContext, "/iphone_video/") + asana.getAsanaBreathingVideo())) {
                        content.put(asana.getAsanaBreathingVideo(), "/iphone_video/");
                    }
                } else {
                    if (!FileUtils.cheackFileExist(Constants.getDataPath(mContext, "/iphone_video/") + asana.getAsanaVideo())) {
                        content.put(asana.getAsanaVideo(), "/iphone_video/");
                    }
                }
                // Clip names are built from the identifier; for example, identifier 12 gives
                // "asana_english_12.mp3", which is checked in the localized voice folder.
                if (!FileUtils.cheackFileExist(Constants.getDataPath(mContext, Constants.getlocalizedVoiceFolder(mContext)) + "asana_english_" + asana.getAsanaIdentifier() + ".mp3")) {
                    content.put("asana_english_" + asana.getAsanaIdentifier() + ".mp3", Constants.getlocalizedVoiceFolder(mContext));
                }
                if (!FileUtils.cheackFileExist(Constants.getDataPath(mContext, Constants.getlocalizedVoiceFolder(mContext)) + "asana_sanskrit_" + asana.getAsanaIdentifier() + ".mp3")) {
                    content.put("asana_sanskrit_" + asana.getAsanaIdentifier() + ".mp3", Constants.getlocalizedVoiceFolder(mContext));
                }
                if (!FileUtils.cheackFileExist(Constants.getDataPath(mContext, Constants.getlocalizedVoiceFolder(mContext)) + asana.getAsanaVoice())) {
                    content.put(asana.getAsanaVoice(), Constants.getlocalizedVoiceFolder(mContext));
                }
            }

            // A getter that returns null becomes the HashMap's single null key; removing it keeps
            // that entry out of the count and the download.
            if (content.containsKey(null)) {
                content.remove(null);
            }
            if (content.containsKey("asana_english_243.1.mp3")) {
                content.remove("asana_english_243.1.mp3");
            }
            if (content.containsKey("asana_english_243.2.mp3")) {
                content.remove("asana_english_243.2.mp3");
            }
            if (content.containsKey("asana_sanskrit_215.mp3")) {
                content.remove("asana_sanskrit_215.mp3");
            }
        }

        /**
         * Builds the same kind of map as prepareProContent, with three differences. It uses the
         * free program voices, considers only asanas whose isBreathing is not 1, and never queues
         * videos or the asana's own voice clip.
         */
        private void prepareFreeContent() {
            content.clear();

            List<String> voiceToDownload = dbHelper.getAllFreeProgramVoices();
            for (String voice : voiceToDownload) {
                if (!FileUtils.cheackFileExist(Constants.getDataPath(mContext, Constants.getlocalizedVoiceFolder(mContext)) + voice)) {
                    content.put(voice, Constants.getlocalizedVoiceFolder(mContext));
                }
            }

            List<MusicTrack> relaxTracks = Utils.getRelaxTracksToDownload(mContext);
            for (MusicTrack track : relaxTracks) {
                content.put("relax_" + track.getIdentifier() + ".mp3", "/relax/");
            }

            List<MusicTrack> tracks = Utils.getMusicTracksToDownload(mContext);
            for (MusicTrack track : tracks) {
                content.put(track.getTitle().toLowerCase(Locale.ENGLISH).replace(" ", "_") + ".mp3", "/music/");
            }

            List<Asana> asanas = dbHelper.getAllAsanasOrderBySanskritName();
            for (Asana asana : asanas) {
                // This compares against 1, while prepareProContent compares against 0, so a value
                // such as 2 passes here.
                if (asana.isBreathing() != 1) {
                    if (!FileUtils.cheackFileExist(Constants.getDataPath(mContext, "/image/") + asana.getAsanaFullscreenPhoto())) {
                        content.put(asana.getAsanaFullscreenPhoto(), "/image/");
                    }
                    if (!FileUtils.cheackFileExist(Constants.getDataPath(mContext, "/image/") + asana.getAsanaPhoto())) {
                        content.put(asana.getAsanaPhoto(), "/image/");
                    }
                    if (!FileUtils.cheackFileExist(Constants.getDataPath(mContext, Constants.getlocalizedVoiceFolder(mContext)) + "asana_english_" + asana.getAsanaIdentifier() + ".mp3")) {
                        content.put("asana_english_" + asana.getAsanaIdentifier() + ".mp3", Constants.getlocalizedVoiceFolder(mContext));
                    }
                    if (!FileUtils.cheackFileExist(Constants.getDataPath(mContext, Constants.getlocalizedVoiceFolder(mContext)) + "asana_sanskrit_" + asana.getAsanaIdentifier() + ".mp3")) {
                        content.put("asana_sanskrit_" + asana.getAsanaIdentifier() + ".mp3", Constants.getlocalizedVoiceFolder(mContext));
                    }
                }
            }

            if (content.containsKey(null)) {
                content.remove(null);
            }
            if (content.containsKey("asana_english_243.1.mp3")) {
                content.remove("asana_english_243.1.mp3");
            }
            if (content.containsKey("asana_english_243.2.mp3")) {
                content.remove("asana_english_243.2.mp3");
            }
            if (content.containsKey("asana_sanskrit_215.mp3")) {
                content.remove("asana_sanskrit_215.mp3");
            }
        }

        /**
         * Runs on the UI thread from the dialog click, so the Handler created here is bound to the
         * main looper for DownloadManager's callbacks. The Wi-Fi lock taken first is released on
         * each of the three ending paths: cancel, completion and error.
         */
        private void downloadContent() {
            Utils.getWifiLock(DownloadContentActivity.this);
            Handler handler = new Handler();
            downloadManager = DownloadManager.getInstance(DownloadContentActivity.this, handler);
            downloadManager.setContent(content);
            mWaitbarPanel.setVisibility(View.VISIBLE);
            // The total comes from the map size at this moment; for example, 40 queued files give
            // the wait bar a total of 40.
            mWaitbarPanel.setFilesNumber(content.size());
            mWaitbarPanel.setOnCancelClickListener(new YogaWaitbar.OnCancelClickListener() {
                @Override
                public void onCancel() {
                    // The manager is stopped before the wait bar is hidden and the Wi-Fi lock is
                    // released.
                    downloadManager.stopThread();
                    mWaitbarPanel.setVisibility(View.GONE);
                    Utils.releaseWifiLock();
                }
            });
            downloadManager.setOnLoadComplete(new DownloadManager.OnLoadComplete() {
                @Override
                public void loadComplete() {
                    mWaitbarPanel.setVisibility(View.GONE);
                    Utils.releaseWifiLock();
                }

                @Override
                public void onErrorOccured() {
                    mWaitbarPanel.setVisibility(View.GONE);
                    Utils.releaseWifiLock();
                    AlertDialog.Builder builder = new AlertDialog.Builder(DownloadContentActivity.this);
                    builder.setMessage(getString(R.string.TheDataCannotBeLoaded_PleaseCheckYourInternetConnection))
                            .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.create().show();
                }

                @Override
                public void onProgress(int value) {
                    // The manager's progress value goes straight to the wait bar, which got its
                    // total from setFilesNumber; for example, 10 of 40.
                    mWaitbarPanel.setFilesDownloaded(value);
                }
            });
        }
    }
}
