/*
 * Replacement for the result side of the Android Image Cropper library (edmodo), which no
 * registry serves: the app only reads crop results (nothing in it starts a crop). CropResult
 * holds the cropped image's Uri or the error.
 */
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public final class CropImageView {

    private CropImageView() {
    }

    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
