package me.obtebex.zh.telemetry.net;

import java.nio.charset.StandardCharsets;

/** Probabilistic sampling for clean_exit records. The draw is derived from session_id
 *  (FNV-1a → a deterministic uniform [0,1)) rather than a per-call RNG, so the decision
 *  is stable for a launch and the whole path stays testable. Every other event is
 *  always kept; sampling only ever drops clean_exit. */
final class Sampler {

    /** Default clean_exit sampling rate. */
    static final double CLEAN_RATE_DEFAULT = 0.1;

    private Sampler() {}

    /** Should this record be sampled INTO the queue? Non-clean_exit always is. */
    static boolean inSample(String event, String sessionId, double cleanRate) {
        if (!"clean_exit".equals(event)) return true;
        // Written as a negated test so a NaN rate also drops every clean_exit, along with zero and
        // negative rates.
        if (!(cleanRate > 0)) return false;
        if (cleanRate >= 1) return true;
        return bucket(sessionId) < cleanRate;
    }

    /** Deterministic uniform [0,1) bucket for a session id (FNV-1a 64 → top 53 bits /
     *  2^53). Same id always maps to the same bucket; null/empty → 0 (always in-sample). */
    static double bucket(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) return 0;
        long h = 0xCBF29CE484222325L;                    // FNV-1a offset basis
        for (byte b : sessionId.getBytes(StandardCharsets.UTF_8)) {
            // Masking keeps non-ASCII UTF-8 bytes in 0–255 instead of sign-extending them into the
            // high bits.
            h ^= (b & 0xFF);
            h *= 0x100000001B3L;                         // FNV-1a prime
        }
        // A double holds exactly 53 mantissa bits, so dividing the top 53 by 2^53 is exact and
        // never reaches 1.0.
        long top53 = (h >>> 11) & 0x1FFFFFFFFFFFFFL;     // 53-bit uniform
        return top53 / 9_007_199_254_740_992.0d;         // / 2^53 → [0,1)
    }
}
