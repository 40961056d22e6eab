/*
 * Shows a CameraX preview, saves a JPEG into a "FieldReports" folder under the app's external
 * files directory, and returns the file path to the caller. onCreate loads the session to build
 * the file-name prefix, then starts the camera once camera permission is granted, either at once
 * or through onRequestPermissionsResult. startCamera gets the provider asynchronously;
 * bindUseCases binds preview and capture for the current lens and points the capture button at
 * that ImageCapture. The switch button flips the lens and repeats that path. SaveCallback and
 * ResultReturner then set the result and finish the activity.
 */
package com.zalsatix.fieldreporterpro;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import androidx.camera.core.CameraSelector;

import com.google.common.util.concurrent.ListenableFuture;

import app.fieldreport.FieldReportApi;
import app.fieldreport.SubmissionRecord;

public class CameraView extends AppCompatActivity {
    PreviewView previewView;
    FloatingActionButton captureButton;
    FloatingActionButton switchCameraButton;
    String imagePath;
    AppCompatActivity activity;
    private String fileNamePrefix;
    /**
     * A single-thread executor receives the save callback, which then posts back to the main
     * looper.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Matched in onRequestPermissionsResult; results for other codes are ignored.
     */
    private int permissionRequestCode = 1001;
    // Lens facing passed to the camera selector; toggled between back and front.
    private int lensFacing = CameraSelector.LENS_FACING_BACK;

    private final String[] requiredPermissions = new String[]{
            android.Manifest.permission.CAMERA
    };

    private boolean hasCameraPermission(){
        for(String permission: requiredPermissions){
            // Any permission that is not granted makes the whole check fail.
            if( ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED  ){
               return false;
            }
        }
        return true;
    }

    private void toggleLensFacing(){
        // Any other value is left unchanged, but the camera is still restarted.
        if(lensFacing == CameraSelector.LENS_FACING_BACK )
            lensFacing = CameraSelector.LENS_FACING_FRONT;
        else if( lensFacing == CameraSelector.LENS_FACING_FRONT )
            lensFacing = CameraSelector.LENS_FACING_BACK;

        // Rebinding picks up the new lens; bindUseCases unbinds everything first.
        startCamera();

    }

    private void takePicture(ImageCapture imageCapture, View v){
        // The result of mkdirs is not checked; a missing folder surfaces as a save error in
        // SaveCallback.
        File photoDir = new File(activity.getExternalFilesDir(null), "FieldReports" );
        if( !photoDir.exists() )
            photoDir.mkdirs();

        // The name is the prefix plus the epoch milliseconds without their first three digits. For
        // example, prefix "ab42" and time 1234567890123 give "ab424567890123.jpg". Two captures in
        // the same millisecond get the same name.
        File photoFile = new File(photoDir, fileNamePrefix + Long.toString(System.currentTimeMillis()).substring(3)+".jpg");
        // Set before saving starts; ResultReturner reads this field later, so a second capture
        // started before the first save completes changes the path that is returned.
        imagePath = photoFile.getAbsolutePath();

        ImageCapture.OutputFileOptions photoOptions = new ImageCapture.OutputFileOptions.Builder( photoFile ).build();
        imageCapture.takePicture(photoOptions, executor , new SaveCallback(this));
    }

    private void onSwitchCameraClick(View v){
        toggleLensFacing();
    }

    private void startCamera(){
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    // The listener runs only when the future is done, so get does not block.
                    // Failures are swallowed and leave the camera unbound with no message.
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindUseCases(cameraProvider);
                } catch (ExecutionException e) {

                } catch (InterruptedException e) {
                }

            }
        }, ContextCompat.getMainExecutor(this));

    }

    void bindUseCases(ProcessCameraProvider cameraProvider){
        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing( lensFacing ).build();
        // Rotation comes from the display at bind time; 1024x768 is a target that CameraX may
        // adjust.
        ImageCapture imageCapture = new ImageCapture.Builder()
                .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                .setTargetResolution(new Size(1024, 768))
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // Unbinding first means a lens switch does not leave the previous use cases bound.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);

        captureButton.setOnClickListener(null);
        // Replaced on every bind so a tap always captures with the newest ImageCapture.
        captureButton.setOnClickListener((v)->{
            takePicture(imageCapture, v);
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.previewcamerax);
        activity = this;

        previewView = findViewById(R.id.camerapview);
        captureButton = findViewById(R.id.floatingActionButton);
        switchCameraButton = findViewById(R.id.changeCameraButton);

        SubmissionRecord sRecord = FieldReportApi.loadSession(this);
        // The prefix is the first two characters of the account plus the uid. An account shorter
        // than two characters throws here.
        fileNamePrefix = sRecord.account.substring(0, 2) + sRecord.uid;

        if( hasCameraPermission() ){
            startCamera();
        }else{
            ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
        }

        switchCameraButton.setOnClickListener((v)->{
            onSwitchCameraClick(v);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

       // The permission is checked again instead of reading grantResults.
       if( requestCode == permissionRequestCode ){
           if( hasCameraPermission() ){
               startCamera();
           }else{
               Toast.makeText( this, "Permissions not granted by the user.", Toast.LENGTH_SHORT ).show();
               // Finishes without setting a result.
               this.finish();
           }
       }
    }
}
