/*
 * Keeps at most one recording thread, which reads 2048-sample blocks of 44.1 kHz mono audio and
 * classifies each block with isWhistle. After four whistle blocks in a row, it posts one alert to
 * the main thread. The volatile listener field names the thread that may run. listen() starts a
 * thread only while the field is null, and clearing the field (stop command, screen on while
 * alerts are for screen-off only, or onDestroy) makes the running thread leave its loop after its
 * current block. Screen broadcasts and start commands all lead into update() or listen().
 */
package com.hammerdrill.islik2.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;

import utils.AppSettings;

/**
 * Listens to the microphone for a whistle and plays the chosen alert sound.
 */
public class DetectorService extends Service {
    /**
     * SIZE counts samples, so one block lasts 2048 / 44100 ≈ 46 ms. The recorder buffer is SIZE *
     * 2 bytes, one block of 16-bit samples.
     */
    static final int RATE = 44100, SIZE = 2048;
    private AppSettings settings;
    /**
     * The field is volatile so the recording thread sees a clear made from the main thread.
     */
    private volatile Thread listener;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()));
        }
    };

    @Override
    public void onCreate() {
        settings = new AppSettings(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // Clearing the field is enough to stop: the thread compares the field with itself after
        // each block.
        if ("islik2.detection_stop_cmd".equals(action)) listener = null;
        else if ("islik2.detection_start_cmd".equals(action)) listen();
        else update(!((PowerManager) getSystemService(POWER_SERVICE)).isInteractive());
        // START_STICKY lets the system recreate the service with a null intent, which is why the
        // action is read null-safely above.
        return START_STICKY;
    }

    private void update(boolean screenOff) {
        // With the screen-off-only setting off, every screen change keeps listening. With it on,
        // only screen-off listens.
        if (screenOff || !settings.isOnlyScreenOffAlert()) listen();
        else listener = null;
    }

    /**
     * The method is synchronized so two callers can't both see null and start two threads.
     * record's cleanup takes the same lock.
     */
    private synchronized void listen() {
        if (listener == null) {
            listener = new Thread(this::record);
            listener.start();
        }
    }

    private void record() {
        short[] buffer = new short[SIZE];
        int held = 0;
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, SIZE * 2);
        try {
            recorder.startRecording();
            // A short or failed read returns less than SIZE and also ends the loop.
            while (listener == Thread.currentThread() && recorder.read(buffer, 0, SIZE) == SIZE) {
                // Any block that is not a whistle resets the count to 0.
                held = isWhistle(buffer, settings.getSensitivity()) ? held + 1 : 0;
                // The test is for equality, so a long whistle alerts once: the count goes on past
                // 4 until a gap resets it.
                if (held == 4) // held for about 0.2 s
                    new Handler(getMainLooper()).post(this::alert);
            }
        } catch (IllegalStateException e) {
            // No microphone, or no permission to use it.
        } finally {
            recorder.release();
            synchronized (this) {
                // The field is cleared only if no newer thread replaced this one, so a stop
                // followed by a start keeps the new thread.
                if (listener == Thread.currentThread()) listener = null;
            }
        }
    }

    /**
     * A tone of 1 to 4 kHz, told by its zero crossings, louder than the sensitivity (1 to 10) allows.
     */
    public static boolean isWhistle(short[] samples, int sensitivity) {
        long energy = 0;
        int crossings = 0;
        for (int i = 0; i < samples.length; i++) {
            // Each square is at most 2^30 and fits in an int before it is added to the long.
            energy += samples[i] * samples[i];
            // A sample of zero counts as non-negative.
            if (i > 0 && (samples[i] < 0) != (samples[i - 1] < 0)) crossings++;
        }
        // Each cycle crosses zero twice. For example, 186 crossings in 2048 samples give 186 ×
        // 44100 / 2 / 2048 ≈ 2003 Hz.
        double hz = crossings * RATE / 2.0 / samples.length;
        // energy / length is integer division before the square root. The RMS must exceed (11 −
        // sensitivity) × 800: 4800 at the default 5, 8000 at 1, 800 at 10.
        return hz > 1000 && hz < 4000 && Math.sqrt(energy / samples.length) > (11 - sensitivity) * 800;
    }

    private void alert() {
        String path = settings.getAudioFilePath();
        // An empty path, the default, plays the system's default ringtone.
        Uri uri = path.isEmpty() ? RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
                : Uri.fromFile(new File(path));
        // create returns null when the source can't be prepared, and then nothing plays.
        MediaPlayer player = MediaPlayer.create(this, uri);
        if (player != null) {
            // Each player releases itself when its sound ends, so overlapping alerts each clean
            // up.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the field ends the recording thread after its current block.
        listener = null;
        unregisterReceiver(screenReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is not bindable; it is used only through start commands.
        return null;
    }
}
