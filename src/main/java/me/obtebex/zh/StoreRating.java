/*
 * Decides when to show a rating card and records the answer, keeping every counter and flag in one
 * private preferences file. noteLaunch and notePlayed accumulate launches and play time; maybeAsk
 * and maybeAskInGame run a gate check, then call showCard, whose buttons either mark the asking
 * done and open the store page or call snooze. The gates read the done flag, the snooze deadline
 * and the counters, and pass only when storeFor finds a recognised installer. The gate checks and
 * counters catch Throwable and log, so a failure there means no prompt rather than a crash.
 */
package me.obtebex.zh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Store rating prompt, shown to users who installed from Bazaar or Myket once
 * they have enough launches and play time. A decline snoozes it for a week;
 * a yes or three declines end the asking.
 */
public final class StoreRating {
    private static final String TAG = "ObteBexRate";

    private static final String PREFS = "gx_rating";
    private static final String K_LAUNCHES = "launches";
    private static final String K_PLAY_MS = "play_ms";
    private static final String K_SNOOZE = "snooze_until";
    private static final String K_SNOOZES = "snoozes";
    private static final String K_DONE = "done";

    private static final String PKG_BAZAAR = "com.farsitel.bazaar";
    private static final String PKG_MYKET = "ir.mservices.market";

    private static final int MIN_LAUNCHES = 3;
    private static final long MIN_PLAY_MS = 40 * 60 * 1000L; // 40 minutes
    /** A decline is not a refusal — ask again in a week. */
    private static final long SNOOZE_MS = 7L * 24 * 60 * 60 * 1000;
    /** Three declines end the asking entirely. */
    private static final int MAX_SNOOZES = 3;

    private StoreRating() { }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Counts one launch. */
    public static void noteLaunch(Context c) {
        try {
            SharedPreferences p = prefs(c);
            // A missing key reads as 0, so the first launch stores 1; apply() writes the new count
            // in the background.
            p.edit().putInt(K_LAUNCHES, p.getInt(K_LAUNCHES, 0) + 1).apply();
        } catch (Throwable t) {
            Log.w(TAG, "noteLaunch failed", t);
        }
    }

    /** Adds play time — the play-time gate's input. */
    public static void notePlayed(Context c, long ms) {
        // Zero or negative durations are dropped, so the stored total never shrinks.
        if (ms <= 0) return;
        try {
            SharedPreferences p = prefs(c);
            p.edit().putLong(K_PLAY_MS, p.getLong(K_PLAY_MS, 0) + ms).apply();
        } catch (Throwable t) {
            Log.w(TAG, "notePlayed failed", t);
        }
    }

    /** True when the prompt may be shown this session. */
    private static boolean shouldAsk(Context c) {
        try {
            boolean force = forcedForTesting(c);
            SharedPreferences p = prefs(c);
            if (!force) {
                if (p.getBoolean(K_DONE, false)) return false;
                // A snooze_until of 0 (never snoozed) is always in the past, so only an active
                // snooze blocks; a decline at time T blocks until T plus seven days.
                if (System.currentTimeMillis() < p.getLong(K_SNOOZE, 0)) return false;
                // Both thresholds must hold: five launches with only 30 minutes played still
                // returns false.
                if (p.getInt(K_LAUNCHES, 0) < MIN_LAUNCHES) return false;
                if (p.getLong(K_PLAY_MS, 0) < MIN_PLAY_MS) return false;
            }
            // Only users who installed from a known store are asked.
            return force || storeFor(c) != null;
        } catch (Throwable t) {
            Log.w(TAG, "shouldAsk failed", t);
            return false;
        }
    }

    /** Shows the rating card if the gates allow. */
    public static boolean maybeAsk(Activity host, Runnable onPauseToo) {
        // Returns false without showing anything when a gate fails; otherwise the result is
        // whatever GxCard.show reports.
        if (!shouldAsk(host)) return false;
        return showCard(host, onPauseToo);
    }

    public static boolean maybeAskInGame(Activity host, long sessionPlayedMs) {
        try {
            if (!shouldAskInGame(host, sessionPlayedMs)) return false;
            return showCard(host, null);
        } catch (Throwable t) {
            Log.w(TAG, "in-game rating prompt failed", t);
            return false;
        }
    }

