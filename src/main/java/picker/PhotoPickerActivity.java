/*
 * Lets the user pick an image through the system chooser, then returns a JPEG copy of it to the
 * activity that started this one. onCreate starts an ACTION_GET_CONTENT request, narrowed by any
 * MIME types in the starting intent. onActivityResult passes the picked Uri to prepare. prepare
 * copies the picked content into the cache, decodes it within the width and height extras, can
 * center-crop it to a square, and re-encodes it under the size extra. The result goes back as a
 * file Uri. Cancels return RESULT_CANCELED, and failures go through fail with a message.
 */
package picker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import compressor.ImageCompressor;

/** Started by PhotoPicker: opens the system's image picker and hands back the prepared copy. */
public class PhotoPickerActivity extends Activity {

    /**
     * Request code for the one picker launch this activity makes.
     */
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the chooser started by the first onCreate is still pending, so
        // returning here avoids opening a second one; its result still arrives in
        // onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = getIntent().getStringArrayExtra(PhotoPicker.EXTRA_MIME_TYPES);
        if (mimeTypes != null) {
            pick.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        // startActivityForResult throws ActivityNotFoundException when no app handles the intent,
        // and the caller then gets RESULT_ERROR instead of a silent finish.
        try {
            startActivityForResult(pick, PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            fail("No gallery app found");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A dismissed chooser, a failed result or a result without a Uri all end the same way:
        // RESULT_CANCELED with no data.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(prepare(data.getData()))));
            finish();
        } catch (IOException e) {
            // The caller receives prepare's message in EXTRA_ERROR, for example "The picked file
            // is not an image".
            fail(e.getMessage());
        }
    }

    private File prepare(Uri picked) throws IOException {
        // The name is fixed, so each pick overwrites the previous temporary copy.
        File source = new File(getCacheDir(), "picked_source");
        // try-with-resources closes both streams even when the input is null or a write fails.
        try (InputStream in = getContentResolver().openInputStream(picked);
             OutputStream out = new FileOutputStream(source)) {
            if (in == null) {
                throw new IOException("The picked file could not be opened");
            }
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        Intent options = getIntent();
        Bitmap bitmap = new ImageCompressor(this)
                .setMaxWidth(options.getIntExtra(PhotoPicker.EXTRA_MAX_WIDTH, Integer.MAX_VALUE))
                .setMaxHeight(options.getIntExtra(PhotoPicker.EXTRA_MAX_HEIGHT, Integer.MAX_VALUE))
                .setQuality(100)
                .compressToBitmap(source);
        // The temporary copy is deleted before the null check, so it is removed whether or not
        // decoding succeeded.
        source.delete();
        if (bitmap == null) {
            throw new IOException("The picked file is not an image");
        }
        if (options.getBooleanExtra(PhotoPicker.EXTRA_CROP, false)) {
            // Center crop to the shorter side: a 4000x3000 bitmap gives side 3000, x offset
            // (4000-3000)/2 = 500 and y offset 0.
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        }
        // Lower the JPEG quality step by step until the file fits the compress() size.
        long maxBytes = options.getIntExtra(PhotoPicker.EXTRA_MAX_KB, 0) * 1024L;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // With EXTRA_MAX_KB absent or 0, maxBytes is 0 and the loop encodes once at 100. Otherwise
        // it tries 100, 90 and so on down to 10. After the attempt at 10, quality becomes 0 and
        // the loop stops even if that output is still larger than maxBytes.
        int quality = 100;
        do {
            // Clears the previous attempt so size() measures only this encoding.
            jpeg.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
            quality -= 10;
        } while (maxBytes > 0 && jpeg.size() > maxBytes && quality > 0);
        // The timestamp gives each result its own file, so a later pick does not overwrite a Uri
        // already handed back.
        File result = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(result)) {
            jpeg.writeTo(out);
        }
        return result;
    }

    private void fail(String error) {
        setResult(PhotoPicker.RESULT_ERROR, new Intent().putExtra(PhotoPicker.EXTRA_ERROR, error));
        finish();
    }
}
