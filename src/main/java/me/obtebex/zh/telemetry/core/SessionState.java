package me.obtebex.zh.telemetry.core;

/**
 * Lifecycle state of one launch. {@link #wire()} is the snake_case identifier used when the state
 * is persisted or sent; {@link #fromWire} parses it back.
 */
public enum SessionState {
    /** No terminal outcome observed. */
    RUNNING("running"),
    /** Normal shutdown. */
    CLEAN_EXIT("clean_exit"),
    /** Native crash. */
    CRASH_NATIVE("crash_native"),
    /** Java crash. */
    CRASH_JAVA("crash_java"),
    /** Application-not-responding. */
    ANR("anr"),
    /** Heartbeat stall without ANR. */
    HUNG("hung"),
    /** Low-memory kill. */
    LOWMEM_KILL("lowmem_kill"),
    /** Killed. */
    KILLED("killed"),
    /** Unknown outcome. */
    UNKNOWN("unknown");

    private final String wire;
    /**
     * Cached so fromWire does not copy the values array per call.
     */
    private static final SessionState[] VALUES = values();

    SessionState(String wire) {
        // Wire strings are persisted and sent. Renaming one makes fromWire return null for values
        // already stored.
        this.wire = wire;
    }

    /** snake_case wire identifier. */
    public String wire() {
        return wire;
    }

    /** Any state other than {@link #RUNNING}. */
    public boolean isEnded() {
        // UNKNOWN counts as ended.
        return this != RUNNING;
    }

    /** Any state other than {@link #RUNNING} and {@link #CLEAN_EXIT}. */
    public boolean isAbnormal() {
        return this != RUNNING && this != CLEAN_EXIT;
    }

    /** True for native crash, Java crash, ANR, hang and low-memory kill. */
    public boolean requiresTermination() {
        // KILLED and UNKNOWN are abnormal (isAbnormal) but do not require termination.
        switch (this) {
            case CRASH_NATIVE:
            case CRASH_JAVA:
            case ANR:
            case HUNG:
            case LOWMEM_KILL:
                return true;
            default:
                return false;
        }
    }

    /** Parses a wire value; null or unknown values yield null. */
    public static SessionState fromWire(String wire) {
        if (wire == null) return null;
        for (SessionState state : VALUES) {
            // Exact, case-sensitive match: "Clean_Exit" yields null.
            if (state.wire.equals(wire)) return state;
        }
        return null;
    }
}
