/*
 * Starts native capture when a broadcast asks for it, then polls the native side once a second and
 * writes each snapshot it returns to the app's files directory. Broadcasts are handled on the
 * binder side, but all recording and poll state is changed only on the single worker thread.
 * NexusRootControl decides whether a start is still valid, and the native side is told after each
 * read whether the file was saved.
 */
package me.obtebex.zh;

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

final class NexusRootCapture {
  private static final String ACTION = "me.obtebex.zh.CAPTURE_ROOT";
  private static final String DETAIL_ACTION = ACTION + "_DETAIL";
  private static NexusRootCapture instance;
  private final Context context;
  private final HandlerThread worker = new HandlerThread("ZH-root-export");
  private final Handler handler;
  private final NexusRootControl control = new NexusRootControl();
  private final NexusRootControl.Bridge bridge = new NexusRootControl.Bridge() {
    @Override public boolean start(boolean detail) { return GameActivity.nativeRootStart(detail); }

    @Override public void stop() { GameActivity.nativeRootStop(); }
  };
  private int polls;
  private boolean recording;

  /**
   * One process-wide instance, bound to the application context so no activity is retained.
   */
  static synchronized NexusRootCapture obtain(Context context) {
    if (instance == null) instance = new NexusRootCapture(context);
    return instance;
  }

  private NexusRootCapture(Context context) {
    this.context = context.getApplicationContext();
    worker.start(); handler = new Handler(worker.getLooper());
  }

  void register() {
    control.open();
    IntentFilter filter = new IntentFilter(ACTION);
    filter.addAction(DETAIL_ACTION);
    // Only senders holding the DUMP permission can deliver these broadcasts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      context.registerReceiver(receiver, filter, "android.permission.DUMP", null, Context.RECEIVER_EXPORTED);
    else context.registerReceiver(receiver, filter, "android.permission.DUMP", null);
    // Drains any snapshot already waiting after registration; a pending export is cancelled first
    // so polling is not doubled.
    handler.post(() -> {
      handler.removeCallbacks(export);
      if (recording) polls = 0;
      export.run();
    });
  }

  void close() {
    if (control.close(bridge)) context.unregisterReceiver(receiver);
  }

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context ignored, Intent intent) {
      // Read when the broadcast arrives, so a close or re-register before the posted task runs
      // makes start refuse it.
      final int generation = control.generation();
      final boolean detail = DETAIL_ACTION.equals(intent.getAction());
      if (!detail && !ACTION.equals(intent.getAction())) return;
      handler.post(() -> {
        // Ignored while a capture is already being recorded.
        if (recording || !control.start(generation, detail, bridge)) return;
        recording = true; polls = 0;
        Log.i("ZHRoot", "Capture requested; owner starts at loop boundary");
        handler.postDelayed(export, 1_000);
      });
    }
  };

  private final Runnable export = new Runnable() {
    @Override public void run() {
      boolean saved = false;
      byte[] data = null;
      try {
        data = GameActivity.nativeRootRead();
        if (data != null) {
          // Rejects snapshots above a fixed size before anything is written.
          if (data.length > 1_920_128) throw new IOException("Snapshot exceeds bound");
          File directory = new File(context.getFilesDir(), "root-captures");
          if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create capture directory");
          File target = new File(directory, "root-" + SystemClock.elapsedRealtimeNanos() + ".bin");
          // Writes to a .part file and renames it only after sync, so a .bin file is always
          // complete; createNewFile fails if the name is already taken.
          File partial = new File(target.getPath() + ".part");
          if (target.exists() || !partial.createNewFile())
            throw new IOException("Capture exists");
          try {
            try (FileOutputStream out = new FileOutputStream(partial)) {
              out.write(data); out.getFD().sync();
            }
            if (!partial.renameTo(target))
              throw new IOException("Cannot publish completed capture");
          } catch (Throwable error) {
            if (partial.exists() && !partial.delete())
              Log.w("ZHRoot", "Could not remove owned partial capture");
            throw error;
          }
          saved = true;
          recording = false;
          Log.i("ZHRoot", "Frozen capture saved: " + target.getName() + " bytes=" + data.length);
        }
      } catch (Exception | UnsatisfiedLinkError error) {
        Log.e("ZHRoot", "Export failed; snapshot retained", error);
      } finally {
        // Only a snapshot that was actually read is acknowledged to the native side.
        if (data != null) GameActivity.nativeRootAck(saved);
      }
      // Polls at most 180 times, about three minutes, while a capture is still pending.
      if (recording && ++polls < 180) handler.postDelayed(this, 1_000);
    }
  };
}
