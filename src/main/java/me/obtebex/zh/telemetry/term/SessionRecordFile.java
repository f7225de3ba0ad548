/*
 * Loads a prior session's JSON record from its directory, lets callers read its state, phases and
 * termination block, and, while it is still marked running, moves it to a final state with end
 * time, duration and a redacted termination block. resolve and addNonfatal only change the
 * in-memory map and set a dirty flag. save must be called afterwards to write the map to a temp
 * file that is then renamed over the record. Static helpers list the other session directories
 * oldest first, write and read a small running marker holding a pid and start time, and format and
 * parse the millisecond UTC timestamps stored in started_at and ended_at.
 */
package me.obtebex.zh.telemetry.term;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import me.obtebex.zh.telemetry.core.GxJson;
import me.obtebex.zh.telemetry.core.GxSession;
import me.obtebex.zh.telemetry.core.Redact;

/**
 * A prior session's {@code session.json} record, read, resolved and rewritten in place.
 */
final class SessionRecordFile {

    private static final String TAG = "GxTel/Term";

    /** The full-profile record, written beside the prior session's other files. */
    static final String RECORD = "session.json";
    /** Temp file the record is written to before being renamed over {@link #RECORD}. */
    private static final String RECORD_TMP = "session.json.term.tmp";
    /**
     * Hard cap for reading a prior {@link #RECORD}: over-cap records are
     * skipped, never truncated.
     */
    private static final int MAX_RECORD_BYTES = 2 * 1024 * 1024;
    /** The running marker of a session. */
    static final String MARKER = ".gxterm.json";
    /** Longest duration accepted when resolving a record (7 days). */
    static final long MAX_DURATION_MS = 7L * 24 * 3600 * 1000; // == schema durationMs.maximum

    private final File dir;
    /**
     * The parsed JSON object. resolve and addNonfatal change it in place, and save serializes it
     * whole.
     */
    private final LinkedHashMap<String, Object> root;
    /**
     * Set by any change to root. save skips writing while it is false and clears it only after a
     * successful rename.
     */
    private boolean dirty;

    private SessionRecordFile(File dir, LinkedHashMap<String, Object> root) {
        this.dir = dir;
        this.root = root;
    }

    /** Open a prior session dir's record, or null (absent/oversized/unparseable). */
    static SessionRecordFile open(File dir) {
        if (dir == null) return null;
        File f = new File(dir, RECORD);
        if (!f.isFile()) return null;
        // The size is checked before reading because readSmall stops at the cap without reporting
        // it. Without this check, an oversized record would be parsed truncated instead of
        // skipped. A file exactly at the cap is still read in full.
        if (f.length() > MAX_RECORD_BYTES) {
            Log.w(TAG, "record too large, skipped: " + dir.getName());
            return null;
        }
        String text = Sidecar.readSmall(f, MAX_RECORD_BYTES);
        if (text == null || text.isEmpty()) return null;
        try {
            Object parsed = MiniJson.parse(text);
            // Only a JSON object that parses to a LinkedHashMap is accepted. Arrays, scalars and
            // other map types give null, which the later unchecked casts rely on.
            if (!(parsed instanceof LinkedHashMap)) return null;
            @SuppressWarnings("unchecked")
            LinkedHashMap<String, Object> root = (LinkedHashMap<String, Object>) parsed;
            return new SessionRecordFile(dir, root);
        } catch (Throwable t) {
            Log.w(TAG, "record unparseable, skipped: " + dir.getName() + " (" + t.getMessage() + ")");
            return null;
        }
    }

    /**
     * Every candidate prior session dir, oldest-first by lastModified; the dir
     * named {@code ownId} is excluded.
     */
    static List<File> priorDirs(Context context, String ownId) {
        List<File> dirs = new ArrayList<>();
        try {
            for (File d : GxSession.sessionDirs(context)) {
                if (d == null) continue;
                if (ownId != null && ownId.equals(d.getName())) continue;
                dirs.add(d);
            }
            // List.sort is stable, so directories with equal lastModified keep the order
            // sessionDirs returned. If listing or sorting throws, the directories gathered so far
            // are returned as they stand.
            dirs.sort(Comparator.comparingLong(File::lastModified));
        } catch (Throwable t) {
            Log.w(TAG, "priorDirs failed", t);
        }
        return dirs;
    }

