/*
 * Application class that keeps itself in a static field when created and starts the background
 * load of the book list at that moment. Its static helpers read and write the "profile"
 * preferences, build a context whose locale is the build flavour, and throttle clicks. The click
 * check uses the stored instance, so it must not run before onCreate.
 */
package se.calbedex.polyglutt;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;

import java.util.Locale;

import se.calbedex.polyglutt.services.ILTAPI;

public class ILTApplication extends Application {

    private static final long kDoubleClickIntervalMillis = 500;

    private static ILTApplication instance;
    /**
     * Starting at minus the interval lets the first click through even while elapsedRealtime is
     * still under 500.
     */
    private long lastClickTime = -kDoubleClickIntervalMillis;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ILTAPI.getInstance().loadAllBooks(this);
    }

    /** Guards against double taps: true within a short interval of the last click let through. */
    public static boolean shouldPreventDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        // Example: a click is let through at 1000, so a tap at 1300 gives 300 < 500 and is
        // blocked. The stamp does not move, so a tap at 1550 passes.
        if (now - instance.lastClickTime < kDoubleClickIntervalMillis) {
            return true;
        }
        instance.lastClickTime = now;
        return false;
    }

    public static boolean getProfileChildModeBookmarkSetting(Context context) {
        return profilePreferences(context).getBoolean("childModeBookmarks", false);
    }

    public static void storeProfileAudioOffSetting(Context context, boolean audioOff) {
        profilePreferences(context).edit().putBoolean("audioOff", audioOff).apply();
    }

    /** The context in the app's language, the build's flavour. */
    public static Context updateConfigurationContext(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(new Locale(BuildConfig.FLAVOR));
        return base.createConfigurationContext(configuration);
    }

    private static SharedPreferences profilePreferences(Context context) {
        return context.getSharedPreferences("profile", Context.MODE_PRIVATE);
    }
}
