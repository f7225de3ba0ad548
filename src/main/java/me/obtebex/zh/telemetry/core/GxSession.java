package me.obtebex.zh.telemetry.core;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The session collector: builds one session record (phases, events, nonfatals and the
 * build/device/gpu/config/frames/termination blocks) and rewrites it atomically as
 * session.json in this session's dir under the sessions store.
 *
 * Threading. Call sites append under one short monitor. Disk work lives ONLY on the
 * single "gxtel-writer" thread started from init(): storage attach, the atomic rewrite
 * and the retention sweep.
 *
 * Failure handling. Public methods never throw: a failure is logged and recorded as a
 * nonfatal. state=clean_exit is only set through markCleanExit(); a phase arriving from
 * the engine log after the record closed is recorded as a nonfatal and not merged.
 */
public final class GxSession {

    /**
     * Written as the record's "schema" field by both render() and renderMinimal().
     */
    private static final int SCHEMA_VERSION = 1;

    private static final String TAG = "GxTel";

    /**
     * The event ring is capped both by count and by estimated bytes. Whichever cap is hit first
     * evicts the oldest entries.
     */
    private static final int MAX_EVENTS = 200;
    private static final int EVENT_RING_BYTES = 48 * 1024;

    private static final int MAX_PHASES = 256;

    private static final int MAX_NONFATALS = 100;

    /**
     * Upper bound on one rendered session.json in UTF-8 bytes. Over it, writeRecord() clears
     * events[] and renders again.
     */
    private static final int MAX_RECORD_BYTES = 2 * 1024 * 1024;

    /**
     * Retention cap on session dirs in the store. This session's own dir counts toward it.
     */
    private static final int MAX_SESSION_DIRS = 200;

    /** 7 days: stored t_ms values are clamped to this. */
    private static final long MAX_T_MS = 604_800_000L;

    /** Wall-clock sanity floor; a start before it is reported as clock_implausible. */
    private static final long STARTED_AT_FLOOR_MS = 1_767_225_600_000L; // 2026-01-01Z

    private static final String DIR_ROOT = "gxtel";
    private static final String DIR_SESSIONS = "sessions";
    private static final String FILE_NAME = "session.json";
    private static final String TEMP_NAME = "session.json.tmp";
    private static final String ENGINE_LOG = "generals-stderr.log";

    /** Debounce window: a burst of stage methods collapses onto one atomic rewrite. */
    private static final long FLUSH_DEBOUNCE_MS = 250L;

    /** Length caps for event messages, nonfatal details and tags. */
    private static final int MAX_MSG = 512;
    private static final int MAX_DETAIL = 512;
    private static final int MAX_TAG = 32;

    /**
     * A clean kind is 2 to 48 chars: a lowercase letter, then lowercase letters, digits, '_' or
     * '.'.
     */
    private static final java.util.regex.Pattern KIND =
            java.util.regex.Pattern.compile("^[a-z][a-z0-9_.]{1,47}$");

    /**
     * Lazy singleton with double-checked locking. The volatile read is the fast path, and the
     * class monitor makes sure only one instance is ever built.
     */
    private static volatile GxSession instance;

    public static GxSession get() {
        GxSession i = instance;
        if (i != null) return i;
        synchronized (GxSession.class) {
            if (instance == null) instance = new GxSession();
            return instance;
        }
    }

    // ---------------------------------------------------------------- state

    private final Object lock = new Object();

    private final String sessionId;
    private final long startedAtWallMs;
    private final long startElapsed;

    private String installId; // resolved on the writer thread
    private String source = "field";
    private SessionState state = SessionState.RUNNING;
    private Long durationMs;

    private final List<PhaseEntry> phases = new ArrayList<PhaseEntry>(24);
    private boolean phasesFull;
    private boolean rebaseLogged;

    /**
     * Each event weighs 48 bytes plus the UTF-8 length of its tag and message. Tag "app" with a
     * 100-char ASCII message weighs 151. The 48 KiB cap binds before the 200-entry cap once tag
     * plus message average about 198 bytes.
     */
    private final RingBuffer<Event> events = new RingBuffer<Event>(
            MAX_EVENTS, EVENT_RING_BYTES, e -> 48 + utf8Len(e.tag) + utf8Len(e.msg));

    /** Serialises the (tMs, add) pair so eviction order always matches time order. */
    private final Object eventStamp = new Object();

    private final LinkedHashMap<String, NonFatal> nonfatals = new LinkedHashMap<String, NonFatal>();

    private LinkedHashMap<String, Object> build = GxJson.buildSkeleton();
    private LinkedHashMap<String, Object> device = GxJson.deviceSkeleton();
    private LinkedHashMap<String, Object> gpu = GxJson.gpuSkeleton();
    private LinkedHashMap<String, Object> config = GxJson.configSkeleton();
    private LinkedHashMap<String, Object> frames;
    private LinkedHashMap<String, Object> termination;

    private boolean consentAsked;
    private Boolean consentGranted;
    private String consentPolicyVersion;

    // storage
    private volatile Thread writer;
    private File sessionDir;
    private PhaseTailReader tail;

    /** Resolved on the writer thread; init() returns before this is true. */
    private boolean storageAttached;

    // debounce
    private final Object flushLock = new Object();
    /**
     * flushRequested counts requests. flushCompleted holds the request count that the last
     * finished round had read. The writer has work whenever the two differ. Both are guarded by
     * flushLock.
     */
    private long flushRequested;
    private long flushCompleted;
    private boolean flushUrgent;
    private boolean writerStop;
    private long lastWriteUptime;
    private int consecutiveWriteFailures;

    /** Marks nonfatals raised on the writer thread so they do not request another flush. */
    private final ThreadLocal<Boolean> inWriter = new ThreadLocal<Boolean>();

    /** Set once by init(); the writer sweeps the sessions store exactly one time. */
    private boolean sweepPending;