    File dir() { return dir; }

    String state() { return str("state"); }
    /**
     * Only the exact string "running" counts. A missing or non-string state reads as not running.
     */
    boolean isRunning() { return "running".equals(state()); }

    String lastPhase() { return str("last_phase"); }

    /** Epoch ms parsed from "started_at", or -1 if unparseable. */
    long startedAtMs() { return parseIso(str("started_at")); }

    /** True iff a phases[] entry has name "SHUTDOWN". */
    boolean hasShutdownPhase() {
        try {
            Object phases = root.get("phases");
            if (!(phases instanceof List)) return false;
            for (Object o : (List<?>) phases) {
                // Entries that are not maps, or whose name is not exactly "SHUTDOWN", are ignored.
                if (o instanceof Map && "SHUTDOWN".equals(((Map<?, ?>) o).get("name"))) return true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "hasShutdownPhase failed", t);
        }
        return false;
    }

    /** The session's current termination block, or null if absent. */
    @SuppressWarnings("unchecked")
    LinkedHashMap<String, Object> terminationBlock() {
        Object t = root.get("termination");
        // A termination stored as JSON null, which resolve writes when given no term map, also
        // yields null here.
        return t instanceof LinkedHashMap ? (LinkedHashMap<String, Object>) t : null;
    }

    String terminationDetectedBy() {
        LinkedHashMap<String, Object> t = terminationBlock();
        if (t == null) return null;
        Object d = t.get("detected_by");
        return d instanceof String ? (String) d : null;
    }

