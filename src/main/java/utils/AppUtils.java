/*
 * Static helpers with no shared state. Only stopApp touches the detector: it stops the service and
 * then closes the activity stack.
 */
package utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;

import androidx.core.app.NotificationManagerCompat;

import com.hammerdrill.islik2.services.DetectorService;

import java.io.File;

public class AppUtils {
    public static String getFileName(String path) {
        // Takes the last path segment: "/music/a.mp3" gives "a.mp3", and a path with no separator
        // comes back whole.
        return new File(path).getName();
    }

    public static void vibrate(Context context, long ms) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms);
    }

    public static void openPlayStore(Context context, String packageName) {
        try {
            // A market: link opens only when a store app handles it. Otherwise startActivity
            // throws ActivityNotFoundException and the web page opens instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean needsNotificationAccess(Context context) {
        // The result stays true until the user enables this package as a notification listener in
        // system settings.
        return !NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public static void stopApp(Context context) {
        // The service is stopped first. finishAffinity then closes this activity and those below
        // it in its task, and a non-Activity context only stops the service.
        context.stopService(new Intent(context, DetectorService.class));
        if (context instanceof Activity) ((Activity) context).finishAffinity();
    }
}
