/*
 * Plays the video passed as the "videoPath" extra and lets the user choose a segment of at most 10
 * seconds, kept in the static startMs and endMs. While playing, that segment is looped. Pressing
 * done stops playback and starts FrameExtractTask on the path. The static dialog, context and
 * activity fields are set in onCreate, so updateProgress and onConversionFinished only work after
 * it has run. On success they open ConvertToGif and close this screen; on failure they show an
 * error toast.
 */
package com.caltavia.gifcam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.VideoView;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class VideoTrimActivity extends Activity {
	int duration = 0;
	String videoPath;
	VideoView videoView;
	RangeSeekBar rangeSeekBar;
	Thread playbackThread;
	boolean restarting = false;
	public static int startMs, endMs;
	static ProgressDialog progressDialog;
	static Context context;
	static Activity activity;
	static boolean converted;
	
	static public void updateProgress(int percent) {
		progressDialog.setMessage(context.getResources().getString(R.string.loading)+" "+percent+"%");
	}
	
	/**
	 * Called with the outcome of the conversion. The dialog is dismissed in both cases, and only
	 * success moves on to ConvertToGif.
	 */
	static public void onConversionFinished(boolean result) {
		converted = result;
		progressDialog.dismiss();
		if (converted) {
			Intent intent = new Intent(context, ConvertToGif.class);
			context.startActivity(intent);
			activity.finish();
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.some_error_occured), Toast.LENGTH_LONG).show(); 
		}
	}
	
	 /**
	  * The bar works in seconds while startMs and endMs hold milliseconds. The first selection
	  * covers the whole video or its first 10 seconds.
	  */
	 private void setupRangeSeekBar() {
		 final String logTag = "VideoTrimActivity";
		 double durationSeconds = duration / 1000.0;
		 Log.d(logTag, "VideoLength "+durationSeconds+" sec");
		 rangeSeekBar = findViewById(R.id.rangeSeekBar);
		 rangeSeekBar.setRangeValues(0.0, durationSeconds);
		 rangeSeekBar.setTextAboveThumbsColorResource(R.color.colorAccent);
		 if (durationSeconds <= 10.0) {
			 //show entire range
			 rangeSeekBar.setSelectedMaxValue(durationSeconds);
		 } else {
			 //make an 10 sec initial selection
			 rangeSeekBar.setSelectedMaxValue(10.0);
		 }
		 //listener
		 rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
				@Override
				public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
					Log.d(logTag, "Start="+minValue+" End="+maxValue );
					double startMillis = (Double)minValue * 1000.0;
					double endMillis = (Double)maxValue * 1000.0;
					// Selections of 100 ms or less are ignored and the previous range is kept. For
					// 2.0 to 15.5 s, endMs is first 15500, then capped at 12000, and the thumb is
					// moved to 12.0.
					if  (endMillis > startMillis + 100) {
						startMs = (int)startMillis;
						endMs = (int)endMillis;
						if (endMs > startMs + 10000) {
							//limit to ONLY 10 sec selection
							endMs = startMs + 10000;
							rangeSeekBar.setSelectedMaxValue(endMs / 1000.0);
						}
						videoView.seekTo(startMs);
					}
				}
		});
	 //initialize segment to play
	 startMs = 0;
	 // Matches the initial bar selection: a 7300 ms video gives endMs 7300, and a 25000 ms one
	 // gives 10000.
	 if (duration < 10000) {
		 endMs = duration;
	 } else {
		 endMs = 10000;  
	 }
	 }
	 
	 /**
	  * The video is stopped only when a loop thread exists, which happens after the player has
	  * been prepared.
	  */
	 private void stopPlayback() {
		 try {
			 if (playbackThread != null) {
				 playbackThread.interrupt();
				 videoView.stopPlayback();
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }
	 
	public void startPlaybackLoop() {
		final String logTag = "VideoTrimActivity";
		// A new prepare starts a new loop, so the one before it is stopped.
		if (playbackThread != null) playbackThread.interrupt();
		// Checks the position every 100 ms on the UI thread, where VideoView is used. The
		// restarting flag stops further seekTo calls while a seek is pending; onSeekComplete
		// clears it and resumes playback.
		playbackThread = new Thread() {
			@Override 
			public void run() {
				try {
					while (!isInterrupted()) {
						Thread.sleep(100);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								boolean isEnd = (videoView.isPlaying() && videoView.getCurrentPosition() >= endMs);
								if (isEnd) {
									//restart segment
									if (!restarting) {
										videoView.seekTo(startMs);
										restarting = true;
									}
									Log.d(logTag, "End reached, Seek to Start "+startMs);
								}
							}
						});
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		playbackThread.start();
		
	  }
		 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trim);
        context = this;
        activity = this;
        converted = false;
        Bundle data = getIntent().getExtras();
        if (data.containsKey("videoPath")) {
        	videoPath = data.getString("videoPath", null);
        }
        final String logTag = "VideoTrimActivity";
        Log.d(logTag, "selectedPath "+videoPath);
        videoView = findViewById(R.id.videoView);
        //set video for preview
        if (videoPath != null) {
        	videoView.setVideoPath(videoPath);
        	duration = videoView.getDuration();
        	videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(MediaPlayer mp) {
							restarting = false;
							Log.d(logTag, "SeekComplete");
							videoView.start();
						}
					});
					Log.d(logTag, "OnPrepareMedia");
					// Must be set before setupRangeSeekBar, which builds the range and the initial
					// endMs from it; it replaces the value read before preparation.
					duration = mp.getDuration();
					setupRangeSeekBar();
					videoView.start();
					startPlaybackLoop();
				}
			});
        
        	// If playback reaches the end of the file before endMs, it also jumps back to the
        	// segment start, and the seek listener restarts it.
        	videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					videoView.seekTo(startMs);
				}
			});
        }

        progressDialog = new ProgressDialog(this, R.style.MyLoadingTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        final ImageButton saveBtn = findViewById(R.id.donebtn);
    	saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Animation myRotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_once);
				v.startAnimation(myRotation);
				progressDialog.show();
				// The loop is stopped before extraction, and the dialog cannot be cancelled, so it
				// stays open until onConversionFinished dismisses it.
				stopPlayback();
				new FrameExtractTask().execute(videoPath);
			}
		});
    }

	@Override
	protected void onDestroy() {
		// Interrupts the loop thread so it stops posting checks against this activity's VideoView.
		stopPlayback();
		super.onDestroy();
	}

}
