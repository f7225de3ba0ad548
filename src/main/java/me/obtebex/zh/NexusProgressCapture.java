/*
 * Records progress snapshots after a broadcast, which only senders holding the DUMP permission can
 * deliver. Recording runs on a private handler thread. Once a second it reads key=value lines from
 * the snapshot and adds them as one JSON line with timestamps around the read. It stops on 61
 * samples or 60 seconds, a size limit, a read error or close. finish then writes the lines and a
 * summary to a new file under files/progress-captures. begin, sample and finish all run on the
 * handler thread, which also owns records, recording and count.
 */
package me.obtebex.zh;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Bounded recorder of progress snapshots, started by a broadcast and saved as JSON lines. */
final class NexusProgressCapture {
    private static final String ACTION = "me.obtebex.zh.CAPTURE_PROGRESS";
    private final Context context; private final Handler handler;
    /**
     * Started in the constructor and stopped by close with quitSafely.
     */
    private final HandlerThread thread = new HandlerThread("ZH-progress-probe");
    private final Snapshot snapshot; private final StringBuilder records = new StringBuilder(32768);
    /**
     * closed is volatile because close sets it on the caller's thread while the handler thread
     * reads it.
     */
    private boolean registered, recording; private volatile boolean closed; private int count;
    private long startNs;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ignored, Intent intent) {
            // The broadcast arrives on the main thread, and recording is moved to the handler
            // thread. A broadcast during a recording is ignored by begin.
            if (!closed && ACTION.equals(intent.getAction())) handler.post(() -> begin());
        }
    };
    private final Runnable sample = new Runnable() {
        @Override public void run() {
            if (!recording) return;
            // Closing the capture ends the recording.
            if (closed) { finish("activity_paused"); return; }
            try {
                long before = SystemClock.elapsedRealtimeNanos(); String text = snapshot.read();
                long after = SystemClock.elapsedRealtimeNanos(); JSONObject row = new JSONObject()
                        .put("seq", count).put("before_elapsed_ns", before).put("after_elapsed_ns", after);
                // Records whether close had already happened once the read returned.
                row.put("foreground_after_read", !closed);
                for (String line : text.split("\n")) {
                    int separator = line.indexOf('=');
                    // Lines with no '=' or a leading '=' are skipped. A value that is not a number
                    // throws and ends the recording as snapshot_error. For example, "frame=120"
                    // becomes "frame":120.
                    if (separator > 0) row.put(line.substring(0, separator), Long.parseLong(line.substring(separator + 1)));
                }
                String record = row.toString() + "\n";
                // The check runs before the append, so the rejected sample is neither stored nor
                // counted.
                if (records.length() + record.length() > 32000) { finish("capacity_limit"); return; }
                records.append(record); count++; if (closed) { finish("activity_paused"); return; }
                // One sample per second, for at most 61 samples or 60 seconds.
                if (count < 61 && after - startNs < 60_000_000_000L) handler.postDelayed(this, 1000);
                else finish("completed");
            } catch (UnsatisfiedLinkError | Exception error) {
                Log.e("ZHProgress", "Capture failed", error); finish("snapshot_error");
            }
        }
    };

    NexusProgressCapture(Context context, Snapshot snapshot) {
        this.context = context.getApplicationContext(); this.snapshot = snapshot; thread.start();
        handler = new Handler(thread.getLooper());
    }

    void register() {
        IntentFilter filter = new IntentFilter(ACTION);
        // From API 33 a receiver registered at runtime must declare export, and the DUMP
        // permission restricts who can send.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED);
        else context.registerReceiver(receiver, filter, Manifest.permission.DUMP, null);
        registered = true;
    }

    private void begin() {
        if (closed || recording) return; recording = true; count = 0; records.setLength(0);
        // The first sample is taken at once rather than after a one-second delay.
        startNs = SystemClock.elapsedRealtimeNanos(); Log.i("ZHProgress", "START elapsed_ns=" + startNs); sample.run();
    }

    private void finish(String reason) {
        // The guard makes repeat calls do nothing, and removing the queued sample stops further
        // rows.
        if (!recording) return; recording = false; handler.removeCallbacks(sample);
        File directory = new File(context.getFilesDir(), "progress-captures");
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create capture directory");
            JSONObject summary = new JSONObject().put("end_reason", reason).put("samples", count)
                    .put("start_elapsed_ns", startNs)
                    .put("end_elapsed_ns", SystemClock.elapsedRealtimeNanos())
                    .put("clock", "elapsedRealtimeNanos_BOOTTIME")
                    .put("fields_independently_atomic", true);
            // Exclusive creation never overwrites an earlier capture, and the total
            // size is checked before anything is written.
            File output = new File(directory, "progress-" + startNs + ".jsonl");
            // The name uses the start time in nanoseconds.
            if (!output.createNewFile()) throw new IOException("Capture already exists");
            byte[] bytes = (records.toString() + summary.toString() + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 32 * 1024) throw new IOException("Capture exceeds bound");
            try (FileOutputStream stream = new FileOutputStream(output)) { stream.write(bytes); }
            Log.i("ZHProgress", "FINISH reason=" + reason + " samples=" + count + " file=" + output.getName());
        } catch (Exception e) { Log.e("ZHProgress", "Could not save capture", e); }
        finally { records.setLength(0); }
    }

    void close() {
        if (closed) return; closed = true;
        if (registered) { context.unregisterReceiver(receiver); registered = false; }
        // Posting lets samples already queued finish first. A running sample sees closed and ends
        // as activity_paused, and then the thread quits.
        handler.post(() -> { finish("activity_paused"); thread.quitSafely(); });
    }

    /**
     * Returns newline-separated key=value lines with whole-number values.
     */
    interface Snapshot { String read(); }
}
