/*
 * Checks TombstoneParser on three kinds of input: text tombstones, ANR traces with CRLF line ends,
 * and protobuf tombstones assembled with the small Pw writer. The tests cover the Result fields,
 * reading only the crashing thread, keeping complete fields from a truncated protobuf, and
 * finishing a head cut at Sidecar.MAX_PARSE_BYTES from a gzip archive. They also check that
 * malformed input yields null and test hasTextMarker, basename and normHex directly. The fixtures
 * are package-visible so that TerminationSweepTest can feed the same traces through a full launch.
 */
package me.obtebex.zh.telemetry.term;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TombstoneParserTest {

    /**
     * Supplies the gzip file for the test that reads past the parse limit.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two threads: the crashing one with a NOTE line and two frames, then a second thread after
     * the dashed separator, which must not reach the backtrace.
     */
    static final String TEXT_TOMBSTONE = String.join("\n",
            "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***",
            "Build fingerprint: 'vendor/device/device:14/AP1A/1:user/release-keys'",
            "pid: 1234, tid: 1250, name: GameThread  >>> me.obtebex.zh <<<",
            "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0000000000000000",
            "Cause: null pointer dereference",
            "Abort message: 'boom'",
            "    x0  0000000000000000  x1  0000007fc0ffee00",
            "",
            "backtrace:",
            "      NOTE: Function names and BuildId information is missing for some frames",
            "      #00 pc 00000000001c2a40  /data/app/~~a==/me.obtebex.zh-b==/base.apk!libmain.so (offset 0x4000) (Engine::tick+32)",
            "      #01 pc 000000000004c1a0  /system/lib64/libc.so (abort+164) (BuildId: 0abc)",
            "",
            "--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---",
            "pid: 1234, tid: 1251, name: other",
            "backtrace:",
            "      #00 pc 0000000000001111  /system/lib64/libother.so",
            "");

    /**
     * Lines end in CRLF, and the main thread's block ends at a blank line ahead of a second
     * thread.
     */
    static final String ANR_TRACE = String.join("\r\n",
            "Subject: Input dispatching timed out",
            "",
            "----- pid 1234 at 2024-01-01 12:00:00.000000000+0000 -----",
            "Cmd line: me.obtebex.zh",
            "",
            "DALVIK THREADS (2):",
            "\"main\" prio=5 tid=1 Blocked",
            "  | group=\"main\" sCount=1 ucsCount=0 flags=1 obj=0x7 self=0xb4",
            "  native: #00 pc 00000000000a1b2c  /system/lib64/libc.so (syscall+28)",
            "  at me.obtebex.zh.Foo.bar(Foo.java:10)",
            "  - waiting to lock <0x01> (a java.lang.Object) held by thread 2",
            "",
            "\"Signal Catcher\" daemon prio=10 tid=2 Runnable",
            "  at java.lang.Object.wait(Native method)",
            "");

    @Test
    public void textTombstoneGivesCrashingThreadOnly() {
        TombstoneParser.Result r = TombstoneParser.parse(bytes(TEXT_TOMBSTONE), null);
        assertEquals(Integer.valueOf(11), r.signal);
        assertEquals("0x0", r.faultAddr);
        // For a frame inside an APK, the module is the name after '!'.
        assertEquals("libmain.so", r.pcModule);
        assertEquals("0x1c2a40", r.pcOffset);
        // Frames are trimmed of their indent and each ends with \n; the NOTE line and the other
        // thread's frame are dropped.
        assertEquals("#00 pc 00000000001c2a40  /data/app/~~a==/me.obtebex.zh-b==/base.apk!libmain.so"
                        + " (offset 0x4000) (Engine::tick+32)\n"
                        + "#01 pc 000000000004c1a0  /system/lib64/libc.so (abort+164) (BuildId: 0abc)\n",
                r.backtrace);
        assertEquals("boom", r.abortMessage);
        assertEquals("null pointer dereference", r.causeText);
        assertNull(r.javaStack);
    }

    @Test
    public void anrTraceGivesMainThreadAsJavaStack() {
        TombstoneParser.Result r = TombstoneParser.parse(bytes(ANR_TRACE), null);
        // The carriage returns are gone, and the block stops at the blank line before the second
        // thread.
        assertEquals("\"main\" prio=5 tid=1 Blocked\n"
                + "  native: #00 pc 00000000000a1b2c  /system/lib64/libc.so (syscall+28)\n"
                + "  at me.obtebex.zh.Foo.bar(Foo.java:10)\n"
                + "  - waiting to lock <0x01> (a java.lang.Object) held by thread 2\n", r.javaStack);
        assertNull(r.signal);
        assertNull(r.backtrace);
        assertNull(r.pcModule);
    }

    @Test
    public void protobufTombstone() {
        TombstoneParser.Result r = TombstoneParser.parse(tombstone(new Pw()), null);
        assertEquals(Integer.valueOf(6), r.signal);
        assertEquals("0xb400007fdeadbeef", r.faultAddr);
        assertEquals("libc.so", r.pcModule);
        assertEquals("0x4c1a0", r.pcOffset);
        // The text lines are built from frame fields: function name and offset give (abort+164),
        // field 8 gives BuildId, and field 7 gives (offset 0x5000).
        assertEquals("#00 pc 000000000004c1a0  /apex/com.android.runtime/lib64/bionic/libc.so"
                        + " (abort+164) (BuildId: 0abc)\n"
                        + "#01 pc 0000000000001234  /data/app/x/base.apk (offset 0x5000)\n",
                r.backtrace);
        assertEquals("boom", r.abortMessage);
        // Of the two causes, only the first is kept.
        assertEquals("first cause", r.causeText);
        assertNull(r.javaStack);
    }

    @Test
    public void truncatedProtobufKeepsWhatCameBeforeTheCut() throws Exception {
        byte[] full = tombstone(new Pw());
        // Signal.number precedes Signal.name, so it is in once the name starts.
        String latin = new String(full, StandardCharsets.ISO_8859_1);
        int signalIn = latin.indexOf("SIGABRT");
        int frame1 = latin.indexOf("/data/app/x/base.apk");
        // The path is 20 bytes long. Field 7 then takes a one-byte tag plus a three-byte varint
        // for 0x5000, which is more than 16383, so 24 bytes in all.
        int frame1End = frame1 + 20 + 4;  // path, then file_map_offset
        for (int n = 0; n < full.length; n++) {
            // Every prefix length is parsed, and short prefixes may give a null Result, which the
            // second check allows.
            TombstoneParser.Result r = TombstoneParser.parse(Arrays.copyOf(full, n), null);
            if (n >= signalIn) assertEquals("cut at " + n, Integer.valueOf(6), r.signal);
            // A frame cut short, even at a field boundary, is left out.
            if (n < frame1End && r != null && r.backtrace != null) assertFalse(r.backtrace.contains("#01"));
        }
        // Cut exactly where frame 1's path begins, only frame 0 survives.
        TombstoneParser.Result r = TombstoneParser.parse(Arrays.copyOf(full, frame1), null);
        assertEquals("libc.so", r.pcModule);
        assertEquals(1, r.backtrace.split("\n").length);

        // A crashing thread past the 512 KiB head is read from the archived .gz instead.
        Pw big = new Pw();
        // A thread entry with tid 7 carries a bytes field of MAX_PARSE_BYTES ahead of the crashing
        // thread, so that thread starts past the head.
        big.msg(16, new Pw().v(1, 7).msg(2, new Pw().v(1, 7)
                .msg(5, new Pw().bytes(4, new byte[Sidecar.MAX_PARSE_BYTES]))));
        byte[] all = tombstone(big);
        byte[] head = Arrays.copyOf(all, Sidecar.MAX_PARSE_BYTES);
        File gz = tmp.newFile("tombstone.txt.gz");
        try (OutputStream o = new GZIPOutputStream(new FileOutputStream(gz))) {
            o.write(all);
        }
        TombstoneParser.Result cut = TombstoneParser.parse(head, null);
        assertEquals(Integer.valueOf(6), cut.signal);
        // The head alone still has the early signal but never reaches the crashing thread's
        // frames.
        assertNull(cut.backtrace);
        // Given the archive, the parser reads the full stream and finds frame 0's offset.
        assertEquals("0x4c1a0", TombstoneParser.parse(head, gz).pcOffset);
    }

    @Test
    public void garbageAndMalformedGiveNull() {
        // A fixed seed keeps the noise the same on every run.
        byte[] noise = new byte[4096];
        new Random(42).nextBytes(noise);
        byte[][] inputs = {
                null, new byte[0], bytes("hello\nworld\n"), noise,
                {0x0f, 0x01},                          // wire type 7
                {0x52, 0x04, 0x08, 0x06, 0x12, 0x09, 0x72, 0x01, 0x41},  // string overruns its Signal
                new Pw().v(6, 1).msg(10, new Pw().v(1, 99)).toBytes(),  // signal out of range
        };
        // Each malformed input yields null rather than an exception.
        for (byte[] in : inputs) assertNull(TombstoneParser.parse(in, null));
    }

    @Test
    public void hasTextMarker() {
        assertTrue(TombstoneParser.hasTextMarker(bytes(TEXT_TOMBSTONE)));
        assertTrue(TombstoneParser.hasTextMarker(bytes(ANR_TRACE)));
        assertFalse(TombstoneParser.hasTextMarker(tombstone(new Pw())));
        assertFalse(TombstoneParser.hasTextMarker(null));
        assertFalse(TombstoneParser.hasTextMarker(new byte[0]));
        // Finding "signal" part-way through a line does not count as the marker.
        assertFalse(TombstoneParser.hasTextMarker(bytes("no marker here\nxx signal 11\n")));
        // A NUL byte anywhere rules the text out.
        assertFalse(TombstoneParser.hasTextMarker(bytes("signal 11 (SIGSEGV)\n\0")));
    }

    @Test
    public void helpersTakeAnyInputWithoutThrowing() {
        for (String in : new String[] {null, "", "   ", "/system/lib64/", "base.apk!"}) {
            // Input that is blank or ends in '/' or '!' has no basename.
            assertNull(in, TombstoneParser.basename(in));
        }
        assertEquals("libc.so", TombstoneParser.basename("libc.so"));
        // Surrounding spaces are trimmed, and the part after the last '/' is kept.
        assertEquals("libc.so", TombstoneParser.basename(" /system/lib64/libc.so "));
        assertEquals("libmain.so", TombstoneParser.basename("/data/app/x/base.apk!libmain.so"));

        for (String in : new String[] {null, "", "  ", "--------", "0x", "xyz", "0x1g",
                "-1", "12345678901234567", "\u0663\u0664"}) {
            // This rejects bare or empty prefixes, non-hex text, a sign, more than 16 digits, and
            // digits outside ASCII.
            assertNull(in, TombstoneParser.normHex(in));
        }
        assertEquals("0x0", TombstoneParser.normHex("0x0000000000000000"));
        // Leading zeros are dropped, one zero is kept for zero, and the result is lower case with
        // a 0x prefix.
        assertEquals("0x7f12ab", TombstoneParser.normHex("00007F12AB"));
        // A 0X prefix is accepted, and text after the number is ignored.
        assertEquals("0xdeadbeef", TombstoneParser.normHex(" 0XdeadBEEF (write)"));
        assertEquals("0xffffffffffffffff", TombstoneParser.normHex("ffffffffffffffff"));
    }

    // ---- inputs ---------------------------------------------------------------------------

    /**
     * Tombstone (tid 1250, SIGABRT) with unknown fields of every wire type, two causes, and
     * {@code extra} ahead of the crashing thread.
     */
    static byte[] tombstone(Pw t) {
        // frame0 carries every text field (function, offset, path, BuildId), while frame1 has only
        // a pc, a path and a file-map offset.
        Pw frame0 = new Pw().v(1, 0x4c1a0).v(2, 0x7f0004c1a0L).v(3, 0x7fc0ffee00L).str(4, "abort")
                .v(5, 164).str(6, "/apex/com.android.runtime/lib64/bionic/libc.so").str(8, "0abc");
        Pw frame1 = new Pw().v(1, 0x1234).str(6, "/data/app/x/base.apk").v(7, 0x5000);
        Pw crashed = new Pw().v(1, 1250).str(2, "GameThread")
                .msg(3, new Pw().str(1, "x0").v(2, 0)).msg(4, frame0).msg(4, frame1);
        // A thread for tid 1251 precedes the crashing one, so the parser must pick the thread by
        // tid 1250 and not by order. The Signal's v(3, -1) is written as a ten-byte varint, and
        // fields 40 and 41 exercise skipping fixed64 and fixed32.
        return new Pw().v(1, 1).str(2, "vendor/device:14/user").v(6, 1250).fixed(40, 1, 8).fixed(41, 5, 4)
                .msg(10, new Pw().v(1, 6).str(2, "SIGABRT").v(3, -1).v(8, 1).v(9, 0xb400007fdeadbeefL))
                .str(14, "boom")
                .msg(15, new Pw().str(1, "first cause"))
                .msg(15, new Pw().str(1, "second cause"))
                .msg(16, new Pw().v(1, 1251).msg(2, new Pw().v(1, 1251).msg(4, new Pw().v(1, 1))))
                .raw(t.toBytes())
                .msg(16, new Pw().v(1, 1250).msg(2, crashed))
                .toBytes();
    }

    /** A minimal protobuf writer. */
    static final class Pw {
        /**
         * Holds the encoded bytes; each call appends, and toBytes copies what has been written so
         * far.
         */
        private final ByteArrayOutputStream o = new ByteArrayOutputStream();

        Pw v(int field, long value) {
            // The tag is field << 3 with wire type 0 for a varint.
            varint((long) field << 3);
            varint(value);
            return this;
        }

        Pw bytes(int field, byte[] b) {
            // Wire type 2: a tag, the length as a varint, then the bytes; str and msg both go
            // through here.
            varint((long) field << 3 | 2);
            varint(b.length);
            return raw(b);
        }

        Pw str(int field, String s) {
            return bytes(field, TombstoneParserTest.bytes(s));
        }

        Pw msg(int field, Pw m) {
            return bytes(field, m.toBytes());
        }

        /** An unknown fixed64 (wire type 1, 8 bytes) or fixed32 (5, 4 bytes) field. */
        Pw fixed(int field, int wireType, int size) {
            varint((long) field << 3 | wireType);
            return raw(new byte[size]);
        }

        Pw raw(byte[] b) {
            o.write(b, 0, b.length);
            return this;
        }

        private void varint(long v) {
            // Writes 7 bits at a time, low bits first, setting the high bit while more follow. For
            // example, 164 becomes 0xA4 0x01, and the unsigned shift ends a negative value after
            // ten bytes.
            while ((v & ~0x7fL) != 0) {
                o.write((int) (v & 0x7f) | 0x80);
                v >>>= 7;
            }
            o.write((int) v);
        }

        byte[] toBytes() {
            return o.toByteArray();
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
