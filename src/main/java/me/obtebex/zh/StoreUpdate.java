/*
 * Checks for a newer version at most once every three days, and only for installs whose installer
 * package is one of the two recognised stores. storeFor filters the installer; maybeCheck then
 * applies the interval and, for Myket, launches its check-update link. The timestamp is saved only
 * after that launch succeeds, so a failed or skipped attempt is tried again on the next call, and
 * Bazaar installs only log without ever saving a time.
 */
package me.obtebex.zh;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Store update check, at most once every three days, for installs from Bazaar
 * or Myket. Myket is asked through its check-update link; Bazaar offers no
 * check without its library, which is only logged.
 */
public final class StoreUpdate {
    private static final String TAG = "ObteBex/Update";
    private static final String PKG_BAZAAR = "com.farsitel.bazaar";
    private static final String PKG_MYKET = "ir.mservices.market";
    private static final String PREFS = "gx_update";
    private static final String K_LAST = "last_check_ms";
    private static final long MIN_INTERVAL_MS = 3L * 24 * 60 * 60 * 1000;

    private StoreUpdate() { }

    public static void maybeCheck(Context c) {
        if (c == null) return;
        try {
            String installer = storeFor(c);
            if (installer == null) return;

            SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long last = p.getLong(K_LAST, 0);
            // A stored time later than now (clock moved back) is treated as 0 so the check runs
            // instead of stalling. Example: a check two days ago gives 2 days < 3 and returns.
            if (now - (last <= now ? last : 0) < MIN_INTERVAL_MS) return;

            if (PKG_MYKET.equals(installer)) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("myket://check-update?id=" + c.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setPackage(PKG_MYKET);
                // If no activity answers, ActivityNotFoundException skips the save below, so the
                // next launch asks again.
                c.startActivity(i);
                p.edit().putLong(K_LAST, now).apply();
                Log.i(TAG, "asked Myket for a newer version");
            } else {
                Log.i(TAG, "installed from Bazaar; no silent update check "
                        + "available without the library");
            }
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "store not present to answer the update check");
        } catch (Throwable t) {
            Log.w(TAG, "update check failed", t);
        }
    }

    @SuppressWarnings("deprecation")
    private static String storeFor(Context c) {
        String installer;
        try {
            PackageManager pm = c.getPackageManager();
            installer = Build.VERSION.SDK_INT >= 30
                    ? pm.getInstallSourceInfo(c.getPackageName()).getInstallingPackageName()
                    : pm.getInstallerPackageName(c.getPackageName());
        } catch (Throwable t) {
            Log.w(TAG, "install source unavailable", t);
            installer = null;
        }
        // Any other installer, including null for a sideload, yields null.
        return PKG_BAZAAR.equals(installer) || PKG_MYKET.equals(installer) ? installer : null;
    }
}
