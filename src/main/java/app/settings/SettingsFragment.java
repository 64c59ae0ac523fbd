/*
 * Builds the settings screen from R.xml.preferences and connects its rows to handlers for choosing
 * an audio file from the device's music, picking and connecting a Bluetooth device, switching the
 * warning type, notification-sound access, premium purchase, reboot permission, rating and
 * stopping the app. onCreate looks up the rows and attaches the listeners, and onResume refreshes
 * their titles and states from AppSettings. Permission and activity results come back by request
 * code (131 for storage, 37 for enabling Bluetooth) and resume the action that asked for them. A
 * custom adapter stores the premium header view in rootView, and updatePremiumState restyles that
 * view when EventBus delivers a purchase event.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.hammerdrill.islik2.App;
import com.hammerdrill.islik2.R;
import com.hammerdrill.islik2.services.DetectorService;
import com.sdsmdg.tastytoast.TastyToast;

import dialogs.DetectionSensDialog;
import dialogs.MusicListDialog;

import utils.AppSettings;
import utils.AppUtils;
import utils.BtHelper;
import utils.PermissionUtils;
import utils.PurchaseManager;

import models.AudioItem;

import java.util.ArrayList;

import managers.AdsManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * rootView stays null until the adapter creates the custom top row, and updatePremiumState checks
 * for that before touching it.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * settings, btHelper and purchases are assigned in onCreate, so the handlers and the adapter
     * depend on onCreate having run first.
     */
    public AppSettings settings;
    public BtHelper btHelper;
    public PurchaseManager purchases;
    public Preference audioFilePref;
    public Preference btDevicePref;
    public View rootView;

    /**
     * The empty public constructor lets the framework recreate the fragment.
     */
    public SettingsFragment(){}

    /**
     * Preferences are inflated in onCreate instead, so this override is left empty.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * The dialog is shown from the finally block, so it opens even after an empty query or an
     * exception, and in that case the list holds only the ringtone entry.
     */
    public final void loadMusicList(){
        ArrayList<AudioItem> li = new ArrayList<>();
        // The default ringtone is always offered as the first entry
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(), RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE));
        // The ringtone entry has ".x" appended to its title, a duration of -1 and an empty path,
        // unlike the media rows added below.
        li.add(new AudioItem(ringtone.getTitle(getContext())+".x", -1, ""));
        Cursor cursor = null;
        try {
            // Only rows the media store flags as music are selected. The null projection returns
            // every column, so the DISPLAY_NAME, DATA and DURATION lookups below can find theirs.
            String selection = MediaStore.Audio.Media.IS_MUSIC+" != 0";
            cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, null, null);
            if(cursor!=null) {
                if(cursor.moveToFirst()){
                    do{
                        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                        // Long.valueOf parses the duration string. A null or non-numeric value
                        // throws into the catch, which ends the loop but keeps the rows already
                        // added.
                        li.add(new AudioItem(name, Long.valueOf(duration), path));
                    }while(cursor.moveToNext());
                }else{
                    // This runs when the query succeeds but returns no rows.
                    TastyToast.makeText(getContext(), getString(R.string.no_audio_file), 0, 2);
                }
            }
        }catch(Exception exception){
            TastyToast.makeText(getContext(), getString(R.string.something_went_wrong), 1, 6);
        }finally {
            // The cursor is closed before the dialog opens, whatever path was taken.
            if(cursor!=null) cursor.close();
            new MusicListDialog(li).show(getChildFragmentManager(), "musicListDialog");
        }
    }
    /**
     * Returns false so the preference's own click handling still runs. When permission is granted
     * the list opens at once; otherwise request code 131 brings control back through
     * onRequestPermissionsResult.
     */
    private boolean onAudioFileClicked(Preference preference){
        if(PermissionUtils.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)){
            loadMusicList();
        }else{
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},131);
        }
        return false;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before any findPreference call below.
        addPreferencesFromResource(R.xml.preferences);
        // EventBus throws if the same subscriber registers twice, so the check guards against a
        // repeated onCreate. onDetach unregisters.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        settings = new AppSettings(getContext());
        btHelper = BtHelper.getInstance(getContext());
        purchases = PurchaseManager.getInstance(getContext());
        Preference appStopPref = findPreference("app_stop_pref");
        ListPreference warningTypePref = findPreference("warning_type");
        PreferenceCategory btOptionsCategory = findPreference("bt_options_category_key");
        btDevicePref = findPreference("bluetooth_device_select");
        audioFilePref = findPreference("select_audio_file");
        // This call needs settings and audioFilePref to be assigned, so it comes after both.
        updateAudioFileSummary();
        audioFilePref.setOnPreferenceClickListener(preference -> onAudioFileClicked(preference));
        // Without Bluetooth support the warning-type row is hidden and no change listener is
        // attached, which leaves the Bluetooth category as the XML defines it.
        if(btHelper.isBluetoothSupported()) {
            warningTypePref.setVisible(true);
            // A stored warning type of 1 enables the Bluetooth options category and binds the
            // device-row click; any other value disables the category.
            if(settings.getWarningType()==1){
                btOptionsCategory.setEnabled(true);
                bindBtDeviceClick();
            }else{
                btOptionsCategory.setEnabled(false);
            }
            warningTypePref.setOnPreferenceChangeListener((preference, newValue) -> onWarningTypeChanged(btOptionsCategory, preference, newValue));
        }else{
            warningTypePref.setVisible(false);
        }
        appStopPref.setOnPreferenceClickListener(this::onAppStopClicked);
        Preference screenOffAlertPref = findPreference("only_screen_off_alert");
        screenOffAlertPref.setOnPreferenceChangeListener((preference, newValue) -> onScreenOffAlertChanged(preference, newValue));
        Preference rebootPref = findPreference("reboot_perm");
        // Visibility is decided once here, from AdsManager's availability check called with false.
        rebootPref.setVisible(AdsManager.Companion.getInstance().isRebootPermissionAvailable(getContext(),false));
        rebootPref.setOnPreferenceClickListener(preference -> onRebootPermClicked(preference));
        Preference customTopPref = findPreference("preference_top_custom");
        // The custom top row is shown and clickable only when App.showPremiumRow is set.
        if (!App.showPremiumRow)
            customTopPref.setVisible(false);
        else
            customTopPref.setOnPreferenceClickListener(preference -> onPremiumClicked(preference));
        // The change listener always returns false, so the switch never saves a value itself.
        findPreference("responsive_notification_sounds").setOnPreferenceChangeListener((preference, newValue) -> onNotificationSoundsChanged(preference,newValue));
        findPreference("dialogDetectionSensitivity").setOnPreferenceClickListener(preference -> onSensitivityClicked(preference));
        Preference ratePref = findPreference("app_rate_pref");
        // The rate row is shown only when App.showRateRow is set.
        if (!App.showRateRow)
            ratePref.setVisible(false);
        else
            ratePref.setOnPreferenceClickListener(preference -> onRateClicked(preference));
    }

    private boolean onRateClicked(Preference preference) {
        // Returning true marks the click as handled after the vibration and the store launch.
        AppUtils.vibrate(getContext(), 75L);
        AppUtils.openPlayStore(getContext(), getContext().getPackageName());
        return true;
    }

    private boolean onSensitivityClicked(Preference preference) {
        new DetectionSensDialog().show(getChildFragmentManager(), "DetectionSensDialog");
        return true;
    }

    /**
     * Always returns false, so the new switch value is not stored. The checked state is set
     * instead by updateNotificationSoundsPref on resume, after the user may have granted access in
     * system settings.
     */
    private boolean onNotificationSoundsChanged(Preference preference, Object newValue) {
        if(AppUtils.needsNotificationAccess(getContext())){
            AppUtils.vibrate(getContext(), 75L);
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        }
        return false;
    }

    /**
     * Users who are not premium start a purchase. Premium users get a short vibration and a pulse
     * on the header animation, which reads rootView without a null check.
     */
    private boolean onPremiumClicked(Preference preference) {
        if ( !settings.isPremium())
            purchases.purchase(getActivity());
        else {
            AppUtils.vibrate(getContext(), 50L);
            YoYo.with( Techniques.Pulse ).playOn( rootView.findViewById(R.id.lottieAnimationView));
        }
        return true;
    }

    private boolean onRebootPermClicked(Preference preference) {
        // Any exception from the request is caught and reported by toast, so the screen stays
        // open.
        try{
            AdsManager.Companion.getInstance().requestRebootPermission(getContext(),true,false);
        }catch (Exception e){
            TastyToast.makeText(getContext(), getString(R.string.something_went_wrong), 1, 3);
        }
        return true;
    }

    /**
     * newValue is the switch's new boolean. For example, turning the switch on sends
     * "islik2.detection_stop_cmd" to DetectorService, and turning it off sends the start command.
     */
    private boolean onScreenOffAlertChanged(Preference preference, Object newValue) {
        getContext().startService(new Intent(getContext(), DetectorService.class)
                .setAction((boolean) newValue ? "islik2.detection_stop_cmd" : "islik2.detection_start_cmd"));
        return true;
    }

    private boolean onAppStopClicked(Preference preference) {
        // Returns false after asking AppUtils to stop the app.
        AppUtils.stopApp(getContext());
        return false;
    }

    /**
     * Each call replaces the device row's click listener, so calling it more than once is
     * harmless.
     */
    public final void bindBtDeviceClick(){
        btDevicePref.setOnPreferenceClickListener(preference -> onBtDeviceClicked(preference));
    }

    /**
     * A non-empty stored address shows the saved device name with a tap-to-change hint; an empty
     * one shows the generic select-device texts.
     */
    public final void updateDeviceSummary(){
        if(!TextUtils.isEmpty(settings.getBtDeviceAddress())){
            btDevicePref.setTitle(settings.getBtDeviceName());
            btDevicePref.setSummary(getString(R.string.device_change_tap_text));
        }else{
            btDevicePref.setTitle(getString(R.string.bt_select_device_title));
            btDevicePref.setSummary(getString(R.string.bt_select_device_summary));
        }
    }

    /**
     * newValue arrives as the list entry's value string and is parsed to an int. Any type other
     * than 1 also disconnects Bluetooth before disabling the category. Returning true lets the
     * ListPreference store the new value.
     */
    private boolean onWarningTypeChanged(PreferenceCategory category, Preference preference, Object newValue) {
        int type = Integer.parseInt(newValue.toString());
        if(type == 1){
            category.setEnabled(true);
            bindBtDeviceClick();
        }else{
            btHelper.disconnect();
            category.setEnabled(false);
        }
        return true;
    }

    /**
     * Works as a one-shot receiver: the first connect broadcast refreshes the device row and
     * unregisters it, so every device selection registers it again.
     */
    public BroadcastReceiver btConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBtConnected(SettingsFragment.this);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this);
        }
    };

    /**
     * When Bluetooth is off, asks the system to enable it with request code 37 and returns false,
     * and onActivityResult then repeats the select-and-register step. When Bluetooth is on, starts
     * device selection and listens for the local "islik2.btHelper_CONNECTED" broadcast.
     */
    private boolean onBtDeviceClicked(Preference preference) {
        if(!btHelper.isBluetoothEnabled()){
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 37);
            return false;
        }else{
            btHelper.selectDevice(getActivity());
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(btConnectedReceiver, new IntentFilter("islik2.btHelper_CONNECTED"));
        }
        return true;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The device, premium and notification rows may have changed while the user was away, so
        // all three are refreshed here.
        updateDeviceSummary();
        updatePremiumState();
        updateNotificationSoundsPref();
    }

    /**
     * While notification access is still needed, the switch is unchecked, enabled and shows the
     * full summary. Once access exists it is checked, disabled and shows the shortened summary.
     */
    public final void updateNotificationSoundsPref() {
        SwitchPreference p = findPreference("responsive_notification_sounds");
        if(AppUtils.needsNotificationAccess(getContext())){
            p.setSummary(getString(R.string.r_noti_sounds_summary));
            p.setDefaultValue(false);
            p.setChecked(false);
            p.setEnabled(true);
        }
        else {
            // Cut the summary off just before its last '*' marker
            p.setSummary(getString(R.string.r_noti_sounds_summary).substring(0,(getString(R.string.r_noti_sounds_summary).lastIndexOf('*')-2)));
            p.setEnabled(false);
            p.setDefaultValue(true);
            p.setChecked(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // LocalBroadcastManager ignores receivers that were never registered, so this call is
        // harmless when no device was selected.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(btConnectedReceiver);
        EventBus.getDefault().unregister(this);
    }


    @Override
    public RecyclerView.Adapter onCreateAdapter(final PreferenceScreen preferenceScreen) {
        return new PreferenceGroupAdapter(preferenceScreen) {

            // A reply of "ERR" from fetchPrice hides the message view. Any other string is
            // inserted into R.string.ads_message and rendered as HTML.
            private void showAdsMessage(View view, String msg) {
                View messageView = view.findViewById(R.id.message);
                if (msg.equals("ERR")) {
                    messageView.setVisibility(View.GONE);
                } else {
                    ((TextView) messageView).setText(Html.fromHtml(getString(R.string.ads_message, msg)));
                }
            }

            @Override
            public PreferenceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                PreferenceViewHolder holder = super.onCreateViewHolder(parent, viewType);
                final View view = holder.itemView;
                // The custom row is recognised by the id of its layout root.
                int id = view.getId();
                if (id == R.id.custom_top_root) {
                    // The ads switch is locked on for users who are not premium, and the price is
                    // fetched only when App.showPremiumRow is set.
                    if ( !getSettings(SettingsFragment.this).isPremium() && App.showPremiumRow) {
                        SwitchCompat switch_ads = view.findViewById(R.id.switch_ads);
                        switch_ads.setChecked(true);
                        switch_ads.setClickable(false);
                        // fetchPrice answers through a callback that writes into this row's view.
                        getPurchases(SettingsFragment.this).fetchPrice(str -> showAdsMessage(view, str));
                    }
                    // The view is stored every time the row is created, so rootView always points
                    // at the most recent view.
                    setRootView(SettingsFragment.this, view);
                }
                return holder;

            }
        };

    }
    /**
     * This event type carries no data; posting it triggers closeDialog.
     */
    public static class PurchasedEvent{

    }
    /**
     * By default EventBus calls this on the thread that posted the event, and it refreshes the
     * header after a purchase.
     */
    @Subscribe
    public void onPurchased(PurchaseManager.PurchaseEvent event){
        updatePremiumState();
    }

    /**
     * Does nothing until rootView exists and the user is premium. Then it swaps in the crown
     * animation, the premium title and the thank-you text, and hides the ads switch.
     */
    public final void updatePremiumState(){
        if ( rootView !=null && settings.isPremium()) {

            ((LottieAnimationView)rootView.findViewById(R.id.lottieAnimationView)).setAnimation("crown.json");
            ((LottieAnimationView)rootView.findViewById(R.id.lottieAnimationView)).playAnimation();
            ((TextView)rootView.findViewById(R.id.title)).setText(R.string.premium_user_title);
            ((TextView)rootView.findViewById(R.id.message)).setText(R.string.thank_you);
            rootView.findViewById(R.id.switch_ads).setVisibility(View.GONE);

        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 131 matches onAudioFileClicked. The list opens only when the first result
        // is a grant, and an empty result array counts as a refusal.
        if(requestCode == 131){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                loadMusicList();
            }else{
                TastyToast.makeText(getContext(), getString(R.string.permission_storage_info),
                        1, 3);
            }
        }
    }
    @Subscribe
    public void closeDialog(PurchasedEvent event){
        // The audio row is refreshed first, then the dialog is found by the "musicListDialog" tag
        // that loadMusicList used.
        updateAudioFileSummary();
        ((DialogFragment) getChildFragmentManager().findFragmentByTag("musicListDialog")).dismiss();
    }


    public final void updateAudioFileSummary(){
        // The stored path's file name becomes the title; an empty path falls back to the generic
        // audio-file texts.
        if(!TextUtils.isEmpty(settings.getAudioFilePath())){
            audioFilePref.setTitle(AppUtils.getFileName(settings.getAudioFilePath()));
            audioFilePref.setSummary(getActivity().getString(R.string.tap_to_change_audio));
        }else{
            audioFilePref.setTitle(getActivity().getString(R.string.settings_audio_file));
            audioFilePref.setSummary(getActivity().getString(R.string.settings_audio_file_summary));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1037, RESULT_OK only refreshes the audio row. Any other result clears
        // the stored path, refreshes the row and shows a toast.
        if(requestCode == 1037){
            if(resultCode==Activity.RESULT_OK) {
                updateAudioFileSummary();
            }else{
                settings.setAudioFilePath("");
                updateAudioFileSummary();
                TastyToast.makeText(getContext(), getResources().getString(R.string.sound_not_selected),1,4);
            }
        }
        // Request code 37 comes from onBtDeviceClicked and repeats its select-and-register step
        // once Bluetooth is on.
        if(requestCode == 37){
            if(resultCode == Activity.RESULT_OK){
                btHelper.selectDevice(getActivity());
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(btConnectedReceiver,
                        new IntentFilter("islik2.btHelper_CONNECTED"));
            }else{
                TastyToast.makeText(getContext(), getString(R.string.bt_off),1,3);
            }
        }
    }

    /**
     * This and the static accessors below reach the fragment through an explicit argument, which
     * the anonymous adapter and receiver pass as SettingsFragment.this.
     */
    public static void onBtConnected(SettingsFragment f){
        f.updateDeviceSummary();
    }

    public static AppSettings getSettings(SettingsFragment f){
        return f.settings;
    }

    public static PurchaseManager getPurchases(SettingsFragment f){
        return f.purchases;
    }


    /**
     * Returns the same view it stores.
     */
    public static View setRootView(SettingsFragment f, View view){
        f.rootView = view;
        return view;
    }

}
