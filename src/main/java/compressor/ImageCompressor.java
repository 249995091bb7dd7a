/*
 * Produces a smaller Bitmap from an image file in two decoding passes. The first pass reads only
 * the bounds, rejects files with no size and picks a power-of-two sample size. The second pass
 * decodes with that sample size, and the result is scaled down to fit maxWidth by maxHeight. The
 * bitmap is then encoded as JPEG at the set quality and decoded again, so the returned Bitmap
 * carries the JPEG loss. Each setter returns this, so settings can be chained before
 * compressToBitmap.
 */
package compressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Shrinks an image file to fit within a maximum width and height (keeping its proportions) and
 * re-encodes it as JPEG at the set quality.
 */
public class ImageCompressor {

    /**
     * Defaults are 612 by 816 pixels. quality is the JPEG setting, from 0 to 100.
     */
    private int maxWidth = 612;
    private int maxHeight = 816;
    private int quality = 80;

    public ImageCompressor(Context context) {
    }

    public ImageCompressor setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public ImageCompressor setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    public ImageCompressor setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public Bitmap compressToBitmap(File imageFile) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not a readable image: " + imageFile);
        }
        // Decode at the largest power-of-two reduction that still covers the maximum size.
        options.inSampleSize = 1;
        // Doubles only while both halved sides still reach the maxima, so the decoded image is
        // never smaller than the target. For a 3000 by 4000 photo: a sample of 2 gives 1500 by
        // 2000 and a sample of 4 gives 750 by 1000, both still at or above 612 by 816, but a
        // sample of 8 would give 375, so the sample size stays 4.
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
        if (bitmap == null) {
            throw new IOException("Not a readable image: " + imageFile);
        }
        // The scale is capped at 1 so small images are never enlarged. Continuing the example:
        // min(612/750, 816/1000) is 0.816, giving 612 by 816. Math.max(1, …) keeps a very thin
        // image at least one pixel wide or high.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