    /** Last-modified ms of the record file (0 if absent). */
    long lastWrittenMs() {
        try {
            return new File(dir, RECORD).lastModified();
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Non-string values such as numbers or null read as null, so the string accessors never fail
     * on a wrong type.
     */
    private String str(String key) {
        Object v = root.get(key);
        return v instanceof String ? (String) v : null;
    }

    /**
     * Transition state → {@code newState} iff currently running, filling end
     * time and the redacted, filtered termination block. Returns true iff it
     * transitioned.
     */
    boolean resolve(String newState, Long endMs, Map<String, Object> term) {
        try {
            // Setting "running" is refused, and only running records change, so an already
            // resolved record is never resolved twice. Calling it again returns false and leaves
            // the record unchanged.
            if (newState == null || "running".equals(newState) || !isRunning()) return false;
            // The state is written before the time checks, so the record still transitions even
            // when ended_at and duration_ms cannot be filled.
            root.put("state", newState);
            long start = startedAtMs();
            // parseIso returns -1 on failure. A start of 0 also fails this test and takes the
            // unparseable branch below.
            if (endMs != null && start > 0) {
                // An end before the start is clamped to the start. Example: start 10000 and end
                // 9000 give end 10000 and duration 0, never a negative value.
                long end = Math.max(endMs, start);
                long duration = end - start;
                // Example: an end eight days after the start gives 691200000 ms, which exceeds
                // 604800000, so neither field is written and a nonfatal is added instead.
                if (duration > MAX_DURATION_MS) {
                    Log.w(TAG, "implausible duration " + duration + " ms for " + dir.getName());
                    addNonfatal("term_time_unresolved",
                            "duration " + duration + " ms exceeds the schema maximum "
                                    + MAX_DURATION_MS + " (wall-clock step between started_at and the"
                                    + " observed ending); ended_at and duration_ms left null");
                } else {
                    root.put("ended_at", iso(end));
                    root.put("duration_ms", duration);
                }
            } else if (endMs != null) {
                // Start time unparseable: no duration can be computed, so the
                // end time stays null and the reason goes to nonfatals[].
                Log.w(TAG, "started_at unparseable; leaving ended_at/duration_ms null");
                addNonfatal("term_time_unresolved",
                        "started_at could not be parsed (\"" + str("started_at")
                                + "\"); ended_at and duration_ms left null");
            }
            List<String> unknown = new ArrayList<>(2);
            Map<String, Object> safe = term == null ? null
                    : (Map<String, Object>) Redact.deep(term);
            // A null term stores JSON null. Otherwise the redacted copy is merged onto the
            // skeleton, and keys the skeleton lacks are collected in unknown and dropped, as the
            // log below reports.
            root.put("termination",
                    safe == null ? null : GxJson.merge(GxJson.terminationSkeleton(), safe, unknown));
            if (!unknown.isEmpty()) {
                Log.w(TAG, "termination{} dropped unknown keys: " + unknown);
            }
            dirty = true;
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "resolve failed for " + dir.getName(), t);
            return false;
        }
    }

    /** Roll a ring entry into nonfatals[] (kind-deduped), scrubbed + bounded. */
    void addNonfatal(String kind, String detail) {
        if (kind == null) return;
        try {
            Object ring = root.get("nonfatals");
            // A record without a nonfatals list gets no entry, because the list is never created
            // here. Nonfatals added from resolve are silently lost for such records.
            if (!(ring instanceof List)) return;
            List<?> nonfatals = (List<?>) ring;
            for (Object o : nonfatals) {
                if (o instanceof Map && kind.equals(((Map<?, ?>) o).get("kind"))) {
                    Map<String, Object> e = (Map<String, Object>) o;
                    Object c = e.get("count");
                    // Example: an existing count of 3 becomes 4. A missing or non-numeric count is
                    // treated as 1 and becomes 2. The count never exceeds 1000000.
                    e.put("count", Math.min(1_000_000L,
                            (c instanceof Number ? ((Number) c).longValue() : 1L) + 1L));
                    dirty = true;
                    return;
                }
            }
            // At the cap, drop the entry silently.
            if (nonfatals.size() >= 100) return;
            LinkedHashMap<String, Object> e = GxJson.obj();
            e.put("t_ms", lastKnownTMs());
            e.put("kind", kind);
            // The detail is passed through Redact.scrub with 512 as its bound before it enters the
            // record.
            e.put("detail", Redact.scrub(detail, 512));
            e.put("count", 1L);
            ((List<Object>) nonfatals).add(e);
            dirty = true;
        } catch (Throwable t) {
            Log.w(TAG, "addNonfatal failed", t);
        }
    }

    /**
     * Returns the t_ms of the final phases entry. A missing or empty list, a non-map last entry, a
     * non-numeric value or any exception yields 0.
     */
    private long lastKnownTMs() {
        try {
            Object phases = root.get("phases");
            if (phases instanceof List && !((List<?>) phases).isEmpty()) {
                Object last = ((List<?>) phases).get(((List<?>) phases).size() - 1);
                if (last instanceof Map) {
                    Object p = ((Map<?, ?>) last).get("t_ms");
                    if (p instanceof Number) return ((Number) p).longValue();
                }
            }
        } catch (Throwable ignored) {
        }
        return 0L;
    }

    /**
     * Atomically (re)write + fsync the record iff dirty. A record over
     * MAX_RECORD_BYTES is not written.
     */
    boolean save() {
        // An unchanged record returns true without touching disk, so calling save after a refused
        // resolve is harmless.
        if (!dirty) return true;
        File tmp = new File(dir, RECORD_TMP);
        File dest = new File(dir, RECORD);
        FileOutputStream out = null;
        try {
            // The whole record is serialized first, so the cap is checked against its UTF-8 byte
            // length before any file is opened.
            byte[] bytes = GxJson.write(root).getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_RECORD_BYTES) {
                Log.w(TAG, "resolved record over cap, not written: " + dir.getName());
                return false;
            }
            out = new FileOutputStream(tmp);
            out.write(bytes);
            out.flush();
            // The bytes are synced to storage before the rename, so after a crash the record name
            // never points at a partly written file.
            out.getFD().sync();
            out.close();
            out = null;
            // dirty is cleared only after the rename succeeds. Every failure therefore leaves
            // dirty set, which makes the finally block delete the temp and lets a later save
            // retry.
            if (tmp.renameTo(dest)) {
                dirty = false;
                return true;
            }
            Log.w(TAG, "record rename failed: " + dir.getName());
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "record save failed: " + dir.getName(), t);
            return false;
        } finally {
            Sidecar.closeQuietly(out);
            if (dirty) Sidecar.deleteQuietly(tmp); // only failed saves leave a temp
        }
    }

    // ---------------------------------------------------------------------
    // Running marker: the pid and start time of a session.
    // ---------------------------------------------------------------------

    static void writeMarker(File dir, int pid, long startedAtMs) {
        if (dir == null) return;
        FileOutputStream out = null;
        try {
            // mkdirs returns false for a directory that already exists, so isDirectory separates
            // that case from a real failure.
            if (!dir.mkdirs() && !dir.isDirectory()) return;
            LinkedHashMap<String, Object> m = GxJson.obj();
            m.put("pid", (long) pid);
            m.put("started_at_ms", startedAtMs);
            File tmp = new File(dir, MARKER + ".tmp");
            out = new FileOutputStream(tmp);
            out.write(GxJson.write(m).getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.close();
            out = null;
            // When the rename fails, the temp is removed and any previous marker stays in place.
            if (!tmp.renameTo(new File(dir, MARKER))) {
                Log.w(TAG, "marker rename failed");
                Sidecar.deleteQuietly(tmp);
            }
        } catch (Throwable t) {
            Log.w(TAG, "writeMarker failed", t);
        } finally {
            Sidecar.closeQuietly(out);
        }
    }

    /** The pid a dir's marker names, or -1 (absent/unparseable). */
    static int readMarkerPid(File dir) {
        try {
            String text = Sidecar.readSmall(new File(dir, MARKER), 4096);
            if (text == null) return -1;
            Object parsed = MiniJson.parse(text);
            if (!(parsed instanceof Map)) return -1;
            Object p = ((Map<?, ?>) parsed).get("pid");
            // A missing file, non-object JSON or non-numeric pid all yield -1. intValue narrows a
            // stored long.
            return p instanceof Number ? ((Number) p).intValue() : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    // ---------------------------------------------------------------------
    // ISO-8601 millisecond UTC.
    // ---------------------------------------------------------------------

    private static SimpleDateFormat fmt() {
        // A fresh formatter per call avoids sharing SimpleDateFormat state, which is not
        // thread-safe, across callers. Non-lenient parsing rejects out-of-range fields such as
        // month 13.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    static String iso(long epochMs) {
        StringBuilder sb = new StringBuilder(24);
        sb.append(fmt().format(new Date(epochMs)));
        // The pattern formats whole seconds ending in Z. Dropping the Z lets the zero-padded
        // milliseconds go before a new Z. Example: 1234 becomes 1970-01-01T00:00:01.234Z, and 5 ms
        // becomes .005.
        sb.setLength(sb.length() - 1); // drop trailing Z
        long ms = epochMs % 1000L;
        // Java's % keeps the sign, so -1 gives a remainder of -1, corrected to 999. The formatter
        // already rounds the second down, so -1 becomes 1969-12-31T23:59:59.999Z.
        if (ms < 0) ms += 1000;
        sb.append('.');
        if (ms < 100) sb.append('0');
        if (ms < 10) sb.append('0');
        sb.append(ms).append('Z');
        return sb.toString();
    }

    /** Epoch ms, or -1 if the string isn't a valid millisecond ISO instant. */
    static long parseIso(String iso) {
        if (iso == null) return -1;
        try {
            String s = iso.trim();
            // Twenty characters is the shortest accepted form: whole seconds followed by Z.
            if (s.length() < 20 || s.charAt(s.length() - 1) != 'Z') return -1;
            int dot = s.indexOf('.');
            long ms = 0;
            if (dot >= 0) {
                // The dot must follow the seconds field directly, at index 19.
                if (dot != 19) return -1;
                String f = s.substring(dot + 1, s.length() - 1);
                if (f.isEmpty() || f.length() > 3) return -1;
                for (int i = 0; i < f.length(); i++) {
                    char c = f.charAt(i);
                    if (c < '0' || c > '9') return -1;
                }
                StringBuilder fb = new StringBuilder(f);
                while (fb.length() < 3) fb.append('0');
                ms = Long.parseLong(fb.toString());
                // The fraction is removed so the whole-second pattern can parse what remains.
                s = s.substring(0, dot) + "Z";
            }
            ParsePosition pos = new ParsePosition(0);
            Date d = fmt().parse(s, pos);
            // Checking the parse position rejects trailing text that parse(String, ParsePosition)
            // would otherwise ignore.
            if (d == null || pos.getIndex() != s.length()) return -1;
            // Example: 1970-01-01T00:00:01.25Z parses to 1000 plus 250, giving 1250.
            return d.getTime() + ms;
        } catch (Throwable t) {
            return -1;
        }
    }
}
