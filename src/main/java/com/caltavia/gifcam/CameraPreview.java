package com.caltavia.gifcam;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the camera preview and passes each frame to MainActivity while it is capturing.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback{
	private SurfaceHolder holder;
	private Camera camera;
	List<Camera.Size> supportedSizes, previewSizes;
	public Camera.Size previewSize;
	String logTag = "CameraPreview";
	
	public CameraPreview(Context context, Camera cam) {
		super(context);
		camera = cam;
		Camera.Parameters params = camera.getParameters();
		supportedSizes = params.getSupportedPreviewSizes();
		previewSizes = new ArrayList<Camera.Size>();
		if (supportedSizes != null) {
			for (Camera.Size size : supportedSizes) {
				// Keeps sizes up to 1920 on each side with width/height above 1.5, e.g. 1280x720
				// (1.78) is kept and 640x480 (1.33) is dropped.
				if (size.height <= 1920 && size.width <= 1920) {
					float ratio = (float)size.width/(float)size.height;
					if (ratio > 1.5) {
						previewSizes.add(size);
					}
				}
			}
			// Target ratio here is 640/480 ≈ 1.33. No kept size passes the 0.1 ratio test, so the
			// size whose height is closest to 640 is chosen.
			previewSize = chooseBestSize(previewSizes, 480, 640);
		}
		holder = getHolder();
		//register our callback
		holder.addCallback(this);
	}

	//get preview size that matches the target aspect ratio & height
	private Camera.Size chooseBestSize(List<Camera.Size> choices, int width, int height) {
		// Target is height/width, compared against each size's width/height, so a 1080x1920
		// surface (1.78) matches 1920x1080 sizes.
		double targetRatio = (double)height/(double)width;
		// A null list gives null, and so does an empty one.
		if (choices == null) return null;
		Camera.Size result = null;
		double tolerance = Double.MAX_VALUE;
		for (Camera.Size size : choices) {
			double ratio = (double)size.width/(double)size.height;
			// Among sizes within 0.1 of the ratio, the smallest height difference wins; on a tie,
			// the earlier size is kept.
			if (Math.abs(ratio - targetRatio) <= 0.1 && Math.abs(size.height - height) < tolerance) {
				tolerance = Math.abs(size.height - height);
				result = size;
			}
		}
		//no size matches the ratio: take the one with the closest height
		if (result == null) {
			tolerance = Double.MAX_VALUE;
			for (Camera.Size size : choices) {
				if (Math.abs(size.height - height) < tolerance) {
					tolerance = Math.abs(size.height - height);
					result = size;
				}
			}
		}
		return result;
	}

	  @Override
	  public void onPreviewFrame(byte[] data, Camera camera) {
		  if (MainActivity.isCapturing) MainActivity.capturePreviewFrame(data, camera);
	  }
	  
	  @Override
	  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    if (this.holder.getSurface() == null){
	      // surface does not exist
	      return;
	    }

	    // stop preview
	    try {
	    	// Errors are ignored because the preview may not be running yet.
	    	camera.stopPreview();
	    } catch (Exception e) {	  }

	    // make any resize, rotate or reformatting changes here
	    // start preview with new settings
	    try {
	      camera.setDisplayOrientation(0);
	      if (previewSizes != null) {
			 // Recomputed for each surface size and passed to MainActivity.
			 previewSize = chooseBestSize(previewSizes, width, height); //use current surfaceview size
			 MainActivity.setPreviewSize(previewSize);
	      }
	      camera.setPreviewDisplay(this.holder);
	      camera.startPreview();
	      camera.setPreviewCallback(this);
	    } catch (Exception e){
	      Log.d(logTag, "Error starting camera preview: " + e.getMessage());
	    }
	  }

	  @Override
	  public void surfaceCreated(SurfaceHolder holder) {
	    // the surface has been created, now tell the camera where to draw the preview
	    try {
	      camera.setPreviewDisplay(holder);
	      // Set through MainActivity so the camera and its kept parameters get the chosen size; a
	      // null previewSize is only logged there.
	      MainActivity.setPreviewSize(previewSize);
	      camera.startPreview();
	    } catch (IOException e) {
	      Log.d(logTag, "Error setting camera preview: " + e.getMessage());
	    } catch (RuntimeException e) {
	      Log.d(logTag, "Error camera preview size: " + e.getMessage());
	    }
	  }

	  @Override
	  public void surfaceDestroyed(SurfaceHolder holder) {
	  }
	}
