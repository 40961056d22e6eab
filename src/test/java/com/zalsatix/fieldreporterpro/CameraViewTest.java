/*
 * Checks that the camera screen names a new photo in the app's FieldReports folder and, once the
 * device reports the picture saved, finishes with that path as its result. The setup gives
 * Robolectric's camera manager a single back camera and grants the camera permission, so
 * CameraView can open a camera without asking.
 */
package com.zalsatix.fieldreporterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import app.fieldreport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest extends TestSupport {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(ctx);
        // Granting the permission before the activity is built means CameraView finds it already
        // held and goes straight to opening the camera.
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA);
        // The device: one back camera.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[] {0x21, 0x22, 0x23}) { // JPEG, PRIVATE, YUV_420_888
            // Each of the three formats gets the same three sizes, so whichever format and size
            // CameraView asks for, it finds 1024x768, 640x480 and 320x240 listed.
            sizes.addOutputSize(format, new Size(1024, 768)).addOutputSize(format, new Size(640, 480)).addOutputSize(format, new Size(320, 240));
        }
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadowOf((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    @Test
    public void captureNamesThePhotoAndReturnsItsPathOnceSaved() throws Exception {
        CameraView camera = Robolectric.buildActivity(CameraView.class).setup().get();
        // The click listener is only attached once the camera has opened, which happens off the
        // test thread. waitFor keeps running the looper until then, because a click before that
        // would find no listener and do nothing.
        TestSupport.waitFor(() -> shadowOf(camera.captureButton).getOnClickListener() != null);
        camera.captureButton.performClick();
        File photo = new File(camera.imagePath);
        assertEquals(new File(camera.getExternalFilesDir(null), "FieldReports"), photo.getParentFile());
        // The name is "ac7" followed by one or more digits, then ".jpg".
        assertTrue(photo.getName(), photo.getName().matches("ac7\\d+\\.jpg"));

        // The device saves the picture and calls back.
        new SaveCallback(camera).onImageSaved(null);
        // Runs what the callback left on the main looper, so the result and finish can be checked.
        // Passing null for the saved output shows that this path needs nothing from it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(camera.imagePath, shadowOf(camera).getResultIntent().getStringExtra("imagefile"));
    }
}
