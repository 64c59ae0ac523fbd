/*
 * Every getter reads the default preferences on each call, so values written by the preference
 * screen or by another AppSettings instance are seen at once. Setters use apply(), which updates
 * memory now and writes to disk later. Each key has a fallback: an empty path, warning type 0,
 * empty Bluetooth fields, sensitivity 5, and alerts at any screen state.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's settings, kept in the default shared preferences that the settings screen writes.
 */
public class AppSettings {
    private final Context context;
    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        this.context = context;
        // All instances share the same default preferences, so creating one per call is enough.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getAudioFilePath() {
        // An empty value means no file is chosen; DetectorService then plays the default ringtone.
        return prefs.getString("audio_file_path", "");
    }

    public void setAudioFilePath(String path) {
        prefs.edit().putString("audio_file_path", path).apply();
    }

    public int getWarningType() {
        // The value is kept as a string, as a list preference writes it, then parsed. A
        // non-numeric value throws NumberFormatException.
        return Integer.parseInt(prefs.getString("warning_type", "0"));
    }

    public String getBtDeviceAddress() {
        return prefs.getString("bt_device_address", "");
    }

    public String getBtDeviceName() {
        return prefs.getString("bt_device_name", "");
    }

    public void setBtDevice(String address, String name) {
        // The address and name go in one edit, so both change together.
        prefs.edit().putString("bt_device_address", address).putString("bt_device_name", name).apply();
    }

    public int getSensitivity() {
        return prefs.getInt("sensitivity", 5);
    }

    public void setSensitivity(int sensitivity) {
        prefs.edit().putInt("sensitivity", sensitivity).apply();
    }

    public boolean isOnlyScreenOffAlert() {
        return prefs.getBoolean("only_screen_off_alert", false);
    }

    public boolean isPremium() {
        // Premium status is not stored here: it is asked of PurchaseManager, which asks Billing.
        return PurchaseManager.getInstance(context).isPremium();
    }
}
