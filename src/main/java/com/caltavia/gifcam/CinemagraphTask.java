/*
 * Runs off the UI thread and turns the frame paths passed to execute into one video file. Each
 * path whose flag in ConvertToGif.selectedFrames is set is decoded and copied to a mutable bitmap.
 * It then gets the editor overlay when ConvertToGif.isImageChaged is set and the watermark when
 * MainActivity.watermark is set, and is encoded several times over. When MainActivity.isBackNForth
 * is set, the frames are encoded a second time in reverse order. Progress goes to
 * ConvertToGif.setProgressPercent after every frame, including unselected ones.
 */
package com.caltavia.gifcam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jcodec.api.android.SequenceEncoder;

/**
 * Encodes the selected frames into an MP4 under Pictures/Cinemagraph, optionally forward then
 * backward, and passes the path to ConvertToGif, empty when saving fails.
 */
public class CinemagraphTask extends AsyncTask<List<String>, Integer, String> {
	
	
	/**
	 * Stretches ImageEditorView.bitmap over the whole frame, so an overlay of a different size is
	 * scaled to fit; a failure is logged and the frame is still encoded without it.
	 */
	private void drawOverlay(Bitmap target) {
		try {
			Canvas canvas = new Canvas(target);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			int w = ImageEditorView.bitmap.getWidth();
			int h = ImageEditorView.bitmap.getHeight();
			Rect dstRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
			Rect srcRect = new Rect(0, 0, w, h);
			canvas.drawBitmap(ImageEditorView.bitmap, srcRect, dstRect, paint);
		} catch (Exception e) {
		    Log.e("addOverlayBitmap",e.toString());
		}	
	}
			
	/**
	 * The watermark width is a sixth of the frame's larger side and its height a quarter of that,
	 * drawn in the bottom-right corner; for 640x480 that gives 106x26 at (534,454)-(640,480).
	 */
	private void drawWatermark(Bitmap target) {
		 try {
			Canvas canvas = new Canvas(target);
			int scrWidth = canvas.getWidth();
			int scrHeight = canvas.getHeight();
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setAlpha(100);
			int wmWidth = scrWidth/6;
			if (scrWidth < scrHeight) {
				wmWidth = scrHeight/6;
			}
			int wmHeight = wmWidth/4;
			Bitmap watermark = ConvertToGif.loadWatermark();
			Rect dstRect = new Rect(scrWidth - wmWidth, scrHeight - wmHeight, scrWidth, scrHeight);
			Rect srcRect = new Rect( 0, 0, watermark.getWidth(), watermark.getHeight());
			canvas.drawBitmap(watermark, srcRect, dstRect, paint);
		} catch (Exception e) {
		   Log.e("addWaterMark",e.toString());
		}

	}
	@Override
	protected String doInBackground(List<String>... paramVarArgs) {
		List<String> list = paramVarArgs[0];
		int imageCount = list.size();
		int repeatFrame;
		// The frame is repeated so it lasts its delay in 25 fps video, with integer division
		// first: a delay of 200 gives 1000/200=5 and 25/5=5 copies, and a delay of 100 gives 2.5,
		// rounded to 3.
		if (MainActivity.gifFpsDelay > 0) {
			//repeat each frame so it lasts its delay at 25 frames per second
			repeatFrame = Math.round(25.0F/(1000/MainActivity.gifFpsDelay));
			Log.d("repeat", "="+repeatFrame);
		} else {
			repeatFrame = 1;
		}
		//update  count for progrss bar
		if (MainActivity.isBackNForth) imageCount =imageCount*2;
		String newFilePath = "";
		try {
			String mFileName = "Cinemagraph"+ new SimpleDateFormat("yyyyMMddHHmmss",
					Locale.getDefault()).format(new Date()) + ".mp4";

			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cinemagraph");
			if (!dir.exists()) {
				dir.mkdir();
			}
			newFilePath = new File(dir.getAbsolutePath(), mFileName).getAbsolutePath();
			
			SequenceEncoder mp4enc = new SequenceEncoder(new File(newFilePath));
			  int i = 0;
			  //work through each image file
			  for(String path : list) {
				  //check selection if true
				  if (ConvertToGif.selectedFrames.get(i)) {
				  	Bitmap bitmap = ConvertToGif.decodeBitmap(path);
				  	// Canvas needs a mutable bitmap, so each decoded frame is copied before the
				  	// overlay or watermark is drawn on it.
				  	bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				  	//add overlay only for selected if available
				  	if (ConvertToGif.isImageChaged) {
				  			drawOverlay(bitmap);
				  	}
				  	if (MainActivity.watermark) {
				  			drawWatermark(bitmap);
				    }
					//encode same frame if user want
					for (int step=0; step < repeatFrame; step++) {
						Log.d("Bitmap", "size "+bitmap.getWidth()+"x"+bitmap.getHeight());
						mp4enc.encodeImage(bitmap);
					}
				  }
				  //update progress bar
				  publishProgress((int) ((i / (float) imageCount) * 100));
				  i++;
			  }
			  if (MainActivity.isBackNForth) {
				  //REVERSE ORDER from end to begin
					for (int pos=ConvertToGif.originalPhotoPaths.size()-1; pos >= 0; pos--) {
						String path = ConvertToGif.originalPhotoPaths.get(pos);
						  if (ConvertToGif.selectedFrames.get(pos)) {
							  	Bitmap bitmap = ConvertToGif.decodeBitmap(path);
							  	bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
							  	//add overlay only for selected if available
							  	if (ConvertToGif.isImageChaged) {
							  			drawOverlay(bitmap);
							  	}
							  	if (MainActivity.watermark) {
							  			drawWatermark(bitmap);
							    }
								//encode same frame if user want
								for (int step=0; step < repeatFrame; step++) {
									mp4enc.encodeImage(bitmap);
								}
					    	}
						 //update progress bar
						 publishProgress((int) ((i / (float) imageCount) * 100));
						 i++;
					}
			  }
			  mp4enc.finish();
		} catch (IOException e) {
			Log.e("CinemagraphTask", e.toString());
			// An empty path is how onSaveComplete learns that the save failed.
			newFilePath = "";
		}

		return newFilePath;
	}


	 @Override
	 protected void onPostExecute(String result) {
       		ConvertToGif.onSaveComplete(result);
	 }
	
	 @Override
	 protected void onProgressUpdate(Integer... progress) {
		ConvertToGif.setProgressPercent(progress[0]);
	 }
}