    /** The in-game gate: counts the running session's play and ignores launches. */
    private static boolean shouldAskInGame(Context c, long sessionPlayedMs) {
        try {
            boolean force = forcedForTesting(c);
            SharedPreferences p = prefs(c);
            if (!force) {
                if (p.getBoolean(K_DONE, false)) return false;
                if (System.currentTimeMillis() < p.getLong(K_SNOOZE, 0)) return false;
                // persisted play + the session in progress
                long total = p.getLong(K_PLAY_MS, 0)
                        + (sessionPlayedMs > 0 ? sessionPlayedMs : 0);
                if (total < MIN_PLAY_MS) return false;
            }
            return force || storeFor(c) != null;
        } catch (Throwable t) {
            Log.w(TAG, "shouldAskInGame failed", t);
            return false;
        }
    }

    /** The rating card: yes opens the store; the other answers snooze. */
    private static boolean showCard(Activity host, Runnable onPauseToo) {
        // No known store falls back to Bazaar.
        String found = storeFor(host);
        // When the gates run normally, showCard is reached only after storeFor found a store, so
        // this fallback matters only in the forced path or if the installer lookup fails on this
        // second call.
        final String store = found != null ? found : PKG_BAZAAR;
        return GxCard.show(host,
                "از بازی خوشتون اومد؟ ❤️",
                "اگر از بازی راضی بودین، با امتیاز از ما حمایت کنید.",
                "ثبت امتیاز",
                new Runnable() {
                    @Override public void run() {
                        // The done flag is written before the store is opened, so a yes ends the
                        // asking even when no store page can be opened.
                        prefs(host).edit().putBoolean(K_DONE, true).apply();
                        openStore(host, store);
                    }
                },
                "بعداً",
                new Runnable() {
                    // The second and third callbacks both snooze, so every answer other than yes
                    // counts as a decline.
                    @Override public void run() { snooze(host); }
                },
                new Runnable() {
                    @Override public void run() { snooze(host); }
                },
                onPauseToo, true, 0xB0000000);
    }

    private static void snooze(Context c) {
        try {
            SharedPreferences p = prefs(c);
            // Example: the first decline stores 1 and a deadline a week out, the second stores 2
            // and a new deadline, the third reaches MAX_SNOOZES and sets done without a deadline.
            int n = p.getInt(K_SNOOZES, 0) + 1;
            SharedPreferences.Editor e = p.edit().putInt(K_SNOOZES, n);
            if (n >= MAX_SNOOZES) e.putBoolean(K_DONE, true); // three declines end it
            else e.putLong(K_SNOOZE, System.currentTimeMillis() + SNOOZE_MS);
            e.apply();
        } catch (Throwable t) {
            Log.w(TAG, "snooze failed", t);
        }
    }

    @SuppressWarnings("deprecation")
    private static String storeFor(Context c) {
        try {
            // From API 30 the installer comes from getInstallSourceInfo; older releases use the
            // deprecated getInstallerPackageName, hence the suppression.
            String installer = Build.VERSION.SDK_INT >= 30
                    ? c.getPackageManager().getInstallSourceInfo(c.getPackageName())
                        .getInstallingPackageName()
                    : c.getPackageManager().getInstallerPackageName(c.getPackageName());
            if (PKG_BAZAAR.equals(installer) || PKG_MYKET.equals(installer)) return installer;
        } catch (Throwable t) {
            Log.w(TAG, "install source unavailable", t);
        }
        return null; // sideload or unknown installer
    }

    private static void openStore(Context c, String store) {
        if (store == null) return;
        String pkg = c.getPackageName();
        // Myket gets a VIEW on its comment link; any other store gets an EDIT on the Bazaar
        // details link. setPackage pins the intent to that store app, and NEW_TASK lets a
        // non-activity context start it.
        Intent i = PKG_MYKET.equals(store)
                ? new Intent(Intent.ACTION_VIEW, Uri.parse("myket://comment?id=" + pkg))
                : new Intent(Intent.ACTION_EDIT, Uri.parse("bazaar://details?id=" + pkg));
        i.setPackage(store);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(i);
        } catch (Throwable t) {
            // When the store app cannot take the intent, the same app page is opened as a web link
            // in whatever handles it.
            Log.w(TAG, "store intent failed for " + store + ", trying the web page", t);
            try {
                String web = PKG_MYKET.equals(store)
                        ? "https://myket.ir/app/" + pkg
                        : "https://cafebazaar.ir/app/" + pkg;
                Intent w = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
                w.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(w);
            } catch (Throwable t2) {
                Log.w(TAG, "no way to open a rating page", t2);
            }
        }
    }

    /** Test hook that bypasses the gates; off. */
    private static boolean forcedForTesting(Context c) {
        return false;
    }
}
