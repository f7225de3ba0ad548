package me.obtebex.zh;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.obtebex.zh.telemetry.core.GxSession;
import me.obtebex.zh.telemetry.core.Phase;

/**
 * The screen between the logo and the engine. Checks the bundled manifest
 * against GameData and, when anything is missing, first tries the store
 * OBB and then downloads the rest, showing progress while it works.
 *
 * The engine only launches once no manifest entry is missing.
 */
public class DataGateActivity extends Activity {

    private static final String TAG = "ObteBexGate";

    /** Primary asset download base. */
    private static final String ASSET_BASE = "https://dl-primary.example/game/v2/";

    /** Fail-over asset download base, used by AssetDownloader when the
     *  primary host cannot serve a file. */
    private static final String ASSET_BASE_FALLBACK =
            "https://dl-fallback.example/game/v2/";

    /** Minimum time the gate stays on screen before an already-complete
     *  check hands off to the engine, so the screen does not just flash. */
    private static final long MIN_GATE_VISIBLE_MS = 2000L;

    private LinearLayout root;
    private TextView statusText;
    private TextView detailText;
    private ProgressBar progressBar;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;
    private Thread worker;
    /** Set each time provisioning starts (including Retry). */
    private volatile long gateShownAtMs = 0;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Full-screen like the screens before and after it.
        BootChrome.applyImmersive(this);
        BootChrome.applyStageOpen(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        buildUi();
        start();
    }

    @Override
    protected void onDestroy() {
        // The flag is read by the downloader through isCancelled() and by the dwell loop.
        cancelled = true;   // stop fetching if the user leaves the screen
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Deliberately ignored: the user must come through here.
        Log.i(TAG, "GX-GATE: back ignored during provisioning");
    }

    // ===== provisioning =====

    private void start() {
        // Reset on every start, including Retry, since onDestroy sets it. Each start spawns a new
        // worker thread.
        cancelled = false;
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the dwell.
        gateShownAtMs = SystemClock.elapsedRealtime();
        GxSession.get().phase(Phase.DATA_GATE);
        setBusy("\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u06cc \u0628\u0627\u0632\u06cc\u2026", "Checking game data");
        worker = new Thread(this::provision, "asset-provision");
        worker.start();
    }

