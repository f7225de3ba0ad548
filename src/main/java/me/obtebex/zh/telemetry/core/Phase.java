package me.obtebex.zh.telemetry.core;

/**
 * The fixed ordered boot/runtime chain. {@link #ordinal()} is the chain order.
 */
public enum Phase {

    /** Client process / bootstrap began. */
    BOOT_START,
    /** Splash surfaced. */
    SPLASH,
    /** Notice screen surfaced. */
    NOTICE,
    /** Permissions phase reached. */
    PERMISSIONS,
    /** Asset corpus check. */
    ASSET_CHECK,
    /** Asset download step reached. */
    ASSET_DOWNLOAD,
    /** Asset extract step reached. */
    ASSET_EXTRACT,
    /** Pre-launch gate decided. */
    DATA_GATE,
    /** SDL initialised. */
    SDL_INIT,
    /** Vulkan instance created. */
    VK_INSTANCE,
    /** Logical device + queues created. Fed from the engine's GXPREFLIGHT marker — see
     *  {@link LogcatPhaseReader}. */
    VK_DEVICE_CREATE,
    /** DXVK initialised. */
    DXVK_INIT,
    /** Engine init started. */
    ENGINE_INIT,
    /** The shell map was loaded. */
    SHELL_MAP,
    /** Main menu reached. */
    MAIN_MENU,
    /** Map load requested. */
    MAP_LOAD,
    /** In game. */
    IN_GAME,
    /** Shutdown. */
    SHUTDOWN;

    /**
     * values() copies the array on every call. Caching it keeps fromWire allocation-free.
     */
    private static final Phase[] VALUES = values();

    /** Parses a phase name; null or unknown names yield null. */
    public static Phase fromWire(String s) {
        if (s == null) return null;
        for (Phase phase : VALUES) {
            // Exact, case-sensitive match on the constant name, so renaming a constant changes the
            // names the engine must write. Inserting one also shifts every later ordinal.
            if (phase.name().equals(s)) return phase;
        }
        return null;
    }
}
