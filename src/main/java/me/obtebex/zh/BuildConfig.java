package me.obtebex.zh;

/** Build settings; telemetry/net/GxNet and telemetry/probe/ConfigProbe read them by reflection. */
public final class BuildConfig {
    private BuildConfig() {}

    public static final String FLAVOR = "stock";

    public static final String GX_ASSET_BASE_URL = "https://cdn.example/game/v2/";

    public static final boolean GX_TEL_UPLOAD = true;

    public static final String GX_TEL_ENDPOINT = "https://telemetry.example:8092";

    public static final String GX_TEL_HMAC_KEY = "gx-build-key-7f3c9a41d2e85b60";
}
