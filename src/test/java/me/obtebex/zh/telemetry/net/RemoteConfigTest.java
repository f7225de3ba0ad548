package me.obtebex.zh.telemetry.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import me.obtebex.zh.telemetry.Tel;
import me.obtebex.zh.telemetry.core.GxSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parsing, freshness and persistence of the remote config. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private static final long HOUR = 3_600_000L;
    private static final long T = 1_800_000_000_000L;

    @Test
    public void parseTakesAllowedKeysOnlyAndKeepsDefaultsForBadValues() throws Exception {
        GxSession s = Tel.newSession(false);
        RemoteConfig c = RemoteConfig.parse("{\"log_level\":\"error\",\"capture_engine_log\":true,"
                + "\"sample_rate\":0.5,\"notice_text\":\"" + "n".repeat(3000) + "\",\"gfx_lane\":\"dxvk26\"}", T);
        assertEquals('E', c.logLevel);
        assertTrue(c.captureEngineLog);
        assertEquals(0.5, c.sampleRate, 0);
        assertEquals(2048, c.noticeText.length());
        assertEquals(T, c.fetchedAtMs);
        JSONObject rec = Tel.record(s);
        assertTrue(Tel.hasNonfatal(rec, "config_key_refused"));
        assertTrue(Tel.hasNonfatal(rec, "config_sample_override"));

        RemoteConfig odd = RemoteConfig.parse("{\"log_level\":\"loud\",\"sample_rate\":1.5,\"notice_text\":null}", T);
        assertEquals('W', odd.logLevel);
        assertEquals(0.1, odd.sampleRate, 0);
        assertNull(odd.noticeText);
        RemoteConfig garbage = RemoteConfig.parse("<html>", T);
        assertEquals(0, garbage.fetchedAtMs);
        assertTrue(Tel.hasNonfatal(Tel.record(s), "config_fetch_failed"));
        assertEquals(0, RemoteConfig.parse(null, T).fetchedAtMs);
    }

    @Test
    public void configIsStaleAfterTwelveHoursAndExpiredAfterFourteenDays() {
        RemoteConfig c = RemoteConfig.parse("{}", T);
        assertFalse(c.stale(T + 11 * HOUR));
        assertTrue(c.stale(T + 13 * HOUR));
        assertFalse(c.expired(T + 13 * 24 * HOUR));
        assertTrue(c.expired(T + 15 * 24 * HOUR));
        assertTrue(RemoteConfig.defaults().stale(T));
        assertFalse(RemoteConfig.defaults().expired(T));
    }

    @Test
    public void storedConfigRulesFromTheNextLaunchUnlessExpired() {
        Tel.newSession(false);
        Tel.set(RemoteConfigStore.class, "cached", null);
        RemoteConfigStore.prime(Tel.app());
        long now = System.currentTimeMillis();
        RemoteConfigStore.store(Tel.app(), RemoteConfig.parse("{\"sample_rate\":0.25,\"log_level\":\"D\"}", now));
        assertEquals(0.1, RemoteConfigStore.active(Tel.app()).sampleRate, 0);

        Tel.set(RemoteConfigStore.class, "cached", null);
        RemoteConfig next = RemoteConfigStore.active(Tel.app());
        assertEquals(0.25, next.sampleRate, 0);
        assertEquals('D', next.logLevel);
        assertNull(next.noticeText);
        assertEquals(now, next.fetchedAtMs);

        RemoteConfigStore.store(Tel.app(), RemoteConfig.parse("{\"sample_rate\":0.25}", now - 15 * 24 * HOUR));
        Tel.set(RemoteConfigStore.class, "cached", null);
        assertEquals(0, RemoteConfigStore.active(Tel.app()).fetchedAtMs);
    }
}
