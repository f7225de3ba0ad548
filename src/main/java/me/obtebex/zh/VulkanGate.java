package me.obtebex.zh;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import me.obtebex.zh.telemetry.core.GxSession;

/**
 * The early Vulkan fitness gate.
 *
 * The JNI probe runs on its own daemon thread and {@link #start()} returns immediately, so
 * nothing the probe does can stall the caller.
 *
 * Failure-open by design. This gate refuses only a confirmed below-1.1 device (unless
 * bypassed). A missing library or a probe that errors out yields an unmeasured verdict
 * that passes, leaving the decision to the engine's own preflight.
 */
public final class VulkanGate {

    private static final String TAG = "ObteBexVkGate";

    /** How long the launch path is allowed to wait on the probe. */
    public static final long WAIT_BUDGET_MS = 2500L;

    /** One result. Immutable, shared safely across threads. */
    public static final class Verdict {
        public final String reason;   // probe reason, e.g. below_1_1 or no_timeline
        public final String gpu;
        public final String api;
        public final String flags;    // "" | "forced" | "bypass"
        public final String caps;     // caps summary, "" when none
        /** GPU identity `vendor,device,type,driver`, or "". */
        public final String ident;

        Verdict(String r, String g, String a, String f, String c, String id) {
            reason = r; gpu = g; api = a; flags = f; caps = c;
            // A null ident becomes "", which report() reads as no identity fields.
            ident = id == null ? "" : id;
        }

        /** The single branch both consumers ask. */
        public boolean pass() {
            // Bypass outranks everything, including a confirmed below_1_1.
            if ("bypass".equals(flags)) {
                return true;
            }
            // Confirmed too low to run — the only hard gate.
            if ("below_1_1".equals(reason)) {
                return false;
            }
            // no_timeline is not a refusal. Everything else is unverified and fails open.
            return true;
        }

        @Override
        public String toString() {
            // Same order as the wire form but without ident. caps is appended only when non-empty.
            return reason + "|" + gpu + "|" + api + "|" + flags
                    + (caps.isEmpty() ? "" : "|" + caps);
        }
    }

    /** "unmeasured" is not a reason the launch recognises, so it never reads as a failure. */
    private static final Verdict UNMEASURED = new Verdict("unmeasured", "unknown", "0.0.0", "", "", "");

    private static volatile Verdict verdict = null;
    private static volatile boolean libOk = false;
    /**
     * started is guarded by the synchronized start(). verdict is written once by the probe thread
     * and read without locking, hence volatile.
     */
    private static volatile boolean started = false;

    // Reported alongside a no_timeline verdict: DXVK emulates the missing extension.
    private static final boolean DXVK_EMULATES_TIMELINE_SEMAPHORES = true;
    private static final String VK_KHR_TIMELINE_SEMAPHORE = "VK_KHR_timeline_semaphore";

    private VulkanGate() {
    }

    /**
     * Kicks the probe off on a background thread and returns immediately. Only the first
     * call starts a probe; {@link #peek()} returns non-null once it has finished.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;

        Thread t = new Thread(() -> {
            Verdict v = UNMEASURED;
            try {
                System.loadLibrary("gxtel");
                // Set before the probe runs, so it stays true even when nativeProbe throws
                // afterwards.
                libOk = true;
                v = parse(nativeProbe());
            } catch (UnsatisfiedLinkError ule) {
                Log.w(TAG, "libgxtel.so unavailable; gate passes, engine preflight will decide", ule);
            } catch (Throwable th) {
                Log.w(TAG, "probe failed; gate passes, engine preflight will decide", th);
            }
            // Always assigned, even after an error, so isReady() eventually turns true. A failed
            // probe publishes UNMEASURED, which passes.
            verdict = v;
        }, "gx-vkgate");
        // A daemon thread never keeps the process alive while the probe hangs.
        t.setDaemon(true);
        t.start();
    }

    /** Non-blocking. Null until the probe has finished. */
    public static Verdict peek() {
        return verdict;
    }

    /** Non-blocking. The launch path uses this to decide whether it may advance yet. */
    public static boolean isReady() {
        return verdict != null;
    }

    /** Whether libgxtel was loaded by the probe. */
    public static boolean libraryLoaded() {
        return libOk;
    }

