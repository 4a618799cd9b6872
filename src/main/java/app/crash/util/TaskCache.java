package app.crash.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-key counters that limit repeated work. A key is over the limit once its count passes
 * perKeyMax (a negative perKeyMax sets no per-key limit); every key is once the cache holds cap
 * distinct keys.
 */
public class TaskCache<K> {
    private final int perKeyMax;
    private final long cap;
    private final Map<K, Integer> counts = new HashMap<>();

    public TaskCache(int perKeyMax) {
        this(perKeyMax, Long.MAX_VALUE);
    }

    public TaskCache(int perKeyMax, long cap) {
        this.perKeyMax = perKeyMax;
        this.cap = cap;
    }

    /**
     * Counts one more occurrence of the key.
     */
    public synchronized void add(K key) {
        // The first add of a key stores 1.
        counts.merge(key, 1, Integer::sum);
    }

    /**
     * Sets the key's count, replacing what was counted.
     */
    public synchronized void put(K key, int count) {
        // Replaces any count, so a later add starts from this value.
        counts.put(key, count);
    }

    public synchronized boolean contains(K key) {
        return counts.containsKey(key);
    }

    /**
     * A copy of the keys counted.
     */
    public synchronized Set<K> getKeys() {
        return new HashSet<>(counts.keySet());
    }

    public synchronized void clear() {
        counts.clear();
    }

    public synchronized boolean isEmpty() {
        return counts.isEmpty();
    }

    public synchronized boolean isOverLimit(K key) {
        // Once cap distinct keys are held, every key is over the limit, new or old, until clear.
        if (counts.size() >= cap) {
            return true;
        }
        // The count must exceed perKeyMax: with perKeyMax 2, a key is over only after its third
        // add.
        return perKeyMax >= 0 && counts.getOrDefault(key, 0) > perKeyMax;
    }
}
