/*
 * Tests the upload queue of prior session records, end to end under Robolectric. Each test starts
 * a new telemetry session, drops any cached remote config and starts a local Collector. It then
 * writes earlier session records with Tel.priorRecord and runs GxUploader.sweep. Afterwards it
 * reads each record's QueueEntry back through QueueStore and checks the status, attempt count,
 * reason and next attempt time. Sampler's bucket and inSample rules and QueueEntry.deferred's
 * backoff arithmetic are also checked directly, with no sweep involved. The collector is stopped
 * after every test, so no server outlives the test that started it.
 */
package me.obtebex.zh.telemetry.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.UUID;

import me.obtebex.zh.host.Collector;
import me.obtebex.zh.telemetry.Tel;
import me.obtebex.zh.telemetry.core.GxSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload queue's rules: sampling, backoff, the collector's answers, queue states, cleanup. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {
    /**
     * Times are in milliseconds, as QueueEntry.nextAttemptMs is; HOUR and DAY are built from MIN
     * so the backoff windows below read as minutes and days.
     */
    private static final long MIN = 60_000L;
    private static final long HOUR = 60 * MIN;
    private static final long DAY = 24 * HOUR;

    private Collector collector;

    @Before
    public void launch() throws Exception {
        Tel.newSession(false);
        // Clearing the cached config here means no config read by an earlier test carries over
        // into this one.
        Tel.set(RemoteConfigStore.class, "cached", null);
        collector = Collector.start(null);
    }

    @After
    public void stop() {
        collector.stop();
    }

    /** Job 6: a fetched config is saved, and its sample_rate rules the next launch's sweep. */
    @Test
    public void savedConfigsSampleRateAppliesFromTheNextLaunch() throws Exception {
        Tel.online();
        collector.setConfig("{\"sample_rate\":1.0}");
        // An id whose bucket is at least 0.1 has its clean_exit dropped at a sample rate of 0.1
        // but kept at 1.0, so its queue status shows which rate the sweep used.
        File first = Tel.priorRecord(outOfSample(), "clean_exit", "field");
        GxUploader.sweep(Tel.app());
        // The collector served a rate of 1.0, yet this sweep still sampled at 0.1: a fetched
        // config is stored, and the active one does not change within the launch.
        assertEquals(QueueEntry.NOT_SAMPLED, QueueStore.load(first, 0).status);
        assertEquals(0.1, RemoteConfigStore.active(Tel.app()).sampleRate, 0);

        // Dropping the cache stands for the next launch, where RemoteConfigStore.active reads the
        // saved config and so gives 1.0.
        Tel.set(RemoteConfigStore.class, "cached", null);
        assertEquals(1.0, RemoteConfigStore.active(Tel.app()).sampleRate, 0);
        File second = Tel.priorRecord(outOfSample(), "clean_exit", "field");
        GxUploader.sweep(Tel.app());
        assertEquals(QueueEntry.UPLOADED, QueueStore.load(second, 0).status);
        // The collector identifies an uploaded record by its session directory's name.
        assertEquals(second.getName(), collector.records().get(0).sessionId);
    }

    @Test
    public void samplerKeepsEveryAbnormalRecordAndAStableShareOfCleanExits() {
        // A fixed id gives a bucket that is the same on every run, so the assertions below do not
        // vary.
        String id = "3f2b6c1e-8a4d-4e7f-9b2a-1c5d7e9f0a3b";
        double bucket = Sampler.bucket(id);
        assertTrue(bucket >= 0 && bucket < 1);
        assertEquals(bucket, Sampler.bucket(id), 0);
        // A null id falls in bucket 0.
        assertEquals(0, Sampler.bucket(null), 0);
        // Abnormal endings such as crash_java are kept even at rate 0; only clean_exit is subject
        // to the rate.
        assertTrue(Sampler.inSample("crash_java", id, 0));
        assertFalse(Sampler.inSample("clean_exit", id, 0));
        // A NaN rate keeps no clean exits, as rate 0 does.
        assertFalse(Sampler.inSample("clean_exit", id, Double.NaN));
        assertTrue(Sampler.inSample("clean_exit", id, 1));
        // For clean_exit, inSample is bucket < rate; for example, a bucket of 0.37 is kept at 0.5
        // and dropped at 0.1.
        assertEquals(bucket < 0.5, Sampler.inSample("clean_exit", id, 0.5));
        int kept = 0;
        for (int i = 0; i < 2000; i++) if (Sampler.inSample("clean_exit", UUID.randomUUID().toString(), 0.1)) kept++;
        // About 200 of the 2000 random ids are expected at rate 0.1; the 140 to 260 window is wide
        // enough that the random ids almost never fail the test.
        assertTrue("kept " + kept, kept > 140 && kept < 260);
    }

    @Test
    public void backoffDoublesWithJitterUpToADayAndHonoursALongerRetryAfter() {
        // A null directory is enough here, because only the backoff arithmetic is checked and
        // nothing is saved.
        QueueEntry e = new QueueEntry(null);
        e.deferred(0, "x");
        assertBetween(5 * MIN, 6 * MIN, e.nextAttemptMs);
        e.deferred(0, "x");
        // From the second deferral on, the window is the doubled delay ±20%: 10 min gives 8 to 12
        // min and 20 min gives 16 to 24 min.
        assertBetween(8 * MIN, 12 * MIN, e.nextAttemptMs);
        e.deferred(0, "x");
        assertBetween(16 * MIN, 24 * MIN, e.nextAttemptMs);
        for (int i = 0; i < 9; i++) e.deferred(0, "x");
        assertEquals(12, e.attempts);
        assertEquals(QueueEntry.PENDING, e.status);
        // After 12 deferrals the doubled delay far exceeds a day, so it is capped at one day ±20%,
        // and the entry is still PENDING rather than dead.
        assertBetween(DAY * 8 / 10, DAY * 12 / 10, e.nextAttemptMs);

        QueueEntry told = new QueueEntry(null);
        told.deferred(1000, "http 429", HOUR);
        // A Retry-After longer than the backoff is added to now as given, with no jitter: 1000 +
        // HOUR.
        assertEquals(1000 + HOUR, told.nextAttemptMs);
        told.deferred(1000, "http 429", 3 * DAY);
        // A Retry-After of three days is cut to one day: 1000 + DAY.
        assertEquals(1000 + DAY, told.nextAttemptMs);
        QueueEntry shorter = new QueueEntry(null);
        shorter.deferred(0, "http 503", MIN);
        // A Retry-After of one minute is shorter than the first backoff, so the 5 to 6 min backoff
        // applies instead.
        assertBetween(5 * MIN, 6 * MIN, shorter.nextAttemptMs);
    }

    @Test
    public void tooManyRequestsAndUnavailableAreRetriedABadRequestIsDead() throws Exception {
        Tel.online();
        long now = System.currentTimeMillis();
        // The 3600 with the 429 shows up as an hour's delay for record a below.
        collector.failNext(Collector.REPORT, 429, 3600);
        // The config fetch fails with a 503, so no config.json is written, and the current session
        // records a config_fetch_failed nonfatal.
        collector.failNext(Collector.CONFIG, 503, -1);
        File a = Tel.priorRecord(UUID.randomUUID().toString(), "crash_native", "field");
        GxUploader.sweep(Tel.app());
        QueueEntry qa = QueueStore.load(a, 0);
        assertEquals(QueueEntry.PENDING, qa.status);
        assertEquals(1, qa.attempts);
        assertEquals("http 429 (transient)", qa.reason);
        // now was taken before the sweep, so one extra minute of slack covers the time the sweep
        // itself takes.
        assertBetween(now + HOUR, now + HOUR + MIN, qa.nextAttemptMs);
        assertFalse(new File(Tel.app().getFilesDir(), "gxtel/config.json").exists());
        assertTrue(Tel.hasNonfatal(Tel.record(GxSession.get()), "config_fetch_failed"));

        collector.failNext(Collector.REPORT, 503, -1);
        File b = Tel.priorRecord(UUID.randomUUID().toString(), "anr", "field");
        GxUploader.sweep(Tel.app());
        QueueEntry qb = QueueStore.load(b, 0);
        assertEquals(QueueEntry.PENDING, qb.status);
        // A 503 without Retry-After falls back to the first backoff step of 5 to 6 min, plus the
        // same minute of slack.
        assertBetween(now + 5 * MIN, now + 6 * MIN + MIN, qb.nextAttemptMs);
        // Record a is not due for an hour, so this sweep leaves it alone and its attempts stay at
        // 1.
        assertEquals(1, QueueStore.load(a, 0).attempts);

        collector.failNext(Collector.REPORT, 400, -1);
        File c = Tel.priorRecord(UUID.randomUUID().toString(), "hung", "field");
        GxUploader.sweep(Tel.app());
        QueueEntry qc = QueueStore.load(c, 0);
        assertEquals(QueueEntry.DEAD, qc.status);
        assertEquals(400, qc.http);
        // A 400 is final: the entry is DEAD with its HTTP code kept, and nothing reached the
        // collector.
        assertTrue(collector.records().isEmpty());

        // Saving a with nextAttemptMs 0 makes it due at once. b is still minutes away and c is
        // dead, so only a is sent on the next sweep.
        qa.nextAttemptMs = 0;
        QueueStore.save(qa);
        GxUploader.sweep(Tel.app());
        assertEquals(QueueEntry.UPLOADED, QueueStore.load(a, 0).status);
        assertEquals(2, QueueStore.load(a, 0).attempts);
        assertEquals(1, collector.records().size());
    }

    @Test
    public void sweepSortsRecordsIntoQueueStatesAndCleansUp() throws Exception {
        long now = System.currentTimeMillis();
        File lab = Tel.priorRecord(UUID.randomUUID().toString(), "crash_java", "lab");
        // An id in upper case is marked DEAD, unlike the same crash with a lower-case id.
        File upper = Tel.priorRecord(UUID.randomUUID().toString().toUpperCase(), "crash_java", "field");
        File running = Tel.priorRecord(UUID.randomUUID().toString(), "running", "field");
        File outside = Tel.priorRecord(outOfSample(), "clean_exit", "field");
        // This directory holds no record at all, and the sweep deletes it.
        File empty = new File(GxSession.sessionsRoot(Tel.app()), UUID.randomUUID().toString());
        empty.mkdirs();
        // The sweep deletes uploaded records 8 days old and keeps those 6 days old.
        File stale = uploaded(now - 8 * DAY);
        File recent = uploaded(now - 6 * DAY);
        File oldest = null;
        for (int i = 0; i < 51; i++) {
            File d = Tel.priorRecord(UUID.randomUUID().toString(), "crash_native", "field");
            // The session.json times are one minute apart, starting a day ago, so i == 0 is the
            // oldest record.
            new File(d, "session.json").setLastModified(now - DAY + i * MIN);
            if (i == 0) oldest = d;
        }
        // Tel.online() is not called in this test, so nothing is sent: records due for upload stay
        // pending and an upload_deferred nonfatal is logged.
        GxUploader.sweep(Tel.app());

        assertEquals(QueueEntry.HELD, QueueStore.load(lab, 0).status);
        assertEquals(QueueEntry.DEAD, QueueStore.load(upper, 0).status);
        assertEquals(QueueEntry.NOT_SAMPLED, QueueStore.load(outside, 0).status);
        assertEquals(QueueEntry.PENDING, QueueStore.load(running, 0).status);
        // A running record reads as PENDING, but no queue file is written for it.
        assertFalse(new File(running, QueueStore.FILE).exists());
        assertFalse(empty.exists());
        assertFalse(stale.exists());
        assertTrue(recent.exists());
        assertFalse(oldest.exists());
        int pending = 0;
        for (File d : GxSession.sessionDirs(Tel.app())) if (QueueStore.load(d, 0).isPending()) pending++;
        // At most 50 records remain pending: the oldest of the 51 crash records is deleted and
        // queue_overflow is logged.
        assertEquals(50, pending);
        assertTrue(Tel.hasNonfatal(Tel.record(GxSession.get()), "queue_overflow"));
        assertTrue(Tel.hasNonfatal(Tel.record(GxSession.get()), "upload_deferred"));
    }

    /**
     * Writes a crash record whose saved queue entry says it was uploaded at time at with HTTP 202,
     * so the sweep judges its age from that time.
     */
    private static File uploaded(long at) throws Exception {
        File dir = Tel.priorRecord(UUID.randomUUID().toString(), "crash_java", "field");
        QueueEntry q = new QueueEntry(dir);
        q.uploaded(at, 202);
        QueueStore.save(q);
        return dir;
    }

    /**
     * Draws random UUIDs until one has a bucket of at least 0.1. About nine in ten qualify, so the
     * loop ends quickly, and a clean_exit with this id is dropped at rate 0.1.
     */
    private static String outOfSample() {
        String id;
        do {
            id = UUID.randomUUID().toString();
        } while (Sampler.bucket(id) < 0.1);
        return id;
    }

    /**
     * Both bounds are inclusive, and a failure message shows the value next to the range.
     */
    private static void assertBetween(long low, long high, long value) {
        assertTrue(value + " not in [" + low + ", " + high + "]", value >= low && value <= high);
    }
}
