/*
 * Shows one asana loaded from the database by the id in the launching intent, with four tabs (pose
 * photo, info text, video, muscle image) that switch which views are visible. onCreate binds the
 * views and then calls configView, which reads the intent extras, calls updateAsana to fill the
 * views, and wires the listeners. setContentType runs only after that, because it reads mAsana.
 * Media is kept in local data folders; a missing file is fetched by a YogaAsyncLoader given a
 * server path and the local target path, and its listener fills the view when loading completes.
 * User-created asanas (own == 1) also get share, edit and delete buttons and return their level to
 * the caller in the activity result.
 */
package com.soldaria.yogacom.pro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.beans.Asana;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.net.YogaAsyncLoader;
import com.soldaria.yogacom.pro.ui.EditablePhoto;
import com.soldaria.yogacom.pro.ui.YogaWaitbar;
import com.soldaria.yogacom.pro.util.AsanaSerializer;
import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.FileUtils;
import com.soldaria.yogacom.pro.util.FilesCompressor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PoseActivity extends TrackedActivity {
    private static final String TAG = PoseActivity.class.getSimpleName();
    /**
     * Intent extra key for the id of the asana to show; configView reads it once and keeps it in
     * mAsanaId.
     */
    private static final String ASANA_ID = "asana_id";
    /**
     * Request code used when starting AddOwnAsanaActivity; onActivityResult reacts only to this
     * code combined with RESULT_OK.
     */
    private static final int EDIT_ASANA = 543;
    /**
     * Extra key used in both directions: it sends the current id to the editor and is read back
     * from the editor's result to choose the asana to reload.
     */
    private static final String EDITABLE_ASANA_ID = "editable_asana_id";
    /**
     * Result extra key carrying dbHelper.getAsanaLevel for the shown asana; it is put both after a
     * confirmed delete and on key presses for own asanas.
     */
    private static final String UPDATE_ADAPTER = "update_adapter";
    /**
     * Boolean extra; when true, updateAsana hides the edit and delete buttons of an own asana.
     */
    private static final String TRAINING_REQUEST = "training_request";
    /**
     * Extra key passing mVideoDuration, in milliseconds as VideoView.getDuration reports it, to
     * the editor.
     */
    private static final String VIDEO_DURATION = "video_duration";
    
    /**
     * Result code set just before finishing when the waitbar reports a failed download, so the
     * caller can tell this exit apart from a cancel.
     */
    private static final int RESULT_ERROR = 544;

    private DBHelper dbHelper;

    private TextView mAsanaTitle;
    private LinearLayout mPoseBtn;
    private LinearLayout mInfoBtn;
    private LinearLayout mVideoBtn;
    private LinearLayout mMusclesBtn;
    private FrameLayout mOwnAsanaBtns;

    private FrameLayout mAsanaContainer;
    private ImageView mAsanaPhoto;

    private TextView mAsanaName;
    private TextView mAsanaInfo;

    private Button mShareBtn;
    private Button mDeleteBtn;
    private Button mEditBtn;

    private ImageView mAsanaMuscles;

    private EditablePhoto mAsanaThumb;

    private ImageView mSeparatorThree;
    private ImageView mSeparatorTwo;
    
    /**
     * Set only when the VideoView finishes preparing, so it stays 0 if the video tab was never
     * opened; the editor receives that 0 in that case.
     */
    private long mVideoDuration;

    private ImageView mSoundBtn;

    private VideoView mVideoView;
    private FrameLayout mVideoViewContainer;

    /**
     * The loaders are kept in fields so the waitbar's cancel action can cancel each one that was
     * started; a loader that never started stays null and is skipped.
     */
    private YogaAsyncLoader mAsanaPhotoLoading;
    private YogaAsyncLoader mAsanaVoiceLoading;
    private YogaAsyncLoader mAsanaVideoLoading;
    private YogaAsyncLoader mAsanaMusclesLoading;
    private YogaWaitbar mWaitbarPanel;

    private Asana mAsana;
    private String mAsanaId;
    /**
     * 1 marks a user-created asana; copied from mAsana in updateAsana and read again by onKeyDown.
     */
    private int isOwn;
    private boolean isFromTraining;

    /**
     * One player for the voice track: created in onCreate, reset and prepared by updateAsana,
     * toggled by the sound button and released in onDestroy.
     */
    private MediaPlayer mMediaPlayer;

    private RelativeLayout mPoseInfoPanel;

    /**
     * Currently selected tab; it is held only in this field and starts at Pose.
     */
    private ContentType mContentType = ContentType.Pose;

    /**
     * Number of video plays still to go for a breathing asana; the video completion listener
     * decrements it, and it is reset from the asana's breath count.
     */
    private int mBreathCount = 1;
    
    private static enum ContentType {
        Pose, Info, Video, Muscles
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_pose);
        mPoseBtn = (LinearLayout) findViewById(R.id.poseBtn);
        mInfoBtn = (LinearLayout) findViewById(R.id.infoBtn);
        mVideoBtn = (LinearLayout) findViewById(R.id.videoBtn);
        mMusclesBtn = (LinearLayout) findViewById(R.id.musclesBtn);

        mOwnAsanaBtns = (FrameLayout) findViewById(R.id.ownAsanaBtns);

        mPoseInfoPanel = (RelativeLayout) findViewById(R.id.poseInfoPanel);
        mAsanaContainer = (FrameLayout) findViewById(R.id.container);
        mAsanaTitle = (TextView) findViewById(R.id.asanaTitle);
        mAsanaName = (TextView) findViewById(R.id.asanaName);
        mAsanaInfo = (TextView) findViewById(R.id.asanaInfo);

        mShareBtn = (Button) findViewById(R.id.shareBtn);
        mDeleteBtn = (Button) findViewById(R.id.deleteBtn);
        mEditBtn = (Button) findViewById(R.id.editBtn);

        mSoundBtn = (ImageView) findViewById(R.id.soundBtn);
        mAsanaPhoto = (ImageView) findViewById(R.id.asanaPhoto);
        mAsanaMuscles = (ImageView) findViewById(R.id.asanaMuscles);
        mAsanaThumb = (EditablePhoto) findViewById(R.id.asanaThumb);

        mSeparatorThree = (ImageView) findViewById(R.id.sepThree);
        mSeparatorTwo = (ImageView) findViewById(R.id.sepTwo);

        mVideoView = (VideoView) findViewById(R.id.videoView);
        mVideoViewContainer = (FrameLayout) findViewById(R.id.videoViewContainer);
        mWaitbarPanel = (YogaWaitbar) findViewById(R.id.waitbarPanel);

        // Created before configView because updateAsana, which configView calls, prepares the
        // voice into this player.
        mMediaPlayer = new MediaPlayer();

        // configView must run before setContentType, which dereferences mAsana, and mAsana is
        // first set by updateAsana inside configView.
        configView();

        setContentType(mContentType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is read only for a successful edit; reloading by the returned id refreshes the
        // texts, images and voice in place without restarting the screen.
        if (requestCode == EDIT_ASANA && resultCode == RESULT_OK) {
            String editableAsanaId = data.getStringExtra(EDITABLE_ASANA_ID);
            updateAsana(editableAsanaId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The voice player is paused while it is playing, so the sound button plays it again
        // from the start; it is released in onDestroy. Video playback is stopped separately.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mSoundBtn.setSelected(false);
        }
        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release the player must not be used again, which is why it is freed only here and
        // not in onPause.
        mMediaPlayer.release();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the Flurry analytics session, which is paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private void configView() {
        mPoseBtn.setOnClickListener(onClickListener);
        mInfoBtn.setOnClickListener(onClickListener);
        mVideoBtn.setOnClickListener(onClickListener);
        mMusclesBtn.setOnClickListener(onClickListener);

        dbHelper = DBHelper.getInstance(this);

        // Precondition: the launching intent must carry extras with ASANA_ID, because the extras
        // are read here without a check.
        mAsanaId = getIntent().getExtras().getString(ASANA_ID);

        isFromTraining = getIntent().getExtras().getBoolean(TRAINING_REQUEST);

        updateAsana(mAsanaId);

        mSoundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A play always seeks to 0 first, so tapping after a pause restarts the voice
                // rather than resuming it. IllegalStateException is logged if the player was never
                // prepared, for example while the voice is still downloading.
                try {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        mSoundBtn.setSelected(false);
                    } else {
                        mMediaPlayer.seekTo(0);
                        mMediaPlayer.start();
                        mSoundBtn.setSelected(true);
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        });

        // Cancelling the waitbar stops every download that was started and closes the screen
        // without setting a result.
        mWaitbarPanel.setOnCancelClickListener(new YogaWaitbar.OnCancelClickListener() {
            @Override
            public void onCancel() {
                if (mAsanaPhotoLoading != null) {
                    mAsanaPhotoLoading.cancel(true);
                }
                if (mAsanaVoiceLoading != null) {
                    mAsanaVoiceLoading.cancel(true);
                }
                if (mAsanaVideoLoading != null) {
                    mAsanaVideoLoading.cancel(true);
                }
                if (mAsanaMusclesLoading != null) {
                    mAsanaMusclesLoading.cancel(true);
                }
                finish();
            }
        });

        mWaitbarPanel.setOnErrorDownloading(new YogaWaitbar.OnErrorDownloading() {
            @Override
            public void onError() {
                setResult(RESULT_ERROR);
                finish();
            }
        });

        // Clears the button's selected state when the voice reaches its end on its own.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mSoundBtn.setSelected(false);
            }
        });

        // Breathing asanas replay the video once per breath
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // With a breath count of 3 the first start plays once; the count then goes 3→2
                // (restart), 2→1 (restart), 1→0 (stop), giving three plays in total.
                mBreathCount--;
                if (mBreathCount > 0) {
                    mVideoView.start();
                }
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // A playback error deletes the local video that was played (the breathing one for a
                // breathing asana), so the next tap on the Video tab finds it missing and downloads
                // it again. Returning false leaves VideoView's own error handling in place.
                String video = mAsana.isBreathing() != 0 ? mAsana.getAsanaBreathingVideo() : mAsana.getAsanaVideo();
                if (FileUtils.cheackFileExist(Constants.getDataPath(PoseActivity.this, "/iphone_video/") + video)) {
                    File file = new File(Constants.getDataPath(PoseActivity.this, "/iphone_video/") + video);
                    file.delete();
                }
                return false;
            }
        });

        mVideoView.setMediaController(new MediaController(this));

        // The duration is known only once the VideoView has prepared the file, so it is captured
        // here instead of when the path is set.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mVideoDuration = mVideoView.getDuration();
            }
        });
        
        // Serializes this single asana into asanas.vmya in the temp folder, adds whichever of the
        // photo, regular video, voice and thumbnail exist locally, zips them all into asana.vmy,
        // and offers the archive through ACTION_SEND. Missing media files are silently left out of
        // the archive.
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                List<Asana> asanas = new ArrayList<Asana>();
                asanas.add(mAsana);
                AsanaSerializer asanaSerializer = new AsanaSerializer(PoseActivity.this, asanas);
                asanaSerializer.serializeAsana();

                List<String> zipFiles = new ArrayList<String>();
                zipFiles.add(Constants.getDataPath(PoseActivity.this, "/temp/") + "asanas.vmya");
                if (FileUtils.cheackFileExist(Constants.getDataPath(PoseActivity.this, "/image/") + mAsana.getAsanaPhoto())) {
                    zipFiles.add(Constants.getDataPath(PoseActivity.this, "/image/") + mAsana.getAsanaPhoto());
                }
                if (FileUtils.cheackFileExist(Constants.getDataPath(PoseActivity.this, "/iphone_video/") + mAsana.getAsanaVideo())) {
                    zipFiles.add(Constants.getDataPath(PoseActivity.this, "/iphone_video/") + mAsana.getAsanaVideo());
                }
                if (FileUtils.cheackFileExist(Constants.getDataPath(PoseActivity.this, Constants.getlocalizedVoiceFolder(PoseActivity.this)) + mAsana.getAsanaVoice())) {
                    zipFiles.add(Constants.getDataPath(PoseActivity.this, Constants.getlocalizedVoiceFolder(PoseActivity.this)) + mAsana.getAsanaVoice()); 
                }
                if (FileUtils.cheackFileExist(Constants.getDataPath(PoseActivity.this, "/thumbs/") + mAsana.getAsanaThumb())) {
                    zipFiles.add(Constants.getDataPath(PoseActivity.this, "/thumbs/") + mAsana.getAsanaThumb());
                }
                
                FilesCompressor filesCompressor = new FilesCompressor(zipFiles.toArray(new String[zipFiles.size()]), Constants
                        .getDataPath(PoseActivity.this, "/temp/")
                        + "asana.vmy");
                filesCompressor.zip();

                File file = new File(Constants.getDataPath(PoseActivity.this, "/temp/") + "asana.vmy");
                // The zip is attached as a file Uri in EXTRA_STREAM, and the MIME type
                // application/vmy is set so the chooser can match receiving apps.
                Uri uri = Uri.fromFile(file);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.AllInYoga_YourFriendHasSharedANewYogaAsanaWithYou));
                emailIntent.setType("application/vmy");
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Hello_HaveALookAtACustomAsanaYourFriendHasCreatedAndSentToYou_));

                startActivity(emailIntent);
            }
        });
        
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PoseActivity.this);
                builder.setMessage(getString(R.string.AreYouSureWantToDeleteThisAsana));
                builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent result = new Intent();

                        // The level is read before deleteAsana runs, while the asana's row still
                        // exists.
                        result.putExtra(UPDATE_ADAPTER, dbHelper.getAsanaLevel(mAsanaId));

                        // Local media files are removed only when the database delete reports
                        // success, but RESULT_OK with the level is returned in either case.
                        if (dbHelper.deleteAsana(mAsanaId, mAsana.getAsanaIdentifier())) {
                            if (FileUtils.cheackFileExist(Constants.getDataPath(PoseActivity.this, "/iphone_video/") + mAsana.getAsanaVideo())) {
                                File video = new File(Constants.getDataPath(PoseActivity.this, "/iphone_video/") + mAsana.getAsanaVideo());
                                video.delete();
                            }

                            if (FileUtils.cheackFileExist(Constants.getDataPath(PoseActivity.this, "/image/") + mAsana.getAsanaPhoto())) {
                                File photo = new File(Constants.getDataPath(PoseActivity.this, "/image/") + mAsana.getAsanaPhoto());
                                photo.delete();
                            }

                            if (FileUtils.cheackFileExist(Constants.getDataPath(PoseActivity.this, "/thumbs/") + mAsana.getAsanaThumb())) {
                                File thumb = new File(Constants.getDataPath(PoseActivity.this, "/thumbs/") + mAsana.getAsanaThumb());
                                thumb.delete();
                            }

                            if (FileUtils.cheackFileExist(Constants.getDataPath(PoseActivity.this, Constants.getlocalizedVoiceFolder(PoseActivity.this)) + mAsana.getAsanaVoice())) { 
                                File voice = new File(Constants.getDataPath(PoseActivity.this, Constants.getlocalizedVoiceFolder(PoseActivity.this)) + mAsana.getAsanaVoice());
                                voice.delete();
                            }
                        }
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
                builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        mEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The editor receives the asana id and the captured video duration; its result
                // comes back through onActivityResult with request code EDIT_ASANA.
                Intent intent = new Intent(PoseActivity.this, AddOwnAsanaActivity.class);
                intent.putExtra(EDITABLE_ASANA_ID, mAsanaId);
                intent.putExtra(VIDEO_DURATION, mVideoDuration);
                startActivityForResult(intent, EDIT_ASANA);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For own asanas every key press, not only Back, sets RESULT_OK with the level so the
        // caller can refresh that level's list. The result is set before super handles the key, so
        // it is already in place if the key finishes the activity.
        if (isOwn == 1) {
            Intent result = new Intent();

            result.putExtra(UPDATE_ADAPTER, dbHelper.getAsanaLevel(mAsanaId));

            setResult(RESULT_OK, result);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateAsana(String asanaId) {
        // Called once from configView and again after a successful edit; each call reloads the
        // asana from the database and reapplies visibility, texts, media and breath count.
        mAsana = dbHelper.getAsana(asanaId);
        String asanaSanskritName = mAsana.getAsanaSanskritName();
        String asanaName = mAsana.getAsanaName();
        String asanaInformation = mAsana.getAsanaInfo();
        String asanaPhoto = mAsana.getAsanaPhoto();
        String asanaVoice = mAsana.getAsanaVoice();
        int asanaThumbId = mAsana.getAsanaThumbId();
        String asanaIdentifier = mAsana.getAsanaIdentifier();

        isOwn = mAsana.getOwn();

        // Own asanas never show the muscles tab, and they show the video tab only when a video
        // name is stored. For built-in asanas these views keep their layout visibility.
        if (isOwn == 1) {
            mMusclesBtn.setVisibility(View.GONE);
            mSeparatorThree.setVisibility(View.GONE);

            if (mAsana.getAsanaVideo() == null) {
                mVideoBtn.setVisibility(View.GONE);
                mSeparatorTwo.setVisibility(View.GONE);
            } else {
                mVideoBtn.setVisibility(View.VISIBLE);
                mSeparatorTwo.setVisibility(View.VISIBLE);
            }

            mOwnAsanaBtns.setVisibility(View.VISIBLE);
            // When opened from a training, edit and delete are hidden while the own-asana button
            // bar itself stays visible.
            mEditBtn.setVisibility(isFromTraining ? View.GONE : View.VISIBLE);
            mDeleteBtn.setVisibility(isFromTraining ? View.GONE : View.VISIBLE);
        }

        if (mAsana.isBreathing() == 1) {
            mMusclesBtn.setVisibility(View.GONE);
            mSeparatorThree.setVisibility(View.GONE);
        }

        // A local voice file is prepared synchronously and the sound button is shown. Reset comes
        // first because this method can run again on an already prepared player. A missing voice
        // is downloaded only for built-in asanas; the loader gets no waitbar, so it runs silently,
        // and on completion it prepares the same local path.
        if (asanaVoice != null) {
            final Handler mVoiceHanlder = new Handler();
            final String pathToVoice = Constants.getDataPath(this, Constants.getlocalizedVoiceFolder(this)) + asanaVoice;
            if (FileUtils.cheackFileExist(pathToVoice)) {
                mSoundBtn.setVisibility(View.VISIBLE);
                try {
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(pathToVoice);
                    mMediaPlayer.prepare();
                } catch (IOException io) {
                    Log.e(TAG, "Error while opening " + pathToVoice);
                }
            } else if (mAsana.getOwn() != 1)  {
                // The server path joins the localized voice folder with the voice file name,
                // mirroring the local folder layout.
                final String serverVoicePath = "http://media.example/yoga" + Constants.getlocalizedVoiceFolder(this) + FileUtils.getFileName(pathToVoice);
                mAsanaVoiceLoading = new YogaAsyncLoader(null, mVoiceHanlder);
                mAsanaVoiceLoading.setmYogaAsyncLoaderListener(new YogaAsyncLoader.YogaAsyncLoaderListener() {
                    @Override
                    public void onLoadComplete(String pathToFile) {
                        if (FileUtils.cheackFileExist(pathToFile)) {
                            mSoundBtn.setVisibility(View.VISIBLE);
                            try {
                                mMediaPlayer.reset();
                                mMediaPlayer.setDataSource(pathToVoice);
                                mMediaPlayer.prepare();
                            } catch (IOException io) {
                                Log.e(TAG, "Error while opening " + pathToVoice);
                            }
                        }
                    }

                    @Override
                    public void onGetFileSize(int size) {

                    }
                });
                mAsanaVoiceLoading.execute(new String[]{serverVoicePath, pathToVoice});
            }
        }

        if (asanaSanskritName != null) {
            mAsanaTitle.setText(asanaSanskritName);
        }

        if (asanaName != null) {
            mAsanaName.setText(mAsana.getAsanaName());
        }

        if (asanaInformation != null) {
            mAsanaInfo.setText(mAsana.getAsanaInfo());
        }

        // An existing photo that fails to decode is deleted, so the next time the screen opens it
        // is downloaded again. A missing photo is downloaded with the waitbar shown; the waitbar
        // gets the file size for progress and is hidden on completion.
        if (asanaPhoto != null) {
            String pathToPhoto = Constants.getDataPath(this, "/image/") + asanaPhoto;
            if (FileUtils.cheackFileExist(pathToPhoto)) {
                Bitmap bitmap = BitmapFactory.decodeFile(pathToPhoto);
                if (bitmap != null) {
                    mAsanaPhoto.setImageBitmap(bitmap);
                } else {
                    File file = new File(pathToPhoto);
                    file.delete();
                }
            } else {
                final String serverPhotoPath = "http://media.example/yoga/image/" + FileUtils.getFileName(pathToPhoto);
                Handler handler = new Handler();
                mAsanaPhotoLoading = new YogaAsyncLoader(mWaitbarPanel, handler);
                mAsanaPhotoLoading.setmYogaAsyncLoaderListener(new YogaAsyncLoader.YogaAsyncLoaderListener() {
                    @Override
                    public void onLoadComplete(String pathToFile) {
                        mAsanaPhoto.setImageBitmap(BitmapFactory.decodeFile(pathToFile));
                        mWaitbarPanel.setVisibility(View.GONE);
                    }

                    @Override
                    public void onGetFileSize(int size) {
                        mWaitbarPanel.setFileSize(size);
                    }
                });
                mAsanaPhotoLoading.execute(new String[]{serverPhotoPath, pathToPhoto});
            }
        } 
        
        // The breath count is set here so a breathing asana's video repeat count is ready before
        // the video tab is opened.
        if (mAsana.isBreathing() == 1) {
            mBreathCount = mAsana.getBreathCount();
        }
        
        // A bundled drawable id takes priority over a file. Otherwise the thumbnail is read from
        // the thumbs folder, but only when a photo name is set; a thumbnail that cannot be decoded
        // leaves the view unchanged.
        if (asanaThumbId != 0) {
            mAsanaThumb.setPlaceholder(getResources().getDrawable(asanaThumbId));
        } else if (asanaPhoto != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(Constants.getDataPath(this, "/thumbs/") + mAsana.getAsanaThumb());
            if (bitmap != null) {
                mAsanaThumb.setImage(bitmap);
            }
        }
        
        // The muscle image is stored as "muscle_" + identifier + ".jpg" in the image folder;
        // identifier abc gives muscle_abc.jpg. It is fetched silently for any asana with an
        // identifier, including those whose muscles tab is hidden, and a corrupt file is deleted
        // so it is downloaded again later.
        if (asanaIdentifier != null) {
            final Handler mMusclesHanlder = new Handler();
            final String pathToMuscles = Constants.getDataPath(this, "/image/") + "muscle_" + asanaIdentifier + ".jpg";
            if (FileUtils.cheackFileExist(pathToMuscles)) {
                Bitmap bitmap = BitmapFactory.decodeFile(pathToMuscles);
                if (bitmap != null) {
                    mAsanaMuscles.setImageBitmap(bitmap);
                } else {
                    File file = new File(pathToMuscles);
                    file.delete();
                }
            } else {
                final String serverMusclesPath = "http://media.example/yoga/image/" + FileUtils.getFileName(pathToMuscles);
                mAsanaMusclesLoading = new YogaAsyncLoader(null, mMusclesHanlder);
                mAsanaMusclesLoading.setmYogaAsyncLoaderListener(new YogaAsyncLoader.YogaAsyncLoaderListener() {
                    @Override
                    public void onLoadComplete(String pathToFile) {
                        if (FileUtils.cheackFileExist(pathToFile)) {
                            mAsanaMuscles.setImageBitmap(BitmapFactory.decodeFile(pathToFile));
                        }
                    }

                    @Override
                    public void onGetFileSize(int size) {

                    }
                });
                mAsanaMusclesLoading.execute(new String[]{serverMusclesPath, pathToMuscles});
            }
        }
    }

    /**
     * Applies a tab by selecting exactly one tab button and showing only its content. The Video
     * tab also hides the title, the photo container and the sound button.
     */
    private void setContentType(ContentType contentType) {

        mPoseBtn.setSelected(contentType == ContentType.Pose);
        mInfoBtn.setSelected(contentType == ContentType.Info);
        mVideoBtn.setSelected(contentType == ContentType.Video);
        mMusclesBtn.setSelected(contentType == ContentType.Muscles);

        mPoseInfoPanel.setVisibility(contentType == ContentType.Info ? View.VISIBLE : View.GONE);
        mAsanaPhoto.setVisibility(contentType == ContentType.Pose ? View.VISIBLE : View.GONE);

        // Leaving the Video tab stops playback; reopening the tab sets the video path again, so
        // playback starts from the beginning.
        if (contentType != ContentType.Video && mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }

        mVideoViewContainer.setVisibility(contentType == ContentType.Video ? View.VISIBLE : View.GONE);

        // The sound button's visibility is changed only when the voice file exists locally, so a
        // voice that is still downloading does not get its button shown by a tab switch.
        if (mAsana.getAsanaVoice() != null && FileUtils.cheackFileExist(Constants.getDataPath(this, Constants.getlocalizedVoiceFolder(this)) + mAsana.getAsanaVoice())) {
            mSoundBtn.setVisibility(contentType != ContentType.Video ? View.VISIBLE : View.GONE);
        }

        mAsanaTitle.setVisibility(contentType != ContentType.Video ? View.VISIBLE : View.GONE);
        mAsanaContainer.setVisibility(contentType != ContentType.Video ? View.VISIBLE : View.GONE);

        mAsanaMuscles.setVisibility(contentType == ContentType.Muscles ? View.VISIBLE : View.GONE);
    }

     /**
      * One listener handles all four tab buttons: it records the chosen tab in mContentType, and
      * setContentType then applies it.
      */
     View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.poseBtn:
                    mContentType = ContentType.Pose;
                    break;
                case R.id.infoBtn:
                    mContentType = ContentType.Info;
                    break;
                case R.id.videoBtn:
                    mContentType = ContentType.Video;
                    // The voice is paused so it does not play over the video.
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        mSoundBtn.setSelected(false);
                    }
                    // The video work runs if either the regular or the breathing video name is
                    // non-empty; otherwise the tab shows an empty video container.
                    if ((mAsana.getAsanaVideo() != null && !mAsana.getAsanaVideo().equals(""))
                            || (mAsana.getAsanaBreathingVideo() != null && !mAsana.getAsanaBreathingVideo().equals(""))) {
                        String pathToVideo;
                        String serverVideoPath;
                        
                        // Any non-zero breathing flag chooses the breathing video and refills
                        // mBreathCount, so each opening of the tab plays the full number of
                        // breaths.
                        if (mAsana.isBreathing() != 0) {
                            mBreathCount = mAsana.getBreathCount();
                            pathToVideo = Constants.getDataPath(PoseActivity.this, "/iphone_video/") + mAsana.getAsanaBreathingVideo();
                            serverVideoPath = "http://media.example/yoga/iphone_video/" + FileUtils.getFileName(mAsana.getAsanaBreathingVideo());
                        } else {
                            pathToVideo = Constants.getDataPath(PoseActivity.this, "/iphone_video/") + mAsana.getAsanaVideo();
                            serverVideoPath = "http://media.example/yoga/iphone_video/" + FileUtils.getFileName(mAsana.getAsanaVideo());
                        }
                                                
                        Handler videoHandler = new Handler();

                        // A local file plays at once; otherwise it is downloaded to the same local
                        // path with the waitbar showing progress, and played when loading
                        // completes.
                        if (FileUtils.cheackFileExist(pathToVideo)) {
                            mVideoView.requestFocus();
                            mVideoView.setVideoPath(pathToVideo);
                            mVideoView.start();
                        } else {
                            mAsanaVideoLoading = new YogaAsyncLoader(mWaitbarPanel, videoHandler);
                            mAsanaVideoLoading.setmYogaAsyncLoaderListener(new YogaAsyncLoader.YogaAsyncLoaderListener() {
                                @Override
                                public void onLoadComplete(String pathToFile) {
                                    mWaitbarPanel.setVisibility(View.GONE);
                                    // An empty path from the loader is skipped, so the video is
                                    // not started.
                                    if (!pathToFile.equals("")) {
                                        mVideoView.requestFocus();
                                        mVideoView.setVideoPath(pathToFile);
                                        mVideoView.start();
                                    }
                                }

                                @Override
                                public void onGetFileSize(int size) {
                                    mWaitbarPanel.setFileSize(size);
                                }
                            });
                            mAsanaVideoLoading.execute(new String[]{serverVideoPath, pathToVideo});
                        }
                    }
                    break;
                case R.id.musclesBtn:
                    mContentType = ContentType.Muscles;
                    break;
                default:
                    break;
            }
            // Runs for every click, including unknown ids, so the current tab is simply reapplied
            // in that case.
            setContentType(mContentType);
        }
    };

}
