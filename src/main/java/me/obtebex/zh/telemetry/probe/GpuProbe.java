package me.obtebex.zh.telemetry.probe;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The {@code gpu} block of the profile: what adapter the engine runs on, and the DXVK
 * configuration it uses.
 *
 * <p>Every field here is optional and degrades independently; a GPU-absent profile is valid. The
 * fields are taken from:
 *
 * <ul>
 *   <li>{@code gxprobe.json}
 *   <li>the engine's {@code GXPREFLIGHT ok ...} and {@code GXREFUSAL} verdict lines and DXVK's
 *       startup block in the engine log
 *   <li>the predicted dxvk.conf
 * </ul>
 */
final class GpuProbe {
    /** 64 lowercase hex characters. */
    private static final Pattern HEX_SHA256 = Pattern.compile("^[0-9a-f]{64}$");

    private GpuProbe() {}

    /**
     * Collects the GPU block. Any probe failure for one field leaves that field null (and noted).
     *
     * @param file   the parsed {@code gxprobe.json}
     * @param engine the parsed engine log
     * @param conf   the parsed dxvk.conf
     * @param out    receives the verdict summary the runner logs and puts in {@code probe.txt}
     */
    static Map<String, Object> collect(GxProbeFile file, EngineLogScan.Result engine,
                                       DxvkConf.Result conf, Derived out) {
        // LinkedHashMap keeps the keys in the order they are put here.
        Map<String, Object> gpu = new LinkedHashMap<String, Object>();
        StringBuilder sources = new StringBuilder(96);

        // --- verdict: what the engine would use -----------------------------------------------
        // gxprobe.json values first, the engine log as fallback.
        gpu.put("vk_device_name", clamp(firstNonNull(file.str("gpu_name"), engine.deviceName), 256));
        gpu.put("vk_driver_name", clamp(firstNonNull(file.str("gpu_driver_name"), engine.driverName), 256));
        // Sources are tried in order: the gxprobe.json version string, then the DXVK Driver line,
        // then gxprobe.json's driver_version.
        gpu.put("vk_driver_version", clamp(firstNonNull(
                file.str("gpu_driver_version_str"), engine.driverVersion, file.str("driver_version")), 64));

        // Validation runs after the source is chosen. An invalid gxprobe.json value is not
        // replaced by the log's value; it becomes null.
        String api = apiVersion(firstNonNull(file.str("gpu_vulkan_version"), engine.apiVersion));
        gpu.put("vk_api_version", api);
        if (out != null) {
            out.apiVersion = api;
            // A bypassed refusal still counts as a verdict but not as refused. Both flags follow
            // the last GXREFUSAL line scanned.
            out.refused    = engine.refusalReason != null && !engine.refusalBypassed;
            out.verdictSeen = engine.refusalReason != null || engine.preflightOkSeen;
        }

        gpu.put("vk_vendor_id", u32(file.num("gpu_vendor_id")));
        gpu.put("vk_device_id", u32(file.num("gpu_device_id")));
        gpu.put("vk_device_type", deviceType(file));
        gpu.put("vk_extensions_hash", extensionsHash(file));

        // --- sources: which layers contributed (for probe.txt) ----------------------------------
        if (file.present()) sources.append("gxprobe.json ");
        if (engine.sawAnything) sources.append("engine-log ");

        // DXVK startup block: evidence only, never predicted.
        gpu.put("dxvk_device_line", clamp(engine.deviceLine, 512));

        // conf: what DXVK loaded wins over what this probe predicted.
        String confPath = conf.path;
        Boolean confLoaded = conf.loaded;
        String confSha = conf.sha;
        // Once DXVK logged a config file, the conf is marked loaded even when the logged path
        // cannot be resolved. In that case the predicted path is kept.
        if (engine.confFileSeen) {
            String logged = DxvkConf.absolutize(conf, engine.confFilePath);
            confPath = firstNonNull(logged, conf.path);
            confLoaded = Boolean.TRUE;
            sources.append("conf=log ");
            // A logged path that differs from the predicted one is noted, and its sha is computed
            // from the logged path rather than reused from the prediction.
            if (conf.path != null && logged != null && !logged.equals(conf.path)) {
                ProbeLog.nonfatalOnce("probe_failed",
                        "dxvk.conf path mismatch: DXVK loaded " + logged + ", this probe predicted " + conf.path);
            }
            // The predicted sha is reused only when the final path equals the predicted one, which
            // includes the case where no usable path was logged. Any other path is hashed afresh.
            confSha = (confPath != null && confPath.equals(conf.path)) ? conf.sha : DxvkConf.shaOfPath(confPath);
        } else {
            sources.append("conf=predicted ");
        }
        gpu.put("dxvk_conf_path", clamp(confPath, 512));
        gpu.put("dxvk_conf_loaded", confLoaded);
        // sha256 drops a malformed digest silently, without the note extensionsHash writes.
        gpu.put("dxvk_conf_sha", sha256(confSha));

        // Tiler driver match: an explicit dxvk.tilerMode override wins, then gxprobe.json's answer,
        // then a prediction from the VkDriverId.
        gpu.put("dxvk_tiler_matched", tilerMatched(file, engine, conf, sources));

        if (out != null) {
            // Each source is appended with a trailing space, and the whole string is trimmed once
            // here.
            out.sources = (sources.length() == 0) ? "(none)" : sources.toString().trim();
        }
        return gpu;
    }

