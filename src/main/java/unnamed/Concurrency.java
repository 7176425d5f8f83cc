/*
 * Each ordinal indexes the three-element per-slot arrays that the cache's statistics methods
 * return.
 */
package unnamed;

/**
 * The statistics slots of the cache. A key counts its hits, misses, evictions and weight in the
 * slot of its Concurrency, in ordinal order; a key made without one counts in DEFAULT.
 */
public enum Concurrency {
    DEFAULT,
    LOW,
    HIGH;

    public static Concurrency[] all() {
        return values();
    }
}
