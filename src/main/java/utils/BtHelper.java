/*
 * Keeps one RFCOMM socket for the whole process. selectDevice lists bonded devices in a dialog. A
 * pick stores the device in AppSettings, closes any earlier socket and connects on a new thread
 * over the serial-port UUID. When the link is up it sends a local broadcast. disconnect closes and
 * forgets the socket.
 */
package utils;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hammerdrill.islik2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Connects the Bluetooth device that warns the user.
 */
public class BtHelper {
    /**
     * This is the standard Serial Port Profile UUID that serial Bluetooth devices advertise.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final BtHelper instance = new BtHelper();
    private BluetoothSocket socket;

    /**
     * The context is ignored; every caller gets the same instance and therefore the same socket.
     */
    public static BtHelper getInstance(Context context) {
        return instance;
    }

    public boolean isBluetoothSupported() {
        // getDefaultAdapter gives null on hardware without Bluetooth.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isBluetoothEnabled() {
        return isBluetoothSupported() && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public void selectDevice(Activity activity) {
        // The application context outlives the dialog's activity, so the background connect can
        // still broadcast after the activity closes.
        Context context = activity.getApplicationContext();
        // The adapter is used without a null check, so callers must check isBluetoothSupported
        // first. The set is copied into a list so a dialog position maps to one device. Only
        // devices already paired in system settings appear.
        List<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) names[i] = devices.get(i).getName();
        new AlertDialog.Builder(activity).setTitle(R.string.bt_select_device_title)
                .setItems(names, (dialog, which) -> connect(context, devices.get(which))).show();
    }

    private void connect(Context context, BluetoothDevice device) {
        // The choice is saved before connecting, so it is kept even when the connection fails.
        new AppSettings(context).setBtDevice(device.getAddress(), device.getName());
        // Any earlier link is dropped before the new attempt starts.
        disconnect();
        new Thread(() -> {
            try {
                BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                // connect() blocks until the link is made or fails, which is why it runs off the
                // main thread.
                s.connect();
                // The socket is stored only after connect succeeds.
                socket = s;
                // LocalBroadcastManager delivers only to receivers inside this app.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("islik2.btHelper_CONNECTED"));
            } catch (IOException ignored) {
                // The device is out of reach: no connection, no broadcast.
            }
        }).start();
    }

    public synchronized void disconnect() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // Closed already.
        }
        // The field is set to null even when close throws, so the next connect starts fresh.
        socket = null;
    }
}
