package com.zalsatix.fieldreporterpro;

import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.ImageCapture;

import r.f0_2;

class SaveCallback implements ImageCapture.OnImageSavedCallback {
    final CameraView cameraView;

    SaveCallback(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    @Override
    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ResultReturner(this));
    }

    @Override
    public void onError(f0_2 exception) {
        exception.printStackTrace();
    }
}
