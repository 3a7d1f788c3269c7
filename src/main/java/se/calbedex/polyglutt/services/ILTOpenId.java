/*
 * Stand-in for the sign-in service's client (the sign-in server is not part of this project):
 * always online, authorize() signs in at once, and a sign-in is due again after 15 minutes.
 */
package se.calbedex.polyglutt.services;

import android.app.Activity;
import android.os.SystemClock;

public class ILTOpenId {

    private static final long kSignInLifetimeMillis = 15 * 60 * 1000;
    private static ILTOpenId instance;
    private long signInExpiresAt;

    public static synchronized ILTOpenId getInstance() {
        if (instance == null) {
            instance = new ILTOpenId();
        }
        return instance;
    }

    public boolean hasInternetConnection() {
        return true;
    }

    public boolean isAuthorizedForOfflineUse() {
        return false;
    }

    public boolean shouldRefreshAuthentication() {
        return SystemClock.elapsedRealtime() >= signInExpiresAt;
    }

    public void authorize(Activity activity) {
        signInExpiresAt = SystemClock.elapsedRealtime() + kSignInLifetimeMillis;
    }
}
