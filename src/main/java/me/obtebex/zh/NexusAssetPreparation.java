/*
 * Prepares files the game needs under a data root: it copies portrait byte ranges listed in an
 * asset catalog into a folder beside the root, installs five TrueType fonts from the system font
 * folder or a bundled asset, and rebuilds an Arabic string file by patching part of the English
 * archive with a bundled delta. metadata parses the JSON catalogs that drive the portrait and
 * language steps. Each step skips outputs that already look complete, and prepare runs all of them
 * in a fixed order under the class lock.
 */
package me.obtebex.zh;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NexusAssetPreparation {
    /**
     * Loads an asset below import/ wholly into memory and parses it as a UTF-8 JSON object; a
     * parse failure is rethrown as IOException so callers handle one exception type.
     */
    static JSONObject metadata(Context context, String name) throws IOException {
        try (InputStream input = context.getAssets().open("import/" + name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; )
                output.write(buffer, 0, count);
            return new JSONObject(output.toString("UTF-8"));
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
    }

    static void language(Context context, File root, String language, File output)
            throws IOException {
        try {
            JSONObject metadata = metadata(context, "lang.json");
            String hash = metadata.getJSONObject("languages").getString(language);
            // An existing output whose hash already matches the catalog entry is kept, so a
            // repeated run costs one hash and no patching.
            if (output.isFile() && ImportBytes.hash(output).equals(hash))
                return;
            File parent = output.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs())
                throw new IOException("Cannot create language folder");
            // The patch is written beside the target and renamed only after its hash checks out,
            // so a partial or mismatching result never replaces the target file.
            File temporary = new File(parent, output.getName() + ".tmp");
            try (RandomAccessFile source = new RandomAccessFile(
                    new File(root, "Data/EnglishZH.big"), "r");
                 InputStream diff = context.getAssets().open("import/lang/" + language + ".delta");
                 FileOutputStream stream = new FileOutputStream(temporary)) {
                // Offset and size come from the top level of lang.json, not from the per-language
                // entry, so every language patches the same region of EnglishZH.big.
                ImportBytes.patch(source, metadata.getLong("offset"), metadata.getLong("size"),
                        diff, stream, 8L * 1024L * 1024L);
            }
            if (!ImportBytes.hash(temporary).equals(hash) || !temporary.renameTo(output))
                throw new IOException("Cannot verify language " + language);
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
    }

    static File portraits(File root) {
        return new File(root.getParentFile(), "retail-portraits-v1");
    }

    private static void portraits(Context context, File root) throws IOException {
        // Each catalog key is an output path relative to the portrait folder; its array holds the
        // source file relative to root, the byte offset and the byte count.
        JSONObject catalog = metadata(context, "portraits.json");
        try {
            for (Iterator<String> keys = catalog.keys(); keys.hasNext(); ) {
                String name = keys.next();
                JSONArray entry = catalog.getJSONArray(name);
                File output = new File(portraits(root), name);
                int expected = entry.getInt(2);
                // Completeness is judged by length alone, so a file of the right size but wrong
                // contents is left as it is.
                if (output.isFile() && output.length() == expected)
                    continue;
                File parent = output.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("Cannot prepare portraits");
                byte[] data = new byte[expected];
                try (RandomAccessFile source = new RandomAccessFile(
                        new File(root, entry.getString(0)), "r")) {
                    source.seek(entry.getLong(1));
                    // readFully throws EOFException when the source ends before the expected
                    // count, which stops the whole preparation.
                    source.readFully(data);
                }
                NexusFiles.atomicWrite(output, data);
            }
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
    }

    /**
     * Synchronized on the class so two callers cannot write the same temporary files at once;
     * portraits, fonts, the Arabic language file and the locale run in that order, and the first
     * failure stops the rest.
     */
    static synchronized void prepare(Context context, File root) throws IOException {
        portraits(context, root);
        File folder = new File(root, "fonts");
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Cannot create fonts folder");
        // Each pair gives the name written under fonts/ and the system font copied into it.
        String[][] fonts = {
                {"arial.ttf", "Roboto-Regular.ttf"},
                {"arialbold.ttf", "Roboto-Bold.ttf"},
                {"couriernew.ttf", "DroidSansMono.ttf"},
                {"timesnewroman.ttf", "NotoSerif-Regular.ttf"},
                {"arabic.ttf", ""}
        };
        for (String[] font : fonts) {
            File output = new File(folder, font[0]);
            if (output.isFile() && output.length() > 0)
                continue;
            File system = new File("/system/fonts", font[1]);
            File temporary = new File(folder, font[0] + ".tmp");
            // When the named system font is not a regular file, the bundled fonts/arabic.ttf asset
            // is streamed into the temporary file instead.
            if (system.isFile()) {
                NexusFiles.copy(system, temporary);
            } else {
                try (InputStream input = context.getAssets().open("fonts/arabic.ttf");
                     OutputStream out = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[65536];
                    for (int count; (count = input.read(buffer)) != -1; )
                        out.write(buffer, 0, count);
                }
            }
            if (!temporary.renameTo(output))
                throw new IOException("Cannot install " + font[0]);
        }
        language(context, root, "ar", new File(root, "data/ui_ar/generals.csf"));
        NexusLocale.install(context, root);
    }
}