    private void provision() {
        try {
            // getExternalFilesDir can return null when shared storage is unavailable. Files then
            // go to internal storage, and the space check runs against that same volume.
            File baseDir = getExternalFilesDir(null);
            if (baseDir == null) baseDir = getFilesDir();
            File gameDir = new File(baseDir, "GameData");
            // dxvk.conf is a bundled asset, not a download; place it first so
            // it is there even on the no-provisioning early return.
            placeDxvkConf(gameDir);

            GxSession.get().phase(Phase.ASSET_CHECK);
            List<AssetDownloader.Entry> manifest = AssetDownloader.readManifest(getAssets());
            List<AssetDownloader.Entry> missing = AssetDownloader.selectMissing(manifest, gameDir);

            if (missing.isEmpty()) {
                Log.i(TAG, "GX-GATE: all " + manifest.size() + " entries present at " + gameDir + " — starting engine");
                GxSession.get().nonfatal("datagate_done", "all " + manifest.size() + " entries already present; nothing fetched");
                // The dwell applies only on the paths that fetch nothing. The download path hands
                // off as soon as it completes.
                awaitMinimumDwell();
                launchEngine();
                return;
            }

            // Give the store OBB first refusal on the missing entries.
            int fromObb = ObbAssets.satisfy(this, missing, gameDir, new ObbAssets.Progress() {
                @Override public void onFile(int idx, int total, String name) {
                    setBusy("\u062f\u0631 \u062d\u0627\u0644 \u0622\u0645\u0627\u062f\u0647\u200c\u0633\u0627\u0632\u06cc \u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u06cc \u0628\u0627\u0632\u06cc\u2026", idx + " / " + total);
                }
            });
            if (fromObb > 0) {
                // Re-scan the disk rather than trusting the extracted count, so later steps plan
                // only for what is really absent.
                missing = AssetDownloader.selectMissing(manifest, gameDir);
                GxSession.get().nonfatal("datagate_obb",
                        "extracted " + fromObb + " entries from store OBB; " + missing.size() + " still missing");
                if (missing.isEmpty()) {
                    Log.i(TAG, "GX-GATE: satisfied entirely from the store OBB");
                    awaitMinimumDwell();
                    launchEngine();
                    return;
                }
            }

            // Sized after the OBB pass, so space and telemetry reflect only what is left to fetch.
            long needed = AssetDownloader.totalBytes(missing);
            Log.i(TAG, "GX-GATE: " + missing.size() + "/" + manifest.size() + " entries missing (" + needed + " B) — provisioning");

            // Start-of-flow context in one telemetry line.
            long freeAtStart = freeBytesAt(baseDir);
            GxSession.get().nonfatal("datagate_plan",
                    "missing=" + missing.size() + "/" + manifest.size()
                    + " need=" + AssetDownloader.humanBytes(needed)
                    + " free=" + AssetDownloader.humanBytes(freeAtStart)
                    + " host=" + assetHost()
                    + " net=" + networkKind());

            // Order matters: storage is checked before connectivity, and the VPN prompt comes
            // last, just before the transfer starts. Each check throws UserVisibleException, which
            // lands in showFailure.
            requireSpace(baseDir, needed);
            requireNetwork();               // fast pre-check before a long download starts
            maybeWarnAboutVpn();

            GxSession.get().phase(Phase.ASSET_DOWNLOAD);
            long dlStart = System.currentTimeMillis();
            ProgressListener prog = new ProgressListener();
            AssetDownloader.run(getAssets(),
                    ASSET_BASE, ASSET_BASE_FALLBACK, missing, gameDir, prog);

            // End-of-transfer summary: whole-run average throughput and
            // how much came from the bundled path versus the network.
            long dlElapsed = Math.max(1, (System.currentTimeMillis() - dlStart) / 1000);
            long apkBytes = prog.apkBytes();
            // Bytes credited to the network are the planned total minus the bundled share. The
            // clamp keeps this at zero or above.
            long netBytes = Math.max(0, needed - apkBytes);
            // dlElapsed is at least 1 s, so the average cannot divide by zero. Example: 600 MiB of
            // network bytes in 300 s logs avg=2048KB/s.
            GxSession.get().nonfatal("datagate_done",
                    "satisfied=" + AssetDownloader.humanBytes(needed)
                    + " apk=" + AssetDownloader.humanBytes(apkBytes)
                    + " net=" + AssetDownloader.humanBytes(netBytes)
                    + " in=" + dlElapsed + "s"
                    + (netBytes > 0 ? " avg=" + (netBytes / dlElapsed / 1024)
                                      + "KB/s host=" + assetHost()
                                    : " host=none (fully bundled)"));

            // Re-check what is actually on disk before handing off.
            List<AssetDownloader.Entry> stillMissing = AssetDownloader.selectMissing(manifest, gameDir);
            if (!stillMissing.isEmpty())
                GxSession.get().nonfatal("datagate_incomplete",
                        stillMissing.size() + " still missing, first=" + stillMissing.get(0).relPath);
            // Handing off with entries missing is never allowed. The telemetry line above is
            // written before this throw.
            if (!stillMissing.isEmpty()) {
                throw new AssetDownloader.UserVisibleException(stillMissing.size() + " file(s) are still missing after download, starting with " + stillMissing.get(0).relPath + ".");
            }
            Log.i(TAG, "GX-GATE: provisioning complete — starting engine");
            launchEngine();
        } catch (AssetDownloader.UserVisibleException e) {
            Log.w(TAG, "GX-GATE: provisioning stopped: " + e.getMessage());
            // firstLine keeps telemetry to one line of at most 160 chars.
            GxSession.get().nonfatal("datagate_failed", "user_visible: " + firstLine(e.getMessage()));
            showFailure(e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "GX-GATE: provisioning failed", e);   // full trace stays in logcat
            GxSession.get().nonfatal("datagate_failed", e.getClass().getSimpleName() + ": " + firstLine(e.getMessage()));
            showFailure("Game data download failed: " + e);
        }
    }

