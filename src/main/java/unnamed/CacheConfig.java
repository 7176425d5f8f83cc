/*
 * Bundles the five settings StripedCache.initialize takes; the tests show it refuses a zero bucket
 * size and a maximum weight below the bucket size.
 */
package unnamed;

import java.util.function.Consumer;

/**
 * Settings of a StripedCache. The no-argument constructor gives the defaults that the cache built
 * when StripedCache loads uses: one lock per processor, 64 MiB, a quarter of it as the window,
 * 4096-byte buckets and no load listener.
 */
public record CacheConfig(int concurrency, long maxWeight, double windowFraction, int bucketSize,
                          Consumer<Long> loadListener) {
    public CacheConfig() {
        this(Runtime.getRuntime().availableProcessors(), 64L * 1024 * 1024, 0.25, 4096, null);
    }
}
