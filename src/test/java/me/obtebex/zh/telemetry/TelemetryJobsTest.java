package me.obtebex.zh.telemetry;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.obtebex.zh.GameActivity;
import me.obtebex.zh.SplashActivity;
import me.obtebex.zh.VulkanGate;
import me.obtebex.zh.host.Collector;
import me.obtebex.zh.host.DeviceGpu;
import me.obtebex.zh.telemetry.core.GxJson;
import me.obtebex.zh.telemetry.core.GxSession;
import me.obtebex.zh.telemetry.core.LogcatPhaseReader;
import me.obtebex.zh.telemetry.core.Phase;
import me.obtebex.zh.telemetry.core.SessionState;
import me.obtebex.zh.telemetry.net.GxUploader;
import me.obtebex.zh.telemetry.net.RemoteConfigStore;
import me.obtebex.zh.telemetry.probe.GxProbe;
import me.obtebex.zh.telemetry.term.FrameStats;
import me.obtebex.zh.telemetry.term.FreezeWatchdog;
import me.obtebex.zh.telemetry.term.RuntimeHealth;
import me.obtebex.zh.telemetry.term.TerminationDetector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

/** The telemetry jobs, each run from where the program starts it. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryJobsTest {

    /** A later launch in this JVM starts with no watchdog, no frames counted and no gate verdict. */
    @After
    public void endProcess() {
        FreezeWatchdog.stop();
        Tel.set(FrameStats.class, "javaCount", 0L);
        Tel.set(FrameStats.class, "javaFirstMs", -1L);
        Tel.set(FrameStats.class, "javaLastMs", -1L);
        Tel.set(FrameStats.class, "javaPriorSpanMs", 0L);
        Tel.set(FrameStats.class, "source", 0);
        Tel.set(VulkanGate.class, "started", false);
        Tel.set(VulkanGate.class, "verdict", null);
    }

    /** Job 1, with job 4's frames and health: a launch, a game that finishes, a bounded store. */
    @Test
    public void launchThenFinishedGameLeavesACleanRecord() throws Exception {
        ShadowChoreographer.setPaused(true);
        File root = GxSession.sessionsRoot(Tel.app());
        for (int i = 0; i < 205; i++) {
            File old = new File(root, "old-" + i);
            old.mkdirs();
            old.setLastModified(1_700_000_000_000L + i * 60_000L);
        }
        RuntimeHealth.stop();
        Tel.set(RuntimeHealth.class, "peakRssKb", 0L);
        Tel.set(GxUploader.class, "started", true);
        GxSession s = Tel.newSession(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        File dir = s.awaitStorage(5000);
        Tel.until("the first record", () -> new File(dir, "session.json").isFile());
        Tel.until("the store sweep", () -> GxSession.sessionDirs(Tel.app()).length == 200);
        assertFalse(new File(root, "old-5").exists());
        assertTrue(new File(root, "old-6").exists());

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        for (int i = 0; i < 60; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));   // frames
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Tel.until("a health sample", () -> {
            java.lang.reflect.Field f = RuntimeHealth.class.getDeclaredField("peakRssKb");
            f.setAccessible(true);
            return f.getLong(null) > 0;
        });
        // Half a minute in the background, then a second of frames: fps_avg leaves the gap out.
        game.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        game.restart().resume();
        for (int i = 0; i < 60; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        game.get().finish();
        game.pause().stop().destroy();
        assertTrue(s.flushBlocking(5000));

        JSONObject rec = new JSONObject(Tel.read(new File(dir, "session.json")));
        assertEquals("clean_exit", rec.getString("state"));
        assertEquals("SHUTDOWN", rec.getString("last_phase"));
        assertTrue(phases(rec, true).containsAll(List.of("BOOT_START", "SPLASH", "SDL_INIT", "SHUTDOWN")));
        assertFalse(rec.isNull("ended_at"));
        assertTrue(rec.getJSONObject("frames").getLong("count") > 0);
        assertFalse(rec.getJSONObject("frames").isNull("fps_avg"));   // the span outlasts the pause and the watchdog's stop
        // It covers the time in the foreground only, so it matches the frame interval.
        JSONObject frames = rec.getJSONObject("frames");
        assertEquals(1000.0 / frames.getLong("p50_ms"), frames.getDouble("fps_avg"), 5.0);
        assertTrue(Tel.hasNonfatal(rec, "gx_mem_peak"));
    }

    /** Job 2: GXPHASE lines of the engine's stderr log and the engine's logcat markers. */
    @Test
    public void enginePhasesComeFromTheStderrLogAndLogcat() throws Exception {
        GxSession s = Tel.newSession(true);
        File logcat = new File(System.getenv("GX_LOGCAT_FILE"));
        Files.write(logcat.toPath(), new byte[0]);
        LogcatPhaseReader.stop();
        LogcatPhaseReader.start();
        Thread.sleep(1500);
        Files.write(GxSession.engineLog(Tel.app()).toPath(), ("engine up\nGXPHASE\tENGINE_INIT\t40\n"
                + "GXPHASE\tWARP\t50\nGXPHASE\tMAIN_MENU\tsoon\n").getBytes(UTF_8));
        // The window made ready again logs its marker more than once.
        Files.write(logcat.toPath(), ("I/ObteBex(    0): ANativeWindow ready\n".repeat(4)
                + "D/ObteBex(    0): GE::init: ThingFactory done\n"
                + "I/ObteBex(    0): GXPREFLIGHT ok gpu=Adreno api=1.3.250\n").getBytes(UTF_8),
                StandardOpenOption.APPEND);
        Tel.until("the phases", () -> phases(Tel.record(s), false).containsAll(
                List.of("ENGINE_INIT", "VK_INSTANCE", "VK_DEVICE_CREATE")));
        LogcatPhaseReader.stop();
        Files.write(logcat.toPath(), new byte[0]);

        JSONObject rec = Tel.record(s);
        List<String> got = phases(rec, false);
        assertEquals("BOOT_START", got.get(0));
        assertTrue(got.containsAll(List.of("ENGINE_INIT", "VK_INSTANCE", "VK_DEVICE_CREATE")));
        assertTrue(phases(rec, true).containsAll(List.of("VK_INSTANCE", "VK_DEVICE_CREATE")));
        assertTrue(Tel.hasNonfatal(rec, "phase_unknown"));
        assertTrue(Tel.hasNonfatal(rec, "phase_parse_failed"));
    }

    /** Job 3: the probes, the build asset and the GPU gate's verdict fill their blocks. */
    @Test
    public void probesFillTheBuildDeviceGpuAndConfigBlocks() throws Exception {
        DeviceGpu.probeLine = "ok|Adreno (TM) 740|1.3.250||ts|20803,1234,1,2150629376";
        Tel.set(VulkanGate.class, "started", false);
        Tel.set(VulkanGate.class, "verdict", null);
        GxProbe.shutdown();
        Tel.set(GxProbe.class, "attached", false);
        Tel.set(GxProbe.class, "scanCount", 0);
        GxSession s = Tel.newSession(false);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Leaving the screen reports the gate's verdict first, so the DXVK Driver line below sets
        // the driver version last.
        Tel.until("the gate's verdict", () -> VulkanGate.peek() != null);
        splash.pause();
        // DXVK's startup block in the engine's log, with its tag and instance before each line.
        Files.write(GxSession.engineLog(Tel.app()).toPath(), ("[dxvk] dxvkd3d9_42: Device : Adreno (TM) 740\n"
                + "[dxvk] dxvkd3d9_42: Driver : Qualcomm 512.744\n").getBytes(UTF_8));
        GxProbe.refresh();
        Tel.until("the probes", () -> !Tel.record(s).getJSONObject("build").isNull("version_name")
                && !Tel.record(s).getJSONObject("device").isNull("sdk_int")
                && !Tel.record(s).getJSONObject("gpu").isNull("dxvk_device_line"));

        JSONObject rec = Tel.record(s);
        JSONObject build = rec.getJSONObject("build");
        assertEquals("1.0", build.getString("version_name"));
        assertEquals(1, build.getInt("version_code"));
        JSONObject asset = new JSONObject(new String(
                Tel.app().getAssets().open("gx_build.json").readAllBytes(), UTF_8));
        assertEquals(new ArrayList<>(GxJson.buildSkeleton().keySet()), keys(asset));
        assertEquals(35, rec.getJSONObject("device").getInt("sdk_int"));
        JSONObject gpu = rec.getJSONObject("gpu");
        assertEquals("Adreno (TM) 740", gpu.getString("vk_device_name"));
        assertEquals("1.3.250", gpu.getString("vk_api_version"));
        assertEquals(20803, gpu.getLong("vk_vendor_id"));
        assertEquals("integrated_gpu", gpu.getString("vk_device_type"));
        assertEquals("[dxvk] dxvkd3d9_42: Device : Adreno (TM) 740", gpu.getString("dxvk_device_line"));
        assertEquals("Qualcomm", gpu.getString("vk_driver_name"));
        assertEquals("512.744", gpu.getString("vk_driver_version"));
        JSONObject config = rec.getJSONObject("config");
        assertEquals("dxvk26", config.getString("gfx_lane"));
        assertEquals("stock", config.getString("flavor"));
        assertEquals("en", config.getString("language"));
        assertTrue(Tel.hasNonfatal(rec, "gate_verdict"));
    }

    /** Job 4: an uncaught exception is recorded, persisted and handed to the earlier handler. */
    @Test
    public void javaCrashIsRecordedAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            GxSession s = Tel.newSession(true);
            Tel.set(TerminationDetector.class, "installed", false);
            TerminationDetector.install(Tel.app());
            Thread render = new Thread(() -> {
                throw new IllegalStateException("cache /home/alice/gx full; mail ops@example.com");
            }, "render");
            render.start();
            render.join(10_000);

            assertEquals(1, handedOn.size());
            JSONObject rec = new JSONObject(Tel.read(new File(s.sessionDir(), "session.json")));
            assertEquals("crash_java", rec.getString("state"));
            JSONObject term = rec.getJSONObject("termination");
            assertEquals("state_machine", term.getString("detected_by"));
            assertEquals("uncaught java.lang.IllegalStateException on \"render\": "
                    + "cache /home/<user>/gx full; mail <email>", term.getString("description"));
            assertTrue(term.getString("java_stack").startsWith("java.lang.IllegalStateException"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Job 4: a game whose frames stop is dumped, then ended as hung once the stall is confirmed. */
    @Test
    public void stalledGameIsDumpedThenEndedHung() throws Exception {
        GxSession s = Tel.newSession(true);
        FreezeWatchdog.stop();
        FreezeWatchdog.setForeground(true);
        TerminationDetector.setFrameSource(FrameStats.SOURCE_JAVA);
        TerminationDetector.frameTick();
        s.phase(Phase.IN_GAME);
        FreezeWatchdog.start(Tel.app());
        Thread.sleep(2500);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        Tel.until("the freeze capture", () -> "watchdog".equals(
                Tel.record(s).getJSONObject("termination").getString("detected_by")));
        assertTrue(new File(s.sessionDir(), "threads.txt.gz").isFile());
        assertEquals("running", Tel.record(s).getString("state"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        Tel.until("the hung verdict", () -> "hung".equals(Tel.record(s).getString("state")));
        assertTrue(Tel.hasNonfatal(Tel.record(s), "watchdog_stall"));
    }

    /** Job 5 and 6: the next launch uploads the record an earlier one left and saves the config. */
    @Test
    public void nextLaunchUploadsTheEarlierRecordAndSavesTheConfig() throws Exception {
        Collector collector = Collector.start(new File(Tel.app().getCacheDir(), "collector"));
        try {
            Tel.online();
            GxSession earlier = Tel.newSession(true);
            earlier.phase(Phase.SPLASH);
            earlier.end(SessionState.KILLED);
            assertTrue(earlier.flushBlocking(5000));

            Tel.set(GxUploader.class, "started", false);
            Tel.set(RemoteConfigStore.class, "cached", null);
            Tel.newSession(false);
            Robolectric.buildActivity(SplashActivity.class).setup();
            Tel.until("the upload", () -> collector.records().size() == 1);
            Collector.Record kept = collector.records().get(0);
            assertEquals(earlier.sessionId(), kept.sessionId);
            assertEquals(earlier.installId(), kept.installId);
            assertEquals("killed", new JSONObject(kept.json).getString("state"));
            Tel.until("the queue entry", () -> Tel.read(new File(earlier.sessionDir(), "queue.json"))
                    .contains("\"status\":\"uploaded\""));
            File config = new File(Tel.app().getFilesDir(), "gxtel/config.json");
            Tel.until("the saved config", config::isFile);
            assertTrue(Tel.read(config).contains("\"sample_rate\":1.0"));
        } finally {
            collector.stop();
        }
    }

    private static List<String> phases(JSONObject rec, boolean okOnly) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray a = rec.getJSONArray("phases");
        for (int i = 0; i < a.length(); i++) {
            if (!okOnly || a.getJSONObject(i).optBoolean("ok")) names.add(a.getJSONObject(i).getString("name"));
        }
        return names;
    }

    private static List<String> keys(JSONObject o) {
        List<String> k = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) k.add(it.next());
        return k;
    }
}