    private static Boolean tilerMatched(GxProbeFile file, EngineLogScan.Result engine,
                                        DxvkConf.Result conf, StringBuilder sources) {
        // Order matters: a conf override beats gxprobe.json, which beats the driver-id prediction.
        // The first source that answers ends the search.
        Boolean explicit = DxvkConf.tilerModeOverride(conf);
        if (explicit != null) {
            sources.append("tiler=conf-override ");
            if (!explicit) {
                ProbeLog.nonfatalOnce("dxvk_tiler_unmatched", "dxvk.tilerMode = False was set explicitly");
            }
            return explicit;
        }

        Boolean native_ = file.bool("dxvk_tiler_matched");
        if (native_ != null) {
            sources.append("tiler=gxprobe ");
            if (!native_) {
                ProbeLog.nonfatalOnce("dxvk_tiler_unmatched", "native probe reports the adapter is not a tiler");
            }
            return native_;
        }

        // Predict from the numeric VkDriverId: gxprobe.json first, then the engine's verdict line.
        Long id = file.num("gpu_driver_id");
        String idSource = "gxprobe";
        // The engine's id is used only when gxprobe.json has none. idSource records which of the
        // two fed the prediction.
        if (id == null) {
            id = engine.driverId;
            idSource = "preflight";
        }
        Boolean byId = TilerDrivers.matches(id == null ? null : Integer.valueOf(id.intValue()));
        // A null answer falls through to the unknown branch below.
        if (byId != null) {
            sources.append("tiler=driverid:").append(idSource).append(' ');
            ProbeLog.noteOnce("dxvk_tiler_matched=" + byId + " predicted from VkDriverId " + id
                    + " via " + TilerDrivers.SOURCE
                    + "; valid only for DXVK at or after " + TilerDrivers.VALID_FROM);
            if (!byId) {
                ProbeLog.nonfatalOnce("dxvk_tiler_unmatched",
                        "VkDriverId " + id + " is absent from " + TilerDrivers.SOURCE);
            }
            return byId;
        }

        // Unknown, not false; the note tells a missing verdict line apart from a verdict line
        // without a driver id.
        ProbeLog.nonfatalOnce("probe_failed", "dxvk_tiler_matched unknown: no dxvk.tilerMode"
                + " override, no gpu_driver_id in gxprobe.json, and "
                + (engine.preflightOkSeen || engine.refusalReason != null
                        ? "the preflight reported driver_id=unavailable" : "no GXPREFLIGHT/GXREFUSAL line has been seen yet"));
        return null;
    }

    // --- normalisation ------------------------------------------------------------------------

    /** "major.minor.patch" with sane component sizes; anything else is not a version. */
    private static final Pattern API_VERSION = Pattern.compile("^[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,6}$");

