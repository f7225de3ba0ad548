// Stand-in for the process environment (setenv/getenv in libc). Under Robolectric libcore's
// natives are no-ops, so android.system.Os.setenv would be lost and Os.getenv give null. This
// shadow of libcore's Linux (a ShadowLinux still, for the file calls) keeps what the app sets
// and answers the rest from the JVM's environment (robolectric.properties: shadows). Robolectric
// does not call a config shadow's @Resetter by itself: a test calls reset() where it relies on it.
package me.obtebex.zh.host;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ProcessEnv extends ShadowLinux {
    private static final Map<String, String> set = new HashMap<>();

    @Resetter
    public static void reset() {
        synchronized (set) { set.clear(); }
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        synchronized (set) {
            if (overwrite || getenv(name) == null) set.put(name, value);
        }
    }

    @Implementation
    protected String getenv(String name) {
        synchronized (set) {
            return set.containsKey(name) ? set.get(name) : System.getenv(name);
        }
    }
}
