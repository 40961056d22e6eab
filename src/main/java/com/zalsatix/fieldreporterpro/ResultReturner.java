/*
 * Posted to the main looper by SaveCallback; it puts CameraView's saved image path into its
 * launching intent as "imagefile", sets RESULT_OK, and finishes the activity.
 */
package com.zalsatix.fieldreporterpro;

import android.app.Activity;
import android.content.Intent;

class ResultReturner implements Runnable {
    final SaveCallback saveCallback;

    ResultReturner(SaveCallback saveCallback) {
        this.saveCallback = saveCallback;
    }

    @Override
    public void run() {
        // Reusing getIntent sends back the original extras along with the path.
        Intent outputData = saveCallback.cameraView.getIntent();
        outputData.putExtra("imagefile", saveCallback.cameraView.imagePath);
        saveCallback.cameraView.setResult(Activity.RESULT_OK, outputData);
        saveCallback.cameraView.finish();
    }
}
