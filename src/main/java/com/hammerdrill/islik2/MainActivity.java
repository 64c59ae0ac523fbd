/*
 * On first creation, puts the settings fragment over the content view, asks for the microphone if
 * it is not granted yet, and starts the detector service either way. Any permission answer starts
 * the service once more. A start with no action makes the service decide from the screen state
 * whether to listen.
 */
package com.hammerdrill.islik2;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.hammerdrill.islik2.services.DetectorService;

import app.settings.SettingsFragment;
import utils.PermissionUtils;

/**
 * The start: shows the settings screen and starts the detector, which needs the microphone.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the fragment manager restores the existing fragment, so adding
        // one here would stack a second settings screen.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        // Request code 1 is not checked in the callback below, which reacts to any permission
        // answer.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO))
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        // This runs without waiting for the answer to the request above.
        startService(new Intent(this, DetectorService.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The detector may have stopped for want of the microphone: it starts listening again.
        startService(new Intent(this, DetectorService.class));
    }
}
