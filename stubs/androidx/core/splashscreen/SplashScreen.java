// Stand-in for androidx.core.splashscreen.SplashScreen. The framework shows the launch window from
// the activity theme, so installing has nothing more to set up here.
package androidx.core.splashscreen;

import android.app.Activity;

public final class SplashScreen {

    public static SplashScreen installSplashScreen(Activity activity) {
        // Returns a new object without reading the theme; the library's install also switches the
        // activity to the theme named by postSplashScreenTheme.
        return new SplashScreen();
    }
}
