package com.soldaria.yogacom.pro.training;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.Utils;

import java.io.IOException;

/**
 * Training step implementation for breathing-type poses. For such poses {@link VideoView} object is used to show
 * breathing pose. The {@code poseBreathCount} property sets how many times the breathing video is played.<br>
 * The step lasts {@code poseDuration} seconds, counted by the timer started with {@code startTimer(poseDuration)}.
 */
public class BreathingTrainingStepImpl extends AbstractTrainingStep {
    /**
     * Debugging tag
     */
    private static final String TAG = BreathingTrainingStepImpl.class.getSimpleName();
    /**
     * Video position saved on pause and restored after the activity stop
     */
    private int currentVideoPosition;
    /**
     * File name of the video to play.
     */
    private String breathingVideoFileName;
    /**
     * Flag shows if we must play pose description voices.
     * It is turned off when {@code relaxTrackIdentifier} is set.
     */
    private boolean isTeacherVoiceOn;
    /**
     * File name of the voice played as pose description.
     */
    private String programVoiceFileName;
    /**
     * Identifier of relax track which should be played in parallel to execution of poses instead of voices
     */
    private String relaxTrackIdentifier;
    /**
     * Flags show which players were paused by pause mode.
     */
    private boolean isPoseDescriptionPaused, isRelaxTrackPaused, isPoseNamePaused;
    /**
     * Number of how many times the breathing video should be played.
     */
    private int poseBreathCount;
    /**
     * Video view object to show pose video.
     */
    private VideoView breathingVideo;
    /**
     * Parent container of VideoView element.
     */
    private FrameLayout videoViewContainer;
    /**
     * Voice to describe current pose.
     */
    private MediaPlayer poseDescriptionPlayer;
    /**
     * Relax music playing parallel to pose showing and timing process.
     */
    private MediaPlayer relaxPlayer;
    /**
     * Image view for pose image
     */
    private ImageView ivPoseImage;
    /**
     * Show if pose already prepared for to run
     */
    private boolean isPosePrepared;
    private boolean isVideoAtStart;
    /**
     * Application context
     */
    private Context context;

    /**
     * Constructs a {@code BreathingTrainingStepImpl} object.
     *
     * @param context
     */
    public BreathingTrainingStepImpl(Context context, String poseId) {
        super(context, poseId, TAG);
        // Kept for data paths and media players; getVideoThumbnail casts it to Activity, so it has
        // to be one for that call.
        this.context = context;
    }

    public String getRelaxTrackIdentifier() {
        return relaxTrackIdentifier;
    }

    public void setProgramVoiceFileName(String programVoiceFileName) {
        this.programVoiceFileName = programVoiceFileName;
    }

    public void setRelaxTrackIdentifier(String relaxTrackIdentifier) {
        this.relaxTrackIdentifier = relaxTrackIdentifier;
    }

