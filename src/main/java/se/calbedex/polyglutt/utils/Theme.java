/*
 * Gives the style resource used as the app's theme.
 */
package se.calbedex.polyglutt.utils;

import se.calbedex.polyglutt.R;

public class Theme {

    public static int getAppTheme() {
        return R.style.AppTheme;
    }
}