    // ===== preflight + proactive VPN warning =====

    /** Coarse transport class of the active network, for telemetry and
     *  the VPN check. */
    private String networkKind() {
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            if (cm == null) return "unknown";
            Network active = cm.getActiveNetwork();
            NetworkCapabilities c = active != null ? cm.getNetworkCapabilities(active) : null;
            if (c == null) return "none";
            // VPN is tested before the other transports, so a VPN running over Wi-Fi reports
            // "vpn".
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "other";
        } catch (Throwable t) { return "unknown"; }
    }

    /**
     * Shared by the VPN check and the slow-transfer notice, and read from several threads, hence
     * volatile.
     */
    private volatile boolean vpnNoticeShown = false;

    /** If the device is on a VPN, ask the user to turn it off before the
     *  download. Blocks the worker until the notice is dismissed. */
    private void maybeWarnAboutVpn() {
        // Runs at most once per activity, since vpnNoticeShown is never reset.
        if (vpnNoticeShown || cancelled) return;
        if (!"vpn".equals(networkKind())) return;
        vpnNoticeShown = true;
        GxSession.get().nonfatal("datagate_vpn_notice", "VPN active at gate entry; user warned");
        showVpnNotice(true);
    }

    /** Shows the VPN notice card. When {@code blocking}, waits up to 60 s
     *  for the user to dismiss it. */
    private void showVpnNotice(boolean blocking) {
        final CountDownLatch dismissed = new CountDownLatch(1);
        ui.post(new Runnable() {
            @Override public void run() {
                if (!GxCard.show(DataGateActivity.this,
                        "\u0641\u06cc\u0644\u062a\u0631\u0634\u06a9\u0646 \u0631\u0648\u0634\u0646 \u0627\u0633\u062a",                           // فیلترشکن روشن است
                        "\u0628\u0631\u0627\u06cc \u062f\u0627\u0646\u0644\u0648\u062f \u0633\u0631\u06cc\u0639\u200c\u062a\u0631 \u0648 "   // برای دانلود سریع‌تر و
                        + "\u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u062a\u0631\u0627\u0641\u06cc\u06a9 \u0646\u06cc\u0645\u200c\u0628\u0647\u0627\u060c "  // استفاده از ترافیک نیم‌بها،
                        + "\u0641\u06cc\u0644\u062a\u0631\u0634\u06a9\u0646 \u0631\u0627 \u062e\u0627\u0645\u0648\u0634 \u06a9\u0646\u06cc\u062f.",              // فیلترشکن را خاموش کنید.
                        "\u0628\u0627\u0634\u0647",                                                // باشه
                        null, null, null, null,
                        new Runnable() { @Override public void run() { dismissed.countDown(); } },
                        false,
                        0x4D000000)) {
                    // Nothing could be drawn: release the waiter right away
                    // instead of blocking on a latch nobody will count down.
                    Log.w(TAG, "VPN notice could not be shown");
                    dismissed.countDown();
                }
            }
        });
        if (!blocking) return;
        // After 60 s the download goes ahead even if the card is still open. An interrupt restores
        // the flag and stops the wait.
        try { dismissed.await(60, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Copies the bundled dxvk.conf asset into {@code gameDir}, skipping the
     *  write when an identical copy is already there. Writes to a .part file
     *  and renames it into place. */
    private void placeDxvkConf(File gameDir) {
        final String name = "dxvk.conf";
        try {
            // Any failure here is only logged. Provisioning continues whether or not the file was
            // placed.
            if (!gameDir.isDirectory() && !gameDir.mkdirs()) return;
            byte[] src;
            try (InputStream is = getAssets().open(name);
                 ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = is.read(buf)) > 0; ) bo.write(buf, 0, n);
                src = bo.toByteArray();
            }
            File dst = new File(gameDir, name);
            // Sizes are compared first, so the file is read back only when it could match.
            if (dst.isFile() && dst.length() == src.length) {
                byte[] have = new byte[(int) dst.length()];
                try (InputStream fi = new FileInputStream(dst)) {
                    int got = 0, n;
                    while (got < have.length && (n = fi.read(have, got, have.length - got)) > 0) got += n;
                }
                if (Arrays.equals(have, src)) return;         // up to date
            }
            File part = new File(gameDir, name + ".part");
            try (FileOutputStream out = new FileOutputStream(part)) {
                out.write(src);
            }
            // Remove the old copy first, so the rename does not depend on replacing an existing
            // file.
            dst.delete();
            if (part.renameTo(dst)) {
                Log.i(TAG, "placed " + name + " (" + src.length + " B) at " + dst);
                GxSession.get().nonfatal("dxvk_conf_placed", src.length + " B -> " + dst);
            } else {
                part.delete();                                           // next launch retries
            }
        } catch (Throwable t) {
            Log.w(TAG, "could not place " + name, t);
        }
    }

    /** Free bytes at the destination volume — telemetry only. */
    private static long freeBytesAt(File dir) {
        // -1 marks an unreadable volume in telemetry.
        try { return new StatFs(dir.getAbsolutePath()).getAvailableBytes(); }
        catch (Throwable t) { return -1; }
    }

    /** Host of the primary download source, for telemetry lines. */
    private static String assetHost() {
        try { return new URI(ASSET_BASE).getHost(); }
        catch (Throwable t) { return "unknown"; }
    }

    /** First line of a (possibly multi-line) message, capped at 160 chars. */
    private static String firstLine(String s) {
        // Example: "abc\ndef" gives "abc". A null message gives "null".
        if (s == null) return "null";
        int nl = s.indexOf('\n');
        String t = nl >= 0 ? s.substring(0, nl) : s;
        return t.length() > 160 ? t.substring(0, 160) : t;
    }

    private void requireSpace(File gameDir, long neededBytes) throws Exception {
        StatFs stat = new StatFs(gameDir.getAbsolutePath());
        long free = stat.getAvailableBytes();
        long budget = AssetDownloader.requiredFreeBytes(neededBytes);
        if (free < budget) {
            GxSession.get().nonfatal("datagate_space_denied",
                    "need=" + AssetDownloader.humanBytes(budget)
                    + " free=" + AssetDownloader.humanBytes(free));
            throw new AssetDownloader.UserVisibleException(
                    "Not enough free storage.\n\nNeeded: " + AssetDownloader.humanBytes(budget) +
                    "\nAvailable: " + AssetDownloader.humanBytes(free) +
                    "\n\nFree up space and tap Retry.");
        }
    }

    private void requireNetwork() throws Exception {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        // Without a ConnectivityManager the check passes, and the download reports any network
        // error itself.
        if (cm == null) return;
        Network active = cm.getActiveNetwork();
        NetworkCapabilities caps = active != null ? cm.getNetworkCapabilities(active) : null;
        // Online means the active network advertises internet capability. It is not a reachability
        // test.
        boolean online = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (!online) GxSession.get().nonfatal("datagate_offline", "no NET_CAPABILITY_INTERNET at gate entry");
        if (!online)
            throw new AssetDownloader.UserVisibleException("No internet connection.\n\nThe game downloads about 2 GB of data on first launch. Connect to Wi-Fi and tap Retry.");
    }

    /** Keeps the gate visible for at least MIN_GATE_VISIBLE_MS since
     *  provisioning started; returns early if cancelled or interrupted. */
    private void awaitMinimumDwell() {
        long elapsed = SystemClock.elapsedRealtime() - gateShownAtMs;
        long remaining = MIN_GATE_VISIBLE_MS - elapsed;
        // Already shown long enough; no wait.
        if (remaining <= 0) return;
        Log.i(TAG, "GX-GATE: check took " + elapsed + " ms; holding " + remaining + " ms so the brand is readable");
        long until = SystemClock.elapsedRealtime() + remaining;
        // Sleeps in slices of up to 100 ms, so cancellation is noticed within about 100 ms.
        while (!cancelled) {
            long left = until - SystemClock.elapsedRealtime();
            if (left <= 0) break;
            try {
                Thread.sleep(Math.min(left, 100));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private void launchEngine() {
        // A gate destroyed meanwhile (its dwell ends early on cancel) starts nothing; a recreated
        // gate provisions and hands off on its own.
        if (cancelled) return;
        // Called from the worker thread; starting the activity must run on the main thread.
        ui.post(() -> {
            Intent i = new Intent(DataGateActivity.this, GameActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Pass on the extras this activity was launched with.
            BootChrome.forwardLaunchIntent(getIntent(), i);
            startActivity(i, BootChrome.stageAnimOptions(this));
            // Finishing the gate keeps back navigation from the engine from returning here.
            finish();
            BootChrome.applyStageClose(this);
        });
    }

    // ===== ui =====

    private void buildUi() {
        // Sizes below are in dp. Example: 24 dp at density 2.0 is 48 px.
        float dp = getResources().getDisplayMetrics().density;

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Same background colour as the boot screens.
        root.setBackgroundColor(BootChrome.bootBg());
        int pad = (int) (24 * dp);
        root.setPadding(pad, pad, pad, pad);

        TextView head = new TextView(this);
        head.setText("\u0639\u0631\u0636\u0647 \u062a\u0648\u0633\u0637 \u0627\u0633\u062a\u0648\u062f\u06cc\u0648 \u0646\u0645\u0648\u0646\u0647\nSample Studio");
        head.setGravity(Gravity.CENTER);
        head.setTextColor(0xFFFFC44D);
        head.setTextSize(20);
        head.setPadding(0, 0, 0, (int) (18 * dp));
        root.addView(head);

        statusText = new TextView(this);
        statusText.setGravity(Gravity.CENTER);
        statusText.setTextColor(0xFFF2F5F6);
        statusText.setTextSize(16);
        root.addView(statusText);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (320 * dp), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (12 * dp);
        progressBar.setLayoutParams(lp);
        root.addView(progressBar);

        detailText = new TextView(this);
        detailText.setGravity(Gravity.CENTER);
        detailText.setTextColor(0xFFBFD0FF);
        detailText.setTextSize(13);
        detailText.setPadding(0, (int) (8 * dp), 0, 0);
        root.addView(detailText);

        setContentView(root);
    }

    /**
     * Posted because it is called from the worker thread.
     */
    private void setBusy(String status, String detail) {
        ui.post(() -> {
            statusText.setText(status);
            detailText.setText(detail);
            progressBar.setIndeterminate(true);
        });
    }

    private void showFailure(String message) {
        ui.post(() -> {
            float dp = getResources().getDisplayMetrics().density;
            statusText.setText(message);
            detailText.setText("");
            progressBar.setVisibility(View.GONE);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            row.setPadding(0, (int) (16 * dp), 0, 0);

            Button retry = new Button(this);
            retry.setText("Retry / \u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647");
            // Retry removes the button row, shows the progress bar again and restarts the whole
            // check from scratch.
            retry.setOnClickListener(v -> { root.removeView(row); progressBar.setVisibility(View.VISIBLE); start(); });
            row.addView(retry);

            Button exit = new Button(this);
            exit.setText("Exit / \u062e\u0631\u0648\u062c");
            exit.setOnClickListener(v -> finish());
            row.addView(exit);

            root.addView(row);
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is re-applied whenever focus returns, such as after the notice card
        // closes.
        if (hasFocus) BootChrome.applyImmersive(this);
    }

    /** Bridges AssetDownloader's progress callbacks onto the UI. */
    private final class ProgressListener implements AssetDownloader.Listener {
        /**
         * Touched only from the progress callbacks and, after run returns, from the worker, so the
         * fields are plain rather than volatile.
         */
        private long lastPostMs = 0;
        private long apkBytes = 0;          // expansion (bundled) bytes: earlier files plus the current one
        private long apkBefore = 0;         // expansion bytes of the files before the current one
        private String lastPath = null;

        long apkBytes() { return apkBytes; }

        // Transfer-rate estimate: exponential moving average over ~3 s
        // windows, used for the speed/ETA line, the slow-transfer notice
        // and the telemetry heartbeat.
        private static final long RATE_WINDOW_MS  = 3000;
        private static final long TEL_INTERVAL_MS = 20000;

        private long   windowStartMs = 0;
        /**
         * -1 means no sample yet. The first callback only opens a window.
         */
        private long   windowStartBytes = -1;
        private double smoothedBps = 0;     // 0 until a window completes
        private long   lastTelMs = 0;
        private int    lastTelPct = -1;

        private void sampleRate(long nowMs, long done) {
            if (windowStartBytes < 0) {               // first sample
                windowStartMs = nowMs;
                windowStartBytes = done;
                return;
            }
            long dt = nowMs - windowStartMs;
            if (dt < RATE_WINDOW_MS) return;
            // Rate over the window just closed. Example: 3 MiB done in 3000 ms gives 1048576 B/s.
            // done is per-file progress, so it can drop when the next file starts, which is why
            // the result is clamped at zero below.
            double inst = (done - windowStartBytes) * 1000.0 / dt;
            if (inst < 0) inst = 0;   // a cross-file reset can land mid-window
            // The first completed window seeds the average directly; later windows blend 70% old
            // and 30% new. Example: 100 KB/s smoothed and a 200 KB/s window give 130 KB/s.
            smoothedBps = smoothedBps <= 0 ? inst : smoothedBps * 0.7 + inst * 0.3;
            windowStartMs = nowMs;
            windowStartBytes = done;
        }

        private String rateText(double bps) {
            // Binary units: 1 GiB, 1 MiB and 1 KiB thresholds.
            if (bps >= 1073741824) return String.format(Locale.US, "%.1f GB/s", bps / 1073741824);
            if (bps >= 1048576)    return String.format(Locale.US, "%.1f MB/s", bps / 1048576);
            if (bps >= 1024)       return String.format(Locale.US, "%.0f KB/s", bps / 1024);
            return String.format(Locale.US, "%.0f B/s", bps);
        }

        private String etaText(long done, long total) {
            // ETA covers the current file only (fileDone against fileSize), not the whole
            // download. It is null until a rate window has completed.
            if (smoothedBps <= 1 || total <= done) return null;
            long sec = (long) ((total - done) / smoothedBps);
            if (sec < 60)  return "\u06a9\u0645\u062a\u0631 \u0627\u0632 \u06cc\u06a9 \u062f\u0642\u06cc\u0642\u0647 \u0628\u0627\u0642\u06cc\u200c\u0645\u0627\u0646\u062f\u0647"; // کمتر از یک دقیقه باقی‌مانده
            // Rounds to the nearest minute. Example: 89 s gives 1 minute, 90 s gives 2.
            long min = (sec + 30) / 60;
            if (min < 60)  return "\u062d\u062f\u0648\u062f " + min + " \u062f\u0642\u06cc\u0642\u0647 \u0628\u0627\u0642\u06cc\u200c\u0645\u0627\u0646\u062f\u0647"; // حدود x دقیقه باقی‌مانده
            return "\u062d\u062f\u0648\u062f " + (min / 60) + " \u0633\u0627\u0639\u062a \u0648 " + (min % 60) + " \u062f\u0642\u06cc\u0642\u0647 \u0628\u0627\u0642\u06cc\u200c\u0645\u0627\u0646\u062f\u0647"; // حدود x ساعت و y دقیقه باقی‌مانده
        }

        @Override public void onProgress(int fileIndex, int fileTotal, String name,
                                         long fileDone, long fileSize, boolean expansion) {
            // apkBytes is set only when the previous callback named the same expansion file, to
            // the earlier expansion files' bytes plus that file's latest progress; the first
            // callback of a new expansion file closes the earlier sum. lastPath is updated on
            // every callback, before the throttle.
            if (expansion && name != null && name.equals(lastPath)) apkBytes = apkBefore + fileDone;
            else if (expansion) apkBefore = apkBytes;
            lastPath = name;
            long now = System.currentTimeMillis();
            // Throttle to one UI post per 120 ms. A callback that finishes a file always passes,
            // so each file ends on its final numbers.
            if (now - lastPostMs < 120 && fileDone < fileSize) return;   // ~8 updates/s max
            lastPostMs = now;
            // Progress in tenths of a percent, matching setMax(1000). Example: 512 MiB of a 2 GiB
            // file gives 250. A zero or unknown size shows 0.
            int permille = fileSize > 0 ? (int) (1000L * fileDone / fileSize) : 0;
            final String status = expansion
                    ? "\u062f\u0631 \u062d\u0627\u0644 \u0622\u0645\u0627\u062f\u0647\u200c\u0633\u0627\u0632\u06cc \u0628\u0627\u0632\u06cc\u2026"  // در حال آماده‌سازی بازی…
                    : "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0627\u0632\u06cc\u2026";  // در حال دریافت اطلاعات بازی…

            // Sampled on every update; the speed line is only shown for
            // network transfers.
            sampleRate(now, fileDone);

            String speedLine = "";
            if (!expansion && smoothedBps > 1) {
                speedLine = "\n" + rateText(smoothedBps);
                String eta = etaText(fileDone, fileSize);
                if (eta != null) speedLine += " \u00b7 " + eta;              // " · "
            }
            final String detail = AssetDownloader.humanBytes(fileDone) + " / " + AssetDownloader.humanBytes(fileSize)
                    + "   (" + fileIndex + "/" + fileTotal + ")" + speedLine;

            // Slow-transfer notice, shown once: a proxy-mode VPN does not
            // show up as TRANSPORT_VPN, so a sustained low rate triggers the
            // same warning without blocking the download.
            if (!expansion && !vpnNoticeShown
                    && smoothedBps > 1 && smoothedBps < 40960
                    && fileDone > 4 * 1024 * 1024) {
                // The flag is shared with maybeWarnAboutVpn and start() never clears it, so at
                // most one notice of either kind appears per activity, across Retry too. The
                // threshold is 40960 B/s (40 KB/s), once more than 4 MiB of the current file is
                // done.
                vpnNoticeShown = true;
                GxSession.get().nonfatal("datagate_slow_notice",
                        "rate=" + (long)(smoothedBps / 1024) + "KB/s with net=" + networkKind()
                        + "; warned (proxy-mode VPN is invisible to TRANSPORT_VPN)");
                // Non-blocking, so the download keeps running while the card is up.
                showVpnNotice(false);
            }

            // Telemetry heartbeat for network transfers: every 20 s, every
            // 10 percentage points, and at the end of a file.
            int pct = permille / 10;
            // lastTelMs starts at 0 and lastTelPct at -1, so the first network callback always
            // logs. After that a line is logged every 20 s, on each 10-point rise, or when a file
            // completes.
            if (!expansion && (now - lastTelMs >= TEL_INTERVAL_MS || pct >= lastTelPct + 10 || fileDone >= fileSize)) {
                lastTelMs = now;
                lastTelPct = pct;
                long etaSec = (smoothedBps > 1 && fileSize > fileDone)
                        ? (long) ((fileSize - fileDone) / smoothedBps) : -1;
                GxSession.get().nonfatal("datagate_progress",
                        "pct=" + pct + " done=" + AssetDownloader.humanBytes(fileDone)
                        + "/" + AssetDownloader.humanBytes(fileSize)
                        + " file=" + fileIndex + "/" + fileTotal
                        + " rate=" + (long)(smoothedBps / 1024) + "KB/s"
                        + (etaSec >= 0 ? " eta=" + (etaSec / 60) + "m" : " eta=?"));
            }
            final int progress = permille;
            ui.post(() -> {
                statusText.setText(status);
                detailText.setText(detail);
                // The first real progress switches the bar from indeterminate to a 0–1000 scale.
                progressBar.setIndeterminate(false);
                progressBar.setMax(1000);
                progressBar.setProgress(progress);
            });
        }

        /**
         * Polled by AssetDownloader to stop the transfer once the activity is destroyed.
         */
        @Override public boolean isCancelled() { return cancelled; }

        @Override public void onHostFallback(String dead, String alive) {
            GxSession.get().nonfatal("datagate_host_fallback", "primary=" + dead + " unreachable; using " + alive);
        }
    }
}
