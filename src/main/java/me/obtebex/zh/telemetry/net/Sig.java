/*
 * Computes a keyed SHA-256 MAC over the body and renders it as lowercase hex; missing input and
 * any failure in the crypto provider both come back as null instead of an exception.
 */
package me.obtebex.zh.telemetry.net;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HMAC-SHA256 hex signing of a request body. Null → caller skips upload. */
final class Sig {
    private Sig() {}

    static String hmacHex(byte[] body, String key) {
        try {
            // An empty key is rejected up front because SecretKeySpec throws on a zero-length key.
            if (body == null || key == null || key.isEmpty()) return null;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] d = mac.doFinal(body);
            StringBuilder sb = new StringBuilder(d.length * 2);
            // High nibble first, then low, so 0xA3 becomes "a3" and the 32-byte digest becomes 64
            // characters.
            for (byte b : d) sb.append(HEX[(b & 0xFF) >>> 4]).append(HEX[b & 0x0F]);
            return sb.toString();
        } catch (Throwable t) {
            GxNetLog.internal("HMAC unavailable; upload skipped this launch", t);
            return null;                                 // fail closed
        }
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();
}
