/*
 * start launches a Worker thread and a 500 ms main-thread poll that refreshes latest from the
 * Roster. The worker reads latest, resets the NexusQualityModel when match state or epoch changes,
 * and lets the model send probes through tick. It also feeds received packets to the model.
 * readSnapshots goes through the static current instance, so it reports on the instance that
 * started last. show opens a panel rendered from those snapshots, which the poll re-renders or
 * closes when the match ends. stop unschedules the poll, closes the panel and shuts the worker
 * down.
 */
package me.obtebex.zh;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Connection diagnostics: a background worker exchanges probe packets with match peers on
 * UDP port 18081, and an on-demand panel shows the resulting per-peer statistics.
 */
public final class NexusConnectionQuality {
    interface Roster { String[] get(); }

    /**
     * Set by start and cleared by stop only if it still points at this instance, so stopping an
     * older instance leaves a newer one visible.
     */
    private static volatile NexusConnectionQuality current;
    private final GameActivity activity;
    private final Roster roster;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private TextView body;
    private volatile Worker worker;
    /**
     * Written on the main thread by start and poll, read by the worker thread, hence volatile.
     */
    private volatile String[] latest;

    NexusConnectionQuality(GameActivity activity, Roster roster) {
        this.activity = activity;
        this.roster = roster;
    }

    static long now() { return SystemClock.elapsedRealtime(); }
    private static String localize(String key) {
        return NexusLocale.token("CQ_" + key, key);
    }

    /**
     * Returns an empty list when nothing is running. Otherwise it passes whether the worker's
     * socket is bound.
     */
    public static List<NexusQualityModel.Snapshot> readSnapshots() {
        NexusConnectionQuality active = current;
        Worker w = active == null ? null : active.worker;
        return w == null
            ? Collections.emptyList()
            : w.model.snapshots(now(), w.available);
    }
    /**
     * Does nothing if already running or if the "connection_quality" preference, which defaults to
     * true, is off.
     */
    void start() {
        if (worker != null) return;
        if (!activity.getSharedPreferences("view_settings", Context.MODE_PRIVATE)
            .getBoolean("connection_quality", true)) return;
        latest = roster.get();
        worker = new Worker();
        current = this;
        worker.start();
        ui.post(poll);
    }
    /**
     * worker is cleared before shutdown, so a poll already queued returns without rescheduling.
     */
    void stop() {
        ui.removeCallbacks(poll);
        closePanel();
        Worker w = worker;
        worker = null;
        latest = null;
        if (current == this) current = null;
        if (w != null) w.shutdown();
    }
    /**
     * A roster counts as a match only with exactly 19 entries and "1" at index 2, the same test
     * the worker applies.
     */
    boolean inMatch() {
        String[] l = latest;
        return worker != null && l != null && l.length == 19
            && "1".equals(l[2]);
    }
    /**
     * Returns whether a panel was open.
     */
    boolean closePanel() {
        AlertDialog d = dialog;
        if (d == null) return false;
        dialog = null;
        d.dismiss();
        return true;
    }

