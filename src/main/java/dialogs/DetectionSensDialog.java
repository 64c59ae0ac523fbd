/*
 * Shows levels 1 to 10 as a single-choice list with the stored level checked, and on a tap stores
 * the picked level and closes.
 */
package dialogs;

import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.hammerdrill.islik2.R;

import utils.AppSettings;

/**
 * Sets the detection sensitivity, 1 to 10: the higher, the quieter a whistle may be.
 */
public class DetectionSensDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppSettings settings = new AppSettings(getContext());
        String[] levels = new String[10];
        for (int i = 0; i < levels.length; i++) levels[i] = String.valueOf(i + 1);
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.sensitivity)
                .setSingleChoiceItems(levels, settings.getSensitivity() - 1, (dialog, which) -> {
                    // which + 1 maps a position back to a level: the first row stores 1, which
                    // needs the loudest whistle.
                    settings.setSensitivity(which + 1);
                    dialog.dismiss();
                }).create();
    }
}
