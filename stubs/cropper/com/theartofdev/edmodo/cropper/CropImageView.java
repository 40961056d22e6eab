// Stand-in for the image-cropper library's CropImageView: only the types SettingsFragment names.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        ON
    }

    public static final class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        /** A file: Uri of the cropped JPEG. */
        public Uri getUri() {
            return uri;
        }
    }
}
