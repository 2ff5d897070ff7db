package com.soldaria.yogacom.pro.training;

/**
 * Listener for training step events: end of pose time and start and stop of pose name and description voices.
 */
public interface ITrainingStepActions {

    /**
     * Called when timer counting of pose time has finished
     */
    public void onStopPosePlay();

    /**
     * When sound (voice) playing has start
     */
    public void onPoseDescriptionStart();

    /**
     * When sound (voice) playing has stop
     */
    public void onPoseDescriptionStop();

    /**
     * Called when the pose name voice has started.
     */
    public void onPoseNameStart();

    /**
     * Called when the pose name voice has stopped.
     */
    public void onPoseNameStop();

}
