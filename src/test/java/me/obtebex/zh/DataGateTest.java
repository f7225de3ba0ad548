/*
 * Runs DataGateActivity end to end against local AssetHost servers that serve a temporary copy of
 * stubs/assethost. Robolectric fakes the network capabilities and the free storage. setUp resets
 * the boot state, copies the served tree, points gameData at the external files dir, and reports
 * Wi-Fi with internet and ample storage; each test changes one of these before it builds the gate.
 * The gate's worker thread runs in real time while the main looper only moves when idled, so await
 * alternates looper idles with real sleeps until a condition yields a value. Results are read from
 * the next started activity, the text on screen and the installed bytes.
 */
package me.obtebex.zh;

import static me.obtebex.zh.BootPathTest.find;
import static me.obtebex.zh.BootPathTest.idle;
import static me.obtebex.zh.BootPathTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.obtebex.zh.host.AssetHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

/** The game-data gate: check, OBB, download with fallback and retries, failure screen, notices. */
@RunWith(RobolectricTestRunner.class)
public class DataGateTest {
    /**
     * The one game file the tests check. It is served under game/v2/ and installed under GameData
     * at this same relative path.
     */
    static final String CSF = "Data/Persian/generals.csf";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    File served;      // the folder the asset hosts serve (a copy of stubs/assethost)
    File gameData;
    /**
     * Hosts started by a test and stopped in tearDown. A test that leaves one null has no server
     * for that host name.
     */
    AssetHost primary, fallback;

    @Before
    public void setUp() throws Exception {
        // Shares BootPathTest's reset, so a splash started here also probes the GPU again.
        BootPathTest.prepare();
        app = RuntimeEnvironment.getApplication();
        served = tmp.newFolder("served");
        Path from = Paths.get("stubs/assethost");
        // Copies into the temporary folder so a test can corrupt served files without touching the
        // source tree. The walk's first path is the root itself, which relativizes to the empty
        // path and so resolves to served.
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path to = served.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The folder the gate installs into, where tests seed and read files.
        gameData = new File(app.getExternalFilesDir(null), "GameData");
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        // Registers 1 << 20 = 1,048,576 total, free and available blocks for the external files
        // dir, so the storage check passes. Tests call ShadowStatFs.reset to make it fail.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() {
        if (primary != null) primary.stop();
        if (fallback != null) fallback.stop();
    }

