package com.soldaria.yogacom.pro.training;

import android.os.Handler;
import android.widget.TextView;

/**
 * One pose of a training. A step is prepared with showPose, started with playPose, can be paused
 * and resumed, and is ended with stopPose.
 */
public interface ITrainingStep {
    /**
     * Prepare views of posture. This method should show pose views but do not begin real playing
     */
    public void showPose();

    /**
     * Start pose plays which will be played immediately.
     */
    public void playPose();

    /**
     * Resume pose execution after the activity was stopped.
     */
    public void resumeStepAfterActivityStop();

    /**
     * Stop pose. We need full cleaning of screen and some recovering actions.
     */
    public void stopPose();

    /**
     * Turn on or turn off teacher voices that describes pose
     *
     * @param isTeacherVoiceOn
     */
    public void pauseTeacherVoice(boolean isTeacherVoiceOn);

    /**
     * Prepares the pose image for the given screen mode.
     *
     * @param fullscreen boolean
     */
    public void setImage(boolean fullscreen);

    /**
     * Start timer with second calculations.
     *
     * @param time the time to set
     */
    public void startTimer(int time);

    /**
     * For pause-resume mode
     */
    public void pauseStep();

    /**
     * For pause-resume mode
     */
    public void resumeStep();

    /**
     * Show pose description.
     */
    public void showPoseInfo();

    public void setPoseNameVoicePrefix(String poseNameVoicePrefix);

    /**
     * @param handler the handler to set
     */
    public void setHandler(Handler handler);

    /**
     * May be left unset; the breathing step checks for null before every callback.
     */
    public void setTrainingStepActions(ITrainingStepActions trainingStepActions);

    public void setPoseDuration(int poseDuration);

    public void setPoseEnglishName(String poseEnglishName);

    public void setPoseSanskritName(String poseSanskritName);

    public void setPoseIdentifier(String poseIdentifier);

    public void setTvPoseTime(TextView tvPoseTime);

    public void setTvPoseEnglishName(TextView tvPoseEnglishName);

    public void setTvPoseSanskritName(TextView tvPoseSanskritName);

    public void setTvPoseTimeFullscreen(TextView tvPoseTimeFullscreen);

    public void setTvPoseEnglishFullscreenName(TextView tvPoseEnglishFullscreenName);

    public void setTvPoseSanskritFulsscreenName(TextView tvPoseSanskritFulsscreenName);

    public void setTeacherVoiceOn(boolean isTeacherVoiceOn);

    public boolean isBreathing();

    /**
     * The breathing step does the same work here as in poseNameVoiceFinishAction: it starts the
     * video, the description voice and the countdown.
     */
    public void poseNameEmptyAction();

    public void poseNameVoiceFinishAction();

    /**
     * The breathing step's playPose calls this once the pose is prepared.
     */
    public void playPoseNameVoice();
}