    /**
     * Records the verdict in the telemetry session: GPU fields, the graphics lane, a
     * {@code gate_verdict} event and, for below-1.1 or missing-timeline GPUs, a
     * {@code gpu_unsupported} event. Then flushes asynchronously.
     */
    public static void report(Verdict v) {
        if (v == null) {
            return;
        }
        try {
            Map<String, Object> g = new LinkedHashMap<>();
            // "unknown" and "0.0.0" are the UNMEASURED placeholders, so they are not recorded as
            // GPU values.
            if (!"unknown".equals(v.gpu)) {
                g.put("vk_device_name", v.gpu);
            }
            if (!"0.0.0".equals(v.api)) {
                g.put("vk_api_version", v.api);
            }

            // Limit -1 keeps empty fields, so a blank field stays in its position instead of
            // shifting the later ones.
            String[] p = v.ident.isEmpty() ? new String[0] : v.ident.split(",", -1);
            if (p.length >= 4) {
                // ident is vendor,device,type,driver
                try {
                    g.put("vk_vendor_id", Long.parseLong(p[0]));
                    g.put("vk_device_id", Long.parseLong(p[1]));
                    g.put("vk_device_type", deviceTypeName(Integer.parseInt(p[2])));
                    // The vendor id is passed along because the driver version's bit packing
                    // differs by vendor.
                    g.put("vk_driver_version", formatDriverVersion(Long.parseLong(p[0]), Long.parseLong(p[3])));
                } catch (NumberFormatException ignored) {
                    // Malformed ident: record nothing rather than guess a value.
                }
            }
            if (!g.isEmpty()) {
                GxSession.get().setGpu(g);
            }

            Map<String, Object> c = new LinkedHashMap<>();
            c.put("gfx_lane", laneFor(v));
            GxSession.get().setConfig(c);

            GxSession.get().nonfatal("gate_verdict",
                    "lane=" + laneFor(v)
                    + " reason=" + v.reason
                    + " gpu=" + v.gpu + " api=" + v.api
                    + (v.flags.isEmpty() ? "" : " flags=" + v.flags)
                    + (v.caps.isEmpty() ? "" : " " + v.caps));

            // GPUs under Vulkan 1.1 or without timeline semaphores get their own event.
            if ("below_1_1".equals(v.reason) || "no_timeline".equals(v.reason)) {
                // Also emitted for bypassed or forced verdicts, which are tagged at the end so
                // they can be told apart.
                GxSession.get().nonfatal("gpu_unsupported",
                        "gpu=" + v.gpu + " api=" + v.api
                        + " reason=" + v.reason
                        + ("no_timeline".equals(v.reason)
                                ? " needs=" + VK_KHR_TIMELINE_SEMAPHORE
                                        + " emulated=" + (DXVK_EMULATES_TIMELINE_SEMAPHORES ? "yes" : "no")
                                : " floor=1.1.0")
                        + (v.caps.isEmpty() ? "" : " " + v.caps)
                        + (("bypass".equals(v.flags)) ? " bypassed" : "")
                        + (("forced".equals(v.flags)) ? " forced" : ""));
            }

            // Fire-and-forget flush of the queued events.
            GxSession.get().flushAsync();
        } catch (Throwable th) {
            // Telemetry must never break the launch path, so every failure ends here.
            Log.w(TAG, "could not record the gate verdict", th);
        }
    }

    /**
     * The VkPhysicalDeviceType number from the probe, rendered as a class word.
     */
    private static String deviceTypeName(int t) {
        switch (t) {
            case 1: return "integrated_gpu";   // VK_PHYSICAL_DEVICE_TYPE_INTEGRATED_GPU
            case 2: return "discrete_gpu";     // DISCRETE_GPU
            case 3: return "virtual_gpu";      // VIRTUAL_GPU
            case 4: return "cpu";              // CPU
            default: return "other";           // OTHER + anything unrecognised
        }
    }

    /**
     * Decodes the packed driverVersion by vendor.
     *
     * <ul>
     *   <li>VK_VENDOR_ID_NVIDIA (0x10de): major.minor.secondaryBranch.tertiaryBranch</li>
     *   <li>VK_VENDOR_ID_INTEL  (0x8086): major.minor</li>
     *   <li>any other vendor:             the Vulkan major.minor.patch triple</li>
     * </ul>
     */
    private static String formatDriverVersion(long vendorId, long v) {
        if (vendorId == 0x10de) {
            // NVIDIA packs a 10-bit major from bit 22, then 8-bit minor, 8-bit secondary and 6-bit
            // tertiary. A value with 535 in the top bits and 98 in the next eight reads
            // 535.98.0.0.
            return ((v >> 22) & 0x3ff) + "." + ((v >> 14) & 0xff) + "."
                    + ((v >> 6) & 0xff) + "." + (v & 0x3f);
        }
        // Example: (101 << 14) | 5000 reads 101.5000.
        if (vendorId == 0x8086) {
            // high 18 = major, low 14 = minor
            return ((v >> 14) & 0x3ffff) + "." + (v & 0x3fff);
        }
        // Unmodelled vendor: emit the Vulkan triple rather than guess a packing.
        return ((v >> 22) & 0x3ff) + "." + ((v >> 12) & 0x3ff) + "." + (v & 0xfff);
    }

    /**
     * "refused" when the gate fails, compat_vk11 below Vulkan 1.3, dxvk26 otherwise, and
     * "unknown" when the API version cannot be parsed.
     */
    private static String laneFor(Verdict v) {
        // A refused verdict never gets a graphics lane, whatever its API version.
        if (!v.pass()) {
            return "refused";          // the gate stopped the launch
        }
        try {
            String[] bits = v.api.split("\\.");
            int maj = Integer.parseInt(bits[0]);
            int min = bits.length > 1 ? Integer.parseInt(bits[1]) : 0;
            // 1.3.250 and 2 give dxvk26. 1.2.0, 1.1 and UNMEASURED's 0.0.0 give compat_vk11.
            return (maj > 1 || (maj == 1 && min >= 3)) ? "dxvk26" : "compat_vk11";
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /** Parses the 4-to-6-field wire form {@code reason|gpu|api|flags[|caps[|ident]]}. */
    private static Verdict parse(String s) {
        if (s == null) {
            return UNMEASURED;
        }
        // Limit -1 keeps trailing empty fields. "below_1_1|gpu|1.0.0|" has four fields with empty
        // flags; without it, it would have three and read as unmeasured.
        String[] f = s.split("\\|", -1);
        // Fewer than four fields cannot be trusted, so the gate fails open.
        if (f.length < 4) {
            return UNMEASURED;
        }
        // caps and ident are optional; absence is "".
        return new Verdict(f[0], f[1], f[2], f[3], f.length > 4 ? f[4] : "", f.length > 5 ? f[5] : "");
    }

    private static native String nativeProbe();
}
