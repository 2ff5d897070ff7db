/*
 * Holds the shared state of one pose in a training sequence: its display names, a duration in
 * seconds, a countdown counter, the views it writes to and a callback listener. Callers inject
 * these through the setters before calling playPose. playPose fills the views with showPose and
 * then starts the name voice prompt. When the prompt finishes, its player is released and
 * poseNameVoiceFinishAction runs; an empty prefix calls poseNameEmptyAction instead. Both hooks,
 * the timer and the pause, resume, next and previous actions do nothing here, and showPoseInfo
 * opens the pose detail screen.
 */
package com.soldaria.yogacom.pro.training;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.soldaria.yogacom.pro.PoseActivity;
import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.Utils;

import java.io.IOException;

public abstract class AbstractTrainingStep implements ITrainingStep {

	/**
	 * Log tag supplied by the subclass, used when the name voice file fails to load.
	 */
	private String tag;
    private Context context;

    /**
     * Intent extra keys under which showPoseInfo passes the pose id and a flag marking the request
     * as coming from training.
     */
    private static final String TRAINING_REQUEST = "training_request";
    private static final String ASANA_ID = "asana_id";

    public String poseIdentifier;
    public String poseId;

    public ITrainingStepActions trainingStepActions;

    public int poseDuration;
    public MediaPlayer poseNamePlayer;
    public String poseNameVoicePrefix;
    public Handler handler;
    /**
     * Remaining seconds of the countdown. showPose and setPoseDuration reset it to poseDuration,
     * and a subclass timer decrements it.
     */
    public int timer;
    private boolean isBreathing;

    private TextView tvPoseEnglishName;
    private TextView tvPoseEnglishFullscreenName;
    private TextView tvPoseSanskritName;
    private TextView tvPoseSanskritFulsscreenName;
    public TextView tvPoseTime;
    public TextView tvPoseTimeFullscreen;

    private String poseEnglishName;
    private String poseSanskritName;


    public AbstractTrainingStep(Context context, String poseId, String tag) {
        this.context = context;
        this.poseId = poseId;
        this.tag = tag;
    }

    @Override
    public boolean isBreathing() {
        return isBreathing;
    }

    public void setBreathing(boolean isBreathing) {
        this.isBreathing = isBreathing;
    }

    @Override
    public void setTvPoseEnglishName(TextView tvPoseEnglishName) {
        this.tvPoseEnglishName = tvPoseEnglishName;
    }

    @Override
    public void setTvPoseEnglishFullscreenName(TextView tvPoseEnglishFullscreenName) {
        this.tvPoseEnglishFullscreenName = tvPoseEnglishFullscreenName;
    }

    @Override
    public void setTvPoseSanskritName(TextView tvPoseSanskritName) {
        this.tvPoseSanskritName = tvPoseSanskritName;
    }

    @Override
    public void setTvPoseSanskritFulsscreenName(TextView tvPoseSanskritFulsscreenName) {
        this.tvPoseSanskritFulsscreenName = tvPoseSanskritFulsscreenName;
    }

    @Override
    public void setTvPoseTime(TextView tvPoseTime) {
        this.tvPoseTime = tvPoseTime;
    }

    @Override
    public void setTvPoseTimeFullscreen(TextView tvPoseTimeFullscreen) {
        this.tvPoseTimeFullscreen = tvPoseTimeFullscreen;
    }

    @Override
    public void setPoseSanskritName(String poseSanskritName) {
        this.poseSanskritName = poseSanskritName;
    }

    @Override
    public void setPoseEnglishName(String poseEnglishName) {
        this.poseEnglishName = poseEnglishName;
    }

    /*
     * Show pose English/Sanskrit names and time.
     */

    @Override
    public void showPose() {
        if (tvPoseEnglishName != null) {
            tvPoseEnglishName.setText(poseEnglishName);
        }
        if (tvPoseSanskritName != null) {
            tvPoseSanskritName.setText(poseSanskritName);
        }

        if (tvPoseEnglishFullscreenName != null) {
            tvPoseEnglishFullscreenName.setText(poseEnglishName);
        }
        if (tvPoseSanskritFulsscreenName != null) {
            tvPoseSanskritFulsscreenName.setText(poseSanskritName);
        }

        if (tvPoseTime != null) {
            // Shows one second less than the duration, e.g. poseDuration 30 shows 29, the same
            // value a countdown that decrements before displaying shows on its first tick.
            tvPoseTime.setText(Utils.secondsToString(poseDuration - 1));
        }

        if (tvPoseTimeFullscreen != null) {
            tvPoseTimeFullscreen.setText(Utils.secondsToString(poseDuration - 1));
        }

        // Resetting the counter means a replayed step starts from the full duration, and a
        // subclass compares timer with poseDuration to tell whether the countdown has begun.
        timer = poseDuration;
    }

