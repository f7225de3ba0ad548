/*
 * Runs whole launches of SplashActivity to check how a launch's termination sweep classifies the
 * run before it. launch ends the previous process by shutting down GxSession and
 * TerminationDetector and resetting their statics by reflection. It then sets a new pid, registers
 * ApplicationExitInfo entries and builds the activity, waiting until storage, flush, the session
 * marker and the sweep have all finished. Exits are tied to a run by pid, so an exit for pid 100
 * is registered before the launch as pid 101. Each test reads the earlier run's record with
 * MiniJson and checks its state, termination fields, nonfatals, archived tombstone and
 * ProblemReporter's pending report, using the trace fixtures from TombstoneParserTest.
 */
package me.obtebex.zh.telemetry.term;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import me.obtebex.zh.SplashActivity;
import me.obtebex.zh.VulkanGate;
import me.obtebex.zh.telemetry.core.GxSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The launch after a run that died. Each launch is SplashActivity as its own process (pid and
 * process-wide statics fresh); the earlier one's session.json is GxSession's own, still running.
 * The exit infos registered before a launch are what that launch's sweep reads.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminationSweepTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first launch; launch treats a non-null activity as a previous process that
     * must be ended first.
     */
    private SplashActivity activity;

    @Before
    public void freshProcess() throws Exception {
        // JavaCrashHandler exits the JVM when it finds no handler to chain to.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // The no-op handler is installed only when there is none, so an existing handler is
            // kept.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        }
        // Resetting activity keeps launch from shutting down a process that the previous test
        // already discarded.
        activity = null;
        newProcess();
    }

    @Test
    public void textTombstoneResolvesCrashAndTheLaunchOffersTheReportCard() throws Exception {
        // The first run, as pid 100, stays in the running state because nothing ends it cleanly.
        File dir = launch(100);
        launch(101, exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 100,
                bytes(TombstoneParserTest.TEXT_TOMBSTONE)).setDescription("crash"));

        // The first run's record, as rewritten by the second launch's sweep.
        Map<String, Object> rec = record(dir);
        assertEquals("crash_native", rec.get("state"));
        assertTrue(((Number) rec.get("duration_ms")).longValue() >= 0);
        Map<String, Object> t = termination(rec);
        assertEquals("REASON_CRASH_NATIVE", t.get("reason_system"));
        assertEquals("app_exit_info", t.get("detected_by"));
        // MiniJson returns whole numbers as Long, hence 11L.
        assertEquals(11L, t.get("signal"));
        assertEquals("0x0", t.get("fault_addr"));
        assertEquals("libmain.so", t.get("pc_module"));
        assertEquals("0x1c2a40", t.get("pc_offset"));
        assertTrue(((String) t.get("backtrace")).startsWith("#00 pc 00000000001c2a40  /data/app/"));
        assertNull(t.get("java_stack"));
        // The vendor's generic "crash" gives way to the tombstone's cause.
        assertEquals("null pointer dereference", t.get("description"));
        assertEquals("tombstone.txt.gz", t.get("tombstone_ref"));
        // The archive holds the exact trace bytes, gzipped.
        assertArrayEquals(bytes(TombstoneParserTest.TEXT_TOMBSTONE), gunzip(new File(dir, "tombstone.txt.gz")));

        // The pending report is identified by the dead run's session directory name.
        assertEquals(dir.getName(), ProblemReporter.pending(app));
        assertEquals("crash_native", ProblemReporter.pendingState(app));
        // The sweep ends after onResume; the promo's surface leads to proceed(), which offers the
        // card and holds the launch.
        SurfaceView promo = (SurfaceView) ((ViewGroup) ((ViewGroup) activity
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Robolectric's fake holder does not create a surface by itself, so each registered
        // callback is fired by hand.
        for (SurfaceHolder.Callback cb : shadowOf(promo).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(promo.getHolder());
        }
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        // No next activity started and the activity not finishing show that the card holds the
        // launch.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void protobufTombstoneIsArchivedVerbatim() throws Exception {
        // An empty Pw adds nothing ahead of the crashing thread.
        byte[] pb = TombstoneParserTest.tombstone(new TombstoneParserTest.Pw());
        File dir = launch(100);
        launch(101, exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 100, pb));

        Map<String, Object> rec = record(dir);
        assertEquals("crash_native", rec.get("state"));
        Map<String, Object> t = termination(rec);
        assertEquals(6L, t.get("signal"));
        assertEquals("0xb400007fdeadbeef", t.get("fault_addr"));
        assertEquals("libc.so", t.get("pc_module"));
        assertEquals("0x4c1a0", t.get("pc_offset"));
        // Only the crashing thread's two frames are kept; the frame of the other thread is left
        // out.
        assertEquals(2, ((String) t.get("backtrace")).split("\n").length);
        // No vendor description: the abort message stands in.
        assertEquals("abort: boom", t.get("description"));
        // The binary protobuf is archived byte for byte under the same tombstone.txt.gz name used
        // for text.
        assertArrayEquals(pb, gunzip(new File(dir, "tombstone.txt.gz")));
        assertTrue(nonfatalKinds(rec).contains("tombstone_unredacted"));
        assertEquals(dir.getName(), ProblemReporter.pending(app));
    }

    @Test
    public void anrTraceGivesTheJavaStackAndNoReport() throws Exception {
        File dir = launch(100);
        launch(101, exit(ApplicationExitInfo.REASON_ANR, 100, bytes(TombstoneParserTest.ANR_TRACE))
                .setDescription("Input dispatching timed out"));

        Map<String, Object> rec = record(dir);
        assertEquals("anr", rec.get("state"));
        Map<String, Object> t = termination(rec);
        assertEquals("REASON_ANR", t.get("reason_system"));
        assertEquals("Input dispatching timed out", t.get("description"));
        assertTrue(((String) t.get("java_stack")).startsWith("\"main\" prio=5 tid=1 Blocked\n"));
        assertTrue(((String) t.get("java_stack")).contains("at me.obtebex.zh.Foo.bar(Foo.java:10)"));
        assertNull(t.get("signal"));
        assertNull(t.get("backtrace"));
        assertEquals("tombstone.txt.gz", t.get("tombstone_ref"));
        // anr is not among the endings that mark a report pending.
        assertNull(ProblemReporter.pending(app));
    }

    @Test
    public void unmatchedAndTracelessExits() throws Exception {
        long before = System.currentTimeMillis();
        File first = launch(100);
        // Another process's exit, older than the run: neither its pid nor its time matches.
        File second = launch(101, exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 99, null)
                .setTimestamp(before - 60_000));
        // The third launch supplies a crash for pid 101 with no trace, so the second run is
        // classified but has nothing to archive.
        launch(102, exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 101, null));

        Map<String, Object> rec = record(first);
        // No exit matched the first run, so it falls through to unknown, set by the state machine
        // with its last phase in the description.
        assertEquals("unknown", rec.get("state"));
        Map<String, Object> t = termination(rec);
        assertEquals("state_machine", t.get("detected_by"));
        assertEquals("no detection layer classified this ending; last_phase=SPLASH", t.get("description"));
        assertTrue(rec.get("ended_at") instanceof String);

        rec = record(second);
        assertEquals("crash_native", rec.get("state"));
        t = termination(rec);
        assertEquals("REASON_CRASH_NATIVE", t.get("reason_system"));
        assertNull(t.get("tombstone_ref"));
        assertFalse(new File(second, "tombstone.txt.gz").exists());
        // A matched crash without a trace stream leaves no tombstone_ref and no archive, and
        // records tombstone_capture_failed instead.
        assertTrue(nonfatalKinds(rec).contains("tombstone_capture_failed"));
        // crash_native still marks the report pending even with no tombstone.
        assertEquals(second.getName(), ProblemReporter.pending(app));
    }

    /** A record whose text has a \\u escape that is not four hex digits is unreadable. */
    @Test
    public void recordsWithABadUnicodeEscapeAreUnreadable() {
        // Upper-case hex digits in the escape are accepted.
        assertEquals("\u00e9", MiniJson.parse("\"\\u00E9\""));
        for (String bad : new String[] {"\"\\u+041\"", "\"\\u00zz\""}) {
            try {
                MiniJson.parse(bad);
                // This AssertionError is not a MiniJson.Bad, so the catch below lets it through
                // and the test fails.
                throw new AssertionError(bad + " was read");
            } catch (MiniJson.Bad expected) {
                // unreadable, as the record reader takes it
            }
        }
    }

    // ---- helper ---------------------------------------------------------------------------

    /**
     * Ends the previous launch's process, if any, as a death would (record left running), then
     * launches SplashActivity as process {@code pid} with {@code exits} on record and waits for
     * its session marker and its sweep. Returns this launch's session dir.
     */
    private File launch(int pid, ApplicationExitInfoBuilder... exits) throws Exception {
        // Only launches after the first have a previous process to end.
        if (activity != null) {
            // Shutting down with a one-second limit, without ending the session, leaves its record
            // running as a death would.
            GxSession.get().shutdown(1_000);
            TerminationDetector.shutdown();
            newProcess();
        }
        // The pid is set before the activity is built, so the new session records it.
        ShadowProcess.setPid(pid);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // Exits are registered before the activity starts, because that launch's sweep reads them.
        for (ApplicationExitInfoBuilder e : exits) shadowOf(am).addApplicationExitInfo(e.build());
        // setup() drives the activity through create, start and resume.
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        GxSession s = GxSession.get();
        File dir = s.awaitStorage(5_000);
        // A false return means the flush did not finish within five seconds, and the test fails
        // here.
        assertTrue(s.flushBlocking(5_000));
        // The sweep runs after the marker appears, so this wait lasts until TerminationDetector's
        // sweeping flag clears as well.
        await(() -> new File(dir, SessionRecordFile.MARKER).isFile()
                && !flag(TerminationDetector.class, "sweeping"));
        return dir;
    }

    private ApplicationExitInfoBuilder exit(int reason, int pid, byte[] trace) {
        // Each exit names the app's package as its process and is stamped now, so it falls within
        // the run unless a test overrides the timestamp.
        ApplicationExitInfoBuilder b = ApplicationExitInfoBuilder.newBuilder().setReason(reason)
                .setPid(pid).setProcessName(app.getPackageName())
                .setTimestamp(System.currentTimeMillis());
        // With no trace, no stream is set, which is the traceless case.
        return trace == null ? b : b.setTraceInputStream(new ByteArrayInputStream(trace));
    }

    /** Process-wide statics as a new process has them. */
    private static void newProcess() throws Exception {
        set(GxSession.class, "instance", null);
        set(TerminationDetector.class, "installed", false);
        set(TerminationDetector.class, "sweeping", false);
        set(ProblemReporter.class, "appCtx", null);
        set(VulkanGate.class, "started", false);
        set(VulkanGate.class, "verdict", null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> record(File dir) throws Exception {
        // Reads the record file as UTF-8 and casts the parsed top-level object to a map.
        try (InputStream in = new FileInputStream(new File(dir, SessionRecordFile.RECORD))) {
            return (Map<String, Object>) MiniJson.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> termination(Map<String, Object> rec) {
        return (Map<String, Object>) rec.get("termination");
    }

    private static String nonfatalKinds(Map<String, Object> rec) {
        StringBuilder sb = new StringBuilder();
        // The nonfatal kinds are joined with spaces, so the tests check them with contains.
        for (Object o : (List<?>) rec.get("nonfatals")) sb.append(((Map<?, ?>) o).get("kind")).append(' ');
        return sb.toString();
    }

    private static byte[] gunzip(File f) throws Exception {
        try (InputStream in = new GZIPInputStream(new FileInputStream(f))) {
            return in.readAllBytes();
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Up to 300 rounds, each advancing the main looper by 10 ms and sleeping 10 ms, gives work
        // on other threads about three seconds of real time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A final idle runs whatever the last round queued before the condition is checked once
        // more.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static boolean flag(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        // Writes a static field through reflection, ignoring its access modifier.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
