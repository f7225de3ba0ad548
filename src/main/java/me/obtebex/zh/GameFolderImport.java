/*
 * Installs the game's data files into the app's GameData folder from a document tree the user
 * picks, checking each one against the catalog.json asset. The constructor loads that catalog and
 * a preferences store of verification stamps. prepare is the entry point: it sorts catalog entries
 * into installed, already staged or missing, and locates missing names with search. It copies and
 * verifies each missing file through stage, patching from a bundled delta when the source matches
 * "hash" rather than "finalHash". Verified files go to a sibling staging folder first and are only
 * then renamed into GameData.
 */
package me.obtebex.zh;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameFolderImport {
    /**
     * Called once for every missing catalog entry, found or not, with a 1-based number and the
     * count of missing entries.
     */
    interface Progress { void show(String name, int number, int total); }

    private final Context context;
    private final Progress progress;
    private final File root, stage;
    private final JSONArray catalog;
    /**
     * Holds, keyed by catalog path, the last stamp that passed a full hash check, so later runs
     * can skip rehashing unchanged files.
     */
    private final SharedPreferences stamps;
    /**
     * Shared by json, stage and the SagePatch copy in prepare, so calls on one instance must not
     * overlap.
     */
    private final byte[] buffer = new byte[131072];

    GameFolderImport(Context context, Progress progress) throws Exception {
        this.context = context; this.progress = progress;
        File external = context.getExternalFilesDir(null);
        File chosen = external == null ? null : new File(external, "GameData");
        // Uses the external GameData folder, where GameActivity and DataGateActivity read the game.
        // Only without an external files folder does the game live under internal storage.
        root = chosen == null ? new File(context.getFilesDir(), "GameData") : chosen;
        // The staging folder is a sibling of GameData, so the final renameTo moves files between
        // neighbouring folders rather than across storage roots.
        stage = new File(root.getParentFile(), ".folder-import-v1");
        catalog = new JSONArray(json("catalog.json"));
        stamps = context.getSharedPreferences("verified_import_v1", Context.MODE_PRIVATE);
    }

    File introFile() { return RetailIntro.prepare(new File(root, "Data/Movies")); }

    private String json(String name) throws IOException {
        try (InputStream in = context.getAssets().open("import/" + name);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Moving or touching a file changes its path or modification time, so the stamp no longer
     * matches and valid falls back to hashing.
     */
    private String stamp(File file, JSONObject item) throws Exception {
        return item.getString("finalHash") + ":" + file.getAbsolutePath() + ":" + file.lastModified();
    }

    /**
     * The size check rejects most wrong files without reading them. With requireHash false, a
     * stored stamp equal to the current one counts as proof. Otherwise the file's SHA-256 must
     * equal finalHash, and the stamp is then refreshed. For a staged copy, the stamp records the
     * staging path, so prepare rewrites it after installing.
     */
    private boolean valid(File file, JSONObject item, boolean requireHash) throws Exception {
        if (!file.isFile() || file.length() != item.getLong("finalSize")) return false;
        String path = item.getString("path"), value = stamp(file, item);
        if (!requireHash && value.equals(stamps.getString(path, ""))) return true;
        if (!ImportBytes.hash(file).equals(item.getString("finalHash"))) return false;
        stamps.edit().putString(path, value).apply();
        return true;
    }

    /**
     * Breadth-first walk by document id that gathers tree URIs for files whose lower-cased display
     * name is in names. Every copy of a name is kept in discovery order so prepare can try each in
     * turn. Names must already be lower-case, and the caller's set is modified. A null cursor or
     * SecurityException fails the call only for the root folder; unreadable subfolders are
     * skipped.
     */
    private Map<String, List<Uri>> search(Uri tree, Set<String> names) throws IOException {
        Map<String, List<Uri>> results = new HashMap<>();
        ArrayDeque<String> pending = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        pending.add(DocumentsContract.getTreeDocumentId(tree));
        // The intro movie may also be found under its alternate file name.
        if (names.contains("ea_logo.bik")) names.add("ea_logo640.bik");
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE};
        while (!pending.isEmpty()) {
            // The visited set keeps a provider that reports the same folder twice from being
            // walked again.
            String parent = pending.remove(); if (!visited.add(parent)) continue;
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
            try (Cursor cursor = context.getContentResolver().query(children, columns, null, null, null)) {
                if (cursor == null) { if (visited.size() == 1) throw new IOException("Folder unavailable"); continue; }
                for (; cursor.moveToNext(); ) {
                    String id = cursor.getString(0), name = cursor.getString(1); if (id == null || name == null) continue;
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) pending.add(id);
                    else if (names.contains(name.toLowerCase(Locale.ROOT))) {
                        results.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                                .add(DocumentsContract.buildDocumentUriUsingTree(tree, id));
                    }
                }
            } catch (SecurityException e) { if (visited.size() == 1) throw e; }
        }
        // Copies found under the alternate name are also candidates for ea_logo.bik.
        if (results.containsKey("ea_logo640.bik")) results.computeIfAbsent("ea_logo.bik", k -> new ArrayList<>())
                .addAll(results.get("ea_logo640.bik"));
        return results;
    }

    private static void directory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create " + directory.getName());
    }

    /**
     * Returns false when the provider gives no stream, the source is too long, or its hash matches
     * neither catalog hash; prepare then tries the next copy. A failed patch check throws instead,
     * since the delta itself is at fault. The finally removes both partial files on every path;
     * after a successful rename the used one is already gone.
     */
    private boolean stage(Uri source, File output, JSONObject item) throws Exception {
        File temporary = new File(stage, "input.partial");
        File candidate = new File(stage, "output.partial");
        long max = Math.max(item.getLong("size"), item.getLong("finalSize"));
        // Leaves an 8 MiB margin above the larger of the source and final sizes.
        if (stage.getUsableSpace() < max + 8388608L) throw new IOException(NexusLocale.text("Free more storage and retry.", "حرّر مساحة على الهاتف ثم أعد المحاولة."));
        try {
            MessageDigest digest = ImportBytes.digest(); long limit = max;
            try (InputStream in = context.getContentResolver().openInputStream(source); OutputStream out = new FileOutputStream(temporary)) {
                if (in == null) return false;
                // The read is capped at the larger size. For example, with size 100 and finalSize
                // 120, limit starts at 120, and a 121-byte source drives it below zero and returns
                // false.
                for (int n; (n = in.read(buffer)) != -1; ) { limit -= n; if (limit < 0) return false; out.write(buffer, 0, n); digest.update(buffer, 0, n); }
            }
            String hash = ImportBytes.hex(digest.digest());
            File use;
            if (hash.equals(item.getString("finalHash"))) use = temporary;
            else if (hash.equals(item.getString("hash"))) {
                // The delta asset is looked up by the output file name with ".delta" appended.
                try (RandomAccessFile old = new RandomAccessFile(temporary, "r"); InputStream patch = context.getAssets().open("import/" + output.getName() + ".delta"); FileOutputStream out = new FileOutputStream(candidate)) {
                    ImportBytes.patch(old, 0, old.length(), patch, out, item.getLong("finalSize"));
                }
                if (!ImportBytes.hash(candidate).equals(item.getString("finalHash"))) throw new IOException("Update verification failed: " + output.getName());
                use = candidate;
            } else return false;
            if (!use.renameTo(output)) throw new IOException("Cannot stage " + output.getName());
            return true;
        } finally { temporary.delete(); candidate.delete(); }
    }

    /**
     * Returns false only when a required file is missing and no tree was given, so the caller must
     * ask for a folder. Any other failure throws. firstRun forces installed files to be hashed
     * instead of trusting stamps. Copies already staged are installed even without a tree.
     */
    boolean prepare(Uri sourceTree, boolean firstRun) throws Exception {
        directory(stage);
        List<JSONObject> missing = new ArrayList<>(), ready = new ArrayList<>();
        Set<String> missingNames = new HashSet<>();
        boolean requiredMissing = false;
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.getJSONObject(i); File file = new File(root, item.getString("path"));
            if (valid(file, item, firstRun)) continue;
            // A verified copy left in staging by an interrupted earlier run is reused without
            // copying it again.
            if (valid(new File(stage, file.getName()), item, false)) ready.add(item); else {
                missing.add(item); missingNames.add(file.getName().toLowerCase(Locale.ROOT)); requiredMissing |= !item.getBoolean("optional");
            }
        }
        if (requiredMissing && sourceTree == null) return false;
        if (sourceTree != null && !missing.isEmpty()) {
            Map<String, List<Uri>> located = search(sourceTree, missingNames);
            List<String> essential = new ArrayList<>();
            for (JSONObject item : missing) {
                String name = new File(item.getString("path")).getName();
                if (!item.getBoolean("optional") && !located.containsKey(name.toLowerCase(Locale.ROOT))) essential.add(name);
            }
            // Optional files that were not found are left out quietly; only required ones abort
            // here, listing every missing required name.
            if (!essential.isEmpty()) throw new IOException(NexusLocale.text("Choose the parent folder containing both Generals and Zero Hour. Missing files", "اختر المجلد الذي يحتوي على جنرال وزيرو آور معًا. الملفات الناقصة") + "\n" + TextUtils.join(", ", essential));
            long required = 0, maximumTemporary = 0;
            for (JSONObject item : missing) {
                if (!located.containsKey(new File(item.getString("path")).getName().toLowerCase(Locale.ROOT))) continue;
                required += item.getLong("finalSize");
                // Only entries needing a patch hold an input and an output together, and stage
                // does one at a time, so the largest such source size is enough extra room.
                if (!item.getString("hash").equals(item.getString("finalHash"))) maximumTemporary = Math.max(maximumTemporary, item.getLong("size"));
            }
            // The 16 MiB margin appears as the added 17 MB. For example, 100 MiB required plus 20
            // MiB temporary reports 137 MB.
            if (stage.getUsableSpace() < required + maximumTemporary + 16777216L) throw new IOException(NexusLocale.text("Free more storage and retry.", "حرّر مساحة على الهاتف ثم أعد المحاولة.") + " (" + ((required + maximumTemporary) / 1048576 + 17) + " MB)");
            int done = 0;
            for (JSONObject item : missing) {
                String name = new File(item.getString("path")).getName();
                progress.show(name, ++done, missing.size());
                boolean staged = false;
                // The first copy that stages successfully wins; the remaining copies are ignored.
                for (Uri source : located.getOrDefault(name.toLowerCase(Locale.ROOT), Collections.emptyList())) {
                    if (stage(source, new File(stage, name), item)) { staged = true; break; }
                }
                if (staged) ready.add(item);
                else if (!item.getBoolean("optional")) throw new IOException(NexusLocale.text("File differs from the supported edition", "الملف يختلف عن النسخة المدعومة") + "\n" + name);
            }
        }
        // The stamp is written at the installed path, so the next run without firstRun skips
        // hashing these files.
        for (JSONObject item : ready) {
            File destination = new File(root, item.getString("path")); directory(destination.getParentFile());
            if (!new File(stage, destination.getName()).renameTo(destination)) throw new IOException("Cannot install " + destination.getName());
            stamps.edit().putString(item.getString("path"), stamp(destination, item)).apply();
        }
        // Extract the widget emblem from the installed icon file once.
        File packagedIcon = new File(root, "Icons/GeneralsZHHD.ico");
        File widgetEmblem = new File(context.getFilesDir(), "widget-emblem.png");
        // Copies a fixed-size block from a fixed offset of the installed icon. An existing emblem
        // is never rewritten, and any placed widgets are redrawn to pick it up.
        if (packagedIcon.isFile() && !widgetEmblem.isFile()) {
            byte[] emblem = new byte[65256];
            try (RandomAccessFile source = new RandomAccessFile(packagedIcon, "r")) {
                source.seek(71310);
                source.readFully(emblem);
            }
            NexusFiles.atomicWrite(widgetEmblem, emblem);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] widgets = manager.getAppWidgetIds(new ComponentName(context, NexusTransparentLaunchWidget.class));
            if (widgets.length > 0) new NexusTransparentLaunchWidget().onUpdate(context, manager, widgets);
        }
        // Keep an existing SagePatch.ini; otherwise supply the bundled default.
        File sagePatch = new File(root, "SagePatch.ini");
        if (!sagePatch.exists()) {
            try (InputStream in = context.getAssets().open("import/SagePatch.ini");
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                NexusFiles.atomicWrite(sagePatch, out.toByteArray());
            }
        }
        // Runs only after every staged file has been installed.
        NexusAssetPreparation.prepare(context, root);
        return true;
    }
}
