package picker;

import android.app.Activity;
import android.content.Intent;

/**
 * Lets the user pick a photo from the gallery. The calling activity's onActivityResult gets
 * RESULT_OK with a file: Uri (the intent's data) of a JPEG copy in the app's cache, centre-cropped
 * to a square when crop() is set, scaled to fit maxResultSize and re-encoded to at most the
 * compress() size; RESULT_CANCELED when the user backs out; RESULT_ERROR with getError's text
 * when the picked file cannot be read.
 */
public class PhotoPicker {

    public static final int RESULT_ERROR = 64;

    static final String EXTRA_CROP = "picker.crop";
    static final String EXTRA_MAX_KB = "picker.max_kb";
    static final String EXTRA_MAX_WIDTH = "picker.max_width";
    static final String EXTRA_MAX_HEIGHT = "picker.max_height";
    static final String EXTRA_MIME_TYPES = "picker.mime_types";
    static final String EXTRA_ERROR = "picker.error";

    private final Activity activity;
    private final Intent intent;

    private PhotoPicker(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, PhotoPickerActivity.class);
    }

    public static PhotoPicker with(Activity activity) {
        return new PhotoPicker(activity);
    }

    public PhotoPicker crop() {
        intent.putExtra(EXTRA_CROP, true);
        return this;
    }

    /** The largest size of the result, in kilobytes. */
    public PhotoPicker compress(int maxKb) {
        intent.putExtra(EXTRA_MAX_KB, maxKb);
        return this;
    }

    public PhotoPicker maxResultSize(int maxWidth, int maxHeight) {
        intent.putExtra(EXTRA_MAX_WIDTH, maxWidth);
        intent.putExtra(EXTRA_MAX_HEIGHT, maxHeight);
        return this;
    }

    public PhotoPicker galleryMimeTypes(String[] mimeTypes) {
        intent.putExtra(EXTRA_MIME_TYPES, mimeTypes);
        return this;
    }

    public void start(int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /** The reason a pick failed, from a RESULT_ERROR result's data. */
    public static String getError(Intent data) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        return error != null ? error : "Unknown error";
    }
}
