package helpers;

import android.graphics.ImageDecoder;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Robolectric's own ImageDecoder shadow, plus the file-descriptor form SDK 35 calls when an
 * ImageView shows a file: Uri (setImageURI after a photo is picked), which that shadow leaves out.
 * Use with @Config(shadows = FileImageDecoder.class).
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class FileImageDecoder extends ShadowImageDecoder {

    @Implementation(minSdk = Build.VERSION_CODES.S)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], source);
    }
}
