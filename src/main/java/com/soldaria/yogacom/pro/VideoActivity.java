/*
 * Plays one video from local storage, downloading it first when it is missing, and shows a
 * countdown of its remaining length in seconds. onCreate reads the file name and training flag
 * from the intent extras and builds one local path. It registers completion, prepared and error
 * listeners, then either plays that path at once or runs the loader, whose completion callback
 * plays the same path. The prepared listener seeds mTimer and posts mVideoTimeTask on the shared
 * mHandler, and onPause removes that task again. In training mode both the end of playback and the
 * back key set RESULT_OK for the caller.
 */
package com.soldaria.yogacom.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedActivity;
import com.soldaria.yogacom.pro.net.YogaAsyncLoader;
import com.soldaria.yogacom.pro.ui.YogaWaitbar;
import com.soldaria.yogacom.pro.util.Constants;
import com.soldaria.yogacom.pro.util.FileUtils;
import com.soldaria.yogacom.pro.util.Utils;

import java.io.File;

public class VideoActivity extends TrackedActivity {

	private static final String TAG = VideoActivity.class.getSimpleName();
	
	/**
	 * Intent extra keys read in onCreate: the video's file name inside the video data folder, and
	 * whether the caller expects a result.
	 */
	private static final String VIDEO_FILE_NAME = "video_file_name";
	private static final String IN_TRAINING_MODE = "in_training_mode";

	private VideoView mVideoView;
	private TextView mVideoTime;

	private String mFileName;

	/**
	 * Seconds left in the countdown. The prepared listener sets it from the duration and
	 * mVideoTimeTask decrements it.
	 */
	private int mTimer;

	private boolean isInTrainingMode;

	/**
	 * Created in onCreate. Both the countdown task and the download loader use it.
	 */
	private Handler mHandler;

	private YogaWaitbar mYogaWaitbar;

	/**
	 * Created only when the video has to be downloaded, so it stays null when the file already
	 * exists.
	 */
	private YogaAsyncLoader mYogaAsyncLoader;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video);
		
        mVideoView = (VideoView) findViewById(R.id.videoView);
        mYogaWaitbar = (YogaWaitbar) findViewById(R.id.waitbarPanel);
        mVideoTime = (TextView) findViewById(R.id.videoTime);
        
        mHandler = new Handler();
        
        // get parameters from the Intent
		if (getIntent().getExtras() != null) {
			
			mFileName = getIntent().getExtras().getString(VIDEO_FILE_NAME);
			isInTrainingMode = getIntent().getExtras().getBoolean(IN_TRAINING_MODE, false);
		}

		// With no extras or an empty name, no listeners are registered and neither playback nor a
		// download starts.
		if(mFileName != null && !mFileName.equals("")) {

			// The existence check, the download target and playback all use this one path.
			final String filePath = Constants.getDataPath(this, "/iphone_video/") + mFileName;

			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					
					if (isInTrainingMode) {
						setResult(Activity.RESULT_OK);
					}
					finish();
					
				}
			});

			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					int duration = mVideoView.getDuration();
					// Integer division drops the fraction: 65400 ms gives 65. The label first
					// shows the full millisecond duration, and the first tick one second later
					// shows 64.
					mTimer = duration / 1000;

					mVideoTime.setText(Utils.millisecondsToString(duration));
					mHandler.postDelayed(mVideoTimeTask, 1000);
				}
			});
			
			mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// A playback error deletes the local copy, so the next open downloads it
					// again. Returning false makes MediaPlayer call the completion listener too,
					// which finishes the screen.
					if (FileUtils.cheackFileExist(filePath)) {
						File file = new File(filePath);
						file.delete();
					}
					return false;
				}
			});

			if (FileUtils.cheackFileExist(filePath)) {
				mVideoView.requestFocus();
				mVideoView.setVideoPath(filePath);
				mVideoView.start();

			} else {
				// The download source is a fixed server folder plus the same file name.
				final String serverPath = "http://content.mobile.example/yoga/iphone_video/" + mFileName;
				
				mYogaAsyncLoader = new YogaAsyncLoader(mYogaWaitbar, mHandler);
				// pathToFile is ignored and filePath is played instead, so this relies on the
				// loader saving to the second argument passed to execute.
				mYogaAsyncLoader.setmYogaAsyncLoaderListener(new YogaAsyncLoader.YogaAsyncLoaderListener() {
					
					@Override
					public void onLoadComplete(String pathToFile) {
						mYogaWaitbar.setVisibility(View.GONE);
						
						mVideoView.requestFocus();
						mVideoView.setVideoPath(filePath);
						mVideoView.start();
					}

					@Override
					public void onGetFileSize(int fileSize) {
						mYogaWaitbar.setFileSize(fileSize);
					}
				});
				mYogaWaitbar.setOnCancelClickListener(new YogaWaitbar.OnCancelClickListener() {
					
					@Override
					public void onCancel() {
						mYogaAsyncLoader.cancel(true);
						finish();
					}
				});
				mYogaWaitbar.setOnErrorDownloading(new YogaWaitbar.OnErrorDownloading() {
					
					@Override
					public void onError() {
						mYogaWaitbar.setVisibility(View.GONE);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
				    	builder.setMessage(getString(R.string.TheDataCannotBeLoaded_PleaseCheckYourInternetConnection));
				    	builder.setPositiveButton(getString(R.string.Yes), new android.content.DialogInterface.OnClickListener() {
					    	public void onClick(DialogInterface dialog, int id) {
					    		finish();
					    	}
				    	});
				    	builder.create().show();
					}
				});
				// The arguments are the source URL, then the local destination path.
				mYogaAsyncLoader.execute(serverPath, filePath);

			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Releases the player when the screen pauses; onResume opens the video again.
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		
		// Keeps the countdown from ticking while the screen is paused.
		mHandler.removeCallbacks(mVideoTimeTask);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opens again the video that onPause released and plays it; the countdown starts again when
		// it is prepared. While the video is still downloading there is nothing to open yet.
		mVideoView.resume();
		mVideoView.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In training mode, leaving with the back key counts as a finished video for the caller.
		if (keyCode == KeyEvent.KEYCODE_BACK && isInTrainingMode) {
			setResult(Activity.RESULT_OK);
		}
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// The Flurry session is opened in onStart and closed in onStop.
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    };
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	FlurryAgent.onEndSession(this);
    };
	
	/**
	 * Process timer events.
	 */
	private Runnable mVideoTimeTask = new Runnable() {
		@Override
		public void run() {

			// The counter is decremented before it is shown. The task stops rescheduling after it
			// displays 0.
			mTimer--;
			mVideoTime.setText(Utils.secondsToString(mTimer));

			if(mTimer > 0) {
				// re-run this method 1 seconds from now (1000 mlsec)
				mHandler.postAtTime(this, SystemClock.uptimeMillis() + 1000);

			} else {
				mHandler.removeCallbacks(this);
			}
		}
	};

}
