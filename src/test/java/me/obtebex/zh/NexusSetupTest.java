/*
 * Robolectric tests for the launch widget, the game-folder setup screen, the import behind it and
 * the startup gate. Each test copies the bundled test folder into a TemporaryFolder and serves it
 * as a document tree through FolderDocuments. pick feeds that tree to the screen's folder picker,
 * and introThenGame then drives the intro video to completion and checks the GameActivity
 * hand-off. Imported data lands under GameData in the external files dir, where later steps and
 * the second-start test read it back. until alternates looper time and real sleeps because the
 * import runs off the main thread.
 */
package me.obtebex.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import me.obtebex.zh.host.FolderDocuments;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVideoView;

/** The widget and the setup screen: folder import, intro, hand-off to GameActivity. */
@RunWith(RobolectricTestRunner.class)
public class NexusSetupTest {
    /**
     * Gives each test a fresh directory for the copied folder and for files moved aside.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private File root;

    @Before
    public void setUp() {
        // The game data lives where GameActivity and the data gate read it.
        root = new File(context.getExternalFilesDir(null), "GameData");
        NexusLocale.initialize(context);   // the texts of this test's device language
    }

    /** A copy of the test game folder (src/test/resources/gamefolder) as "Game". */
    private File folder() throws Exception {
        // Turning the resource URL into a File works only when test resources sit on disk as a
        // plain directory, not inside a jar.
        Path from = new File(getClass().getResource("/gamefolder").toURI()).toPath(), to = temp.newFolder("Game").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // The cast lets a for-each loop run over the stream, and try-with-resources closes the
            // walk.
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p)) {
                    // Mirrors each file's relative path. Directories are made only for files, so
                    // empty source folders are not copied.
                    Path out = to.resolve(from.relativize(p).toString());
                    Files.createDirectories(out.getParent());
                    // COPY_ATTRIBUTES carries over each file's last-modified time.
                    Files.copy(p, out, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        return to.toFile();
    }

    /**
     * Up to 400 rounds, each advancing the main looper 50 ms and sleeping 25 ms of real time. That
     * is about 20 s of looper time and at least 10 s of wall time before the "timed out" failure.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        // When text is given, the match is cast to TextView, so type must then be a TextView kind.
        // A null text matches any view of the type, and otherwise the text only has to contain the
        // string.
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T hit = find(((ViewGroup) v).getChildAt(i), type, text);
            // Returns the first hit in depth-first order.
            if (hit != null) return hit;
        }
        return null;
    }

    private static boolean shown(Activity a, String text) {
        TextView view = find(a.getWindow().getDecorView(), TextView.class, text);
        // isShown also needs every ancestor to be visible, so a view that exists but is hidden
        // counts as not shown.
        return view != null && view.isShown();
    }

    private static VideoView video(Activity a) {
        return find(a.getWindow().getDecorView(), VideoView.class, null);
    }

    /** The user taps "Choose game folder" and the picker returns {@code folder}'s tree. */
    private static Uri pick(NexusSetupActivity a, File folder) throws Exception {
        until(() -> shown(a, "Select the folder"));
        find(a.getWindow().getDecorView(), TextView.class, "Choose game folder").performClick();
        // Popping the for-result request checks that the tap asked for a document tree.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
        Uri tree = FolderDocuments.serve(folder);
        // The picker intent would otherwise still be queued as a started activity and be taken for
        // the game launch by introThenGame.
        shadowOf(a).clearNextStartedActivities();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(tree));
        return tree;
    }

    /** The intro plays; when it completes, GameActivity starts once and the setup screen ends. */
    private static Intent introThenGame(NexusSetupActivity a, File movie) throws Exception {
        // The video view appears only once the import has finished, so this wait also covers the
        // import.
        until(() -> video(a) != null);
        assertEquals(movie.getPath(), shadowOf(video(a)).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video(a)).getCurrentVideoState());
        // Fires completion by hand, since Robolectric does not play the movie.
        shadowOf(video(a)).getOnCompletionListener().onCompletion(null);
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // A second queued start would mean the game was launched twice.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
        return game;
    }

    private static String text(File f) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so any file reads without decoding errors
        // and endsWith compares its raw trailing bytes.
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    @Test
    public void widgetShowsEmblemAndItsTapOpensSetup() throws Exception {
        try (RandomAccessFile icon = new RandomAccessFile(new File(folder(), "Base/icons/generalszhhd.ico"), "r")) {
            // A fixed byte range is cut from the icon in the copied folder and written as the
            // emblem file before the widget is created.
            byte[] png = new byte[65256];
            icon.seek(71310);
            icon.readFully(png);
            Files.write(new File(context.getFilesDir(), "widget-emblem.png").toPath(), png);
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(NexusTransparentLaunchWidget.class, R.layout.nexus_transparent_launch_widget);
        ImageView launch = shadowOf(manager).getViewFor(id).findViewById(R.id.nexus_widget_launch);
        // The widget shows that emblem as a bitmap 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) launch.getDrawable()).getBitmap().getWidth());
        launch.performClick();
        // The widget's click starts the activity from the application, so its shadow is the one
        // that records it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NexusSetupActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void importsChosenFolderPlaysIntroOnceThenStartsGame_secondStartUsesStamps() throws Exception {
        NexusSetupActivity a = Robolectric.buildActivity(NexusSetupActivity.class).setup().get();
        pick(a, folder());
        Intent game = introThenGame(a, new File(root, "Data/Movies/ea_games_intro.mp4"));
        // bar is private, so reflection reads the import's progress bar.
        Field bar = NexusSetupActivity.class.getDeclaredField("bar");
        bar.setAccessible(true);
        ProgressBar progress = (ProgressBar) bar.get(a);   // one step for each of the three files
        assertEquals(3, progress.getMax());
        assertEquals(3, progress.getProgress());
        JSONArray catalog = new JSONArray(new String(context.getAssets().open("import/catalog.json").readAllBytes(), "UTF-8"));
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.getJSONObject(i);
            // Every catalog entry's imported file must hash to its finalHash, and the path doubles
            // as the failure message.
            assertEquals(item.getString("path"), item.getString("finalHash"), ImportBytes.hash(new File(root, item.getString("path"))));
        }
        assertEquals(64, BitmapFactory.decodeFile(new File(context.getFilesDir(), "widget-emblem.png").getPath()).getWidth());
        // Both string tables are checked by their trailing bytes only.
        assertTrue(text(new File(root, "data/ui_ar/generals.csf")).endsWith("ar"));
        assertTrue(text(new File(root, "data/ui_current/generals.csf")).endsWith("en"));
        assertTrue(new File(root, "SagePatch.ini").isFile() && new File(root, "fonts/ui.ttf").length() > 0);
        // The stored tree and its grant are dropped after a successful import.
        assertTrue(context.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertFalse(context.getSharedPreferences("folder_setup", 0).contains("tree"));
        // The game runs on the imported data and stages its font beside it; the user leaves it.
        ShadowChoreographer.setPaused(true);   // frames at the display's pace, as the game needs
        // Runs the game's whole lifecycle up to destroy, so whatever it stages before leaving has
        // happened by the next check.
        Robolectric.buildActivity(GameActivity.class, game).setup().pause().stop().destroy();
        assertTrue(new File(root, "fonts/tahoma.ttf").length() > 0);

        // Second start from the widget goes straight on, with no folder asked for: a file changed
        // in place (same size and time) passes on its stamp, unhashed.
        File big = new File(root, "Data/EnglishZH.big");
        long time = big.lastModified();
        // Overwrites the first byte, so the length stays the same. Putting back the old time then
        // leaves size and time both as they were.
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.write(0x55); }
        assertTrue(big.setLastModified(time));
        NexusSetupActivity again = Robolectric.buildActivity(NexusSetupActivity.class).setup().get();
        introThenGame(again, new File(root, "Data/Movies/ea_games_intro.mp4"));
    }

    @Test
    public void folderLackingRequiredFileShowsMessageWithRetry() throws Exception {
        // temp.newFile creates an empty file, which is why the move below needs REPLACE_EXISTING.
        File game = folder(), big = new File(game, "Addon/Data/EnglishZH.big"), kept = temp.newFile();
        Files.move(big.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        NexusSetupActivity a = Robolectric.buildActivity(NexusSetupActivity.class).setup().get();
        Uri tree = pick(a, game);
        // The message names the missing file on a second line.
        until(() -> shown(a, "Missing files\nEnglishZH.big"));
        assertTrue(shown(a, "Retry") && shown(a, "Choose game folder"));
        // The grant and the tree are kept, so Retry reads the same folder again.
        assertEquals(tree, context.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // Putting the file back before Retry lets the same tree pass.
        Files.move(kept.toPath(), big.toPath());
        find(a.getWindow().getDecorView(), TextView.class, "Retry").performClick();
        introThenGame(a, new File(root, "Data/Movies/ea_games_intro.mp4"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void setupScreenSpeaksTheDeviceLanguage() throws Exception {
        // The fr qualifier switches the device locale, and NexusLocale picks its texts from it in
        // setUp.
        NexusSetupActivity a = Robolectric.buildActivity(NexusSetupActivity.class).setup().get();
        until(() -> shown(a, "Sélectionnez le dossier contenant le jeu de base et son extension."));
        assertTrue(shown(a, "Choisir le dossier du jeu"));
        assertNotNull(find(a.getWindow().getDecorView(), TextView.class, "Réessayer"));   // Retry, hidden till a failure
    }

    @Test
    public void catalogCheckAndStamps() throws Exception {
        // Progress callbacks are ignored here.
        GameFolderImport importer = new GameFolderImport(context, (name, n, total) -> { });
        // Without a tree and before any import there is nothing to check, so this fails.
        assertFalse(importer.prepare(null, false));
        // A fresh import from the served tree succeeds and records stamps for later calls.
        assertTrue(importer.prepare(FolderDocuments.serve(folder()), false));
        File big = new File(root, "Data/EnglishZH.big");
        long time = big.lastModified();
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.write(0x55); }
        assertTrue(big.setLastModified(time));
        assertTrue(importer.prepare(null, false));   // the stamp still matches: not rehashed
        assertFalse(importer.prepare(null, true));   // a forced check rehashes and finds the change
        assertTrue(big.setLastModified(time + 2000));
        assertFalse(importer.prepare(null, false));  // a new time voids the stamp
        // Truncating also moves the file's time, but the size mismatch alone is what this case
        // targets.
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(10); }
        assertFalse(importer.prepare(null, false));  // wrong size
    }

    @Test
    public void searchFindsByNameInAnyCaseAndTriesEachCopy() throws Exception {
        File game = folder();
        // A same-named file of another edition sorts first; the import goes on to the right copy.
        Files.write(new File(game, "Addon/englishzh.big").toPath(), new byte[]{1, 2, 3});
        GameFolderImport importer = new GameFolderImport(context, (name, n, total) -> { });
        assertTrue(importer.prepare(FolderDocuments.serve(game), false));
        // The imported icon lands under this casing, though the source spells it
        // Base/icons/generalszhhd.ico.
        assertTrue(new File(root, "Icons/GeneralsZHHD.ico").isFile());

        File other = temp.newFolder("Other");
        Files.write(new File(other, "ENGLISHZH.BIG").toPath(), new byte[]{1, 2, 3});
        // Deleting the imported copy forces the next prepare to search the new tree for it.
        new File(root, "Data/EnglishZH.big").delete();
        // When the only candidate found has the wrong content, prepare throws rather than
        // returning false.
        IOException differs = assertThrows(IOException.class, () -> importer.prepare(FolderDocuments.serve(other), false));
        assertEquals("File differs from the supported edition\nEnglishZH.big", differs.getMessage());
    }

    @Test
    public void deltaPatchCopiesAndInsertsAndRejectsBadRecords() throws Exception {
        File old = temp.newFile();
        // The old file is 15 ASCII bytes.
        Files.write(old.toPath(), "..hello world..".getBytes("US-ASCII"));
        byte[] good = {0, 0, 0, 2, 0, 0, 0, 6, -1, -1, -1, -1, 0, 0, 0, 3, 'y', 'o', 'u', 0, 0, 0, 13, 0, 0, 0, 2};
        assertEquals("hello you..", patch(old, good, 100));
        // A limit of 8, below the 11-byte result, makes the same delta fail with "Invalid update".
        assertEquals("Invalid update", assertThrows(IOException.class, () -> patch(old, good, 8)).getMessage());
        byte[] beyondOld = {0, 0, 0, 10, 0, 0, 0, 9};
        assertEquals("Invalid update", assertThrows(IOException.class, () -> patch(old, beyondOld, 100)).getMessage());
        byte[] truncated = {0, 0, 0, 2, 0, 0};
        // A delta that is cut short ends in EOFException rather than "Invalid update".
        assertThrows(EOFException.class, () -> patch(old, truncated, 100));
    }

    private static String patch(File old, byte[] delta, long maximum) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (RandomAccessFile in = new RandomAccessFile(old, "r")) {
            // The whole old file (offset 0 up to its length) is the source. Output is collected in
            // memory and read back as ASCII.
            ImportBytes.patch(in, 0, in.length(), new ByteArrayInputStream(delta), out, maximum);
        }
        return out.toString("US-ASCII");
    }

    @Test
    public void startupGate() throws Exception {
        // The gate is a private static field of GameActivity, read by reflection.
        Field field = GameActivity.class.getDeclaredField("sStartupGate");
        field.setAccessible(true);
        NexusStartupGate gate = (NexusStartupGate) field.get(null);
        GameActivity.startupPreparationRepaired();   // nobody waits: no effect, no block
        // beginRepair returns true and leaves the gate in need of repair.
        assertTrue(gate.beginRepair() && gate.needsRepair());
        gate.resumed(true);
        // A one-element array lets the waiter thread hand its result back from the lambda.
        boolean[] usable = new boolean[1];
        Thread waiter = new Thread(() -> usable[0] = gate.awaitRepair());
        waiter.start();
        GameActivity.startupPreparationRepaired();
        // The join is bounded. If the waiter is still blocked, usable[0] stays false and the
        // assertion fails instead of hanging.
        waiter.join(5000);
        assertTrue(usable[0] && !gate.needsRepair());

        NexusStartupGate closed = new NexusStartupGate();
        closed.beginRepair();
        closed.close();
        // After close, awaitRepair returns false without blocking, a new repair cannot begin, and
        // nothing is pending.
        assertFalse(closed.awaitRepair() || closed.beginRepair() || closed.needsRepair());

        // With the game's native session running, the setup screen goes straight back to it.
        Field session = GameActivity.class.getDeclaredField("sNativeSession");
        session.setAccessible(true);
        // The static flag outlives this test, so the finally block restores it.
        session.set(null, true);
        try {
            NexusSetupActivity a = Robolectric.buildActivity(NexusSetupActivity.class).setup().get();
            assertEquals(GameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            // No Retry view exists at all, so no setup layout was built.
            assertNull(find(a.getWindow().getDecorView(), TextView.class, "Retry"));
        } finally {
            session.set(null, false);
        }
    }
}
