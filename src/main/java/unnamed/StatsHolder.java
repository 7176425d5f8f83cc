/*
 * Gives each caller its own mutable hit counter, apart from the cache's per-slot statistics.
 */
package unnamed;

/**
 * Per-caller statistics; StripedCache.getOrLoad counts the hits it answers in cacheStats.
 */
public final class StatsHolder {
    public final CacheStats cacheStats = new CacheStats();

    public static final class CacheStats {
        public long hits;
    }
}
