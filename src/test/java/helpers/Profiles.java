package helpers;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.ImageView;

import com.dallatra.bemydatezambia.R;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** A member's photo as a file, and whether a screen shows a loaded photo rather than the placeholder. */
public final class Profiles {

    private Profiles() {
    }

    /** A small PNG in the app's cache, as the file Uri a download URL or a picked image is. */
    public static Uri photo(String name) {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try {
            ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return Uri.fromFile(file);
    }

    public static boolean showsPhoto(ImageView view) {
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.user;
    }
}
