/*
 * Checks TaskCache counting: each key's count is compared with a maximum, put sets a count
 * directly, clear empties the cache, and an optional second limit caps the number of keys.
 */
package app.crash.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class TaskCacheTest {

    @Test
    public void keyIsOverLimitOnlyOnceItsCountPassesTheMaximum() {
        TaskCache<String> cache = new TaskCache<>(2);
        cache.add("a");
        cache.add("a");
        // Two adds equal the maximum of 2, which is not yet over the limit; the third add makes
        // the count 3, which is over it.
        assertFalse(cache.isOverLimit("a"));
        cache.add("a");
        assertTrue(cache.isOverLimit("a"));
        assertFalse(cache.isOverLimit("b"));
        cache.put("b", 5);
        assertTrue(cache.isOverLimit("b"));
        cache.clear();
        assertTrue(cache.isEmpty());
        assertFalse(cache.isOverLimit("a"));
    }

    @Test
    public void fullCacheIsOverLimitForEveryKeyAndNegativeMaximumSetsNoPerKeyLimit() {
        // A maximum of -1 disables the per-key check, so a count of 100 passes. Once the second
        // key fills the 2-key cap, every key reports over the limit, even one never added.
        TaskCache<String> cache = new TaskCache<>(-1, 2L);
        cache.put("a", 100);
        assertFalse(cache.isOverLimit("a"));
        cache.add("b");
        assertTrue(cache.isOverLimit("never added"));
        assertEquals(2, cache.getKeys().size());
    }
}
