/*
 * Extends the base step with a pose photo, an optional pose video, a teacher voice description, an
 * optional relax music track and a one-second countdown driven by a Handler. Once the name prompt
 * ends, fails to load or is absent, control goes to the video activity, the description voice, or
 * the relax track plus timer, chosen by isVideoAtStart, isTeacherVoiceOn and relaxTrackIdentifier.
 * The countdown Runnable updates both time views each second and calls onStopPosePlay once it
 * passes zero. pauseStep and resumeStep pause and restart the active players and the timer, and
 * stopPose releases all three. The timer methods use handler unchecked, so setHandler must come
 * first.
 */
package com.soldaria.yogacom.pro.training;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.soldaria.yogacom.pro.VideoActivity;
import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.Utils;

import java.io.IOException;

public class BaseTrainingStepImpl extends AbstractTrainingStep {
    private static final String TAG = BaseTrainingStepImpl.class.getSimpleName();

    /**
     * Same context that is passed to super, kept here for this class's own intents and file paths.
     */
    private Context context;

    private String videoFileName;
    private String photoFileName;
    private String programVoiceFileName;
    private String fullscreenFhotoFileName;
    private String relaxTrackIdentifier;

    private ImageView ivPoseImage;

    private boolean isVideoAtStart;
    private boolean isTeacherVoiceOn;
    private boolean isPoseNamePaused;
    private boolean isPoseDescriptionPaused;
    private boolean isRelaxTrackPaused;

    /**
     * This private field hides the inherited public poseNamePlayer. The methods here use only this
     * one, and the code here never assigns the inherited field.
     */
    private MediaPlayer poseNamePlayer;
    private MediaPlayer poseDescriptionPlayer;
    private MediaPlayer relaxPlayer;

    /**
     * Request code passed with startActivityForResult when the video plays as part of the step.
     */
    private static final int VIDEO_IN_TRAINING_REQUEST = 1001;
    private static final String VIDEO_FILE_NAME = "video_file_name";
    private static final String IN_TRAINING_MODE = "in_training_mode";


    public String getRelaxTrackIdentifier() {
        return relaxTrackIdentifier;
    }

    public void setRelaxTrackIdentifier(String relaxTrackIdentifier) {
        this.relaxTrackIdentifier = relaxTrackIdentifier;
    }

    public BaseTrainingStepImpl(Context context, String poseId) {
        super(context, poseId, TAG);

        this.context = context;
        // Assigns the inherited poseId again, to the same value super already stored.
        this.poseId = poseId;
    }

    public void setVideoAtStart(boolean isVideoAtStart) {
        this.isVideoAtStart = isVideoAtStart;
    }

    /*
     * Set the "Teacher voice" audio file name.
     */

    public void setProgramVoiceFileName(String programVoiceFileName) {
        this.programVoiceFileName = programVoiceFileName;
    }


    /*
     * Set teacher voice on/off
     */

    @Override
    public void setTeacherVoiceOn(boolean isTeacherVoiceOn) {
        this.isTeacherVoiceOn = isTeacherVoiceOn;
    }


    /*
     * Set pose video file name.
     */

