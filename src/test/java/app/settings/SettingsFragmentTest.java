/*
 * Drives MainActivity under Robolectric and checks the settings screen row by row through its real
 * list views. start() fixes a default ringtone, makes every MediaPlayer 1000 ms long and keeps the
 * last one in player, then builds the activity and finds its SettingsFragment. tap() clicks a row
 * by preference key, pick() clicks an item of the latest dialog, and alerted() sends a command to
 * DetectorService and reports whether a sound began. tearDown resets the static state tests
 * change, Billing's flags and App's row flags, which would otherwise carry into later tests.
 */
package app.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.hammerdrill.islik2.App;
import com.hammerdrill.islik2.MainActivity;
import com.hammerdrill.islik2.R;
import com.hammerdrill.islik2.services.DetectorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import billing.Billing;
import utils.AppSettings;

/**
 * Robolectric supplies framework shadows, so the activity, service, dialogs, audio and Bluetooth
 * all run inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SettingsFragment fragment;
    private ServiceController<DetectorService> service;
    /**
     * The create listener in start() sets this to the newest MediaPlayer, and alerted() clears it
     * after each check.
     */
    private MediaPlayer player;

    private void start() {
        // alert() needs this ringtone URI because the stored audio path starts empty.
        RingtoneManager.setActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE, Uri.parse("content://media/1"));
        // Each source reports a duration of 1000 ms and no preparation delay, so
        // MediaPlayer.create succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // setup() takes the activity through create, start, resume and visible, so the fragment is
        // in place to be found.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed first, which clears its listener and unregisters its receiver
        // before the activity goes.
        if (service != null) service.destroy();
        if (controller != null) controller.destroy();
        // Billing's flags are static, so a paid purchase would leak into later tests.
        setBilling("paid", false);
        setBilling("owned", false);
        // App's flags are static too; opensWithEveryRow turns them off.
        App.showRateRow = App.showPremiumRow = true;
    }

    // Only a test makes the billing stand-in take payment.
    private static void setBilling(String field, boolean value) throws Exception {
        // The fields are private with no setter, so reflection sets them; the null target works
        // because they are static.
        java.lang.reflect.Field f = Billing.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static short tone(int i) {
        // The phase step is 0.285 rad, so one cycle takes about 22 samples, giving 44100 × 0.285 /
        // 2π ≈ 2000 Hz, inside isWhistle's band. An amplitude of 8000 gives an RMS of about 5657:
        // above 4800 for sensitivity 5, below 8000 for 1.
        return (short) (8000 * Math.sin(i * 0.285));
    }

    /**
     * Idles the main looper and polls up to 50 times with 20 ms pauses, about one second in all,
     * and returns false if done never holds. With () -> true it only runs pending main-thread work
     * once.
     */
    private boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            // Parking the test thread gives background threads, such as the recorder and the
            // Bluetooth connect, time to run.
            LockSupport.parkNanos(20_000_000);
        }
        return false;
    }

    private View tap(String key) {
        RecyclerView list = fragment.getListView();
        // The preference adapter maps a key to its row position among the visible rows.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        // RecyclerView holds views only for rows on screen, so the list scrolls first and the idle
        // lets layout run.
        list.scrollToPosition(position);
        waitFor(() -> true);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // performClick goes through the preference's own click handling, as a finger tap would.
        row.performClick();
        waitFor(() -> true);
        return row;
    }

    /**
     * The first wait lets the dialog show; the second runs work its click handler posted.
     */
    private void pick(int item) {
        waitFor(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        waitFor(() -> true);
    }

    private Intent started() {
        // getNextStartedActivity consumes the intent, so each call returns a newer start or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private boolean alerted(Intent command) {
        // The service is built once per test and reused, so its receiver and listener thread carry
        // over between commands.
        if (service == null) service = Robolectric.buildService(DetectorService.class).create();
        // The given command reaches onStartCommand as a real start would.
        service.withIntent(command).startCommand(0, 1);
        // Waits up to about a second for the recorder thread to hear four whistle blocks and post
        // alert(). No player within that time counts as no alert.
        boolean playing = waitFor(() -> player != null) && player.isPlaying();
        // The field is cleared so a player from this call is not taken for the next call's.
        player = null;
        return playing;
    }

    @Test
    public void opensWithEveryRow() {
        start();
        // Every row listed here must be visible by default.
        for (String key : new String[]{"preference_top_custom", "select_audio_file", "warning_type", "bluetooth_device_select",
                "only_screen_off_alert", "dialogDetectionSensitivity", "responsive_notification_sounds", "app_rate_pref", "app_stop_pref"})
            assertTrue(key, pref(key).isVisible());
        // The row is hidden because none of AdsManager's autostart activities is installed here;
        // rebootPermissionOpensTheAutostartScreen adds one.
        assertFalse(pref("reboot_perm").isVisible());
        // A new activity is built so the screen is set up again with both flags off.
        controller.destroy();
        App.showRateRow = App.showPremiumRow = false;
        start();
        assertFalse(pref("preference_top_custom").isVisible());
        assertFalse(pref("app_rate_pref").isVisible());
    }

    @Test
    public void choosesTheAlertSound() {
        start();
        tap("select_audio_file");
        // The first tap without storage permission asks for it instead of listing sounds.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // 131 is the request code passed back to the fragment, and -1 is PERMISSION_DENIED, which
        // gives the storage info toast.
        fragment.onRequestPermissionsResult(131, new String[0], new int[]{-1});
        assertEquals(activity.getString(R.string.permission_storage_info), ShadowToast.getTextOfLatestToast());
        // The grant is also made in the shadow, in case the fragment checks the permission itself.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        fragment.onRequestPermissionsResult(131, new String[0], new int[]{0});
        waitFor(() -> true);
        assertEquals(activity.getString(R.string.no_audio_file), ShadowToast.getTextOfLatestToast());
        // The media store has no music, so a toast says so, yet the dialog still holds one row at
        // index 0. Picking that row later restores the default title.
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        ContentValues song = new ContentValues();
        song.put("_display_name", "song.mp3");
        song.put("duration", 1000);
        song.put("is_music", 1);
        // The song is inserted into Robolectric's media store so the next listing shows it at
        // index 1, after the fixed row.
        activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        tap("select_audio_file");
        pick(1);
        // The title is matched loosely, "song", then anything, then ".mp3", so the stored file
        // name need not be exactly song.mp3.
        assertTrue(pref("select_audio_file").getTitle().toString().matches("song.*\\.mp3"));
        assertEquals(activity.getString(R.string.tap_to_change_audio), pref("select_audio_file").getSummary());
        tap("select_audio_file");
        pick(0);
        assertEquals(activity.getString(R.string.settings_audio_file), pref("select_audio_file").getTitle());
    }

    @Test
    public void audioPickResult() {
        start();
        new AppSettings(activity).setAudioFilePath("/music/a.mp3");
        // 1037 is the request code handed to the fragment for an audio pick. With RESULT_OK, the
        // title shows the file name from the stored path.
        fragment.onActivityResult(1037, Activity.RESULT_OK, null);
        assertEquals("a.mp3", pref("select_audio_file").getTitle());
        // A cancel clears the stored path, restores the default title and shows a toast.
        fragment.onActivityResult(1037, Activity.RESULT_CANCELED, null);
        assertEquals("", new AppSettings(activity).getAudioFilePath());
        assertEquals(activity.getString(R.string.settings_audio_file), pref("select_audio_file").getTitle());
        assertEquals(activity.getString(R.string.sound_not_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void warningTypeAndDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Sets up a bonded device named "Band" with Bluetooth off, so the device row first asks to
        // turn Bluetooth on.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Band");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        shadowOf(adapter).setEnabled(false);
        start();
        // Device selection is disabled while the warning type is the first entry; pick(1) chooses
        // the second, Bluetooth one.
        assertFalse(pref("bluetooth_device_select").isEnabled());
        tap("warning_type");
        pick(1);
        assertTrue(pref("bluetooth_device_select").isEnabled());
        tap("bluetooth_device_select");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started().getAction());
        // 37 is the request code handed back for the enable request, and 0 is RESULT_CANCELED,
        // which gives the bt_off toast.
        fragment.onActivityResult(37, 0, null);
        assertEquals(activity.getString(R.string.bt_off), ShadowToast.getTextOfLatestToast());
        fragment.onActivityResult(37, Activity.RESULT_OK, null);
        // After RESULT_OK the device dialog shows, and picking "Band" starts the connect thread,
        // so the test waits until the title reads "Band".
        pick(0);
        assertTrue(waitFor(() -> "Band".equals(pref("bluetooth_device_select").getTitle())));
        tap("warning_type");
        pick(0);
        assertFalse(pref("bluetooth_device_select").isEnabled());
    }

    @Test
    public void screenOffAlertStopsAndStartsListening() {
        // Every read fills the whole buffer with the test tone, so each block is a whistle and the
        // fourth block triggers an alert.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) buffer[offset + i] = tone(i);
                return size;
            }
        });
        start();
        // With screen-off-only unset, MainActivity's start makes the service listen and the tone
        // alerts.
        assertTrue(alerted(shadowOf(activity).getNextStartedService()));
        // Turning screen-off-only on while the screen counts as on leads to a command that stops
        // listening, so nothing plays.
        tap("only_screen_off_alert");
        assertFalse(alerted(shadowOf(activity).getNextStartedService()));
        tap("only_screen_off_alert");
        // Turning the setting off again leads to a command that starts a new recording thread.
        assertTrue(alerted(shadowOf(activity).getNextStartedService()));
    }

    @Test
    public void sensitivitySetsTheLoudnessNeeded() {
        start();
        short[] whistle = new short[2048];
        for (int i = 0; i < whistle.length; i++) whistle[i] = tone(i);
        // The default sensitivity 5 needs an RMS above 4800, and the tone's RMS of about 5657
        // passes.
        assertTrue(DetectorService.isWhistle(whistle, new AppSettings(activity).getSensitivity()));
        tap("dialogDetectionSensitivity");
        // Row 0 stores level 1, which needs an RMS above 8000, so the same tone fails.
        pick(0);
        assertFalse(DetectorService.isWhistle(whistle, new AppSettings(activity).getSensitivity()));
    }

    @Test
    public void notificationAccess() {
        start();
        tap("responsive_notification_sounds");
        // The unchecked row opens the system list where notification listeners are enabled.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", started().getAction());
        // NotificationManagerCompat reads enabled listeners from this secure setting, and the
        // entry names this app's NotificationListener.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                "com.hammerdrill.islik2/com.hammerdrill.islik2.services.NotificationListener");
        // Pause and resume let the fragment read the new access state; afterwards the row is
        // checked and no longer tappable.
        controller.pause().resume();
        assertTrue(((TwoStatePreference) pref("responsive_notification_sounds")).isChecked());
        assertFalse(pref("responsive_notification_sounds").isEnabled());
    }

    @Test
    public void rebootPermissionOpensTheAutostartScreen() {
        ComponentName screen = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // The first entry of AdsManager's table is registered so resolveActivity finds it and the
        // row becomes available.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(screen);
        start();
        tap("reboot_perm");
        assertEquals(screen, started().getComponent());
    }

    @Test
    public void premiumRow() throws Exception {
        start();
        View row = tap("preference_top_custom");
        // Before a purchase, the row's switch can't be clicked and the message shows the price
        // Billing reports.
        assertFalse(row.findViewById(R.id.switch_ads).isClickable());
        assertTrue(((TextView) row.findViewById(R.id.message)).getText().toString().contains("US$1.99"));
        assertFalse(new AppSettings(activity).isPremium());
        // Payment now succeeds, so the next tap's purchase sets owned and the row turns to its
        // thank-you state.
        setBilling("paid", true);
        tap("preference_top_custom");
        assertEquals(View.GONE, row.findViewById(R.id.switch_ads).getVisibility());
        assertEquals(activity.getString(R.string.thank_you), ((TextView) row.findViewById(R.id.message)).getText().toString());
        LottieAnimationView crown = row.findViewById(R.id.lottieAnimationView);
        // The crown animation advances on the main looper, so waitFor idles the looper until a
        // frame past 0 is shown.
        assertTrue(waitFor(() -> crown.getFrame() > 0));
        tap("preference_top_custom");
        // A tap once premium vibrates for 50 ms.
        assertEquals(50, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void rateOpensTheStorePage() {
        start();
        tap("app_rate_pref");
        // By default Robolectric does not throw ActivityNotFoundException, so the market: link is
        // started and the web fallback is not reached.
        assertEquals("market://details?id=com.hammerdrill.islik2", started().getDataString());
    }

    @Test
    public void stopEndsTheServiceAndTheApp() {
        start();
        tap("app_stop_pref");
        // stopApp stops DetectorService before finishing the activity.
        assertEquals(DetectorService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
