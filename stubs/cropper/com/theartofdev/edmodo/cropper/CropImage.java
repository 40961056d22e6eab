// Stand-in for the image-cropper library's CropImage, which no registry here serves: only the
// members SettingsFragment calls. It picks an image and crops it to its centred square.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_RESULT_URI = "CROP_IMAGE_RESULT_URI";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The crop's result, or null when the intent carries none. */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        if (data == null || data.getParcelableExtra(EXTRA_RESULT_URI) == null) {
            return null;
        }
        return new CropImageView.CropResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI));
    }

    public static final class ActivityBuilder {

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /** Opens the picker and answers the fragment's onActivityResult. */
        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(new Intent(context, CropImageActivity.class), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
