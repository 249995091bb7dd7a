/*
 * Replacement for the result side of the Android Image Cropper library (see CropImageView): the
 * request and error codes, and the result read from the crop screen's result Intent (the image
 * as its data Uri, an error as the "CROP_IMAGE_EXTRA_ERROR" extra).
 */
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    private CropImage() {
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        return new ActivityResult(data.getData(), (Exception) data.getSerializableExtra("CROP_IMAGE_EXTRA_ERROR"));
    }

    public static final class ActivityResult extends CropImageView.CropResult {
        ActivityResult(Uri uri, Exception error) {
            super(uri, error);
        }
    }
}
