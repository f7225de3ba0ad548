package me.obtebex.zh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import me.obtebex.zh.host.AssetHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The rules the download rests on. */
@RunWith(RobolectricTestRunner.class)
public class AssetDownloaderTest {
    static final String PRIMARY = "https://dl-primary.example/game/v2/";
    static final String FALLBACK = "https://dl-fallback.example/game/v2/";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    final List<String> fallbacks = new ArrayList<>();
    boolean cancel;
    final AssetDownloader.Listener listener = new AssetDownloader.Listener() {
        @Override public void onProgress(int i, int n, String p, long d, long t, boolean b) { }
        @Override public boolean isCancelled() { return cancel; }
        @Override public void onHostFallback(String from, String to) { fallbacks.add(from + ">" + to); }
    };

    static AssetManager assets() {
        return RuntimeEnvironment.getApplication().getAssets();
    }

    static byte[] served(String rel) throws IOException {
        return Files.readAllBytes(new File("stubs/assethost/game/v2", rel).toPath());
    }

    @Test
    public void manifestParsesAndSelectsMissingWrongSizedAndStaleFiles() throws Exception {
        List<AssetDownloader.Entry> m = AssetDownloader.readManifest(assets());
        assertEquals(1, m.size());
        AssetDownloader.Entry csf = m.get(0);
        assertEquals("Data/Persian/generals.csf", csf.relPath);
        assertEquals(served(csf.relPath).length, csf.size);
        assertEquals(64, csf.sha256.length());

        File dir = tmp.newFolder();
        assertEquals(m, AssetDownloader.selectMissing(m, dir));
        File f = new File(dir, csf.relPath);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "short".getBytes(StandardCharsets.UTF_8));                // wrong size
        assertEquals(Collections.singletonList(csf), AssetDownloader.selectMissing(m, dir));
        byte[] stale = served(csf.relPath);
        stale[3] ^= 1;
        Files.write(f.toPath(), stale);                                                  // size ok, digest not
        assertEquals(Collections.singletonList(csf), AssetDownloader.selectMissing(m, dir));
        AssetDownloader.Entry noDigest = new AssetDownloader.Entry(csf.relPath, csf.size, null);
        assertTrue(AssetDownloader.selectMissing(Collections.singletonList(noDigest), dir).isEmpty());
        Files.write(f.toPath(), served(csf.relPath));
        assertTrue(AssetDownloader.selectMissing(m, dir).isEmpty());
    }

    @Test
    public void resumesAPartThroughARedirectWithinTheAssetHostsAndCopiesBundledFiles() throws Exception {
        File root = tmp.newFolder();
        File csfServed = new File(root, "game/v2/Data/Persian/generals.csf");
        csfServed.getParentFile().mkdirs();
        byte[] body = served("Data/Persian/generals.csf");
        byte[] bundled = assets().open("gamedata/manifest.txt").readAllBytes();   // a file in the APK
        Files.write(csfServed.toPath(), body);
        AssetHost primary = AssetHost.start("dl-primary.example", root);
        AssetHost fallback = AssetHost.start("dl-fallback.example", root);
        try {
            primary.redirect("/game/v2/Data/Persian/generals.csf", FALLBACK + "Data/Persian/generals.csf");
            File dir = tmp.newFolder();
            File part = new File(dir, "Data/Persian/generals.csf.part");
            part.getParentFile().mkdirs();
            Files.write(part.toPath(), "XXXX".getBytes(StandardCharsets.UTF_8));
            // No digest: the kept prefix shows the first bytes were not fetched again.
            List<AssetDownloader.Entry> files = Arrays.asList(
                    new AssetDownloader.Entry("manifest.txt", bundled.length, null),
                    new AssetDownloader.Entry("Data/Persian/generals.csf", body.length, null));
            AssetDownloader.run(assets(), PRIMARY, FALLBACK, files, dir, listener);
            byte[] want = body.clone();
            System.arraycopy("XXXX".getBytes(StandardCharsets.UTF_8), 0, want, 0, 4);
            assertArrayEquals(want, Files.readAllBytes(new File(dir, "Data/Persian/generals.csf").toPath()));
            assertArrayEquals(bundled, Files.readAllBytes(new File(dir, "manifest.txt").toPath()));
            assertFalse(part.exists());
            assertTrue(fallbacks.isEmpty());
        } finally {
            primary.stop();
            fallback.stop();
        }
    }

    @Test
    public void redirectsLandOnlyOnTheAssetHostFamilies() {
        // A host of two labels is its own family; a longer one takes in its parent domain.
        List<String> allowed = Arrays.asList("dl-primary.example", "dl-fallback.cdn.test");
        for (String h : new String[] {"dl-primary.example", "DL-Fallback.cdn.test", "edge.cdn.test", "cdn.test"}) {
            assertTrue(h, AssetDownloader.hostAllowed(h, allowed));
        }
        for (String h : new String[] {"example", "cdn.example", "example.org", "dl-primary.example.org",
                "evilexample", "test", "other.test", null}) {
            assertFalse(h, AssetDownloader.hostAllowed(h, allowed));
        }
    }

    @Test
    public void switchesToTheFallbackOnceAndOnlyOnHostLevelErrors() throws Exception {
        assertTrue(AssetDownloader.isHostLevel(new IOException("x", new ConnectException("refused"))));
        assertTrue(AssetDownloader.isHostLevel(new SSLHandshakeException("bad cert")));
        assertFalse(AssetDownloader.isHostLevel(new IOException("HTTP 500")));

        AssetDownloader.Hosts hosts = new AssetDownloader.Hosts(PRIMARY, " " + FALLBACK.substring(0, FALLBACK.length() - 1), listener);
        assertEquals(PRIMARY, hosts.current());
        assertTrue(hosts.switchAway());
        assertFalse(hosts.switchAway());
        assertEquals(FALLBACK, hosts.current());
        assertEquals(Collections.singletonList("dl-primary.example>dl-fallback.example"), fallbacks);
        assertFalse(new AssetDownloader.Hosts(PRIMARY, "", listener).switchAway());
    }

    @Test
    public void outOfSpaceAndCancelAreShownToTheUser() throws Exception {
        File f = new File(tmp.newFolder(), "x.part");
        ShadowStatFs.registerStats(f.getParentFile(), 1 << 20, 1 << 20, 1 << 20);
        IOException other = new IOException("broken pipe");
        assertSame(other, AssetDownloader.outOfSpaceOrRethrow(other, f));
        IOException full = AssetDownloader.outOfSpaceOrRethrow(new IOException("ENOSPC (No space left on device)"), f);
        assertTrue(full instanceof AssetDownloader.UserVisibleException);
        assertTrue(full.getMessage().startsWith("Ran out of storage while downloading."));

        cancel = true;
        try {
            AssetDownloader.run(assets(), PRIMARY, FALLBACK, AssetDownloader.readManifest(assets()), tmp.newFolder(), listener);
            fail();
        } catch (AssetDownloader.UserVisibleException e) {
            assertEquals("Download cancelled.", e.getMessage());
        }
    }
}
