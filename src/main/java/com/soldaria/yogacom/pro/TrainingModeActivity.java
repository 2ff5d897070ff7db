/*
 * Runs one yoga training session for the program id passed in the launching intent. It hands its
 * views and a Handler to a Training object, then turns button taps into calls on it: start, pause
 * and resume, previous and next pose, and finish. The handlers share the started, paused and
 * fullscreen flags, and the Pause button label always follows the paused flag. A screen wake lock
 * is taken on Start and Resume and dropped on pause and finish. A finished session returns its
 * duration to the caller. The music button pauses the session, downloads any missing tracks behind
 * a waitbar, then opens a track picker whose answer comes back through onActivityResult.
 */
package com.soldaria.yogacom.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.beans.MusicTrack;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.net.DownloadManager;
import com.soldaria.yogacom.pro.training.BaseTrainingStepImpl;
import com.soldaria.yogacom.pro.training.Training;
import com.soldaria.yogacom.pro.ui.YogaWaitbar;
import com.soldaria.yogacom.pro.util.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrainingModeActivity extends TrackedActivity {
    private static final String TAG = TrainingModeActivity.class.getSimpleName();
    /**
     * Intent extra key, read in onCreate for the program id and passed on again to MusicActivity.
     */
    private static final String PROGRAM_ID = "program_id";
    /**
     * Result extra that carries the duration returned by finishTraining back to the caller.
     */
    private static final String TRAINING_TIME = "training_time";
    /**
     * Extra read from MusicActivity's result; when it is missing the track id becomes 0.
     */
    private static final String TRACK_ID = "track_id";

    /**
     * Request codes that onActivityResult uses to tell the music picker's answer apart from a
     * video return.
     */
    private static final int MUSIC_TRACK_REQUEST = 1000;
    private static final int VIDEO_IN_TRAINING_REQUEST = 1001;

    /**
     * Holds the steps, timers and playback of the session; it is created in onCreate, and every
     * handler below relies on it being set.
     */
    private Training mTraining;

    private ImageView mInfoBtn;
    private ImageView mSoundBtn;
    private ImageView mVideoBtn;
    private ImageView mMusicBtn;
    private ImageView mPoseImage;
    private TextView mPoseNumber;
    private ImageView mZoom;
    private ImageView mZoomFullscreen;
    private TextView mPoseCount;
    private TextView mPoseTime;
    private TextView mPoseTimeFullscreen;
    private TextView mPoseEnglishName;
    private TextView mPoseEnglishNameFullscreen;
    private TextView mPoseSanskritName;
    private TextView mPoseSanskritNameFullscreen;
    private TextView mProgramName;
    private ImageView mTrainingBg;

    private ImageView mTrainingFullscreenBg;
    private ImageView mToolbarBg;

    private ImageView mToolbarFullscreenBg;
    private FrameLayout mPrevPose;
    private FrameLayout mNextPose;
    private RelativeLayout mToolbar;
    private LinearLayout mControlBtns;
    private TextView mPauseBtn;
    private TextView mFinishBtn;
    private TextView mStartBtn;

    private FrameLayout mVideoViewContainer;
    private VideoView mVideoView;
    private Handler mHandler;

    private int mProgramId;
    /**
     * Mirrors whichever view set setFullscreenMode last showed; each toggle also pushes the value
     * into mTraining.
     */
    private boolean isFullscreen;
    /**
     * Starts from the stored setting in DBHelper and is flipped by the sound button.
     */
    private boolean isTeacherVoiceOn;
    /**
     * Set only by Start and never cleared; it decides whether back asks for confirmation and
     * whether a voice toggle reaches the current step.
     */
    private boolean isTrainingModeStarted;
    /**
     * Paired with the Pause button label: true shows Resume, false shows Pause.
     */
    private boolean isTrainingModePaused;


    private DBHelper dbHelper;
    private YogaWaitbar mWaitbarPanel;
    private DownloadManager downloadManager;
    private RelativeLayout mTrainingContent;
    /**
     * Keeps the screen on at full brightness while held; it is created in onCreate but first
     * acquired on Start.
     */
    private PowerManager.WakeLock wakeLock;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training_mode);
        mInfoBtn = (ImageView) findViewById(R.id.infoBtn);
        mSoundBtn = (ImageView) findViewById(R.id.soundBtn);
        mVideoBtn = (ImageView) findViewById(R.id.videoBtn);
        mMusicBtn = (ImageView) findViewById(R.id.musicBtn);
        mPoseImage = (ImageView) findViewById(R.id.poseImage);
        mZoom = (ImageView) findViewById(R.id.zoom);
        mZoomFullscreen = (ImageView) findViewById(R.id.zoomFullscreen);
        mTrainingBg = (ImageView) findViewById(R.id.trainingBg);
        mTrainingFullscreenBg = (ImageView) findViewById(R.id.trainingFullscreenBg);
        mToolbarBg = (ImageView) findViewById(R.id.trainingToolbar);
        mToolbarFullscreenBg = (ImageView) findViewById(R.id.trainingFullscreenToolbar);
        mPrevPose = (FrameLayout) findViewById(R.id.prevPose);
        mNextPose = (FrameLayout) findViewById(R.id.nextPose);
        mToolbar = (RelativeLayout) findViewById(R.id.toolbar);
        mControlBtns = (LinearLayout) findViewById(R.id.controlBtns);
        mTrainingContent = (RelativeLayout) findViewById(R.id.trainingContent);
        mPauseBtn = (TextView) findViewById(R.id.pauseBtn);
        mFinishBtn = (TextView) findViewById(R.id.finishBtn);
        mStartBtn = (TextView) findViewById(R.id.startBtn);

        mProgramName = (TextView) findViewById(R.id.programName);

        mPoseSanskritName = (TextView) findViewById(R.id.poseSanskritName);
        mPoseSanskritNameFullscreen = (TextView) findViewById(R.id.poseSanskritNameFullscreen);
        mPoseEnglishName = (TextView) findViewById(R.id.poseEnglishName);
        mPoseEnglishNameFullscreen = (TextView) findViewById(R.id.poseEnglishNameFullscreen);

        mPoseCount = (TextView) findViewById(R.id.poseCount);
        mPoseTime = (TextView) findViewById(R.id.poseTime);
        mPoseTimeFullscreen = (TextView) findViewById(R.id.poseTimeFullscreen);

        mPoseNumber = (TextView) findViewById(R.id.poseNumber);

        mVideoView = (VideoView) findViewById(R.id.breathingVideo);
        mVideoViewContainer = (FrameLayout) findViewById(R.id.breathingVideoContainer);

        mWaitbarPanel = (YogaWaitbar) findViewById(R.id.waitbarPanel);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only created here, so the screen may still dim before the user presses Start.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "my tag");
        mHandler = new Handler();


        // Without extras mProgramId keeps the field default 0; with extras but no program_id key
        // it becomes -1.
        if (getIntent().getExtras() != null) {
            mProgramId = getIntent().getIntExtra(PROGRAM_ID, -1);
        }
        mTraining = new Training(this, mProgramId);

        // Training gets every view and the Handler it writes to before initializeSteps builds the
        // steps.
        mTraining.setTvPoseNumber(mPoseNumber);
        mTraining.setTvProgramName(mProgramName);
        mTraining.setTvPoseCount(mPoseCount);
        mTraining.setTvPoseEnglishName(mPoseEnglishName);
        mTraining.setTvPoseEnglishFullscreenName(mPoseEnglishNameFullscreen);
        mTraining.setTvPoseSanskritName(mPoseSanskritName);
        mTraining.setTvPoseSanskritFullscreenName(mPoseSanskritNameFullscreen);
        mTraining.setIvPoseImage(mPoseImage);

        mTraining.setTvPoseTime(mPoseTime);
        mTraining.setTvPoseTimeFullscreen(mPoseTimeFullscreen);

        mTraining.setIvVideoBtn(mVideoBtn);

        mTraining.setVideoView(mVideoView);
        mTraining.setVideoViewContainer(mVideoViewContainer);

        mTraining.setHandler(mHandler);

        mTraining.initializeSteps();

        mTraining.setFullScreenMode(false);

        // Runs when the training reaches its end by itself. The paused flag and Resume label are
        // set first, and finishTraining's duration is captured as final so that OK can return it
        // with RESULT_OK.
        mTraining.setOnFinishTrainingListener(new Training.OnFinishTrainingListener() {
            @Override
            public void onFinishTraining() {
                isTrainingModePaused = true;
                mPauseBtn.setText(getString(R.string.Resume));
                final int duration = mTraining.finishTraining();
                AlertDialog.Builder builder = new AlertDialog.Builder(TrainingModeActivity.this);
                builder.setTitle(getString(R.string.TrainingIsComplete));
                builder.setMessage(getFinalText());
                builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra(TRAINING_TIME, duration);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Starts in the normal layout with the toolbar and controls visible; this also sets
        // isFullscreen to false.
        setFullscreenMode(false);

        dbHelper = DBHelper.getInstance(this);
        // Read before configView, because configView sets the sound button's selected state from
        // this value.
        isTeacherVoiceOn = dbHelper.isTeacherVoice();

        configView();




    }



    @Override
    protected void onPause() {
        super.onPause();
        // Only a playing session is paused; the flag and label change so the user resumes with the
        // Pause button, and the wake lock stays held.
        if (mTraining.isInPlayMode()) {
            isTrainingModePaused = true;
            mPauseBtn.setText(getString(R.string.Resume));
            mTraining.pauseTraining();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Breathing steps pick up again by themselves when the activity returns, while other steps
        // wait for Resume. This also runs right after onCreate, so a current step must already
        // exist once initializeSteps returns.
        if (mTraining.getCurrentStep().isBreathing()) {
            mTraining.getCurrentStep().resumeStepAfterActivityStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The wake lock is released whenever it is still held, however the training ended. The
        // training is finished only while it is still playing; one already finished through a
        // dialog is not finished again.
        if(wakeLock.isHeld()){
            wakeLock.release();
        }
        if (mTraining.isInPlayMode()) {
            mTraining.finishTraining();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stores the chosen track and starts it as background music. The session that the music
        // button paused is not resumed here.
        if (requestCode == MUSIC_TRACK_REQUEST && resultCode == RESULT_OK) {
            mTraining.setMusicTrackId(data.getIntExtra(TRACK_ID, 0));
            mTraining.playBackgroundMusic();
        }
        // A returning video resumes the session in fullscreen, like Resume does, and then replays
        // the current pose's description voice.
        if (requestCode == VIDEO_IN_TRAINING_REQUEST && resultCode == RESULT_OK) {
            isTrainingModePaused = false;
            mPauseBtn.setText(getString(R.string.Pause));
            mTraining.resumeTraining();
            isFullscreen = true;
            setFullscreenMode(isFullscreen);
            mTraining.setFullScreenMode(isFullscreen);
            ((BaseTrainingStepImpl)mTraining.getCurrentStep()).playPoseDescriptionVoice();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opens in onStart and closes in onStop, so it covers the time the
        // activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled only after Start has been pressed, and then it only asks. Before that,
        // the default back behaviour applies unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK && isTrainingModeStarted) {
            // Pauses only if not already paused, so a session paused by the user is not paused
            // twice.
            if (!isTrainingModePaused) {
                isTrainingModePaused = true;
                mPauseBtn.setText(getString(R.string.Resume));
                mTraining.pauseTraining();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.AreYouSureYouWantToLeaveTheTraining_YourCurrentProgressWillNotBeLogged));
            builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // OK finishes without setResult, so the caller gets the default
                            // canceled result and no training time.
                            mTraining.finishTraining();
                            finish();
                        }
                    }
            );
            // Cancel leaves the session paused with the Resume label; the user must press Resume
            // to go on.
            builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            // Returning true consumes the back key, so the activity stays open until the dialog is
            // answered.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Attaches every click handler; it has to run after isTeacherVoiceOn has been read.
     */
    private void configView() {
        mInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mTraining.getCurrentStep().showPoseInfo();
            }
        });

        // The selected state is what shows that the teacher voice is on.
        mSoundBtn.setSelected(isTeacherVoiceOn);

        mSoundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTeacherVoiceOn = !isTeacherVoiceOn;
                mSoundBtn.setSelected(isTeacherVoiceOn);
                mTraining.setTeacherVoiceOn(isTeacherVoiceOn);
                // Before Start, only the preference is stored in mTraining; afterwards the current
                // step is also told the new on or off value.
                if(isTrainingModeStarted) {
                    mTraining.getCurrentStep().pauseTeacherVoice(isTeacherVoiceOn);
                }
            }
        });

        mVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only steps of this type can play a pose video; a tap on any other step does
                // nothing.
                if(mTraining.getCurrentStep() instanceof BaseTrainingStepImpl) {
                    ((BaseTrainingStepImpl)mTraining.getCurrentStep()).playPoseVideo();
                }

            }
        });

        mMusicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses a playing session before leaving for the track picker; a session that is
                // already paused or not yet started stays as it is.
                if (mTraining.isInPlayMode()) {
                    isTrainingModePaused = true;
                    mPauseBtn.setText(getString(R.string.Resume));
                    mTraining.pauseTraining();
                }
                showMusicTracks();
            }
        });

        mPrevPose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving between poses is left entirely to Training, which handles the first and
                // last step.
                mTraining.previousStep();
            }
        });

        mNextPose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTraining.nextStep();
            }
        });

        mPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first, and the label and action follow from the new value.
                // For example, false becomes true, the label shows Resume, the session pauses and
                // the wake lock is released.
                isTrainingModePaused = !isTrainingModePaused;
                mPauseBtn.setText(isTrainingModePaused ? getString(R.string.Resume) : getString(R.string.Pause));
                if (isTrainingModePaused) {
                    mTraining.pauseTraining();
                    wakeLock.release();
                } else {
                    // Resuming re-acquires the wake lock, unless leaving the app or the music
                    // button kept it, and switches back to fullscreen, the same as Start does.
                    if(!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                    mTraining.resumeTraining();
                    isFullscreen = true;
                    setFullscreenMode(isFullscreen);
                    mTraining.setFullScreenMode(isFullscreen);
                }
            }
        });

        mFinishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Releases the lock and pauses before asking, so the screen may dim and the
                // session is frozen while the dialog is open.
                if(wakeLock.isHeld()) {
                    wakeLock.release();
                }
                isTrainingModePaused = true;
                mPauseBtn.setText(getString(R.string.Resume));
                mTraining.pauseTraining();
                final AlertDialog.Builder builder = new AlertDialog.Builder(TrainingModeActivity.this);
                builder.setTitle(getString(R.string.TrainingIsComplete));
                builder.setMessage(getFinalText());
                builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The training is finished only on OK; the time the dialog was open is not
                        // counted, as the training is paused.
                        int duration = mTraining.finishTraining();
                        Intent intent = new Intent();
                        intent.putExtra(TRAINING_TIME, duration);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                // Cancel keeps the session paused with the Resume label, and the wake lock stays
                // released until Resume takes it again.
                builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ignore
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        mStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start hides itself, so it is used once; Pause and Finish take its place, and the
                // session goes straight to fullscreen.
                wakeLock.acquire();
                mStartBtn.setVisibility(View.GONE);
                mPauseBtn.setVisibility(View.VISIBLE);
                mFinishBtn.setVisibility(View.VISIBLE);
                mTraining.startTraining();
                // Set after startTraining, which turns on the back-key confirmation and the voice
                // changes sent to the current step.
                isTrainingModeStarted = true;
                isFullscreen = true;
                setFullscreenMode(isFullscreen);
                mTraining.setFullScreenMode(isFullscreen);
            }
        });

        // Tapping the pose image or the video toggles between the normal and fullscreen layouts,
        // and mTraining is kept in step.
        mPoseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFullscreen = !isFullscreen;
                setFullscreenMode(isFullscreen);
                mTraining.setFullScreenMode(isFullscreen);
            }
        });

        mVideoViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFullscreen = !isFullscreen;
                setFullscreenMode(isFullscreen);
                mTraining.setFullScreenMode(isFullscreen);
            }
        });

        // These empty listeners make the views clickable, so taps on them stop there instead of
        // reaching the views underneath.
        mProgramName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore
            }
        });

        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore
            }
        });

        mTrainingBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore
            }
        });

        mTrainingFullscreenBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore
            }
        });

        mToolbarFullscreenBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore
            }
        });

    }

    /**
     * Swaps between two parallel view sets: false shows the toolbar, background, names, counters,
     * controls and navigation, and true hides them and shows the fullscreen background, toolbar,
     * names, time and zoom.
     */
    private void setFullscreenMode(boolean isFullscreenMode) {
        // Keeps the field in sync even when this is called directly, as onCreate does.
        isFullscreen = isFullscreenMode;

        // Both zoom icons show zoom_out in fullscreen and zoom_in otherwise.
        mZoom.setImageResource(isFullscreenMode ? R.drawable.zoom_out : R.drawable.zoom_in);

        mZoomFullscreen.setImageResource(isFullscreenMode ? R.drawable.zoom_out : R.drawable.zoom_in);

        mToolbarBg.setVisibility(isFullscreenMode ? View.GONE : View.VISIBLE);
        mTrainingBg.setVisibility(isFullscreenMode ? View.GONE : View.VISIBLE);
        mProgramName.setVisibility(isFullscreenMode ? View.GONE : View.VISIBLE);
        mToolbar.setVisibility(isFullscreenMode ? View.GONE : View.VISIBLE);
        mNextPose.setVisibility(isFullscreenMode ? View.GONE : View.VISIBLE);
        mPrevPose.setVisibility(isFullscreenMode ? View.GONE : View.VISIBLE);
        mPoseNumber.setVisibility(isFullscreenMode ? View.GONE : View.VISIBLE);
        mPoseCount.setVisibility(isFullscreenMode ? View.GONE : View.VISIBLE);
        mControlBtns.setVisibility(isFullscreenMode ? View.GONE : View.VISIBLE);
        mPoseEnglishName.setVisibility(isFullscreenMode ? View.GONE : View.VISIBLE);
        mPoseSanskritName.setVisibility(isFullscreenMode ? View.GONE : View.VISIBLE);
        mZoom.setVisibility(isFullscreenMode ? View.GONE : View.VISIBLE);

        mToolbarFullscreenBg.setVisibility(isFullscreenMode ? View.VISIBLE : View.GONE);
        mTrainingFullscreenBg.setVisibility(isFullscreenMode ? View.VISIBLE : View.GONE);
        mPoseTimeFullscreen.setVisibility(isFullscreenMode ? View.VISIBLE : View.GONE);
        mPoseEnglishNameFullscreen.setVisibility(isFullscreenMode ? View.VISIBLE : View.GONE);
        mPoseSanskritNameFullscreen.setVisibility(isFullscreenMode ? View.VISIBLE : View.GONE);
        mZoomFullscreen.setVisibility(isFullscreenMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps each track still to be downloaded to its file name under "/music/". For example, the
     * title "Morning Flow" becomes "morning_flow.mp3". Titles that give the same name share one
     * entry, and an empty list gives an empty map.
     */
    private Map<String, String> prepareMusicContent() {
        final Map<String, String> content = new HashMap<String, String>();
        final List<MusicTrack> list = Utils.getMusicTracksToDownload(this);
        for (final MusicTrack track : list) {
            // Locale.ENGLISH keeps the lowercasing the same on every device locale, so file names
            // do not change with the user's language.
            content.put(track.getTitle().toLowerCase(Locale.ENGLISH).replace(" ", "_") + ".mp3", "/music/");
        }
        return content;
    }

    private void showMusicTracks() {
        final Map<String, String> content = prepareMusicContent();
        // With nothing to download, the else branch opens the picker directly.
        if (content.size() > 0) {
            // The wifi lock taken here is released on each of the three endings below: cancel,
            // completion and error.
            Utils.getWifiLock(this);
            downloadManager = DownloadManager.getInstance(this,mHandler);
            downloadManager.setContent(content);

            // The training content is hidden while the waitbar shows the description and the total
            // file count.
            mWaitbarPanel.setDownloadDescription(getString(R.string.MusicTracksWillNowBeDownloaded_YouWontNeedInternetConnectionToUseTheTracksAfterTheDownloadIsComplete));

            mTrainingContent.setVisibility(View.GONE);
            mWaitbarPanel.setVisibility(View.VISIBLE);
            mWaitbarPanel.setFilesNumber(content.size());

            mWaitbarPanel.setOnCancelClickListener(new YogaWaitbar.OnCancelClickListener() {
                @Override
                public void onCancel() {
                    // Cancel stops the download thread and brings back the training content.
                    downloadManager.stopThread();
                    mWaitbarPanel.setVisibility(View.GONE);
                    mTrainingContent.setVisibility(View.VISIBLE);
                    Utils.releaseWifiLock();
                }
            });

            downloadManager.setOnLoadComplete(new DownloadManager.OnLoadComplete() {
                @Override
                public void loadComplete() {
                    Intent intent = new Intent(TrainingModeActivity.this, MusicActivity.class);
                    intent.putExtra(PROGRAM_ID, mProgramId);
                    // Opens the picker with MUSIC_TRACK_REQUEST, so onActivityResult gets the
                    // chosen track; the waitbar is then taken down.
                    startActivityForResult(intent, MUSIC_TRACK_REQUEST);
                    mWaitbarPanel.setVisibility(View.GONE);
                    mTrainingContent.setVisibility(View.VISIBLE);
                    Utils.releaseWifiLock();
                }

                @Override
                public void onErrorOccured() {
                    // On error the training content comes back and the user gets a dialog that
                    // only acknowledges it; the session stays paused.
                    mWaitbarPanel.setVisibility(View.GONE);
                    mTrainingContent.setVisibility(View.VISIBLE);
                    Utils.releaseWifiLock();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(TrainingModeActivity.this);
                    builder.setMessage(getString(R.string.TheDataCannotBeLoaded_PleaseCheckYourInternetConnection))
                            .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }

                @Override
                public void onProgress(int downloadedFiles) {
                    // Shows how many files are done out of the total set in setFilesNumber.
                    mWaitbarPanel.setFilesDownloaded(downloadedFiles);
                }
            });
        } else {
            Intent intent = new Intent(this, MusicActivity.class);
            intent.putExtra(PROGRAM_ID, mProgramId);
            startActivityForResult(intent, MUSIC_TRACK_REQUEST);
        }
    }

    /**
     * Picks the closing message from the current hour: 3 to 11 gives the morning text, 12 to 17
     * the daytime text, and 18 to 23 or 0 to 2 the evening text. For example, 17:59 has hour 17
     * and gets the daytime text, and 02:30 gets the evening text.
     */
    private String getFinalText() {
        Calendar calendar = Calendar.getInstance();
        int h = calendar.get(Calendar.HOUR_OF_DAY); // 0..23
        if (h >= 3 && h <= 11) {
            return getString(R.string.NowYourReadyForTheDay_BeThankfulForWhateverItBringsYou_);
        } else if (h > 11 && h <= 17) {
            return getString(R.string.ContinueYourDayWithSomeFreshEnergyAndASmileOnYourFace);
        } else if (h > 17 || h < 3) {
            return getString(R.string.TodaysChallengesHaveMadeYouWiserAndMoreExperiencedForANewStartTomorrow_);
        }

        // The three branches cover every hour from 0 to 23, so this return is reached only for an
        // hour outside that range.
        return "";
    }
}
