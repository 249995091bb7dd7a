/*
 * Returns a new AppHelper on each call; AppHelper declares no members.
 */
package factories;

import android.app.Activity;

import helpers.AppHelper;

public final class AppHelperFactory {

    private AppHelperFactory() {
    }

    public static AppHelper create(Activity activity) {
        return new AppHelper();
    }
}
