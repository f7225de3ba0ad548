// Stands in for the system's document provider behind the folder picker (ACTION_OPEN_DOCUMENT_TREE):
// serves a local folder as a document tree with the DocumentsContract Uris (tree, children,
// document). A document id is the path below the served folder's parent ("Game",
// "Game/Data/EnglishZH.big"). A plain ContentProvider, since Robolectric's resolver calls the query
// form that DocumentsProvider refuses; a listed file's Uri opens the file itself (Robolectric's
// resolver reads registered streams: a ParcelFileDescriptor cannot be closed on Java 17 here).
package me.obtebex.zh.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.robolectric.Robolectric;

public final class FolderDocuments extends ContentProvider {
    public static final String AUTHORITY = "me.obtebex.zh.host.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};
    private static File base;

    /** Registers the provider over {@code folder} and gives the tree Uri the picker returns. */
    public static Uri serve(File folder) {
        base = folder.getAbsoluteFile().getParentFile();
        Robolectric.setupContentProvider(FolderDocuments.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getName());
    }

    /** The file behind a document Uri; the document must lie in the Uri's tree. */
    private static File file(Uri uri) throws FileNotFoundException {
        String tree = DocumentsContract.getTreeDocumentId(uri), id = DocumentsContract.getDocumentId(uri);
        File file = new File(base, id);
        if (id.contains("..") || !(id.equals(tree) || id.startsWith(tree + "/")) || !file.exists())
            throw new FileNotFoundException(id);
        return file;
    }

    private void row(Uri uri, MatrixCursor cursor, String id, File file) {
        if (file.isFile()) shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(
                DocumentsContract.buildDocumentUriUsingTree(uri, id), () -> {
                    try { return new FileInputStream(file); } catch (FileNotFoundException e) { throw new IllegalStateException(e); }
                });
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length());
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        try {
            File file = file(uri);
            String id = DocumentsContract.getDocumentId(uri);
            if (!"children".equals(uri.getLastPathSegment())) row(uri, cursor, id, file);
            else {
                File[] children = file.listFiles();
                if (children == null) return null;
                Arrays.sort(children);
                for (File child : children) row(uri, cursor, id + "/" + child.getName(), child);
            }
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
