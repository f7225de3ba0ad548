// Stand-in for the device's GPU probe: VulkanGate.nativeProbe (libgxtel) asks the Vulkan driver
// for its API level and features. There is no GPU here; the probe answers the line a caller set,
// in the native probe's wire form reason|gpu|api|flags[|caps[|ident]], or null (no answer).
package me.obtebex.zh.host;

import me.obtebex.zh.VulkanGate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(VulkanGate.class)
public class DeviceGpu {
    public static volatile String probeLine;

    @Resetter
    public static void reset() {
        probeLine = null;
    }

    @Implementation
    protected static String nativeProbe() {
        return probeLine;
    }
}