    /*
     * Method for playing the pose name voice prompt at the start of the step.
     */

    @Override
    public void playPoseNameVoice() {

        // poseNameVoicePrefix must be set before this call, since equals on a null prefix throws.
        // An empty prefix means there is no name prompt and goes to poseNameEmptyAction.
        if (!poseNameVoicePrefix.equals("")) {
            poseNamePlayer = new MediaPlayer();
            try {
                // The path is the localized voice folder plus prefix, identifier and ".mp3", e.g.
                // prefix "03_" and identifier "tree" give "03_tree.mp3" in that folder.
                poseNamePlayer.setDataSource(Constants.getDataPath(context, Constants.getlocalizedVoiceFolder(context)) + poseNameVoicePrefix + poseIdentifier + ".mp3");
                // prepare() loads synchronously before start(). If the file cannot be loaded, the
                // catch below only logs, so neither the finish hook nor the empty hook runs.
                poseNamePlayer.prepare();

                poseNamePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (trainingStepActions != null) {
                            trainingStepActions.onPoseNameStop();
                        }

                        // The finished player is released here and the field is nulled, so no
                        // reference to a released player remains.
                        poseNamePlayer.release();
                        poseNamePlayer = null;
                        poseNameVoiceFinishAction();
                    }
                });

                poseNamePlayer.start();
                // The listener is told the prompt started only after start() succeeded.
                if (trainingStepActions != null) {
                    trainingStepActions.onPoseNameStart();
                }
            } catch (IOException e) {
                Log.e(tag, e.getLocalizedMessage());
            }
        } else {
            poseNameEmptyAction();
        }
    }

    /**
     * Does nothing here; a subclass that counts down overrides it.
     */
    @Override
    public void startTimer(int duration) {
    }


    /*
     * Method for playing single step of the asana practise: show the pose, then play its name voice.
     */

    @Override
    public void playPose() {
        // The views and the counter are set before any audio starts, so the counter already holds
        // the full duration if the audio path starts the timer.
        showPose();
        playPoseNameVoice();
    }

    @Override
    public void stopPose() {
    }


    /*
     * Actions after user clicks "Pause" button.
     */

    @Override
    public void pauseStep() {
    }


    /*
     * Actions after user clicks "Resume" button.
     */

    @Override
    public void resumeStep() {
    }


    /*
     * Actions after user clicks "Next pose" button.
     */

    public void nextStep() {
    }


    /*
     * Actions after user clicks "Previous pose" button.
     */

    public void previousStep() {
    }


    /*
     * Open PoseActivity with the info of the current pose.
     */

    @Override
    public void showPoseInfo() {
        // Uses the stored context and requests no result back.
        Intent intent = new Intent(context, PoseActivity.class);
        intent.putExtra(ASANA_ID, poseId);
        intent.putExtra(TRAINING_REQUEST, true);
        context.startActivity(intent);
    }

    @Override
    public void poseNameVoiceFinishAction() {
    }

    @Override
    public void poseNameEmptyAction() {
    }

    @Override
    public void resumeStepAfterActivityStop() {
    }


    /*
     * Set pose duration in seconds and reset the timer to it.
     */

    @Override
    public void setPoseDuration(int poseDuration) {
        // Keeps the counter equal to the new duration, so the countdown has not started for a
        // freshly configured step.
        this.poseDuration = poseDuration;
        this.timer = this.poseDuration;
    }


    /*
     * Set pose identifier, used to find the pose name audio file.
     */

    @Override
    public void setPoseIdentifier(String poseIdentifier) {
        this.poseIdentifier = poseIdentifier;
    }


    /*
     * Set pose number prefix which is needed to find correct audio file.
     */

    @Override
    public void setPoseNameVoicePrefix(String poseNameVoicePrefix) {
        this.poseNameVoicePrefix = poseNameVoicePrefix;
    }


    /*
     * Set handler used to post timer updates.
     */

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void setTrainingStepActions(ITrainingStepActions trainingStepActions) {
        this.trainingStepActions = trainingStepActions;
    }


}
