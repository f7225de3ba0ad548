package me.obtebex.zh.telemetry.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Bounded buffer with a byte budget and a count cap. Oldest entries are evicted first, and every
 * eviction is counted in {@link #dropped()}.
 *
 * <p>An entry heavier than the byte budget is accounted at the budget, so it evicts every other
 * resident. All methods are synchronized.
 */
public final class RingBuffer<T> {

    private final int maxCount;
    private final int maxBytes;
    private final Weigher<T> weigher;

    private final ArrayDeque<T> items;
    /**
     * Weight of each resident as recorded at insert, removed alongside it, so eviction always
     * subtracts the value that was added.
     */
    private final ArrayDeque<Integer> weightQ;

    private long bytes;
    private long dropped;

    public RingBuffer(int maxCount, int maxBytes, Weigher<T> weigher) {
        // Limits are clamped: maxCount is at least 1 and maxBytes at least 64.
        this.maxCount = maxCount < 1 ? 1 : maxCount;
        this.maxBytes = maxBytes < 64 ? 64 : maxBytes;
        this.weigher = weigher;
        // Initial capacity is capped at 64. The deques grow on demand up to maxCount.
        this.items = new ArrayDeque<>(Math.min(this.maxCount, 64));
        this.weightQ = new ArrayDeque<>(Math.min(this.maxCount, 64));
    }

    /**
     * Appends {@code entry}, evicting oldest-first until both limits hold (the newest entry is always
     * kept). A weigher that throws falls back to a 256-byte estimate.
     *
     * @return how many old entries this call dropped.
     */
    public synchronized int add(T entry) {
        // A null entry is ignored and evicts nothing.
        if (entry == null) return 0;
        int w;
        try {
            w = weigher.weigh(entry);
        } catch (Throwable t) {
            w = 256;
        }
        if (w < 1) w = 1;
        // Example: maxBytes 1000 and a weight of 5000 is recorded as 1000. That evicts all others,
        // yet bytes never exceeds the budget.
        if (w > maxBytes) w = maxBytes;
        items.addLast(entry);
        weightQ.addLast(w);
        bytes += w;
        int n = 0;
        // size() > 1 keeps the newest entry even when it alone fills the budget.
        while (items.size() > maxCount || (bytes > maxBytes && items.size() > 1)) {
            items.pollFirst();
            // Subtract the weight recorded at insert.
            Integer evicted = weightQ.pollFirst();
            // weightQ mirrors items one-to-one, so the weight removed is the one added for that
            // entry.
            bytes -= (evicted == null ? 0 : evicted);
            n++;
        }
        dropped += n;
        return n;
    }

    /** Oldest→newest snapshot. */
    public synchronized List<T> snapshot() {
        return new ArrayList<>(items);
    }

    public synchronized int size() {
        return items.size();
    }

    /** Resident weight in bytes. */
    public synchronized long byteSize() {
        return bytes;
    }

    /** Lifetime count of evictions; not reset by {@link #clear()}. */
    public synchronized long dropped() {
        return dropped;
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public synchronized void clear() {
        items.clear();
        weightQ.clear();
        // dropped is deliberately left untouched.
        bytes = 0L;
    }

    /** Per-entry weight. Throwing is survivable (see {@link #add}). */
    public interface Weigher<T> {
        int weigh(T entry);
    }
}