    public void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
    }


    /*
     * Set pose image file name inside the /image/ data directory.
     */

    public void setPhotoFileName(String photoFileName) {
        this.photoFileName = photoFileName;
    }


    /*
     * Set fullscreen pose image file name inside the /image/ data directory.
     */

    public void setFullscreenFhotoFileName(String fullscreenFhotoFileName) {
        this.fullscreenFhotoFileName = fullscreenFhotoFileName;
    }


    /*
     * Set imageview for the pose photo.
     */

    public void setIvPoseImage(ImageView ivPoseImage) {
        this.ivPoseImage = ivPoseImage;
    }


    /*
     * Switch to special activity to play pose video.
     */

    public void playPoseVideo() {
        // Unlike playVideoAtStart, this sends no training-mode flag and requests no result.
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(VIDEO_FILE_NAME, videoFileName);
        context.startActivity(intent);
    }

    /**
     * Casts the context to Activity so a result can be requested, so a non-Activity context throws
     * ClassCastException here.
     */
    public void playVideoAtStart() {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(VIDEO_FILE_NAME, videoFileName);
        intent.putExtra(IN_TRAINING_MODE, true);
        ((Activity) context).startActivityForResult(intent, VIDEO_IN_TRAINING_REQUEST);
    }


    /*
     * Method for playing pose name voice prompt before the video, teacher voice or relax track.
     */

    @Override
    public void playPoseNameVoice() {

        // A null prefix throws on equals, so setPoseNameVoicePrefix must be called first.
        if (!poseNameVoicePrefix.equals("")) {
            poseNamePlayer = new MediaPlayer();
            try {
                poseNamePlayer.setDataSource(Constants.getDataPath(context, Constants.getlocalizedVoiceFolder(context)) + poseNameVoicePrefix + poseIdentifier + ".mp3");
                poseNamePlayer.prepare();

                poseNamePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (trainingStepActions != null) {
                            trainingStepActions.onPoseNameStop();
                        }

                        poseNamePlayer.release();
                        poseNamePlayer = null;

                        // After the prompt, playPoseDescriptionVoice itself chooses between the
                        // teacher voice and the relax track plus timer, so no teacher check is
                        // needed here.
                        if (isVideoAtStart) {
                            playVideoAtStart();
                        } else {
                            playPoseDescriptionVoice();
                        }
                    }
                });

                poseNamePlayer.start();
                if (trainingStepActions != null) {
                    trainingStepActions.onPoseNameStart();
                }
            } catch (IOException e) {
                // If the name audio cannot load, go on as its completion would, so the step still
                // counts down.
                if (isVideoAtStart) {
                    playVideoAtStart();
                } else {
                    playPoseDescriptionVoice();
                }
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            // With no name prompt, the video comes first if requested, then the description if the
            // teacher voice is on; otherwise the relax track, if one is named, and the timer at
            // full duration.
            if (isVideoAtStart) {
                playVideoAtStart();
            } else {
                if (isTeacherVoiceOn) {
                    playPoseDescriptionVoice();
                } else {
                    // A null or empty identifier means the step has no relax music.
                    if (relaxTrackIdentifier != null && !relaxTrackIdentifier.equals("")) {
                        playRelaxTrack();
                    }
                    startTimer(poseDuration);
                }
            }
        }
    }


    @Override
    public void stopPose() {
        // Each player is released and nulled, so pauseStep and resumeStep skip it afterwards.
        if (poseNamePlayer != null) {
            poseNamePlayer.release();
            poseNamePlayer = null;
        }
        if (poseDescriptionPlayer != null) {
            poseDescriptionPlayer.release();
            poseDescriptionPlayer = null;
        }
        if (relaxPlayer != null) {
            relaxPlayer.release();
            relaxPlayer = null;
        }
        // Removing the callbacks stops the countdown without calling onStopPosePlay, which only
        // the Runnable reports.
        handler.removeCallbacks(mUpdateTimeTask);
    }


    /*
     * Actions after user clicks "Teacher voice" button.
     */
    @Override
    public void pauseTeacherVoice(boolean isTeacherVoiceOn) {
        // true switches the teacher voice on. It resumes an existing description player. It leaves
        // a name prompt that is still playing alone, because that prompt's completion continues
        // the sequence, and a step with a relax track, which plays no description. Otherwise it
        // starts the description.
        if (isTeacherVoiceOn) {
            this.isTeacherVoiceOn = true;
            if (poseDescriptionPlayer != null) {
                poseDescriptionPlayer.start();
            } else if (poseNamePlayer != null && poseNamePlayer.isPlaying()) {
            } else if (relaxTrackIdentifier == null) {
                playPoseDescriptionVoice();
            }
        } else {
            this.isTeacherVoiceOn = false;
            // Switching off only pauses the player and keeps it, so switching back on resumes from
            // the same position.
            if (poseDescriptionPlayer != null && poseDescriptionPlayer.isPlaying()) {
                poseDescriptionPlayer.pause();
            }
        }
    }


    public void playPoseDescriptionVoice() {
        // Any non-null identifier, even an empty one, turns the teacher voice off for good. For
        // example, identifier "" plays neither the description nor relax music and only starts the
        // timer.
        if (relaxTrackIdentifier != null) {
            isTeacherVoiceOn = false;
        }
        if (isTeacherVoiceOn) {
            poseDescriptionPlayer = new MediaPlayer();
            try {
                poseDescriptionPlayer.setDataSource(Constants.getDataPath(context, Constants.getlocalizedVoiceFolder(context)) + programVoiceFileName);
                poseDescriptionPlayer.prepare();

                poseDescriptionPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (trainingStepActions != null) {
                            trainingStepActions.onPoseDescriptionStop();
                        }
                        // The end of the description does not touch the timer; only the countdown
                        // ends the pose.
                        poseDescriptionPlayer.release();
                        poseDescriptionPlayer = null;
                    }
                });

                poseDescriptionPlayer.start();
                if (trainingStepActions != null) {
                    trainingStepActions.onPoseDescriptionStart();
                }
                // Starts the countdown only if it has not begun, e.g. poseDuration 30 with timer
                // 30. If the voice is switched on mid-pose, say at timer 18, the running countdown
                // is left alone.
                if (timer == poseDuration) {
                    startTimer(poseDuration);
                }
            } catch (IOException e) {
                // If the description cannot load, its player is released and the step falls back to
                // the relax track and the timer so the pose still runs.
                Log.e(TAG, e.getLocalizedMessage());
                // The player is released here so a failed load leaves no half-initialised player
                // for pause or resume to touch.
                poseDescriptionPlayer.release();
                poseDescriptionPlayer = null;
                if (relaxTrackIdentifier != null && !relaxTrackIdentifier.equals("")) {
                    playRelaxTrack();
                }
                startTimer(poseDuration);
            }
        } else {
            if (relaxTrackIdentifier != null && !relaxTrackIdentifier.equals("")) {
                playRelaxTrack();
            }
            startTimer(poseDuration);
        }
    }

    private void playRelaxTrack() {
        relaxPlayer = new MediaPlayer();
        try {
            // The file is "relax_" plus the identifier plus ".mp3" in the relax folder, e.g.
            // "ocean" gives relax_ocean.mp3. A load failure is only logged, and the callers start
            // the timer anyway.
            relaxPlayer.setDataSource(Constants.getDataPath(context, "/relax/") + "relax_" + relaxTrackIdentifier + ".mp3");
            relaxPlayer.prepare();
            relaxPlayer.start();
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }


    /*
     * Actions after user clicks "Pause" button.
     */

    @Override
    public void pauseStep() {
        // Each player is paused only if it is playing, and a flag records this so resumeStep
        // restarts just those players.
        if (poseNamePlayer != null && poseNamePlayer.isPlaying()) {
            poseNamePlayer.pause();
            isPoseNamePaused = true;
        }
        if (poseDescriptionPlayer != null && poseDescriptionPlayer.isPlaying()) {
            poseDescriptionPlayer.pause();
            isPoseDescriptionPaused = true;
        }
        if (relaxPlayer != null && relaxPlayer.isPlaying()) {
            relaxPlayer.pause();
            isRelaxTrackPaused = true;
        }
        // Removing the pending tick freezes timer at its current value until resumeStep.
        handler.removeCallbacks(mUpdateTimeTask);
    }


    /*
     * Actions after user clicks "Resume" button.
     */

    @Override
    public void resumeStep() {
        // A name prompt continues alone; its completion starts the rest of the step.
        if (isPoseNamePaused && poseNamePlayer != null) {
            poseNamePlayer.start();
            isPoseNamePaused = false;
            return;
        }
        // The description and the relax track are independent, so both may resume together.
        if (isPoseDescriptionPaused && poseDescriptionPlayer != null) {
            poseDescriptionPlayer.start();
            isPoseDescriptionPaused = false;
        }
        if (isRelaxTrackPaused && relaxPlayer != null) {
            relaxPlayer.start();
            isRelaxTrackPaused = false;
        }
        // Restarts from the remaining seconds, unless the pose has ended. The first tick 100 ms
        // later decrements, so a pause at 12 resumes showing 11.
        if (timer >= 0) {
            startTimer(timer);
        }
    }


    /*
     * Show pose English/Sanskrit names, time and show pose photo.
     */

    @Override
    public void showPose() {
        super.showPose();

        if (ivPoseImage != null) {
            ivPoseImage.setVisibility(View.VISIBLE);
            // decodeFile returns null for a missing or unreadable file, which leaves the image
            // view empty.
            Bitmap bmImg = BitmapFactory.decodeFile(Constants.getDataPath(context, "/image/") + photoFileName);
            ivPoseImage.setImageBitmap(bmImg);
        }
    }

    /**
     * Unlike showPose, this does not check ivPoseImage for null, so setIvPoseImage must be called
     * first.
     */
    @Override
    public void setImage(boolean isFullscreenPhoto) {
        Bitmap bmImg;
        if (isFullscreenPhoto) {
            bmImg = BitmapFactory.decodeFile(Constants.getDataPath(context, "/image/") + fullscreenFhotoFileName);
        } else {
            bmImg = BitmapFactory.decodeFile(Constants.getDataPath(context, "/image/") + photoFileName);

        }
        ivPoseImage.setImageBitmap(bmImg);
    }

    /**
     * Each run decrements before displaying. After startTimer(30), the first run at 0.1 s shows
     * 29, the run at 29.1 s shows 0, and the run at 30.1 s reaches -1 and reports onStopPosePlay.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            timer--;

            if (timer >= 0) {
                // Both time views must be set here, unlike in showPose, which checks them for
                // null.
                tvPoseTime.setText(Utils.secondsToString(timer));
                tvPoseTimeFullscreen.setText(Utils.secondsToString(timer));
                // Reschedules itself one second later on the uptime clock, which continues the
                // countdown.
                handler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
            } else {
                handler.removeCallbacks(this);
                if (trainingStepActions != null) {
                    trainingStepActions.onStopPosePlay();
                }
            }
        }
    };

    @Override
    public void startTimer(int duration) {
        timer = duration;
        // Clearing any pending tick first keeps a single chain of ticks, so calling startTimer
        // twice does not make the countdown run twice as fast.
        handler.removeCallbacks(mUpdateTimeTask);
        // The first tick runs 100 ms after this call and shows duration minus one.
        handler.postDelayed(mUpdateTimeTask, 100);
    }

}
