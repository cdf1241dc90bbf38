package com.caltavia.gifcam.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Is told by the editor when an export has begun.
 */
public class ExportController {
    private final Activity activity;

    public ExportController(Context context, Activity activity) {
        this.activity = activity;
    }

    public void onExportStarted() {
        Log.d("ExportController", "export started in " + activity.getLocalClassName());
    }
}
