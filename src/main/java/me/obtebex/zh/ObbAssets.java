/*
 * Extracts manifest-listed files from the OBB zip archives in the app's OBB directory into a
 * destination directory. present picks the archives, and satisfy looks up each still-missing path
 * in each archive. writeOne streams each entry to a .part file, checks its length against the
 * manifest and renames it into place. Paths written successfully leave the pending map, so a later
 * archive never rewrites them, and failed ones stay pending for the next archive.
 */
package me.obtebex.zh;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads the game's shipped files out of the store OBBs. */
final class ObbAssets {
    private static final String TAG = "ObteBexObb";

    /**
     * Called after each successful extraction with the running count, the number of entries
     * requested and the relative path.
     */
    interface Progress { void onFile(int done, int total, String path); }

    private ObbAssets() {}

    /**
     * Extract every manifest entry present in the installed OBBs, into {@code destDir}.
     * Returns the count extracted (0 when no OBB is installed).
     */
    static int satisfy(Context ctx, List<AssetDownloader.Entry> wanted, File destDir, Progress prog) {
        List<File> obbs = present(ctx);
        if (obbs.isEmpty()) return 0;
        Log.i(TAG, "found " + obbs.size() + " OBB(s); " + wanted.size() + " entries wanted");

        /* Entries still to extract, by path; removed once written. */
        Map<String, Long> remaining = new HashMap<>();
        // Duplicate relPaths collapse to one key, with the last size winning, while total still
        // counts every entry; so with one duplicate, done can reach at most total − 1.
        for (AssetDownloader.Entry e : wanted) remaining.put(e.relPath, e.size);
        int total = wanted.size();
        int done = 0;

        // present returns a sorted list, so main.<code>… is searched before patch.<code>… and any
        // path found in main is not read again from patch.
        for (File obb : obbs) {
            ZipFile zf;
            try {
                // An archive that cannot be opened is skipped, and its entries remain pending for
                // the following archives.
                zf = new ZipFile(obb);
            } catch (Throwable t) {
                Log.w(TAG, "unreadable OBB " + obb.getName(), t);
                continue;
            }
            try {
                // Iterates over a copy because remaining.remove inside the loop would make
                // iterating the live entry set fail.
                for (Map.Entry<String, Long> want : new ArrayList<>(remaining.entrySet())) {
                    ZipEntry ze = zf.getEntry(want.getKey());
                    if (ze == null) continue;
                    /* Skip entries whose known size disagrees with the manifest. */
                    if (ze.getSize() >= 0 && ze.getSize() != want.getValue()) {
                        // A size of -1 means the zip does not record it; such entries pass this
                        // check and are verified after writing instead.
                        Log.w(TAG, "size mismatch for " + want.getKey()
                                + " (obb " + ze.getSize() + " vs manifest " + want.getValue() + ")");
                        continue;
                    }
                    if (writeOne(zf, ze, new File(destDir, want.getKey()), want.getValue())) {
                        remaining.remove(want.getKey());
                        done++;
                        if (prog != null) prog.onFile(done, total, want.getKey());
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "unreadable OBB " + obb.getName(), t);
            } finally {
                try { zf.close(); } catch (Throwable ignored) {}
            }
        }
        Log.i(TAG, "extracted " + done + " of " + total + " from store OBBs");
        return done;
    }

    private static List<File> present(Context ctx) {
        List<File> out = new ArrayList<>();
        try {
            File dir = ctx.getObbDir();
            if (dir == null || !dir.isDirectory()) return out;
            /* Prefer the main/patch OBBs named for the current versionCode; otherwise fall
               back to any non-empty .obb file in the directory. */
            int code = versionCode(ctx);
            for (String base : new String[] { "main", "patch" }) {
                // For versionCode 42 this looks for main.42.<package>.obb and
                // patch.42.<package>.obb; empty files are ignored.
                File exact = new File(dir, base + "." + code + "." + ctx.getPackageName() + ".obb");
                if (exact.isFile() && exact.length() > 0) out.add(exact);
            }
            // The fallback runs only when neither exact name matched, and it accepts every
            // non-empty .obb file regardless of its version.
            if (out.isEmpty()) {
                File[] any = dir.listFiles();
                if (any != null) for (File f : any) {
                    if (f.isFile() && f.getName().endsWith(".obb") && f.length() > 0) out.add(f);
                }
                if (!out.isEmpty())
                    Log.w(TAG, "no OBB for versionCode " + code + "; falling back to "
                            + out.size() + " other OBB(s) in the same directory");
            }
        } catch (Throwable t) {
            Log.w(TAG, "could not list the OBB directory", t);
        }
        // File ordering is by path, which gives a deterministic search order in both the exact and
        // the fallback case.
        Collections.sort(out);
        return out;
    }

    private static int versionCode(Context ctx) {
        try {
            // The long versionCode is cast to int; any failure yields 0, which normally matches no
            // file name, so the fallback scan is used.
            return (int) ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
        } catch (Throwable t) {
            return 0;
        }
    }

    private static boolean writeOne(ZipFile zf, ZipEntry ze, File out, long expectLen) {
        // Written beside the target so the final rename stays within one directory.
        File part = new File(out.getParentFile(), out.getName() + ".part");
        try {
            File parent = out.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                Log.w(TAG, "could not create " + parent);
                return false;
            }
            // A 64 KiB buffer (1 << 16 = 65536 bytes).
            byte[] buf = new byte[1 << 16];
            long written = 0;
            try (InputStream in = zf.getInputStream(ze); OutputStream os = new FileOutputStream(part)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    written += n;
                }
            }
            // Catches both truncated streams and entries whose size the zip did not record.
            if (written != expectLen) {
                Log.w(TAG, "short read for " + ze.getName() + ": " + written + " of " + expectLen);
                part.delete();
                return false;
            }
            // Clears any earlier copy at the target before the .part file is renamed over it.
            out.delete();
            if (!part.renameTo(out)) {
                Log.w(TAG, "could not move " + part + " into place");
                part.delete();
                return false;
            }
            return true;
        } catch (Throwable t) {
            // On any error the partial file is removed, so only complete, length-checked files
            // ever appear at the target path.
            Log.w(TAG, "failed extracting " + ze.getName(), t);
            try { part.delete(); } catch (Throwable ignored) {}
            return false;
        }
    }
}
