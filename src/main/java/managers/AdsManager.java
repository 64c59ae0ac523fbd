/*
 * Holds a table of maker settings activities, each a package and class name.
 * requestRebootPermission walks the table in order and takes the first entry the package manager
 * can resolve. It opens that screen only when open is true and reports whether any entry exists,
 * so with open false it is only a check. isRebootPermissionAvailable is the same walk without the
 * new-task flag.
 */
package managers;

import android.content.Context;
import android.content.Intent;

/**
 * Finds the maker's autostart settings screen, where the user lets the app start after a restart.
 */
public class AdsManager {
    /**
     * Callers reach the single instance as AdsManager.Companion.getInstance().
     */
    public static final Companion Companion = new Companion();
    private static final AdsManager instance = new AdsManager();
    private static final String[][] AUTOSTART_SCREENS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
    };

    public static final class Companion {
        public AdsManager getInstance() {
            return instance;
        }
    }

    public boolean isRebootPermissionAvailable(Context context, boolean open) {
        return requestRebootPermission(context, open, false);
    }

    public boolean requestRebootPermission(Context context, boolean open, boolean newTask) {
        for (String[] screen : AUTOSTART_SCREENS) {
            Intent intent = new Intent().setClassName(screen[0], screen[1]);
            // resolveActivity gives null for activities that are not installed, so missing screens
            // are skipped instead of making startActivity throw.
            if (context.getPackageManager().resolveActivity(intent, 0) == null) continue;
            // A new task is needed when the context is not an Activity.
            if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (open) context.startActivity(intent);
            // The walk returns at the first match, so only one screen opens even if several
            // resolve.
            return true;
        }
        return false;
    }
}
