/*
 * Runs one yoga training session for a program: the constructor reads the settings, music track
 * and program from DBHelper, and initializeSteps turns the program's asanas into ITrainingStep
 * objects. Those steps are bound to the views and handler given through the setters. The setters
 * and setHandler must be called before initializeSteps, because each step keeps the references it
 * receives there. startTraining then plays the first step along with background music and a
 * repeating timer signal. Each finished step reports back through trainingStepActions, which moves
 * on to the next step, and pause, resume and finish keep a running total of active time that is
 * saved as a ProgramLog.
 */
package com.soldaria.yogacom.pro.training;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.beans.Asana;
import com.soldaria.yogacom.pro.beans.MusicTrack;
import com.soldaria.yogacom.pro.beans.Program;
import com.soldaria.yogacom.pro.beans.ProgramLog;
import com.soldaria.yogacom.pro.db.DBHelper;
import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.FileUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Training {
	private static final String TAG = Training.class.getSimpleName();

	private List<ITrainingStep> trainingSteps;

	private Context context;

	private boolean isVideoAtStart;
	private int poseVoicingName;
	/**
	 * Seconds between timer signals; 0 means no signal descriptor is opened and no signal task is
	 * ever posted.
	 */
	private int timePeriod = 0;
	private MusicTrack trainingMusicTrack;
	/**
	 * Path of the background music file, or null when no track is chosen; playBackgroundMusic does
	 * nothing while it is null.
	 */
	private String musicTrackFileName;
	private int musicTrackId;
	private Program program;
	private boolean isTeacherVoiceOn;
	private DBHelper dbHelper;
	private String asanaVoicePrefix;

	private String relaxTrackIdentifier;
	/**
	 * Set by startTraining and cleared by finishTraining or by the end of the last step; step
	 * navigation only plays poses while this is true and isInPauseMode is false.
	 */
	private boolean isInPlayMode;
	private boolean isInPauseMode;

	private ProgramLog log;
	/**
	 * startTime marks the start of the current active interval; totalDuration adds up the finished
	 * intervals in milliseconds.
	 */
	private long startTime;
	private long totalDuration;
	private int programId;

	private int currentStepIndex = 0;
	/**
	 * Index of the step that was current when the training was paused, or -1 before any pause;
	 * resumeTraining compares it with currentStepIndex.
	 */
	private int pausedStepIndex = -1;

	private Handler handler;
	private TextView tvPoseTimeFullscreen;
	private TextView tvPoseTime;
	private TextView tvPoseEnglishFullscreenName;
	private TextView tvPoseSanskritFullscreenName;
	private TextView tvPoseEnglishName;
	private TextView tvPoseSanskritName;
	private TextView tvPoseCount;
	private TextView tvPoseNumber;
	private TextView tvProgramName;
	private ImageView ivPoseImage;

	private MediaPlayer signalPlayer;
	private MediaPlayer musicPlayer;
	private ImageView ivVideoBtn;
	private VideoView videoView;
	private FrameLayout videoViewContainer;
	private OnFinishTrainingListener onFinishTrainingListener;
	/**
	 * Opened once in the constructor when timePeriod is not 0; every new signal player reads from
	 * this same asset descriptor.
	 */
	private AssetFileDescriptor signalDescriptor;

	/**
	 * initializeTrainingOptions runs first so that the program, music file and signal are ready;
	 * trainingSteps stays empty until initializeSteps runs.
	 */
	public Training(Context context, int programId) {
		this.context = context;
		this.programId = programId; 
		this.totalDuration = 0;
		dbHelper = DBHelper.getInstance(context);
		initializeTrainingOptions();
		trainingSteps = new ArrayList<ITrainingStep>();
	}

	public void setOnFinishTrainingListener(OnFinishTrainingListener onFinishTrainingListener) {
		this.onFinishTrainingListener = onFinishTrainingListener;
	}
	
	public boolean isInPlayMode() {
		return isInPlayMode;
	}

	public void setIvVideoBtn(ImageView ivVideoBtn) {
		this.ivVideoBtn = ivVideoBtn;
	}

	public boolean isInPauseMode() {
		return isInPauseMode;
	}

	public void setVideoView(VideoView videoView) {
		this.videoView = videoView;
	}

	public void setVideoViewContainer(FrameLayout videoViewContainer) {
		this.videoViewContainer = videoViewContainer;
	}

	public void setTeacherVoiceOn(boolean isTeacherVoiceOn) {
		this.isTeacherVoiceOn = isTeacherVoiceOn;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setTvPoseTimeFullscreen(TextView tvPoseTimeFullscreen) {
		this.tvPoseTimeFullscreen = tvPoseTimeFullscreen;
	}

	public void setTvPoseTime(TextView tvPoseTime) {
		this.tvPoseTime = tvPoseTime;
	}

	public void setTvPoseEnglishFullscreenName(TextView tvPoseEnglishFullscreenName) {
		this.tvPoseEnglishFullscreenName = tvPoseEnglishFullscreenName;
	}

	public void setTvPoseSanskritFullscreenName(TextView tvPoseSanskritFullscreenName) {
		this.tvPoseSanskritFullscreenName = tvPoseSanskritFullscreenName;
	}

	public void setIvPoseImage(ImageView ivPoseImage) {
		this.ivPoseImage = ivPoseImage;
	}

	public void setTvPoseEnglishName(TextView tvPoseEnglishName) {
		this.tvPoseEnglishName = tvPoseEnglishName;
	}

	public void setTvPoseSanskritName(TextView tvPoseSanskritName) {
		this.tvPoseSanskritName = tvPoseSanskritName;
	}

	public void setTvPoseCount(TextView tvPoseCount) {
		this.tvPoseCount = tvPoseCount;
	}

	public void setTvProgramName(TextView tvProgramName) {
		this.tvProgramName = tvProgramName;
		// Depends on the program loaded in the constructor, so the name is filled in as soon as
		// the view is given.
		tvProgramName.setText(program.getName());
	}

	public void setTvPoseNumber(TextView tvPoseNumber) {
		this.tvPoseNumber = tvPoseNumber;
	}

	public ITrainingStep getCurrentStep(){
		// Throws IndexOutOfBoundsException if initializeSteps has not yet filled the list.
		return trainingSteps.get(currentStepIndex);
	}

	public void setMusicTrackId(int musicTrackId) {
		this.musicTrackId = musicTrackId;
		// Resolves the file name again; with id 0 it also clears the name and releases any music
		// player, and only playBackgroundMusic creates a new one.
		getMusicTrackFileName();
	}

	public void nextStep() {
		// The index is advanced first and the step is undone if it goes past the end: with 5
		// steps, index 4 becomes 5, fails the check and returns to 4.
		currentStepIndex++;
		if(currentStepIndex <= trainingSteps.size() - 1) {
			// Breathing steps show the video container and hide the video button and pose image;
			// other steps do the opposite.
			ivVideoBtn.setVisibility(isBreathingAsana() ? View.GONE : View.VISIBLE);
			videoViewContainer.setVisibility(isBreathingAsana() ? View.VISIBLE : View.GONE);
			ivPoseImage.setVisibility(isBreathingAsana() ? View.GONE : View.VISIBLE);
			if(isInPlayMode && !isInPauseMode) {
				if(trainingSteps.get(currentStepIndex) instanceof BaseTrainingStepImpl) {
					((BaseTrainingStepImpl)trainingSteps.get(currentStepIndex)).getRelaxTrackIdentifier();
				}
				// The step being left is stopped before the new one plays, so two steps never play
				// at once.
				trainingSteps.get(currentStepIndex - 1).stopPose();
				trainingSteps.get(currentStepIndex).setTeacherVoiceOn(isTeacherVoiceOn);
				trainingSteps.get(currentStepIndex).playPose();
			} else {
				// While paused or before the start, the new step is only displayed; resumeTraining
				// later plays it from the beginning.
				trainingSteps.get(currentStepIndex).showPose();
			}
			// The number shown is 1-based.
			tvPoseNumber.setText(Integer.toString(currentStepIndex+1));
		} else {
			currentStepIndex--;
		}
	}

	public void previousStep() {
		// Mirrors nextStep: at index 0 the decrement is undone, so the first step stays current.
		currentStepIndex--;
		if(currentStepIndex >= 0) {
			ivVideoBtn.setVisibility(isBreathingAsana() ? View.GONE : View.VISIBLE);
			videoViewContainer.setVisibility(isBreathingAsana() ? View.VISIBLE : View.GONE);
			ivPoseImage.setVisibility(isBreathingAsana() ? View.GONE : View.VISIBLE);
			if(isInPlayMode && !isInPauseMode) {
				trainingSteps.get(currentStepIndex + 1).stopPose();
				trainingSteps.get(currentStepIndex).setTeacherVoiceOn(isTeacherVoiceOn);
				trainingSteps.get(currentStepIndex).playPose();
			} else {
				trainingSteps.get(currentStepIndex).showPose();
			}
			tvPoseNumber.setText(Integer.toString(currentStepIndex+1));
		} else {
			currentStepIndex++;
		}
	}

	/**
	 * Play mode is set before playBackgroundMusic, which checks it; the log and startTime are
	 * created last, after playback begins.
	 */
	public void startTraining() {
		isInPlayMode = true;
		playBackgroundMusic();
		playTimerSignal();
		trainingSteps.get(currentStepIndex).setTeacherVoiceOn(isTeacherVoiceOn);
		trainingSteps.get(currentStepIndex).playPose();
		createProgramLog();
	}

	private void createProgramLog() {
		log = new ProgramLog();
		// The date is stored in the device's local time as text, e.g. "2024-01-31 18:05:00"-style
		// fields.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		log.setDate(dateFormat.format(calendar.getTime()));
		log.setName(program.getName());
		log.setProgram(programId);
		// Read-only programs take their level label from program_levels, indexed by
		// program.getLevel() - 1 (levels are ZPROGRAMLEVEL keys from 1). Other programs are labelled Individual.
		log.setLevel(program.isReadonly() ? context.getResources().getStringArray(R.array.program_levels)[program.getLevel() - 1]
				: context.getString(R.string.Individual));
		startTime = System.currentTimeMillis();
	}

	/**
	 * Needs startTraining to have run first, because it writes to the log created there; returns
	 * the saved duration in whole minutes.
	 */
	public int finishTraining() {
		isInPlayMode = false;
		if(musicPlayer != null) {
			musicPlayer.release();
			musicPlayer = null;
		}
		if(signalPlayer != null) {
			signalPlayer.release();
			signalPlayer = null;
		}
		trainingSteps.get(currentStepIndex).stopPose();

		// Cancels any pending timer signal so none fires after the player has been released.
		handler.removeCallbacks(signalTask);
		long temp = System.currentTimeMillis();
		// Time since a pause is not counted.
		if(!isInPauseMode) {
			totalDuration += temp - startTime;
		}
		startTime = temp;
		// Integer division drops partial minutes: 150000 ms becomes 150 seconds and then 2
		// minutes.
		int duration = (int) totalDuration/1000/60;
		log.setDuration(duration);
		dbHelper.saveTrainingToLog(log);
		return duration;
	}

	public void pauseTraining() {
		boolean wasPaused = isInPauseMode;
		// Remembers which step was paused, so resume can tell whether the user moved to another
		// step in the meantime.
		pausedStepIndex = currentStepIndex;
		isInPauseMode = true;
		trainingSteps.get(currentStepIndex).pauseStep();
		if(musicPlayer != null && musicPlayer.isPlaying()) {
			musicPlayer.pause();
		}
		if(signalPlayer != null) {
			// The signal player is released instead of paused; resumeTraining builds a new one,
			// and its first signal comes a full period after resuming.
			signalPlayer.release();
			signalPlayer = null;
		}
		handler.removeCallbacks(signalTask);
		// totalDuration collects only the active time between startTime marks. Resetting startTime
		// keeps each interval from being counted twice; time since an earlier pause is not counted.
		long temp = System.currentTimeMillis();
		// Pausing twice in a row would otherwise add the paused time to the total.
		if(!wasPaused) {
			totalDuration += temp - startTime;
		}
		startTime = temp;
	}

	public void resumeTraining() {
		isInPauseMode = false;
		// A new active interval begins here; the paused time is never added.
		startTime = System.currentTimeMillis();
		// On the same step, the step continues from where it paused; after navigating during the
		// pause, the new step is started from the beginning.
		if(currentStepIndex == pausedStepIndex) {
			trainingSteps.get(currentStepIndex).resumeStep();
		} else {
			trainingSteps.get(currentStepIndex).setTeacherVoiceOn(isTeacherVoiceOn);
			trainingSteps.get(currentStepIndex).playPose();
		}
		if(musicPlayer != null) {
			// Calling start on the paused player continues the music from the point where it
			// stopped.
			musicPlayer.start();
		}
		playTimerSignal();
	}

	public void playTimerSignal() {
		if(timePeriod != 0){
			signalPlayer = new MediaPlayer();
			try {
				// Plays only the slice of the asset file given by the descriptor's offset and
				// length.
				signalPlayer.setDataSource(signalDescriptor.getFileDescriptor(), signalDescriptor.getStartOffset(), signalDescriptor.getDeclaredLength());
				signalPlayer.prepare();
				// The delay is in milliseconds: a period of 30 gives 30000, so the first signal
				// sounds 30 seconds after this call; if prepare throws, nothing is posted and no
				// signal plays.
				handler.postDelayed(signalTask, timePeriod * 1000);
			} catch (IOException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}

	public void playBackgroundMusic() {
		if(musicTrackFileName != null && isInPlayMode) {
			musicPlayer = new MediaPlayer();
			try{
				musicPlayer.setDataSource(musicTrackFileName);
				musicPlayer.prepare();
				// Looping keeps the music going through the whole session, whatever the track
				// length.
				musicPlayer.setLooping(true);
				musicPlayer.start();
			} catch (IOException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}
	
	public void initializeSteps() {
		// Asanas are read by id in program order; the relax pose, when enabled, is appended last.
		List<String> poseIds = dbHelper.getAsanasIdsInProgram(programId);
		List<Asana> poses = dbHelper.getAsanasInProgram(poseIds);
		if(dbHelper.isRelaxPoseEnabled()) {
			Asana asana = dbHelper.getRelaxAsana();
			int relaxPoseDuration = dbHelper.getRelaxPoseDuration();
			relaxTrackIdentifier = dbHelper.getRelaxTrackIdentifier();
			// The relax setting is multiplied by 60 to match the asana duration unit: a setting of
			// 5 becomes 300.
			asana.setAsanaDuration(relaxPoseDuration * 60);
			poses.add(asana);
		}
		for(Asana asana : poses) {
			ITrainingStep poseStep = null;
			// A breathing flag of 1 makes a breathing step that plays in the shared video view;
			// any other value makes a photo-based step.
			if(asana.isBreathing() == 1) {
				poseStep = new BreathingTrainingStepImpl(context, asana.getAsanaId());
				((BreathingTrainingStepImpl)poseStep).setBreathingVideoFileName(asana.getAsanaBreathingVideo());
				((BreathingTrainingStepImpl)poseStep).setPoseBreathCount(asana.getBreathCount());
				((BreathingTrainingStepImpl)poseStep).setVideoView(videoView);
				((BreathingTrainingStepImpl)poseStep).setVideoViewContainer(videoViewContainer);
				((BreathingTrainingStepImpl)poseStep).setBreathing(true);
				poseStep.setTeacherVoiceOn(isTeacherVoiceOn);
				((BreathingTrainingStepImpl)poseStep).setProgramVoiceFileName(asana.getAsanaProgramVoice());
				((BreathingTrainingStepImpl)poseStep).setIvPoseImage(ivPoseImage);
			} else {
				poseStep = new BaseTrainingStepImpl(context, asana.getAsanaId());
				((BaseTrainingStepImpl)poseStep).setPhotoFileName(asana.getAsanaPhoto());
				((BaseTrainingStepImpl)poseStep).setFullscreenFhotoFileName(asana.getAsanaFullscreenPhoto());
				((BaseTrainingStepImpl)poseStep).setVideoFileName(asana.getAsanaVideo());
				((BaseTrainingStepImpl)poseStep).setProgramVoiceFileName(asana.getAsanaProgramVoice());
				((BaseTrainingStepImpl)poseStep).setIvPoseImage(ivPoseImage);
				poseStep.setTeacherVoiceOn(isTeacherVoiceOn);
				((BaseTrainingStepImpl)poseStep).setVideoAtStart(isVideoAtStart);
				((BaseTrainingStepImpl)poseStep).setBreathing(false);
				if(asana.isRelaxPose()) {
					// This overrides the setTeacherVoiceOn call just above, so the relax pose
					// never uses the teacher voice.
					poseStep.setTeacherVoiceOn(false);
					((BaseTrainingStepImpl)poseStep).setRelaxTrackIdentifier(relaxTrackIdentifier);
				}
			}
			poseStep.setPoseDuration(asana.getAsanaDuration());
			poseStep.setPoseEnglishName(asana.getAsanaName());
			poseStep.setPoseSanskritName(asana.getAsanaSanskritName());
			poseStep.setPoseIdentifier(asana.getAsanaIdentifier());
			poseStep.setTvPoseEnglishName(tvPoseEnglishName);
			poseStep.setTvPoseSanskritName(tvPoseSanskritName);
			poseStep.setTvPoseEnglishFullscreenName(tvPoseEnglishFullscreenName);
			poseStep.setTvPoseSanskritFulsscreenName(tvPoseSanskritFullscreenName);
			poseStep.setTvPoseTime(tvPoseTime);
			poseStep.setTvPoseTimeFullscreen(tvPoseTimeFullscreen);
			poseStep.setPoseNameVoicePrefix(asanaVoicePrefix);
			poseStep.setHandler(handler);
			// Every step reports back to the same trainingStepActions, which moves the session
			// from step to step.
			poseStep.setTrainingStepActions(trainingStepActions);
			trainingSteps.add(poseStep);
		}
		// poses.size() equals the number of steps just added, since each asana yields exactly one
		// step.
		tvPoseCount.setText(Integer.toString(poses.size()));
		// Shows the first step without playing it; playback waits for startTraining.
		trainingSteps.get(currentStepIndex).showPose();
		tvPoseNumber.setText(Integer.toString(currentStepIndex+1));
	}

	public void setFullScreenMode(boolean isFullscreen) {
		// Only the current step switches its image between normal and fullscreen.
		trainingSteps.get(currentStepIndex).setImage(isFullscreen);
	}

	private void initializeTrainingOptions() {
		isVideoAtStart = dbHelper.isVideoInTraining();
		poseVoicingName = dbHelper.isSanskritVoice();
		timePeriod = dbHelper.getTimerPeriod();
		musicTrackId = dbHelper.getProgramMusicTrack(programId);
		isTeacherVoiceOn = dbHelper.isTeacherVoice();
		timePeriod = dbHelper.getTimerPeriod();
		getMusicTrackFileName();
		getSignalDescriptor();
		program = dbHelper.getUserDefinedProgram(programId);
		// 0 gives an empty voice prefix, 1 the Sanskrit prefix and 2 the English prefix; any other
		// value leaves the prefix null.
		switch(poseVoicingName) {
			case 0:
				asanaVoicePrefix = "";
				break;
			case 1:
				asanaVoicePrefix = "asana_sanskrit_";
				break;
			case 2:
				asanaVoicePrefix = "asana_english_";
				break;
		}
	}

	private void getMusicTrackFileName() {
		// Track id 0 means no music.
		if(musicTrackId != 0) {
			trainingMusicTrack = dbHelper.getMusicTrack(musicTrackId);
			if(trainingMusicTrack != null) {
				if(trainingMusicTrack.isInternal()) {
					// Internal tracks are files named after the title with spaces replaced by
					// underscores, lower-cased as the downloads save them: "Morning Calm" becomes
					// /music/morning_calm.mp3 under the data path.
					if(FileUtils.cheackFileExist(Constants.getDataPath(context, "/music/") + trainingMusicTrack.getTitle().toLowerCase(Locale.ENGLISH).replace(" ", "_") + ".mp3")) {
						musicTrackFileName = Constants.getDataPath(context, "/music/")
																		+ trainingMusicTrack.getTitle().toLowerCase(Locale.ENGLISH).replace(" ", "_") + ".mp3";
					}
				} else {
					// For a track that is not internal, the title itself holds the full file path.
					if(FileUtils.cheackFileExist(trainingMusicTrack.getTitle())) {
						musicTrackFileName = trainingMusicTrack.getTitle();
					}
				}
			}
		} else {
			musicTrackFileName = null;
			if(musicPlayer != null) {
				musicPlayer.release();
				musicPlayer = null;
			}
		}
	}

	private void getSignalDescriptor() {
		// When the asset cannot be opened, the error is logged and signalDescriptor stays null.
		if(timePeriod != 0) {
			try {
				signalDescriptor = context.getAssets().openFd("TimerSygnal.mp3");
			} catch (IOException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}

	private boolean isBreathingAsana() {
		// Depends on currentStepIndex pointing at an existing step.
		return trainingSteps.get(currentStepIndex).isBreathing();
	}

	/**
	 * Callbacks from the steps: a finished step moves the session on, and any voice playback mutes
	 * the background music.
	 */
	ITrainingStepActions trainingStepActions = new ITrainingStepActions() {
		@Override
		public void onStopPosePlay() {
			// Uses the same bounds check as nextStep; after the last step, the index returns to
			// the last step and the session ends.
			currentStepIndex++;
			if(currentStepIndex <= trainingSteps.size() - 1) {
				trainingSteps.get(currentStepIndex - 1).stopPose();
				trainingSteps.get(currentStepIndex).setTeacherVoiceOn(isTeacherVoiceOn);
				trainingSteps.get(currentStepIndex).playPose();
				tvPoseNumber.setText(Integer.toString(currentStepIndex+1));
			} else {
				// Play mode is cleared first; the listener finishes the training, which saves the
				// log once.
				isInPlayMode = false;
				currentStepIndex--;
				if(onFinishTrainingListener != null) {
					onFinishTrainingListener.onFinishTraining();
				}
			}
		}

		@Override
		public void onPoseNameStart() {
			if(musicPlayer != null) {
				// Music is silenced while a pose name is voiced and set back to full volume by
				// onPoseNameStop.
				musicPlayer.setVolume(0,0);
			}
		}

		@Override
		public void onPoseNameStop() {
			if(musicPlayer != null) {
				musicPlayer.setVolume(1,1);
			}
		}

		@Override
		public void onPoseDescriptionStart() {
			// Muted while the pose description is voiced, in the same way as the pose name.
			if(musicPlayer != null) {
				musicPlayer.setVolume(0,0);
			}
		}

		@Override
		public void onPoseDescriptionStop() {
			if(musicPlayer != null) {
				musicPlayer.setVolume(1,1);
			}
		}
	};

	/**
	 * Plays the signal and posts itself again every timePeriod seconds, until pauseTraining or
	 * finishTraining removes it from the handler.
	 */
	private Runnable signalTask = new Runnable() {
		@Override
		public void run() {
			signalPlayer.start();
			handler.postDelayed(this , timePeriod * 1000);
		}
	};

	/**
	 * Called from the handler thread's callback when the last step finishes.
	 */
	public interface OnFinishTrainingListener {
		void onFinishTraining();
	}
}
