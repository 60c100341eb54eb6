package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Stand-in for the support library's permission check, over the platform API.
 */
public class a_2 {

    /** Whether the activity holds the permission. */
    public static boolean a(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