    /**
     * Field initialisers have already run before this body, so nonfatal() can record here. The
     * flush it requests stays counted until the writer starts and serves it.
     */
    private GxSession() {
        sessionId = UUID.randomUUID().toString();
        startElapsed = SystemClock.elapsedRealtime();
        startedAtWallMs = System.currentTimeMillis();
        if (startedAtWallMs < STARTED_AT_FLOOR_MS) {
            nonfatal("clock_implausible",
                    "started_at below the sanity floor (wall clock " + startedAtWallMs
                            + " ms); the record will fall outside dashboard time windows");
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts the writer thread. Never throws; later calls are ignored. */
    public void init(Context context) {
        // A null context leaves the collector memory-only, and no nonfatal is raised.
        if (context == null) return;
        try {
            // The writer holds this context for the rest of the process, so the application
            // context is kept where one exists.
            final Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            synchronized (lock) {
                // Only the first init() starts a writer. writer never returns to null, so every
                // later call returns here.
                if (writer != null) return;
                writerStop = false;
                sweepPending = true;
                writer = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        writerLoop(app);
                    }
                }, "gxtel-writer");
                // Daemon, so the writer never keeps the process alive on its own.
                writer.setDaemon(true);
                writer.start();
            }
        } catch (Throwable t) {
            Log.e(TAG, "GxSession.init failed; telemetry degraded to memory only", t);
            nonfatal("init_failed", "init failed: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Storage attaches before the first wait, so every write round sees either a resolved session
     * dir or a known-missing one.
     */
    private void writerLoop(Context context) {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Throwable ignored) {
        }
        attachStorage(context);

        while (true) {
            long wanted;
            try {
                boolean urgent;
                synchronized (flushLock) {
                    // Wakes on every notifyAll(). It exits only when stop was requested and
                    // nothing is outstanding, so a request counted before shutdown is still
                    // written.
                    while (flushRequested == flushCompleted && !writerStop) {
                        flushLock.wait();
                    }
                    if (writerStop && flushRequested == flushCompleted) return;
                    urgent = flushUrgent;
                }
                if (!urgent) {
                    // Rate-limit: a burst of stage methods collapses onto one write.
                    // (Skipped entirely when the burst contains an urgent flush.)
                    long since = SystemClock.uptimeMillis() - lastWriteUptime;
                    // lastWriteUptime starts at 0. A write 100 ms ago gives a 150 ms sleep. A
                    // negative gap skips the sleep.
                    if (since >= 0 && since < FLUSH_DEBOUNCE_MS) {
                        Thread.sleep(FLUSH_DEBOUNCE_MS - since);
                    }
                }
                // Read after the sleep, so requests that arrived during the debounce are covered
                // by this same write.
                synchronized (flushLock) {
                    wanted = flushRequested;
                    flushUrgent = false;
                }
            } catch (InterruptedException ie) {
                // Interruption ends the writer without a final write. Requests still pending are
                // not written.
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable t) {
                Log.w(TAG, "writer wait failed", t);
                // The loop cannot safely continue: a repeat would spin hot. Write once
                // more, then stop the writer and say so.
                nonfatalFromWriter("collector_error",
                        "writer thread stopping: " + t.getClass().getSimpleName()
                                + "; no further flush will land");
                // The last write runs flagged as writer work, so its own nonfatals do not request
                // a round nobody will serve.
                inWriter.set(Boolean.TRUE);
                try {
                    writeRecord();
                } catch (Throwable ignoredToo) {
                } finally {
                    inWriter.set(Boolean.FALSE);
                }
                return;
            }

            inWriter.set(Boolean.TRUE);
            boolean ok;
            try {
                ok = writeRecord();
            } catch (Throwable t) {
                ok = false;
                Log.e(TAG, "session write failed", t);
            } finally {
                inWriter.set(Boolean.FALSE);
            }

            synchronized (flushLock) {
                // Completion mirrors the request: flushBlocking() waits for a round that
                // observed the caller's writes, not for a request that landed mid-write.
                flushCompleted = wanted;
                lastWriteUptime = SystemClock.uptimeMillis();
                // Published under flushLock together with flushCompleted. flushBlocking()
                // therefore reads the result of the round it waited for, or of a later one.
                lastFlushOk = ok;
                flushLock.notifyAll();
            }

            if (!ok) {
                consecutiveWriteFailures++;
                // Only the 1st and 8th consecutive failures raise a nonfatal. A disk that stays
                // broken adds at most two counts to session_write_failed per streak.
                if (consecutiveWriteFailures == 1 || consecutiveWriteFailures == 8) {
                    nonfatalFromWriter("session_write_failed",
                            "session.json could not be written (attempt "
                                    + consecutiveWriteFailures + ")");
                }
                // Back off so repeated failures do not turn into a write storm.
                try {
                    // The wait is 250 ms per consecutive failure, capped at 5 s. Three failures
                    // wait 750 ms; twenty or more wait 5 s.
                    Thread.sleep(Math.min(5_000L, consecutiveWriteFailures * 250L));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                consecutiveWriteFailures = 0;
                // One retention sweep, once this process has proven it can write at all.
                boolean sweep;
                // Read and cleared under lock, so the sweep runs at most once even though writes
                // keep succeeding.
                synchronized (lock) {
                    sweep = sweepPending;
                    sweepPending = false;
                }
                if (sweep) sweepSessionDirs(context);
            }
        }
    }

    /**
     * Retention: keep the newest MAX_SESSION_DIRS session dirs under the sessions store
     * and delete the rest. Ordered by recency, never by dir name, because session ids are
     * random UUIDs. "Newest" is the later of the dir's and session.json's lastModified().
     * Runs on the writer thread, once per process, and never touches THIS session's dir.
     * Deletions that fail are counted and reported; it never throws.
     */
    private void sweepSessionDirs(Context context) {
        try {
            File[] dirs = sessionDirs(context);
            // At or below the cap there is nothing to delete, and the sort is skipped too.
            if (dirs.length <= MAX_SESSION_DIRS) return;
            java.util.Arrays.sort(dirs, new java.util.Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Newest first, so everything from index MAX_SESSION_DIRS on is old.
                    return Long.compare(lastTouch(b), lastTouch(a));
                }
            });
            int deleted = 0;
            int failed = 0;
            for (int i = MAX_SESSION_DIRS; i < dirs.length; i++) {
                File dir = dirs[i];
                // This session's dir is skipped even when it sorts past the cap. It is then
                // counted neither as deleted nor as failed.
                if (dir == null || sessionId.equals(dir.getName())) continue;
                if (deleteTree(dir, 0)) deleted++;
                else failed++;
            }
            // A sweep that deleted nothing and failed nothing stays silent.
            if (deleted > 0 || failed > 0) {
                nonfatalFromWriter("session_store_swept",
                        "store held " + dirs.length + " session dirs (cap "
                                + MAX_SESSION_DIRS + "); deleted " + deleted
                                + ", could not delete " + failed);
            }
        } catch (Throwable t) {
            Log.w(TAG, "session store sweep failed", t);
            nonfatalFromWriter("session_store_swept",
                    "sweep failed: " + t.getClass().getSimpleName()
                            + "; store not bounded");
        }
    }