    /**
     * Used to prepare video before it will be shown. Pose 334 shows a photo instead of a video; for other poses the
     * video is loaded and stopped at its first frame.
     */
    private void preparePoseBreathingVideo() {
        if (poseIdentifier.equals("334")) {
            videoViewContainer.setVisibility(View.GONE);
            ivPoseImage.setVisibility(View.VISIBLE);
            ivPoseImage.setImageDrawable(BitmapDrawable.createFromPath(Constants.getDataPath(context, "/image/") +
                    "photo_334.jpg"));
        } else {
            videoViewContainer.setVisibility(View.VISIBLE);
            ivPoseImage.setVisibility(View.GONE);
            breathingVideo.setBackgroundDrawable(null);
            breathingVideo.requestFocus();
            breathingVideo.setVideoPath(Constants.getDataPath(context, "/iphone_video/") + breathingVideoFileName);

            // Used to loop on finish and count N loops
            breathingVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Each finished pass uses up one count. The video restarts only while the
                    // count stays above zero, so a count of 3 gives three passes (the first start
                    // plus two restarts), and 0 or a negative count gives one pass.
                    poseBreathCount--;
                    if (poseBreathCount > 0) {
                        breathingVideo.start();
                    }
                }
            });

            // play and Pause to show the first frame of video
            breathingVideo.start();
            // The pause fires 700 ms after start, so the frozen picture is wherever playback got
            // to by then. A later start() continues that same pass rather than beginning a new
            // one.
            handler.postDelayed(mPauseFirstFrameTask, 700);
            // Only the video branch marks the pose prepared. For pose 334 the flag stays false, so
            // every playPose runs showPose again.
            isPosePrepared = true;
        }
    }

    /**
     * Used to pause video at first frame, so the frozen picture of the first frame is visible.
     */
    private Runnable mPauseFirstFrameTask = new Runnable() {
        @Override
        public void run() {
            breathingVideo.pause();
        }
    };

    /**
     * @param videoView the video view to set
     */
    public void setVideoView(VideoView videoView) {
        this.breathingVideo = videoView;
    }

    /**
     * @param videoViewContainer the video view container to set
     */
    public void setVideoViewContainer(FrameLayout videoViewContainer) {
        this.videoViewContainer = videoViewContainer;
    }

    /**
     * @param breathingVideoFileName the breathing video file name to set
     */
    public void setBreathingVideoFileName(String breathingVideoFileName) {
        this.breathingVideoFileName = breathingVideoFileName;
    }

    /**
     * @param poseBreathCount number of breathing sets
     */
    public void setPoseBreathCount(int poseBreathCount) {
        this.poseBreathCount = poseBreathCount;
    }

    /**
     * @param isTeacherVoiceOn whether teacher voice is on or off
     */
    @Override
    public void setTeacherVoiceOn(boolean isTeacherVoiceOn) {
        // playPoseDescriptionVoice overrides this to false whenever a relax track identifier is
        // set.
        this.isTeacherVoiceOn = isTeacherVoiceOn;
    }

    @Override
    public void showPose() {
        super.showPose();
        preparePoseBreathingVideo();
    }

    @Override
    public void poseNameVoiceFinishAction() {
        // Starts the video from the frame frozen in showPose and begins the description and
        // countdown together. The timer is restarted here even if playPoseDescriptionVoice already
        // started it.
        breathingVideo.start();
        playPoseDescriptionVoice();
        startTimer(poseDuration);
    }

    @Override
    public void poseNameEmptyAction() {
        // Same sequence as when the name voice finishes, so both paths start the pose the same
        // way.
        breathingVideo.start();
        playPoseDescriptionVoice();
        startTimer(poseDuration);
    }

    @Override
    public void playPose() {
        // Preparing here lets playPose be called without a prior showPose.
        if (!isPosePrepared) {
            showPose();
        }
        playPoseNameVoice();
    }

    /**
     * Plays the pose description voice if the teacher voice is on, otherwise the relax track if one is set, and
     * starts the pose timer.
     */
    public void playPoseDescriptionVoice() {
        // in case of relax track identifier defined
        if (relaxTrackIdentifier != null) {
            // A set relax track turns the teacher voice off in the field itself, so it stays off
            // on later calls too. An empty identifier turns it off yet plays no track.
            isTeacherVoiceOn = false;
        }

        if (isTeacherVoiceOn) {
            poseDescriptionPlayer = new MediaPlayer();

            try {
                poseDescriptionPlayer.setDataSource(Constants.getDataPath(context,
                        Constants.getlocalizedVoiceFolder(context)) +
                        programVoiceFileName);
                poseDescriptionPlayer.prepare();

                poseDescriptionPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (trainingStepActions != null) {
                            trainingStepActions.onPoseDescriptionStop();
                        }
                        // Released and nulled on completion, so pauseStep, resumeStep and
                        // pauseTeacherVoice see no description player once it has finished.
                        poseDescriptionPlayer.release();
                        poseDescriptionPlayer = null;
                    }

                });

                poseDescriptionPlayer.start();
                if (trainingStepActions != null) {
                    // for action listener
                    trainingStepActions.onPoseDescriptionStart();
                }

                // restart timer if it has not counted down yet
                if (timer == this.poseDuration) {
                    startTimer(this.poseDuration);
                }
            }
            catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
                poseDescriptionPlayer.release();
                poseDescriptionPlayer = null;
                if (relaxTrackIdentifier != null && !relaxTrackIdentifier.equals("")) {
                    playRelaxTrack();
                }

                // If the voice fails to load, its player is released; this falls back to the relax
                // track and still starts the countdown, so the step still ends after poseDuration.
                startTimer(this.poseDuration);
            }
        }
        else {
            if (relaxTrackIdentifier != null && !relaxTrackIdentifier.equals("")) {
                playRelaxTrack();
            }
            startTimer(this.poseDuration);
        }
    }

    private void playRelaxTrack() {
        relaxPlayer = new MediaPlayer();

        try {
            relaxPlayer.setDataSource(Constants.getDataPath(context, "/relax/") + "relax_" +
                    relaxTrackIdentifier + ".mp3");
            relaxPlayer.prepare();

            relaxPlayer.start();
        }
        catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    @Override
    public void stopPose() {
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
        breathingVideo.stopPlayback();
        // Cleared so a completion after stopping cannot restart the video or use up the count.
        breathingVideo.setOnCompletionListener(null);
        // stop timer
        handler.removeCallbacks(mUpdateTimeTask);
        // hide video
        videoViewContainer.setVisibility(View.GONE);
        // Reset so the next playPose prepares the video again and a later resume does not seek to
        // the old position.
        isPosePrepared = false;
        currentVideoPosition = 0;
    }

    /**
     * This method should be used to play and stop teacher voice.
     */
    @Override
    public void pauseTeacherVoice(boolean isTeacherVoiceOn) {
        if (isTeacherVoiceOn) {
            this.isTeacherVoiceOn = true;
            if (poseDescriptionPlayer != null) {
                poseDescriptionPlayer.start();
            }
            // A step with a relax track plays no description, so its track and countdown go on.
            else if (relaxTrackIdentifier == null && (poseNamePlayer == null || !poseNamePlayer.isPlaying())) {
                playPoseDescriptionVoice();
            }
        }
        else {
            this.isTeacherVoiceOn = false;
            if (poseDescriptionPlayer != null && poseDescriptionPlayer.isPlaying()) {
                poseDescriptionPlayer.pause();
            }
        }
    }

    @Override
    public void pauseStep() {
        // Flags are set only for players that are actually playing, so resumeStep will not start
        // one that had already finished or was paused by pauseTeacherVoice.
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
        breathingVideo.pause();
        // video position is restored after the activity stop
        currentVideoPosition = breathingVideo.getCurrentPosition();
        handler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void resumeStep() {
        // continue playing pose name; its completion starts the video, description and timer
        if (isPoseNamePaused && poseNamePlayer != null) {
            poseNamePlayer.start();
            isPoseNamePaused = false;
            return;
        }
        // continue playing description
        if (isPoseDescriptionPaused && poseDescriptionPlayer != null) {
            poseDescriptionPlayer.start();
            isPoseDescriptionPaused = false;
        }
        // continue playing relax track
        if (isRelaxTrackPaused && relaxPlayer != null) {
            relaxPlayer.start();
            isRelaxTrackPaused = false;
        }
        // continue timer, unless the pose has ended
        if (timer >= 0) {
            startTimer(timer);
        }
        breathingVideo.start();
    }

    @Override
    public void resumeStepAfterActivityStop() {
        // to start only and not rewind to start of video we need to seekTo() method.
        if (currentVideoPosition != 0) {
            // A position of 0 means nothing was saved or the pose time ran out, so no seek is
            // done.
            breathingVideo.seekTo(currentVideoPosition);
        }
        breathingVideo.start();
        // Started and frozen again after 700 ms, so after the activity returns the saved frame is
        // shown while the video stays paused. The timer is not restarted here.
        handler.postDelayed(mPauseFirstFrameTask, 700);
    }

    private Bitmap getVideoThumbnail() {
        String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA };
        Cursor cursor = ((Activity) context).managedQuery(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));

        ContentResolver cr = context.getContentResolver();
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inSampleSize = 1;

        Bitmap videoThumbnail = MediaStore.Video.Thumbnails.getThumbnail(cr, id,
                MediaStore.Video.Thumbnails.FULL_SCREEN_KIND, op);

        return videoThumbnail;
    }

    @Override
    public void startTimer(int time) {
        timer = time;
        // Any pending tick is cancelled first, so repeated calls never leave two countdowns
        // running.
        handler.removeCallbacks(mUpdateTimeTask);
        // The first tick comes at 100 ms, then one per second. With time 30 the display reads 29
        // at 0.1 s and 0 at 29.1 s, and onStopPosePlay fires at about 30.1 s.
        handler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Runnable called each second while the timer counts down the {@code timer} value.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            timer--;
            if (timer >= 0) {
                tvPoseTime.setText(Utils.secondsToString(timer));
                tvPoseTimeFullscreen.setText(Utils.secondsToString(timer));

                // schedule the next tick in a second
                handler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
            }
            else {
                // reset video position
                currentVideoPosition = 0;
                // remove execution of current task
                handler.removeCallbacks(this);

                // notify that pose time is over
                if (trainingStepActions != null) {
                    trainingStepActions.onStopPosePlay();
                }
            }
        }
    };

    @Override
    public void setImage(boolean fullscreen) {
        // nothing to change for breathing poses
    }

    /**
     * @param ivPoseImage the ivPoseImage to set
     */
    public void setIvPoseImage(ImageView ivPoseImage) {
        this.ivPoseImage = ivPoseImage;
    }

}