    private static String apiVersion(String raw) {
        if (raw == null) return null;
        String v = raw.trim();
        if (API_VERSION.matcher(v).matches()) return v;
        ProbeLog.nonfatalOnce("probe_failed", "vk_api_version '" + v + "' is not major.minor.patch");
        return null;
    }

    /** A PCI vendor/device id, or null when absent or out of uint32. */
    private static Long u32(Long v) {
        if (v == null) return null;
        // The valid range is 0 to 4294967295. Values outside it are dropped, not clamped.
        if (v < 0L || v > 0xFFFFFFFFL) {
            ProbeLog.nonfatalOnce("probe_failed", "id " + v + " outside uint32");
            return null;
        }
        return v;
    }

    /**
     * VkPhysicalDeviceType; names are stored so a row reads on its own. The index is the Vulkan
     * enum value.
     */
    private static final String[] DEVICE_TYPES = {
        "OTHER", "INTEGRATED_GPU", "DISCRETE_GPU", "VIRTUAL_GPU", "CPU"
    };

    /**
     * Prefer the type name from {@code gpu_device_type}; fall back to the numeric
     * {@code gpu_device_type_id}.
     */
    private static String deviceType(GxProbeFile file) {
        String name = file.str("gpu_device_type");
        if (name != null) {
            // Locale.ROOT keeps case mapping independent of the default locale. "discrete_gpu"
            // becomes "DISCRETE_GPU".
            String canon = name.trim().toUpperCase(java.util.Locale.ROOT);
            for (String known : DEVICE_TYPES) {
                if (known.equals(canon)) return known;
            }
            // A name that is present but unknown yields null without falling back to
            // gpu_device_type_id.
            ProbeLog.nonfatalOnce("probe_failed",
                    "vk_device_type '" + name + "' is not a VkPhysicalDeviceType");
            return null;
        }

        Long id = file.num("gpu_device_type_id");
        if (id == null) return null;
        // Ids 0 to 4 map to names. An id of 5, or a negative id, is noted and dropped.
        if (id < 0L || id >= DEVICE_TYPES.length) {
            ProbeLog.nonfatalOnce("probe_failed", "vk_device_type id " + id + " out of range");
            return null;
        }
        return DEVICE_TYPES[id.intValue()];
    }

    /** Taken as given (lowercased and validated) when gxprobe.json supplies it, otherwise
     *  computed from the device extension list. */
    private static String extensionsHash(GxProbeFile file) {
        String supplied = file.str("device_extensions_sha256");
        if (supplied != null) {
            // Uppercase hex is accepted and lowercased. A malformed supplied value yields null and
            // is not recomputed from the extension list.
            String canon = supplied.trim().toLowerCase(java.util.Locale.ROOT);
            if (HEX_SHA256.matcher(canon).matches()) return canon;
            ProbeLog.nonfatalOnce("probe_failed", "device_extensions_sha256 is not 64 lowercase hex chars");
            return null;
        }
        return Hashes.extensionsHash(file.strList("device_extensions"));
    }

    /** Normalise an already-computed digest, rejecting anything that is not 64 lowercase hex
     *  characters. */
    private static String sha256(String hash) {
        if (hash == null) return null;
        String canon = hash.trim().toLowerCase(java.util.Locale.ROOT);
        return HEX_SHA256.matcher(canon).matches() ? canon : null;
    }

    /** Trim and bound a free-text field; blank becomes null. */
    private static String clamp(String s, int max) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;
        // For example, clamp("  abc ", 2) gives "ab".
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** The first argument that is neither null nor blank, else null. */
    private static String firstNonNull(String... values) {
        for (String v : values) {
            // The value is returned untrimmed; callers trim it afterwards.
            if (v != null && !v.trim().isEmpty()) return v;
        }
        return null;
    }

    /** What {@link #collect} learned, for the runner to log and for probe.txt. */
    static final class Derived {
        String apiVersion;   // as collected, or null
        String sources;
        boolean verdictSeen; // an engine verdict line was found
        boolean refused;     // a GXREFUSAL without bypass was found
    }
}