    /** Best-effort recency for retention ordering: dir mtime vs session.json mtime. */
    private static long lastTouch(File dir) {
        // A null entry sorts as oldest.
        if (dir == null) return 0L;
        // lastModified() is 0 for a missing file, so a dir without session.json falls back to the
        // dir's own time.
        long touched = dir.lastModified();
        try {
            long record = new File(dir, FILE_NAME).lastModified();
            if (record > touched) touched = record;
        } catch (Throwable ignored) {
        }
        return touched;
    }

    private static boolean deleteTree(File dir, int depth) {
        if (dir == null) return false;
        // Depth 0 is a session dir. Anything nested more than four levels below it is left in
        // place, and the whole dir is counted as a failed delete.
        if (depth > 4) return false; // never recurse unboundedly on adversarial fs state
        boolean ok = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // &= keeps deleting siblings after a failure, so one stuck file does not stop the
                // rest.
                ok &= child.isDirectory() ? deleteTree(child, depth + 1) : child.delete();
            }
        }
        // The dir delete is tried even after a child failed. It only succeeds once the dir is
        // empty.
        return dir.delete() && ok;
    }

    /** nonfatal() callable from the writer thread without re-entering the flush path. */
    private void nonfatalFromWriter(String kind, String detail) {
        // The previous flag is restored rather than cleared. A call made inside writeRecord()
        // therefore leaves the round still marked as writer work.
        Boolean prev = inWriter.get();
        inWriter.set(Boolean.TRUE);
        try {
            nonfatal(kind, detail);
        } finally {
            inWriter.set(prev);
        }
    }

    /**
     * Guarded by flushLock: the outcome of the most recent completed write round.
     */
    private boolean lastFlushOk;

    /**
     * Resolve the session dir and install id and start the phase-log tail. Runs on the
     * writer thread so init() adds no disk work to the caller's thread.
     */
    private void attachStorage(Context context) {
        try {
            // A null dir (no files dir at all) is stored as is. writeRecord() then returns false
            // on every round.
            File dir = resolveSessionDir(context);
            synchronized (lock) {
                sessionDir = dir;
            }
        } catch (Throwable t) {
            Log.w(TAG, "session dir could not be resolved", t);
            nonfatal("storage_unavailable",
                    "session dir unresolved: " + t.getClass().getSimpleName());
        } finally {
            synchronized (lock) {
                // Published even on failure so awaitStorage() does not wait out its timeout.
                storageAttached = true;
                lock.notifyAll();
            }
        }
        try {
            String id = InstallId.get(context);
            synchronized (lock) {
                installId = id;
            }
        } catch (Throwable t) {
            Log.w(TAG, "install id unavailable", t);
            nonfatal("install_id_reset",
                    "install id unavailable: " + t.getClass().getSimpleName());
        }
        try {
            // Constructed outside the lock. Only the handoff to tail is decided under it.
            PhaseTailReader reader = new PhaseTailReader(this, engineLog(context));
            boolean start;
            synchronized (lock) {
                // Only start the reader while the session is still open: after close()
                // has run, stopTail() would never reach it.
                start = !state.isEnded();
                if (start) tail = reader;
            }
            // start() runs outside the lock, so the reader's startup never holds up call sites.
            if (start) reader.start();
        } catch (Throwable t) {
            Log.w(TAG, "phase tail reader could not be attached", t);
            nonfatal("phase_tail_failed",
                    "reader not attached: " + t.getClass().getSimpleName());
        }
        // Urgent, so the first write after storage resolves skips the debounce.
        flushUrgent();
    }

    /**
     * Block (bounded by timeoutMs) until the writer thread has attached storage.
     * Returns the resolved session dir, or null if it never resolved.
     */
    public File awaitStorage(long timeoutMs) {
        try {
            // Math.max turns a negative timeout into a single immediate check.
            long deadline = SystemClock.uptimeMillis() + Math.max(0L, timeoutMs);
            synchronized (lock) {
                while (!storageAttached) {
                    long left = deadline - SystemClock.uptimeMillis();
                    // Breaking at zero matters, because lock.wait(0) would wait with no bound.
                    if (left <= 0) break;
                    lock.wait(left);
                }
                // May still be null after a timeout or when resolution failed.
                return sessionDir;
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return sessionDir();
        } catch (Throwable t) {
            Log.w(TAG, "awaitStorage failed", t);
            nonfatal("collector_error", "awaitStorage(): " + t.getClass().getSimpleName());
            return sessionDir();
        }
    }

    // ---------------------------------------------------------------- phases

    public void phase(Phase p) {
        if (p == null) return;
        try {
            appendPhase(p, nowMs());
            flushUrgent();
        } catch (Throwable t) {
            Log.w(TAG, "phase() failed", t);
            nonfatal("collector_error", "phase(): " + t.getClass().getSimpleName());
        }
    }

    /**
     * Marks the most recent entry for p. If the phase was never recorded, the array is left
     * unchanged, but a flush is still requested.
     */
    public void phaseOk(Phase p, Boolean ok) {
        if (p == null) return;
        try {
            synchronized (lock) {
                for (int i = phases.size() - 1; i >= 0; i--) {
                    if (phases.get(i).phase == p) {
                        phases.get(i).ok = ok;
                        break;
                    }
                }
            }
            flushUrgent();
        } catch (Throwable t) {
            Log.w(TAG, "phaseOk() failed", t);
            nonfatal("collector_error", "phaseOk(): " + t.getClass().getSimpleName());
        }
    }

    /** Tail-thread only: phases parsed from the engine phase log. */
    void enginePhase(Phase p, long engineTms) {
        if (p == null) return;
        try {
            long now = nowMs();
            boolean lateAfterEnd;
            long floor;
            synchronized (lock) {
                // Every state other than RUNNING counts as closed, not only clean_exit.
                lateAfterEnd = state != SessionState.RUNNING;
                // floor and the append run under separate lock holds. appendPhase() clamps again
                // against the then-last entry, so the array stays monotone even if a phase lands
                // in between.
                floor = phases.isEmpty() ? 0L : phases.get(phases.size() - 1).tMs;
            }
            if (lateAfterEnd) {
                // A phase after the record closed is reported, not merged into the record.
                nonfatal("phase_after_end",
                        "GXPHASE " + p.name() + " arrived after the record closed");
                return;
            }
            long t = engineTms;
            // Engine t_ms rides the engine's clock base. A value behind the last phase or
            // ahead of the collector clock is re-based onto the collector clock; the first
            // re-base is logged as one event.
            if (t < floor || t > now + 1_000L) {
                // With floor 1200 and now 5000, an engine t_ms of 300 or of 9000 both become 5000.
                // The floor can exceed now, because an earlier engine phase may sit up to 1 s
                // ahead; hence the max.
                t = Math.max(now, floor);
                boolean firstRebase;
                synchronized (lock) {
                    // Only the first re-base in the session emits the event. Later ones re-base
                    // silently.
                    firstRebase = !rebaseLogged;
                    rebaseLogged = true;
                }
                if (firstRebase) {
                    event('W', "gxtel",
                            "GXPHASE t_ms re-based onto the collector clock (engine clock base differs)");
                }
            }
            appendPhase(p, t);
            flushUrgent();
        } catch (Throwable th) {
            Log.w(TAG, "enginePhase() failed", th);
            nonfatal("collector_error", "enginePhase(): " + th.getClass().getSimpleName());
        }
    }

    /** Appends a phase boundary, keeping the array monotone and bounded. */
    private void appendPhase(Phase p, long tMs) {
        // Clamped before the monotone check. A value past 7 days becomes MAX_T_MS, and every later
        // phase lands there too.
        tMs = clampT(tMs);
        boolean truncate = false;
        synchronized (lock) {
            // The inserted boot_start has t_ms 0 and ok already true.
            if (phases.isEmpty() && p != Phase.BOOT_START) {
                // boot_start is this session's zero by definition; insert it when the
                // first recorded phase is a later one.
                phases.add(new PhaseEntry(Phase.BOOT_START, 0L, Boolean.TRUE));
            }
            if (!phases.isEmpty()) {
                PhaseEntry prev = phases.get(phases.size() - 1);
                // A phase is a boundary, not a bracket: reaching the next boundary
                // means the previous one completed. Unset therefore closes as ok.
                // Only explicit failures carry ok=false, via phaseOk().
                if (prev.ok == null) prev.ok = Boolean.TRUE;
                if (tMs < prev.tMs) tMs = prev.tMs; // keep the array monotone
            }
            PhaseEntry entry = new PhaseEntry(p, tMs, null);
            // Once full, every new phase overwrites slot MAX_PHASES - 1. The last entry and
            // last_phase always show the newest boundary, while the entries in between are lost.
            if (phases.size() < MAX_PHASES) {
                phases.add(entry);
            } else {
                // Full: overwrite the last entry so the start of the path is kept.
                phases.set(MAX_PHASES - 1, entry);
                // record_truncated is raised once, on the first overwrite.
                truncate = !phasesFull;
                phasesFull = true;
            }
        }
        // Raised outside the lock, since nonfatal() takes the lock itself.
        if (truncate) nonfatal("record_truncated", "phases[] hit the "
                + MAX_PHASES + " cap; middle entries dropped");
    }

    // ---------------------------------------------------------------- events

    public void event(char lvl, String tag, String msg) {
        try {
            char level = normaliseLevel(lvl);
            // A null or empty tag becomes "app". The tag is scrubbed with the MAX_TAG cap.
            String t = Redact.scrub(tag == null || tag.isEmpty() ? "app" : tag, MAX_TAG);
            // The raw message is clamped to 2048 chars before scrub sees it. MAX_MSG is the cap
            // handed to scrub for the stored text.
            String m = Redact.scrub(Redact.clamp(msg == null ? "" : msg, 2048), MAX_MSG);
            int dropped;
            synchronized (eventStamp) {
                dropped = events.add(new Event(nowMs(), level, t, m));
            }
            // Reported after eventStamp is released. Evictions land in record_truncated's count.
            if (dropped > 0) noteRingDrop();
        } catch (Throwable th) {
            Log.w(TAG, "event() failed", th);
            nonfatal("collector_error", "event(): " + th.getClass().getSimpleName());
        }
    }

    public void event(String lvl, String tag, String msg) {
        // Only the first character carries signal; an empty string is informational.
        event(lvl == null || lvl.isEmpty() ? 'I' : lvl.charAt(0), tag, msg);
    }

    // ---------------------------------------------------------------- nonfatals

    public void nonfatal(String kind, String detail) {
        try {
            // A null or unusable kind is filed under record_truncated.
            String k = sanitiseKind(kind);
            String d = detail == null ? null : Redact.scrub(detail, MAX_DETAIL);
            boolean overflow;
            synchronized (lock) {
                NonFatal existing = nonfatals.get(k);
                if (existing != null) {
                    // One entry per kind: repeats only bump the count and the detail.
                    if (existing.count < 1_000_000) existing.count++;
                    // A null detail keeps the previous detail.
                    if (d != null) existing.detail = d;
                    overflow = false;
                } else if (!hasRoomFor(k)) {
                    overflow = true;
                } else {
                    // tMs stays the time of the first occurrence; repeats do not move it.
                    nonfatals.put(k, new NonFatal(nowMs(), k, d, 1));
                    overflow = false;
                }
            }
            Log.w(TAG, "nonfatal " + k + (d == null ? "" : ": " + d));
            if (overflow) {
                // The refused kind's own detail is lost. Only its name survives, inside
                // record_truncated's detail.
                noteTruncation("nonfatals[] hit the " + MAX_NONFATALS
                        + "-kind cap; later kinds (from \"" + k + "\") were dropped");
            }
            // Nonfatals raised by the writer itself must not request another flush.
            // Non-urgent, so a burst of nonfatals rides the debounce.
            if (!Boolean.TRUE.equals(inWriter.get())) flushAsync();
        } catch (Throwable t) {
            Log.w(TAG, "nonfatal() failed", t);
        }
    }

    /**
     * With 99 kinds stored, a new kind is refused, but record_truncated still fits as the 100th.
     */
    private boolean hasRoomFor(String kind) {
        // The last slot is reserved for record_truncated.
        return "record_truncated".equals(kind)
                ? nonfatals.size() < MAX_NONFATALS
                : nonfatals.size() < MAX_NONFATALS - 1;
    }

    private void noteTruncation(String detail) {
        synchronized (lock) {
            NonFatal existing = nonfatals.get("record_truncated");
            if (existing != null) {
                if (existing.count < 1_000_000) existing.count++;
                if (detail != null) existing.detail = detail;
                return;
            }
            // Other kinds fill at most MAX_NONFATALS - 1 slots, so while record_truncated is
            // absent this insert always has room.
            if (nonfatals.size() < MAX_NONFATALS) {
                nonfatals.put("record_truncated",
                        new NonFatal(nowMs(), "record_truncated", detail, 1));
            }
        }
    }

    private void noteRingDrop() {
        noteTruncation("events[] ring evicted entries (count or byte cap)");
    }

    // ---------------------------------------------------------------- setters

    public void setBuild(Map<String, Object> b) { setBlock("build", b); }

    public void setDevice(Map<String, Object> d) { setBlock("device", d); }

    public void setGpu(Map<String, Object> g) { setBlock("gpu", g); }

    public void setConfig(Map<String, Object> c) {
        setBlock("config", c);
        // A personal-flavor config pins source=lab. The check reads the STORED config
        // after the merge, not the incoming map.
        try {
            synchronized (lock) {
                if ("personal".equals(config.get("flavor"))) source = "lab";
            }
        } catch (Throwable t) {
            Log.w(TAG, "setConfig flavor check failed", t);
            nonfatal("collector_error", "setConfig flavor check: "
                    + t.getClass().getSimpleName()
                    + "; source may not have been pinned to lab");
        }
    }

    public void setFrames(Map<String, Object> f) { setBlock("frames", f); }

    public void setTermination(Map<String, Object> t) { setBlock("termination", t); }

    /**
     * build, device, frames and termination are rebuilt from a fresh skeleton on every call, so a
     * second call discards the first call's values. gpu and config merge into what is stored, so
     * repeated calls accumulate.
     */
    @SuppressWarnings("unchecked")
    private void setBlock(String block, Map<String, Object> values) {
        try {
            List<String> dropped = new ArrayList<String>(2);
            // Redaction runs outside the lock. Only the merge result is stored.
            Map<String, Object> cleaned = values == null
                    ? null : (Map<String, Object>) Redact.deep(values);
            boolean unknown;
            synchronized (lock) {
                switch (block) {
                    case "build": build = GxJson.merge(GxJson.buildSkeleton(), cleaned, dropped); unknown = false; break;
                    case "device": device = GxJson.merge(GxJson.deviceSkeleton(), cleaned, dropped); unknown = false; break;
                    case "gpu": gpu = GxJson.merge(gpu == null ? GxJson.gpuSkeleton() : gpu, cleaned, dropped); unknown = false; break;
                    case "config": config = GxJson.merge(config == null ? GxJson.configSkeleton() : config, cleaned, dropped); unknown = false; break;
                    // A null map clears frames to null rather than to a skeleton.
                    case "frames": frames = cleaned == null ? null : GxJson.merge(GxJson.framesSkeleton(), cleaned, dropped); unknown = false; break;
                    case "termination":
                        // A null map gives a termination skeleton while the state requires one,
                        // and null otherwise.
                        if (cleaned == null) termination = state.requiresTermination() ? GxJson.terminationSkeleton() : null;
                        else termination = GxJson.merge(GxJson.terminationSkeleton(), cleaned, dropped);
                        unknown = false;
                        break;
                    // An unknown block name changes nothing and requests no flush.
                    default: unknown = true; break;
                }
            }
            if (unknown) {
                nonfatal("block_key_unknown", "no such block: "
                        + Redact.clamp(block, MAX_TAG));
                return;
            }
            if (!dropped.isEmpty()) {
                // Report dropped unknown keys instead of losing them silently.
                nonfatal("block_key_unknown", block + "{} dropped unknown keys: " + join(dropped));
            }
            flushAsync();
        } catch (Throwable t) {
            Log.w(TAG, "set" + block + " failed", t);
            nonfatal("collector_error", "set" + block + "(): " + t.getClass().getSimpleName()
                    + "; the block was not applied");
        }
    }

    /** Strict, no default: anything but field/lab is rejected. */
    public void setSource(String src) {
        try {
            // Exact, case-sensitive match, so "Lab" or " lab" is rejected.
            if ("field".equals(src) || "lab".equals(src)) {
                // A personal-flavor config refuses anything but lab.
                boolean refused;
                synchronized (lock) {
                    // Reads the stored config, so the pin follows the most recent setConfig().
                    refused = "personal".equals(config.get("flavor"))
                            && !"lab".equals(src);
                    if (!refused) source = src;
                }
                if (refused) {
                    nonfatal("source_invalid",
                            "source=field refused: a personal-flavor build is pinned to lab");
                    return;
                }
                flushAsync();
            } else {
                nonfatal("source_invalid", "source rejected: "
                        + Redact.clamp(String.valueOf(src), MAX_TAG)
                        + " (expected exactly \"field\" or \"lab\"); record stays " + source());
            }
        } catch (Throwable t) {
            Log.w(TAG, "setSource failed", t);
            nonfatal("collector_error", "setSource(): " + t.getClass().getSimpleName());
        }
    }

    /** The source currently recorded. */
    public String source() { synchronized (lock) { return source; } }

    public void setConsent(boolean asked, Boolean granted, String policyVersion) {
        try {
            synchronized (lock) {
                consentAsked = asked;
                consentGranted = granted;
                consentPolicyVersion = Redact.clamp(policyVersion, MAX_TAG);
            }
            flushAsync();
        } catch (Throwable t) {
            Log.w(TAG, "setConsent failed", t);
            nonfatal("collector_error", "setConsent(): " + t.getClass().getSimpleName());
        }
    }

    // ---------------------------------------------------------------- terminal state

    /** The only path that sets state=clean_exit. */
    public void markCleanExit() {
        try {
            boolean atBoundary;
            synchronized (lock) {
                // A shutdown entry anywhere in phases suppresses the append, not only a trailing
                // one.
                atBoundary = true;
                for (int i = phases.size() - 1; i >= 0; i--) {
                    if (phases.get(i).phase == Phase.SHUTDOWN) { atBoundary = false; break; }
                }
            }
            // The shutdown boundary is appended before the close, so no phase lands
            // after ended_at and it rides the closing flush.
            if (atBoundary) appendPhase(Phase.SHUTDOWN, nowMs());
            // A clean teardown proves every phase it reached succeeded: close the
            // unset flags here.
            synchronized (lock) {
                // Every unset flag becomes true, not just the last one. An explicit false from
                // phaseOk() is kept.
                for (PhaseEntry entry : phases) if (entry.ok == null) entry.ok = Boolean.TRUE;
            }
            close(SessionState.CLEAN_EXIT);
        } catch (Throwable t) {
            Log.w(TAG, "markCleanExit failed", t);
            nonfatal("collector_error", "markCleanExit(): " + t.getClass().getSimpleName());
        }
    }

    /** Ends the session in a terminal state; clean_exit is routed to markCleanExit(). */
    public void end(SessionState terminal) {
        try {
            // null and RUNNING are ignored without a nonfatal.
            if (terminal == null || terminal == SessionState.RUNNING) return;
            if (terminal == SessionState.CLEAN_EXIT) { markCleanExit(); return; }
            close(terminal);
        } catch (Throwable t) {
            Log.w(TAG, "end() failed", t);
            nonfatal("collector_error", "end(): " + t.getClass().getSimpleName());
        }
    }

    private void close(SessionState terminal) {
        synchronized (lock) {
            // The latest close wins: state and durationMs are overwritten on each call.
            state = terminal;
            // Collector-clock time since construction, clamped to 7 days. ended_at is started_at
            // plus this.
            durationMs = clampT(nowMs());
            // A terminal state that requires a termination block gets a skeleton now if none was
            // set.
            if (terminal.requiresTermination() && termination == null)
                termination = GxJson.terminationSkeleton();
        }
        // Stopped after state leaves RUNNING. A phase the reader delivers in between is reported
        // as phase_after_end instead of merged.
        stopTail();
        flushUrgent();
    }

    /** Stop the tail, flush (bounded by graceMs), then retire the writer thread. */
    public void shutdown(long graceMs) {
        try {
            stopTail();
            // Wait for a rewrite that observed the current state, then retire the writer.
            flushBlocking(graceMs);
            // writerStop is set only after the wait. The writer still drains any request counted
            // before it returns.
            synchronized (flushLock) {
                writerStop = true;
                flushLock.notifyAll();
            }
        } catch (Throwable t) {
            Log.w(TAG, "shutdown failed", t);
            nonfatal("collector_error", "shutdown(): " + t.getClass().getSimpleName());
        }
    }

    private void stopTail() {
        PhaseTailReader r;
        // Taken and cleared under the lock, then stopped outside it. A second call finds null, and
        // stop() never runs with the lock held.
        synchronized (lock) { r = tail; tail = null; }
        if (r != null) r.stop();
    }

    // ---------------------------------------------------------------- flush

    /** Request a coalesced atomic rewrite. Never blocks. */
    public void flushAsync() { requestFlush(false); }

    private void flushUrgent() { requestFlush(true); }

    private void requestFlush(boolean urgent) {
        try {
            synchronized (flushLock) {
                // Requests only bump a counter, so any number of them between two writes collapse
                // into one round.
                flushRequested++;
                if (urgent) flushUrgent = true;
                flushLock.notifyAll();
            }
        } catch (Throwable t) {
            Log.w(TAG, "flush request failed", t);
        }
    }

    /**
     * Block until the writer has rewritten session.json at least once after this call,
     * then report whether that write succeeded. Bounded by timeoutMs. Returns false
     * when there is no writer thread, on timeout, on interruption and on any internal
     * failure, so false always means the record may NOT be persisted. Never throws.
     */
    public boolean flushBlocking(long timeoutMs) {
        try {
            long wanted;
            synchronized (flushLock) {
                // With no writer thread nothing can land on disk.
                if (writer == null) return false;
                // writer never returns to null, so after init() the early return no longer
                // applies. wanted is higher than anything the writer has read so far, so only a
                // round that reads flushRequested after this point can satisfy it. If a round for
                // request 4 is in progress, wanted is 5, and finishing round 4 does not release
                // this wait.
                wanted = ++flushRequested;
                // Urgent, so the round serving this call skips the debounce.
                flushUrgent = true;
                flushLock.notifyAll();
            }
            long deadline = SystemClock.uptimeMillis() + Math.max(0L, timeoutMs);
            synchronized (flushLock) {
                while (flushCompleted < wanted) {
                    long left = deadline - SystemClock.uptimeMillis();
                    if (left <= 0) {
                        return false;
                    }
                    flushLock.wait(left);
                }
                // Reports the latest completed round, which may be later than the one that
                // satisfied wanted.
                return lastFlushOk;
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "flushBlocking failed", t);
            nonfatal("collector_error", "flushBlocking(): " + t.getClass().getSimpleName()
                    + "; the caller was told the record is NOT persisted");
            return false;
        }
    }

    // ---------------------------------------------------------------- writer

    /** Build the document and write it. Returns whether session.json was replaced. */
    private boolean writeRecord() {
        File dir;
        synchronized (lock) { dir = sessionDir; }
        // A null dir counts as a failed write, so the writer backs off and raises
        // session_write_failed.
        if (dir == null) return false; // storage never resolved

        byte[] bytes = render().getBytes(StandardCharsets.UTF_8);
        // Clearing empties the live ring, not just this render; later events start fresh. The
        // nonfatal is writer-flagged, so it does not queue another round.
        if (bytes.length > MAX_RECORD_BYTES) {
            // Too large: clear the events, say so, and render again.
            events.clear();
            nonfatalFromWriter("record_truncated", "record exceeded "
                    + MAX_RECORD_BYTES + " bytes; events[] cleared");
            bytes = render().getBytes(StandardCharsets.UTF_8);
        }
        try {
            if (!dir.isDirectory()) {
                // The isDirectory() recheck covers the dir appearing between the two calls.
                if (!dir.mkdirs() && !dir.isDirectory()) {
                    Log.w(TAG, "cannot create session dir " + dir);
                    return false;
                }
            }
            File tmp = new File(dir, TEMP_NAME);
            File dst = new File(dir, FILE_NAME);
            // The temp file is rewritten from scratch on every round.
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(bytes);
                out.flush();
                out.getFD().sync(); // the data must hit disk BEFORE the rename makes it reachable
            } finally {
                out.close();
            }
            // On Android renameTo maps to rename(2), which replaces session.json in one step. A
            // reader sees either the old record or the new one, never a partial write.
            if (!tmp.renameTo(dst)) {
                // Do not leave the temp file behind after a failed rename.
                if (!tmp.delete()) Log.w(TAG, "stale temp record left at " + tmp);
                Log.w(TAG, "atomic rename failed for " + dst);
                return false;
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "session.json write failed", t);
            return false;
        }
    }

    /**
     * Render the full record from the GxJson tree; on any internal error falls back to
     * a minimal valid document.
     */
    public String render() {
        LinkedHashMap<String, Object> doc = GxJson.obj();
        try {
            List<Object> ph;
            List<Object> ev;
            List<Object> nf;
            String lastPhase;
            String src;
            SessionState st;
            Long dur;
            String id;
            LinkedHashMap<String, Object> b, d, g, c, fr, term;
            boolean asked;
            Boolean granted;
            String policy;

            synchronized (lock) {
                ph = GxJson.arr();
                lastPhase = null;
                for (PhaseEntry pe : phases) {
                    LinkedHashMap<String, Object> e = GxJson.obj();
                    e.put("name", pe.phase.name());
                    e.put("t_ms", pe.tMs);
                    e.put("ok", pe.ok);
                    ph.add(e);
                    lastPhase = pe.phase.name();
                }
                nf = GxJson.arr();
                for (NonFatal n : nonfatals.values()) {
                    LinkedHashMap<String, Object> e = GxJson.obj();
                    e.put("t_ms", n.tMs);
                    e.put("kind", n.kind);
                    e.put("detail", n.detail);
                    e.put("count", n.count);
                    nf.add(e);
                }
                src = source;
                st = state;
                dur = durationMs;
                id = installId;
                b = build; d = device; g = gpu; c = config; fr = frames;
                // A termination skeleton materialises when the state needs one but no
                // block was supplied.
                if (st.requiresTermination() && termination == null)
                    termination = GxJson.terminationSkeleton();
                // The skeleton installed just above stays in the stored field, so later renders
                // and readers see it too.
                term = termination;
                asked = consentAsked; granted = consentGranted; policy = consentPolicyVersion;
            }
            // Snapshot the ring OUTSIDE the record lock.
            ev = GxJson.arr();
            for (Event e : events.snapshot()) {
                LinkedHashMap<String, Object> row = GxJson.obj();
                row.put("t_ms", e.tMs);
                row.put("lvl", String.valueOf(e.lvl));
                row.put("tag", e.tag);
                row.put("msg", e.msg);
                ev.add(row);
            }

            doc.put("schema", SCHEMA_VERSION);
            doc.put("source", src);
            doc.put("session_id", sessionId);
            // Until the install id resolves, install_id carries the session id.
            doc.put("install_id", id == null ? sessionId : id);
            doc.put("started_at", iso(startedAtWallMs));
            // A start of 12:00:00.000 with a duration of 90000 gives ended_at 12:01:30.000 UTC.
            doc.put("ended_at", dur == null ? null : iso(startedAtWallMs + dur));
            doc.put("duration_ms", dur);
            doc.put("state", st.wire());
            doc.put("build", b);
            doc.put("device", d);
            doc.put("gpu", g);
            doc.put("config", c);
            doc.put("last_phase", lastPhase);
            doc.put("phases", ph);
            doc.put("events", ev);
            doc.put("nonfatals", nf);
            doc.put("frames", fr);
            doc.put("termination", term);
            LinkedHashMap<String, Object> consent = GxJson.obj();
            consent.put("asked", asked);
            consent.put("granted", granted);
            consent.put("policy_version", policy);
            doc.put("consent", consent);

            return GxJson.write(doc);
        } catch (Throwable t) {
            Log.e(TAG, "render failed", t);
            return renderMinimal();
        }
    }

    /** A minimal, VALID record for the catastrophic case: identity, state=unknown and
     *  one collector_error nonfatal. */
    private String renderMinimal() {
        // Built from skeletons rather than from render()'s data. Only the install id and source
        // are read under the lock.
        LinkedHashMap<String, Object> doc = GxJson.obj();
        doc.put("schema", SCHEMA_VERSION);
        String id;
        String src;
        synchronized (lock) { id = installId; src = source; }
        doc.put("source", src);
        doc.put("session_id", sessionId);
        doc.put("install_id", id == null ? sessionId : id);
        doc.put("started_at", iso(startedAtWallMs));
        doc.put("ended_at", null);
        doc.put("duration_ms", null);
        doc.put("state", SessionState.UNKNOWN.wire());
        doc.put("build", GxJson.buildSkeleton());
        doc.put("device", GxJson.deviceSkeleton());
        doc.put("gpu", GxJson.gpuSkeleton());
        doc.put("config", GxJson.configSkeleton());
        doc.put("last_phase", null);
        doc.put("phases", GxJson.arr());
        doc.put("events", GxJson.arr());
        LinkedHashMap<String, Object> n = GxJson.obj();
        n.put("t_ms", 0);
        n.put("kind", "collector_error");
        n.put("detail", "render() failed; minimal record emitted");
        n.put("count", 1);
        List<Object> nf = GxJson.arr();
        nf.add(n);
        doc.put("nonfatals", nf);
        doc.put("frames", null);
        doc.put("termination", null);
        LinkedHashMap<String, Object> consent = GxJson.obj();
        consent.put("asked", false);
        consent.put("granted", null);
        consent.put("policy_version", null);
        doc.put("consent", consent);
        return GxJson.write(doc);
    }

    // ---------------------------------------------------------------- readers

    public String sessionId() { return sessionId; }
    public String installId() { synchronized (lock) { return installId; } }
    public SessionState state() { synchronized (lock) { return state; } }

    public Phase lastPhase() {
        synchronized (lock) {
            return phases.isEmpty() ? null : phases.get(phases.size() - 1).phase;
        }
    }

    /**
     * elapsedRealtime keeps counting through deep sleep, so t_ms stays monotone across suspend.
     * The result is clamped to 0 through 7 days.
     */
    public long nowMs() { return clampT(SystemClock.elapsedRealtime() - startElapsed); }

    /** The resolved session dir, or null before storage attaches. */
    public File sessionDir() { synchronized (lock) { return sessionDir; } }

    /** The sessions store root: {base}/gxtel/sessions/, or null without a files dir. */
    public static File sessionsRoot(Context context) {
        File base = null;
        try {
            // The external app-specific dir is tried first. The internal files dir is used when it
            // is null or the call throws.
            if (context != null) base = context.getExternalFilesDir(null);
        } catch (Throwable t) {
            Log.w(TAG, "getExternalFilesDir failed", t);
            // GxSession.get() builds the instance if needed, so this also works from static
            // callers before init().
            GxSession.get().nonfatal("storage_unavailable",
                    "getExternalFilesDir failed: " + t.getClass().getSimpleName()
                            + "; falling back to internal storage");
        }
        if (base == null && context != null) {
            // External storage is unavailable: keep the record on internal storage.
            base = context.getFilesDir();
        }
        if (base == null) return null;
        return new File(new File(base, DIR_ROOT), DIR_SESSIONS);
    }

    /** Every session dir under the store. */
    public static File[] sessionDirs(Context context) {
        try {
            File root = sessionsRoot(context);
            if (root == null || !root.isDirectory()) return new File[0];
            // Only directories count, so stray files in the store are ignored by listing and
            // retention.
            File[] dirs = root.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) { return f.isDirectory(); }
            });
            return dirs == null ? new File[0] : dirs;
        } catch (Throwable t) {
            Log.w(TAG, "sessionDirs failed", t);
            GxSession.get().nonfatal("storage_unavailable",
                    "session dir listing failed: " + t.getClass().getSimpleName()
                            + "; callers see an empty store");
            return new File[0];
        }
    }

    /** The engine log in the internal files dir. */
    public static File engineLog(Context context) {
        if (context == null) return null;
        File files = context.getFilesDir();
        // Always in the internal files dir, wherever the sessions store sits.
        return files == null ? null : new File(files, ENGINE_LOG);
    }

    private File resolveSessionDir(Context context) {
        File root = sessionsRoot(context);
        if (root == null) {
            nonfatal("storage_unavailable", "no writable files dir; "
                    + "the record is kept in memory only and dies with the process");
            return null;
        }
        // The dir is named by the session id, which is how the sweep recognises and spares this
        // session.
        return new File(root, sessionId);
    }

    // ---------------------------------------------------------------- helpers

    private static int utf8Len(String s) {
        // UTF-8 byte count without encoding: 'é' counts 2, '€' counts 3, a surrogate pair counts
        // 4, and a lone surrogate counts 3.
        if (s == null) return 0;
        int n = 0;
        for (int i = 0, len = s.length(); i < len; i++) {
            char c = s.charAt(i);
            if (c < 0x80) n += 1;
            else if (c < 0x800) n += 2;
            else if (Character.isHighSurrogate(c) && i + 1 < len
                    && Character.isLowSurrogate(s.charAt(i + 1))) { n += 4; i++; }
            else n += 3;
        }
        return n;
    }

    /** Clamp a stored t_ms: negative -> 0; past 7 days -> MAX_T_MS. */
    private static long clampT(long t) {
        if (t < 0) return 0L;
        return t > MAX_T_MS ? MAX_T_MS : t;
    }

    private static char normaliseLevel(char c) {
        char u = Character.toUpperCase(c);
        // Case-insensitive. Any other character, digits included, is recorded as 'I'.
        return (u == 'E' || u == 'W' || u == 'I' || u == 'D' || u == 'V' || u == 'F') ? u : 'I';
    }

    private static String sanitiseKind(String kind) {
        if (kind == null) return "record_truncated";
        // Locale.US keeps the lowercasing independent of the device locale.
        String k = kind.trim().toLowerCase(java.util.Locale.US);
        if (KIND.matcher(k).matches()) return k;
        StringBuilder sb = new StringBuilder(k.length());
        // Each char outside [a-z0-9_.] becomes '_', so "Disk Full!" becomes "disk_full_". The
        // 48-char cap applies before leading chars are stripped.
        for (int i = 0; i < k.length() && sb.length() < 48; i++) {
            char c = k.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.') sb.append(c);
            else sb.append('_');
        }
        // A kind must start with a letter.
        while (sb.length() > 0 && (sb.charAt(0) < 'a' || sb.charAt(0) > 'z')) sb.deleteCharAt(0);
        // Leading digits, '_' and '.' were stripped above, so "42_io" becomes "io". Fewer than two
        // chars left, as with "42", maps to record_truncated.
        return sb.length() < 2 ? "record_truncated" : sb.toString();
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
     * A new formatter per call, because SimpleDateFormat keeps mutable state and render() is
     * public and callable from any thread.
     */
    private static String iso(long wallMs) {
        java.text.SimpleDateFormat f =
                new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(wallMs));
    }

    // ---------------------------------------------------------------- records

    private static final class PhaseEntry {
        /**
         * ok is null while unset, true once a later boundary or a clean exit closes it, and false
         * only via phaseOk().
         */
        final Phase phase;
        final long tMs;
        Boolean ok;
        PhaseEntry(Phase phase, long tMs, Boolean ok) { this.phase = phase; this.tMs = tMs; this.ok = ok; }
    }

    private static final class Event {
        final long tMs;
        final char lvl;
        final String tag;
        final String msg;
        Event(long tMs, char lvl, String tag, String msg) {
            this.tMs = tMs; this.lvl = lvl; this.tag = tag; this.msg = msg;
        }
    }

    /**
     * detail and count change in place under lock. tMs and kind are fixed at the first occurrence.
     */
    private static final class NonFatal {
        final long tMs;
        final String kind;
        String detail;
        int count;
        NonFatal(long tMs, String kind, String detail, int count) {
            this.tMs = tMs; this.kind = kind; this.detail = detail; this.count = count;
        }
    }
}
