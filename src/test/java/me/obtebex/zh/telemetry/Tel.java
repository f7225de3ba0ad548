package me.obtebex.zh.telemetry;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import me.obtebex.zh.telemetry.core.GxSession;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Test support: process-wide state a new launch would have, host settings, bounded waits. */
public final class Tel {
    public static final String INSTALL = "0b7c4a52-1f3e-4d6a-9c1b-2e8f5a7d3c10";

    private Tel() {}

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void set(Class<?> c, String field, Object value) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The session a new launch starts; init attaches its storage as SplashActivity does. */
    public static GxSession newSession(boolean init) {
        set(GxSession.class, "instance", null);
        GxSession s = GxSession.get();
        if (init) {
            s.init(app());
            assertNotNull(s.awaitStorage(5000));
        }
        return s;
    }

    public static JSONObject record(GxSession s) throws Exception {
        return new JSONObject(s.render());
    }

    public static boolean hasNonfatal(JSONObject rec, String kind) throws Exception {
        for (int i = 0; i < rec.getJSONArray("nonfatals").length(); i++) {
            if (kind.equals(rec.getJSONArray("nonfatals").getJSONObject(i).getString("kind"))) return true;
        }
        return false;
    }

    /** Runs the main looper and waits, in real time, until cond holds. */
    public static void until(String what, Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 400; i++) {
            try {
                if (Boolean.TRUE.equals(cond.call())) return;
            } catch (Exception notYet) {
                // not there yet
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The active network reaches the internet. */
    public static void online() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** A record an earlier launch left in the sessions store, with the fields the uploader reads. */
    public static File priorRecord(String sessionId, String state, String source) throws Exception {
        File dir = new File(GxSession.sessionsRoot(app()), sessionId);
        dir.mkdirs();
        String json = "{\"schema\":1,\"source\":\"" + source + "\",\"session_id\":\"" + sessionId
                + "\",\"install_id\":\"" + INSTALL + "\",\"state\":\"" + state + "\"}";
        Files.write(new File(dir, "session.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    public static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