    void show() {
        // No panel opens outside a match or while one is already showing.
        if (!inMatch() || dialog != null) return;
        body = new TextView(activity);
        body.setTextColor(0xffe5edf2);
        body.setTextSize(15);
        body.setPadding(16, 12, 16, 12);
        body.setTextDirection(NexusLocale.rtl()
            ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        scroll.setLayoutDirection(NexusLocale.rtl()
            ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        dialog = new NexusGameDialog.Builder(activity)
            .setTitle(localize("title"))
            .setView(scroll)
            .setNegativeButton(localize("close"), (d, w) -> closePanel())
            .create();
        // Clearing dialog on any dismissal, including the back key, lets show open the panel again
        // later.
        dialog.setOnDismissListener(d -> dialog = null);
        dialog.show();
        render();
    }

    /**
     * Reschedules itself every 500 ms until worker becomes null.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (worker == null) return;
            latest = roster.get();
            if (dialog != null) {
                if (!inMatch()) closePanel(); else render();
            }
            ui.postDelayed(this, 500L);
        }
    };

    /**
     * Negative values mean no measurement and show as a dash. For example, 12.34 becomes "12.3
     * ms".
     */
    private static String ms(double value) {
        return value < 0 ? "—"
            : String.format(Locale.ROOT, "%.1f ms", value);
    }
    private static String loss(double value) {
        return value < 0 ? "—"
            : String.format(Locale.ROOT, "%.1f %%", value);
    }
    private void render() {
        StringBuilder text = new StringBuilder(localize("explanation")).append("\n\n");
        List<NexusQualityModel.Snapshot> snapshots = readSnapshots();
        if (snapshots.isEmpty()) text.append(localize("NO_DATA"));
        for (NexusQualityModel.Snapshot peer : snapshots) {
            // Strip control and BIDI formatting characters from peer names.
            String name = peer.name.replaceAll("[\\p{Cc}\\p{Cf}]", "");
            // U+2068 and U+2069 isolate the name's text direction, so a right-to-left name does
            // not reorder the text around it.
            text.append('\u2068').append(name).append("\u2069 · ")
                .append(localize(peer.confidence.name())).append('\n');
            text.append(localize("local")).append("\n")
                .append(localize("rtt")).append(": ")
                .append(ms(peer.rttMs)).append(" · ")
                .append(localize("jitter")).append(": ")
                .append(ms(peer.jitterMs)).append('\n')
                .append(localize("loss")).append(": ")
                .append(loss(peer.lossPercent)).append(" · ")
                .append(localize("age")).append(": ")
                .append(peer.lastResponseAgeMs < 0 ? "—" : peer.lastResponseAgeMs + " ms")
                .append("\n\n");
        }
        body.setText(text.toString());
    }

    /**
     * The Worker owns the socket. active and epoch are touched only on this thread.
     */
    private final class Worker extends Thread {
        final NexusQualityModel model = new NexusQualityModel();
        volatile boolean running = true;
        volatile boolean available;
        volatile DatagramSocket socket;
        boolean active;
        String epoch = "";
        final SecureRandom random = new SecureRandom();

        Worker() { super("ZH-connection-quality"); setDaemon(true); }
        /**
         * Closing the socket makes a blocked receive throw, which ends run.
         */
        void shutdown() { running = false; DatagramSocket s = socket; if (s != null) s.close(); }
        /**
         * Returns false on any IOException, including a host name that cannot be resolved.
         */
        boolean send(String ip, byte[] packet) {
            try {
                socket.send(new DatagramPacket(packet, packet.length,
                    InetAddress.getByName(ip), 18081));
                return true;
            } catch (IOException ignored) {
                return false;
            }
        }
        /**
         * A fresh nonzero random session starts whenever match state or the roster's index-0 epoch
         * changes. Peers are not updated outside a match.
         */
        void updateRoster() {
            String[] l = latest;
            boolean match = l != null && l.length == 19
                && "1".equals(l[2]);
            String nextEpoch = match ? l[0] : "";
            if (match != active || !epoch.equals(nextEpoch)) {
                long session;
                do session = random.nextLong(); while (session == 0L);
                model.reset(match
                    ? Integer.parseInt(l[1]) : -1, session, match);
                active = match; epoch = nextEpoch;
            }
            if (!match) return;
            for (int i = 0; i < 8; i++) {
                // Slot i reads entries 3+2i and 4+2i; for example, slot 2 uses indexes 7 and 8.
                int base = i * 2 + 3;
                model.peer(i, l[base], l[base + 1]);
            }
        }
        @Override public void run() {
            try {
                // The socket is published before binding, so a shutdown during startup can close
                // it. The running check covers a shutdown that came before publication.
                DatagramSocket bound = new DatagramSocket(null);
                socket = bound;
                if (!running) { bound.close(); return; }
                bound.setReuseAddress(false);
                bound.bind(new InetSocketAddress(18081));
                // The 100 ms timeout wakes the loop so it can tick the model and notice shutdown
                // without traffic.
                bound.setSoTimeout(100);
                available = true;
                byte[] buffer = new byte[64];
                // At most 16 received packets are handled per 100 ms window.
                long windowStart = now(); int sent = 0;
                while (running) {
                    long elapsed = now() - windowStart;
                    if (elapsed >= 100L) { windowStart = now(); sent = 0; }
                    if (sent >= 16) {
                        // Sleeps until the window ends; for example, a budget used up 30 ms in
                        // sleeps 70 ms.
                        try { Thread.sleep(Math.max(1L, 100L - elapsed)); }
                        catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                        continue;
                    }
                    updateRoster();
                    model.tick(now(), this::send);
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        bound.receive(packet);
                        // Only received packets count toward the budget; timeouts do not.
                        sent++;
                        model.receive(packet.getAddress().getHostAddress(), packet.getPort(),
                            buffer, packet.getLength(), now(), this::send);
                    } catch (SocketTimeoutException expected) { }
                }
            } catch (IOException error) {
                // If the port cannot be opened, the loop keeps tracking the roster so the model
                // follows match changes, but it sends and receives nothing.
                available = false;
                Log.w("ObteBex", "Connection diagnostics unavailable", error);
                while (running) {
                    updateRoster();
                    try { Thread.sleep(100L); }
                    catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                }
            } finally {
                // Runs on every exit path, so available is false and the socket is closed once the
                // thread ends.
                available = false;
                DatagramSocket s = socket;
                if (s != null) s.close();
            }
        }
    }
}
