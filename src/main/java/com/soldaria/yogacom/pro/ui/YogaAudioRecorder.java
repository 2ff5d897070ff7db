/*
 * Compound view with record, play, pause and stop buttons that records microphone audio to a file
 * and plays it back. The file path is the data path for the voice folder plus the name given to
 * setVoiceFileName, and recording and playback both use it. Recording disables play and stop and
 * blinks the record button through a Handler; playback swaps play for pause and enables stop. Each
 * click is also reported to an optional listener, and cleanup frees the recorder and player when
 * the host is done.
 */
package com.soldaria.yogacom.pro.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.FileUtils;

import java.io.IOException;

public class YogaAudioRecorder extends FrameLayout {

	private static final String TAG = "YogaAudioRecorder";

	public interface YogaAudioRecorderListener {
		public void onStartRecClick();

		public void onStopRecClick();

		public void onPlayClick();

		public void onPauseClick();

		public void onStopClick();
	}

	private YogaAudioRecorderListener mYogaAudioRecorderListener;
	private ImageView mRecBtn;
	private ImageView mPlayBtn;
	private ImageView mStopBtn;
	private ImageView mPauseBtn;
	private String mVoiceFileName;
	private Context mContext;
	/**
	 * True from a successful start until the record button stops it; the record click branches on
	 * it.
	 */
	private boolean isRecording;
	private MediaRecorder recorder;
	private Handler mHandler;
	private MediaPlayer mMediaPlayer;

	/**
	 * Flips the record button's pressed look and posts itself again one second later, so it keeps
	 * running until removeCallbacks takes it off the Handler.
	 */
	private Runnable recBtnBlinking = new Runnable() {
		public void run() {
			mRecBtn.setPressed(!mRecBtn.isPressed());
			mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
		}
	};

	public YogaAudioRecorder(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.recorder, this);

		mRecBtn = (ImageView) v.findViewById(R.id.recBtn);
		mPlayBtn = (ImageView) v.findViewById(R.id.playBtn);
		mStopBtn = (ImageView) v.findViewById(R.id.stopBtn);
		mPauseBtn = (ImageView) v.findViewById(R.id.pauseBtn);

		configView();
	}

	private void configView() {

		mHandler = new Handler();

		mRecBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isRecording) {
					// Blinking is removed first so it stops re-posting; then the recording ends, the
					// recorder is released, and play and stop are enabled again.
					mHandler.removeCallbacks(recBtnBlinking);
					recorder.stop();
					recorder.release();
					recorder = null;
					
					if (mYogaAudioRecorderListener != null)
						mYogaAudioRecorderListener.onStopRecClick();
					
					isRecording = false;
					mPlayBtn.setEnabled(true);
					mStopBtn.setEnabled(true);
				} else {
					// A fresh recorder is built for each take. MediaRecorder needs the source,
					// then the output format, then the encoder and file, set in this order before
					// prepare.
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					recorder.setOutputFile(Constants.getDataPath(mContext,
							Constants.getlocalizedVoiceFolder(mContext))
							+ mVoiceFileName);

					// A prepare failure is logged, and the recorder is released without starting.
					try {
						recorder.prepare();
					} catch (IOException e) {
						Log.e(TAG, "recorder prepare() failed");
						recorder.release();
						recorder = null;
						return;
					}
					recorder.start();
					
					if (mYogaAudioRecorderListener != null)
						mYogaAudioRecorderListener.onStartRecClick();
					
					isRecording = true;
					mPlayBtn.setEnabled(false);
					mStopBtn.setEnabled(false);
					// Blinking starts only after start succeeded, and the stop branch removes it.
					mHandler.post(recBtnBlinking);

				}
			}
		});

		mStopBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
					mMediaPlayer = null;
				}

				mPlayBtn.setVisibility(View.VISIBLE);
				mPauseBtn.setVisibility(View.GONE);
				mStopBtn.setEnabled(false);
				
				if (mYogaAudioRecorderListener != null)
					mYogaAudioRecorderListener.onStopClick();
			}

		});
		// Stop and play start disabled. Play is enabled when a recording stops or when
		// setVoiceFileName finds the file.
		mStopBtn.setEnabled(false);

		mPlayBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A player is made only when a name is set and the file exists. The listener call
				// and the switch to the pause button happen either way.
				if (mVoiceFileName != null
						&& FileUtils
								.cheackFileExist(Constants.getDataPath(
										mContext,
										Constants
												.getlocalizedVoiceFolder(mContext))
										+ mVoiceFileName)) {
					mMediaPlayer = new MediaPlayer();

					// When playback ends on its own, the buttons return to the idle state and the
					// player is released, so a later stop finds it null.
					mMediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
								@Override
								public void onCompletion(MediaPlayer mp) {
									mPauseBtn.setVisibility(View.GONE);
									mPlayBtn.setVisibility(View.VISIBLE);
									mStopBtn.setEnabled(false);
									
									mMediaPlayer.release();
									mMediaPlayer = null;
								}
							});

					try {
						mMediaPlayer.setDataSource(Constants.getDataPath(
								mContext,
								Constants.getlocalizedVoiceFolder(mContext))
								+ mVoiceFileName);

						mMediaPlayer.prepare();
						mMediaPlayer.start();
					} catch (IOException e) {
						// A setDataSource or prepare failure is only logged; the player is neither
						// started nor released here.
						Log.e(TAG, "player prepare() failed");
					}
				}
				
				if (mYogaAudioRecorderListener != null)
					mYogaAudioRecorderListener.onPlayClick();
				
				mPlayBtn.setVisibility(View.GONE);
				mPauseBtn.setVisibility(View.VISIBLE);
				mStopBtn.setEnabled(true);
				
			}
		});
		mPlayBtn.setEnabled(false);

		mPauseBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mYogaAudioRecorderListener != null)
					mYogaAudioRecorderListener.onPauseClick();
				
				// Pausing leaves the player in place; stop or cleanup releases it.
				if (mMediaPlayer != null) {
					mMediaPlayer.pause();
				}

				mPauseBtn.setVisibility(View.GONE);
				mPlayBtn.setVisibility(View.VISIBLE);
			}
		});
	}

	public void setYogaAudioRecorderListener(
			YogaAudioRecorderListener yogaAudioRecorderListener) {
		this.mYogaAudioRecorderListener = yogaAudioRecorderListener;
	}

	public void setVoiceFileName(String voiceFileName) {
		this.mVoiceFileName = voiceFileName;

		// Only enables play; a missing file or a null name leaves the button as it was.
		if (mVoiceFileName != null
				&& FileUtils.cheackFileExist(Constants.getDataPath(mContext,
						Constants.getlocalizedVoiceFolder(mContext))
						+ mVoiceFileName)) {
			mPlayBtn.setEnabled(true);
		}
	}
	
	/**
	 * Ends a recording in progress as the record button does, then frees the player and recorder;
	 * call it when the host no longer needs the view.
	 */
	public void cleanup(){
		if (isRecording) {
			// Besides releasing and nulling the recorder, this click also reports onStopRecClick
			// to the listener.
			mRecBtn.callOnClick();
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

}