    /**
     * Sets the active network to a single transport, adding the internet capability only when
     * internet is true. The offline and VPN cases are built with this.
     */
    void network(int transport, boolean internet) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper while the gate's worker runs in real time, until {@code done}. */
    static <T> T await(Supplier<T> done) throws InterruptedException {
        // Gives up after 600 rounds of 100 ms looper time plus 50 ms of real sleep, about 30 s of
        // wall time. The sleep lets the worker advance, and the idle delivers what it posted to
        // the UI.
        for (int i = 0; i < 600; i++) {
            idle(100);
            T t = done.get();
            if (t != null) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static String handOff(Activity gate) throws InterruptedException {
        Intent i = await(() -> shadowOf(gate).getNextStartedActivity());
        // Blocks until the gate has started its next activity, then gives that activity's short
        // class name.
        return i.getComponent().getShortClassName();
    }

    static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    byte[] servedBytes(String rel) throws Exception {
        // The bytes the hosts serve for a path under game/v2.
        return Files.readAllBytes(new File(served, "game/v2/" + rel).toPath());
    }

    void assertInstalled() throws Exception {
        // A file counts as installed only when its bytes under GameData equal the served bytes
        // exactly.
        assertArrayEquals(servedBytes(CSF), Files.readAllBytes(new File(gameData, CSF).toPath()));
    }

    @Test
    public void firstRunGoesSplashNoticeGateDownloadsAndReachesTheGame() throws Exception {
        // Follows the first-run chain, building each next activity from the intent that the
        // previous one started.
        primary = AssetHost.start("dl-primary.example", served);
        Activity a = BootPathTest.splash();
        idle(100);
        a = Robolectric.buildActivity(NoticeActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Waits out the notice's 5 s dwell, after which its intent starts the gate.
        idle(5_000);
        Activity gate = Robolectric.buildActivity(DataGateActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(".GameActivity", handOff(gate));
        // One file was downloaded, so the progress reads (1/1).
        assertTrue(text(screen(gate)), text(screen(gate)).contains("(1/1)"));
        assertInstalled();
        // The install also leaves dxvk.conf in GameData.
        assertTrue(new File(gameData, "dxvk.conf").isFile());
    }

    /** On a 1600x800 screen the game rewrites Options.ini; a later launch, offline, keeps it. */
    @Test
    @Config(qualifiers = "w800dp-h400dp-land-xhdpi")
    public void secondRunFindsTheDataAndHandsOffAfterTheDwell() throws Exception {
        // Seeds the installed data by hand, so the gate finds it and downloads nothing.
        Files.createDirectories(new File(gameData, "Data/Persian").toPath());
        Files.write(new File(gameData, CSF).toPath(), servedBytes(CSF));
        File ini = new File(gameData, "Options.ini");
        Files.write(ini.toPath(), "Resolution = 800 400\nGamma = 70\n".getBytes(StandardCharsets.US_ASCII));   // the engine's
        // Keeps GameActivity's frame callbacks from running except when the looper is idled.
        ShadowChoreographer.setPaused(true);   // frames at the display's pace, as the game needs
        // One full GameActivity lifecycle rewrites Options.ini. 800 dp by 400 dp at xhdpi density
        // 2 gives 1600 by 800, and Gamma is left as it was.
        Robolectric.buildActivity(GameActivity.class).setup().pause().stop().destroy();
        // Offline, so the hand-off can only come from data already present.
        network(NetworkCapabilities.TRANSPORT_WIFI, false);
        long t0 = SystemClock.elapsedRealtime();
        Activity gate = Robolectric.buildActivity(DataGateActivity.class).setup().get();
        assertEquals(".GameActivity", handOff(gate));
        // Even with nothing to do, the gate dwells at least 2 s of the fake clock before handing
        // off.
        assertTrue(SystemClock.elapsedRealtime() - t0 >= 2_000);
        // The offline launch leaves the rewritten file as it was.
        assertEquals("Resolution = 1600 800\nGamma = 70\n", new String(Files.readAllBytes(ini.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void withThePrimaryDownTheFallbackServes() throws Exception {
        // Only the fallback host runs, so each download has to get past the primary host, which
        // has no server.
        fallback = AssetHost.start("dl-fallback.example", served);
        Activity gate = Robolectric.buildActivity(DataGateActivity.class).setup().get();
        assertEquals(".GameActivity", handOff(gate));
        assertInstalled();
    }

    @Test
    public void wrongBytesEndOnTheFailureScreenAndRetryAfterTheMendCompletes() throws Exception {
        byte[] good = servedBytes(CSF);
        byte[] bad = good.clone();
        // Flipping the low bit of the first byte keeps the file's size but changes its hash.
        bad[0] ^= 1;
        Files.write(new File(served, "game/v2/" + CSF).toPath(), bad);
        primary = AssetHost.start("dl-primary.example", served);
        Activity gate = Robolectric.buildActivity(DataGateActivity.class).setup().get();
        View retry = await(() -> find(screen(gate), "Retry /"));
        // The message gives the 4 attempts made for the file and names the SHA-256 mismatch.
        assertTrue(text(screen(gate)), text(screen(gate)).contains("after 4 attempts: " + CSF + ": SHA-256 mismatch"));
        assertNotNull(find(screen(gate), "Exit /"));
        // A failed file leaves neither the installed copy nor its .part download behind.
        assertFalse(new File(gameData, CSF).exists() || new File(gameData, CSF + ".part").exists());

        // Restores the good bytes before Retry, which runs the whole gate again.
        Files.write(new File(served, "game/v2/" + CSF).toPath(), good);
        retry.performClick();
        assertEquals(".GameActivity", handOff(gate));
        assertInstalled();
    }

    @Test
    public void obbEntriesAreExtractedWithACount() throws Exception {
        // Gives the shadow environment an external storage dir, so getObbDir returns a writable
        // path.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        File obbDir = app.getObbDir();
        obbDir.mkdirs();
        // Packs the file into an OBB zip named main.1.<package>.obb, with one entry at the file's
        // path under GameData.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(
                new File(obbDir, "main.1." + app.getPackageName() + ".obb")))) {
            z.putNextEntry(new ZipEntry(CSF));
            z.write(servedBytes(CSF));
        }
        Activity gate = Robolectric.buildActivity(DataGateActivity.class).setup().get();
        assertEquals(".GameActivity", handOff(gate));
        // One entry was extracted out of one, so the count reads 1 / 1.
        assertTrue(text(screen(gate)).contains("1 / 1"));
        assertInstalled();
    }

    @Test
    public void failureScreenForLowStorageAndNoNetworkRetryRunsTheGateAgainExitCloses() throws Exception {
        // With no stats registered, the storage check fails.
        ShadowStatFs.reset();
        Activity gate = Robolectric.buildActivity(DataGateActivity.class).setup().get();
        View retry = await(() -> find(screen(gate), "Retry /"));
        assertTrue(text(screen(gate)).contains("Not enough free storage."));

        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
        network(NetworkCapabilities.TRANSPORT_WIFI, false);
        // Retry runs the whole gate again. Storage now passes, and the offline network fails it at
        // the next check.
        retry.performClick();
        await(() -> find(screen(gate), "Retry /"));
        assertTrue(text(screen(gate)), text(screen(gate)).contains("No internet connection."));
        find(screen(gate), "Exit /").performClick();
        // Exit finishes the gate.
        assertTrue(gate.isFinishing());
    }

    @Test
    public void aSlowTransferWarnsWithoutHoldingAndAVpnNoticeHoldsTheTransferUntilDismissed() throws Exception {
        // Under 40 KB/s past 4 MiB: the notice shows while the transfer goes on. This gate stops at
        // the storage check; only its progress listener runs.
        ShadowStatFs.reset();
        // This gate stops at the storage check, so its listener is fed by hand while no transfer
        // runs.
        DataGateActivity slow = Robolectric.buildActivity(DataGateActivity.class).setup().get();
        await(() -> find(screen(slow), "Retry /"));
        // ProgressListener is an inner class, so its constructor's one parameter is the enclosing
        // DataGateActivity.
        java.lang.reflect.Constructor<?> c = Class.forName("me.obtebex.zh.DataGateActivity$ProgressListener")
                .getDeclaredConstructor(DataGateActivity.class);
        c.setAccessible(true);
        AssetDownloader.Listener l = (AssetDownloader.Listener) c.newInstance(slow);
        long mib = 1 << 20;
        // 49 * mib / 10 is 5,138,022 bytes, just past 4 MiB of a 100 MiB total.
        l.onProgress(1, 1, CSF, 49 * mib / 10, 100 * mib, false);
        Thread.sleep(3_100);
        // After 3.1 s of real time the count is 5,242,880 bytes, 104,858 more. That is about 33 KB
        // per second, under the 40 KB/s threshold, so the notice is due.
        l.onProgress(1, 1, CSF, 5 * mib, 100 * mib, false);
        Dialog notice = await(ShadowDialog::getLatestDialog);
        assertTrue(text(notice.getWindow().getDecorView()).contains("فیلترشکن"));
        // The progress line now carries the speed and the time left.
        assertTrue(text(screen(slow)).contains("KB/s · "));   // speed and ETA
        notice.dismiss();

        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
        primary = AssetHost.start("dl-primary.example", served);
        // A VPN transport with internet, so the gate shows its card before the transfer starts.
        network(NetworkCapabilities.TRANSPORT_VPN, true);
        Activity gate = Robolectric.buildActivity(DataGateActivity.class).setup().get();
        // Waits for a dialog other than the slow-transfer notice, which is the VPN card.
        Dialog card = await(() -> ShadowDialog.getLatestDialog() != notice ? ShadowDialog.getLatestDialog() : null);
        // Gives the worker real time and the looper one pass, so a transfer not held by the card
        // could have written the file before the check below.
        Thread.sleep(300);
        idle(100);
        assertFalse(new File(gameData, CSF).exists());   // the transfer waits for the card
        // Dismissing the card with its button lets the held transfer go on.
        find(card.getWindow().getDecorView(), "باشه").performClick();
        assertEquals(".GameActivity", handOff(gate));
        assertInstalled();
    }
}
