/*
 * Receives CameraX save results for CameraView. On success it passes control to the main thread
 * through ResultReturner. On error it only prints the stack trace, and the activity stays open.
 */
package com.zalsatix.fieldreporterpro;

import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.ImageCapture;

import androidx.camera.core.ImageCaptureException;

class SaveCallback implements ImageCapture.OnImageSavedCallback {
    final CameraView cameraView;

    SaveCallback(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    @Override
    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
        // Called on CameraView's single-thread executor, so setting the result and finishing are
        // posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ResultReturner(this));
    }

    @Override
    public void onError(ImageCaptureException exception) {
        exception.printStackTrace();
    }
}
