/*
 * Builds a list of AudioItem names without extensions. A tap stores that item's path as the alert
 * sound and posts a SettingsFragment.PurchasedEvent on the default EventBus.
 */
package dialogs;

import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.hammerdrill.islik2.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import app.settings.SettingsFragment;
import models.AudioItem;
import utils.AppSettings;

/**
 * Lists the sounds; a pick stores its path as the alert sound.
 */
public class MusicListDialog extends DialogFragment {
    private final ArrayList<AudioItem> items;

    /**
     * The framework recreates fragments through the no-argument constructor, so a recreated dialog
     * has an empty list.
     */
    public MusicListDialog() {
        this(new ArrayList<>());
    }

    public MusicListDialog(ArrayList<AudioItem> items) {
        this.items = items;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            String name = items.get(i).name;
            // The name is cut at the last dot: "song.remix.mp3" shows "song.remix", and a name
            // without a dot stays whole.
            names[i] = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        }
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.settings_audio_file)
                .setItems(names, (dialog, which) -> {
                    // The path is stored before the event is posted, so anything reacting to the
                    // event reads the new setting. apply() updates memory at once.
                    new AppSettings(getContext()).setAudioFilePath(items.get(which).path);
                    EventBus.getDefault().post(new SettingsFragment.PurchasedEvent());
                }).create();
    }
}
