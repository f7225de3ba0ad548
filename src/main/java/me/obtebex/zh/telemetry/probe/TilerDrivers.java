package me.obtebex.zh.telemetry.probe;

/**
 * The Vulkan driver IDs ({@code VkDriverId} values) counted as tile-based, per
 * {@link #SOURCE} as of {@link #VALID_FROM}.
 */
final class TilerDrivers {

    /** Where the list comes from. */
    static final String SOURCE =
            "dxvk_device.cpp DxvkDevice::getPerfHints (GX 0c3)";

    /** Upstream revision the list is taken from. */
    static final String VALID_FROM =
            "dxvk 96f299c2 (2026-08-16)";

    /** {@code VK_DRIVER_ID_ARM_PROPRIETARY}. */
    static final int ARM_PROPRIETARY = 9;
    /** {@code VK_DRIVER_ID_QUALCOMM_PROPRIETARY}. */
    static final int QUALCOMM_PROPRIETARY = 8;
    /** {@code VK_DRIVER_ID_BROADCOM_PROPRIETARY}. */
    static final int BROADCOM_PROPRIETARY = 12;
    /** {@code VK_DRIVER_ID_SAMSUNG_PROPRIETARY}. */
    static final int SAMSUNG_PROPRIETARY = 21;
    /** {@code VK_DRIVER_ID_IMAGINATION_PROPRIETARY}. */
    static final int IMAGINATION_PROPRIETARY = 7;
    /** {@code VK_DRIVER_ID_IMAGINATION_OPEN_SOURCE_MESA}. */
    static final int IMAGINATION_OPEN_SOURCE_MESA = 25;
    /** {@code VK_DRIVER_ID_MOLTENVK}. */
    static final int MOLTENVK = 14;
    /** {@code VK_DRIVER_ID_MESA_TURNIP}. */
    static final int MESA_TURNIP = 18;
    /** {@code VK_DRIVER_ID_MESA_V3DV}. */
    static final int MESA_V3DV = 19;
    /** {@code VK_DRIVER_ID_MESA_PANVK}. */
    static final int MESA_PANVK = 20;
    /** {@code VK_DRIVER_ID_MESA_HONEYKRISP}. */
    static final int MESA_HONEYKRISP = 26;

    /** Every driver ID {@link #matches} accepts. */
    private static final int[] IDS = {
        ARM_PROPRIETARY,
        QUALCOMM_PROPRIETARY, MESA_TURNIP,
        MOLTENVK, MESA_PANVK,
        MESA_V3DV, MESA_HONEYKRISP,
        BROADCOM_PROPRIETARY,
        IMAGINATION_OPEN_SOURCE_MESA, IMAGINATION_PROPRIETARY,
        SAMSUNG_PROPRIETARY,
    };

    private TilerDrivers() {}

    /**
     * The result has three states: null for an unknown driver, TRUE for a listed one, FALSE for
     * any other.
     */
    static Boolean matches(Integer driverId) {
        if (driverId == null) return null;

        final int id = driverId;
        // A linear scan over eleven entries; the order of IDS does not affect the result.
        for (int known : IDS) {
            if (known == id) return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
