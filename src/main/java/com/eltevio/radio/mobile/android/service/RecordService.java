/*
 * Records a radio station's stream to a file as a bound Android service. onBind builds the Record
 * from the "radio" Station extra and a file path from RecordManager. startRecording then starts a
 * background thread that copies the stream into that file. onDestroy ends the recording: after an
 * abort it reports onAbort; otherwise it waits briefly for the thread, saves the record through
 * RecordManager and reports onFinish. The listener is used without a null check, so setListener
 * must come before startRecording and before the service is destroyed.
 */
package com.eltevio.radio.mobile.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.eltevio.radio.mobile.android.model.Record;
import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.RecordManager;
import org.apache.commons.io.IOUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class RecordService extends Service {

    /**
     * Callbacks come from startRecording (onStart) and from onDestroy (onSaving, onFinish,
     * onAbort).
     */
    public interface RecordListener {
        void onStart(Record record);

        void onFinish(Record record);

        void onAbort(Record record);

        void onSaving(Record record);

    }

    public class LocalBinder extends Binder {
        /**
         * Hands out the service itself, so a client in the same process can call setListener and
         * startRecording on it directly.
         */
        public RecordService getService() {
            return RecordService.this;
        }
    }

    // Written on the main thread and read by the download thread, and the other way round.
    private volatile boolean stopped;
    private volatile boolean aborted;

    /**
     * Stays null if buildFilePath throws on the first bind; onAbort then receives null.
     */
    private Record recording;
    /**
     * Null until startRecording runs, which is how onDestroy tells a started recording from one
     * that never began.
     */
    private DownloadThread recordThread;
    private RecordListener listener;
    private final IBinder binder = new LocalBinder();

    public final void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public final void startRecording() {
        this.listener.onStart(this.recording);
        // Without the record that onBind failed to build there is nothing to write; onDestroy
        // reports the abort.
        if (!this.aborted) {
            this.recordThread = new DownloadThread();
            this.recordThread.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("== RecordService - ", "=== onBind() => " + this.toString());
        Station radio = (Station) intent.getExtras().getSerializable("radio");
        try {
            final Date now = new Date();
            final String path = RecordManager.instance.buildFilePath(this, radio, now);
            this.recording = new Record();
            this.recording.setStation(radio);
            this.recording.setName(radio.getName());
            this.recording.setStartTime(now);
            this.recording.setFilePath(path);
        } catch (Exception e) {
            e.printStackTrace();
            this.aborted = true;
            // A bound service is destroyed only once its clients have unbound as well, so the
            // abort is reported from onDestroy at that point.
            this.stopSelf();
        }
        return this.binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i("== RecordService - ", "=== onRebind() => " + this.toString());
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("== RecordService - ", "=== onUnbind() => " + this.toString());
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Log.i("== RecordService - ", "=== onCreate() => " + this.toString());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("== RecordService - ", "=== onStartCommand() => " + this.toString());
        // Asks the system to recreate the service if it is killed after being started.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("== RecordService - ", "=== onDestroy() => " + this.toString());
        super.onDestroy();
        // Set before the join so the copy loop ends after its current read.
        this.stopped = true;
        if (this.aborted) {
            if (this.recordThread != null) {
                this.recordThread.interrupt();
            }
            this.listener.onAbort(this.recording);
        } else if (this.recordThread != null) {
            // Only a started recording is saved; unbound before startRecording, nothing was written
            // and no listener waits.
            this.listener.onSaving(this.recording);
            try {
                // A stalled read does not see stopped until it returns, so the main thread waits
                // for a second at most; the file then holds what was written so far.
                this.recordThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Runs even if the thread is still running after the one-second wait.
            RecordManager.instance.saveRecord(this, this.recording);
            this.listener.onFinish(this.recording);
        }
    }

    // Copies the station stream into the record file until stopped or aborted.
    private class DownloadThread extends Thread {
        @Override
        public void run() {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(recording.getStation().getStreamUrl());
                URLConnection connection = url.openConnection();
                input = connection.getInputStream();
                output = new FileOutputStream(recording.getFilePath());
                byte[] buffer = new byte[4096];
                int bytesRead;
                // The flags are checked before each read, and read returning -1 at the end of the
                // stream also ends the loop.
                while (!stopped && !aborted && ((bytesRead = input.read(buffer)) > -1)) {
                    output.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                // Marks the recording as aborted so that onDestroy reports onAbort instead of
                // saving it.
                aborted = true;
                stopSelf();
                e.printStackTrace();
            } finally {
                // closeQuietly accepts null, which covers a failure before either stream was
                // opened, and ignores errors while closing.
                IOUtils.closeQuietly(output);
                IOUtils.closeQuietly(input);
            }
        }
    }
}
