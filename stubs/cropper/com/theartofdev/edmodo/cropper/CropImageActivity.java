// Stand-in for the image-cropper library's crop screen: asks for an image with ACTION_GET_CONTENT,
// cuts its centred square and answers with a file: Uri of that square as a JPEG.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri cropped = null;
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            cropped = cropToSquare(data.getData());
        }
        if (cropped == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, cropped));
        }
        finish();
    }

    private Uri cropToSquare(Uri source) {
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            if (image == null) {
                return null;
            }
            // Cuts the centred square straight away. The library's crop screen instead shows a
            // crop window the user can move first. For example, a 400x300 image gives a side of
            // 300 starting at x 50, y 0.
            int side = Math.min(image.getWidth(), image.getHeight());
            Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
            File out = new File(getCacheDir(), "cropped.jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                square.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            return Uri.fromFile(out);
        } catch (Exception e) {
            return null;
        }
    }
}
