/*
 * A state machine that asks a Backend to apply new controls, then waits for it to report them
 * applied with a newer revision, and saves them. begin records the request and a 5-second
 * deadline. tick, called repeatedly with the same clock, persists on a match and rolls back on
 * persist failure or timeout. cancel rolls back while still waiting. The last Result is kept and
 * returned until the next begin.
 */
package me.obtebex.zh;

/** Presentation-independent control transaction coordinator. */
public final class NexusControlCommit {
    public static final class Applied {
        public final long revision;
        public final int input;
        public final int profile;
        public final String bindings;

        public Applied(long revision, int input, int profile, String bindings) {
            // input must be 0 or 1 and profile 0 to 2.
            if (revision < 0 || input < 0 || input > 1 || profile < 0 || profile > 2 || bindings == null) {
                throw new IllegalArgumentException("Invalid applied controls");
            }
            this.revision = revision;
            this.input = input;
            this.profile = profile;
            this.bindings = bindings;
        }

        /**
         * The format is "NEXUS_APPLIED1\n", then "revision,input,profile\n", then the bindings
         * text. For example, "NEXUS_APPLIED1\n7,1,2\nabc" gives revision 7, input 1, profile 2 and
         * bindings "abc". NumberFormatException is an IllegalArgumentException, so bad numbers and
         * out-of-range values both yield null.
         */
        public static Applied decode(String value) {
            if (value == null || value.length() > 17_000 || !value.startsWith("NEXUS_APPLIED1\n")) return null;
            int headerEnd = value.indexOf('\n', 15);
            if (headerEnd < 0) return null;
            String[] header = value.substring(15, headerEnd).split(",", -1);
            if (header.length != 3) return null;
            try {
                return new Applied(Long.parseLong(header[0]), Integer.parseInt(header[1]),
                    Integer.parseInt(header[2]), value.substring(headerEnd + 1));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    public interface Backend {
        Applied applied();
        /** Requests that the given controls be applied; returns {@code false} if refused. */
        boolean request(int input, int profile, String bindings);
        /** Persists the applied controls; returns {@code false} on failure. */
        boolean persist(int input, int profile, String bindings);
        /** Reverts a pending or failed change. */
        void rollback();
    }

    public enum Result { IDLE, WAITING, SAVED, REJECTED, TIMED_OUT, SAVE_FAILED, CANCELLED }

    private final Backend backend;
    private Result result = Result.IDLE;
    private int input, profile;
    private String bindings;
    private long previousRevision, deadline;

    public NexusControlCommit(Backend backend) { this.backend = backend; }

    /**
     * Ignored while waiting. The current revision is recorded so tick does not mistake the
     * already-applied state for the new one.
     */
    public Result begin(int input, int profile, String bindings, long now) {
        if (result == Result.WAITING) return result;
        Applied previous = backend.applied();
        if (previous == null) return result = Result.REJECTED;
        this.input = input; this.profile = profile; this.bindings = bindings;
        previousRevision = previous.revision;
        deadline = now + 5_000L;
        return result = backend.request(input, profile, bindings)
            ? Result.WAITING : Result.REJECTED;
    }

    public Result tick(long now) {
        if (result != Result.WAITING) return result;
        Applied a = backend.applied();
        // Both a newer revision and identical values are required, so an unrelated change from
        // another source does not count.
        if (a != null && a.revision > previousRevision && a.input == input
                && a.profile == profile && a.bindings.equals(bindings)) {
            if (backend.persist(input, profile, bindings)) return result = Result.SAVED;
            backend.rollback();
            return result = Result.SAVE_FAILED;
        }
        // A match is checked first, so a confirmation that arrives on the deadline tick still
        // saves.
        if (now >= deadline) {
            backend.rollback();
            return result = Result.TIMED_OUT;
        }
        return result;
    }

    public Result cancel() {
        if (result == Result.WAITING) { backend.rollback(); result = Result.CANCELLED; }
        return result;
    }

    public boolean pending() { return result == Result.WAITING; }
}
