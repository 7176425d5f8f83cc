/*
 * Exercises the shared StripedCache through its static initialize and getInstance, and most tests
 * rebuild it with a two-lock config first so they start from an empty cache. They cover insertion
 * and lookup, single creation under loadValue, block loading through CacheLoader, including a load
 * that waits on another thread's, per-slot statistics, config refusal, reference-mark eviction,
 * weight given back after a failed load and the window check. Keys use Concurrency.LOW, so their
 * counts land in slot 1 of each three-slot array.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.LongStream;
import org.junit.jupiter.api.Test;

class StripedCacheTest {
    // read before any test replaces it
    private static final StripedCache BUILT_AT_LOAD = StripedCache.getInstance();

    private static final LabelString LABEL = new LabelString("test");

    private static StripedCache init(long maxWeight, int bucketSize) {
        // Concurrency 2 and window fraction 0.25 stay fixed; only the maximum weight and bucket
        // size vary between tests.
        StripedCache.initialize(new CacheConfig(2, maxWeight, 0.25, bucketSize, null));
        return StripedCache.getInstance();
    }

    private static CacheKey key(String name) {
        return CacheKey.create(LABEL, name, Concurrency.LOW);
    }

    private static byte[] data(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast keeps i mod 256, so each byte shows which offset it came from.
            data[i] = (byte) i;
        }
        return data;
    }

    private static long totalWeight(StripedCache cache) {
        return LongStream.of(cache.getWeights()).sum();
    }

    @Test
    void sharedCacheHasTheConfigItWasInitializedWith() {
        // The cache built at load used the no-argument config, whose bucket size is 4096.
        assertEquals(4096, BUILT_AT_LOAD.getUnitWeight());

        StripedCache.initialize(new CacheConfig(2, 1000, 0.5, 64, null));
        StripedCache cache = StripedCache.getInstance();
        assertEquals(64, cache.getUnitWeight());
        // The window is half of 1000, so a weight of exactly 500 still fits.
        assertTrue(cache.fitsWindow(500));
    }

    @Test
    void insertedValuesAreFoundAndSecondInsertKeepsTheFirst() {
        StripedCache cache = init(1000, 10);
        StripedCache.Entry<String> first = cache.insertIfAbsent(key("a"), 7, 10, "one");
        // A second insert with the same key and position returns the first entry and leaves "one"
        // stored.
        assertSame(first, cache.insertIfAbsent(key("a"), 7, 10, "two"));
        cache.insertWithWeight(key("b"), 5, "three");

        assertEquals("one", cache.getIfPresent(key("a"), 7));
        assertEquals("three", cache.getIfPresent(key("b"), 0));
        assertTrue(cache.containsKey(key("a"), 7));
        // Key and position together name an entry, so position 8 of key a is absent.
        assertFalse(cache.containsKey(key("a"), 8));
        assertNull(cache.getIfPresent(key("absent"), 7));
        // Weights 10 and 5 add up to 15; the refused second insert adds nothing.
        assertEquals(15, totalWeight(cache));
    }

    @Test
    void loadValueCreatesOnceAndTellsTheListenerTheWait() throws IOException {
        List<Long> waits = new ArrayList<>();
        StripedCache.initialize(new CacheConfig(2, 1000, 0.25, 10, waits::add));
        StripedCache cache = StripedCache.getInstance();
        AtomicInteger created = new AtomicInteger();
        StripedCache.Creator<String> creator = () -> {
            created.incrementAndGet();
            return new StripedCache.Entry<>(key("a"), 3, 10, "value");
        };

        StripedCache.Entry<String> entry = cache.loadValue(key("a"), 3, creator);
        // The second call finds the entry without running the creator, so created stays 1 and the
        // listener hears of one wait only.
        assertSame(entry, cache.loadValue(key("a"), 3, creator));
        assertEquals("value", cache.getIfPresent(key("a"), 3));
        assertEquals(1, created.get());
        assertEquals(1, waits.size());
        assertTrue(waits.get(0) >= 0);
    }

    @Test
    void getOrLoadReturnsTheBlockHoldingThePosition() throws IOException {
        StripedCache cache = init(100_000, 4096);
        byte[] data = data(10_000);
        CacheLoader loader = new CacheLoader(key("file"));
        StatsHolder stats = new StatsHolder();
        AtomicInteger reads = new AtomicInteger();
        StripedCache.LoaderSupplier source = () -> {
            reads.incrementAndGet();
            return new LoadedValue(data);
        };

        // 5000 lies in the block starting at 4096, which is full because 8192 is below 10,000.
        CachedBlock block = cache.getOrLoad(loader, 5000, stats, source);
        assertEquals(4096, block.position);
        assertEquals(4096, block.weight());
        assertEquals(data[5000], block.bytes[5000 - 4096]);
        // 8191 is the last byte of the same block, so the cached block comes back, counts one hit,
        // and the source is not read again.
        assertSame(block, cache.getOrLoad(loader, 8191, stats, source));
        assertEquals(1, stats.cacheStats.hits);
        assertEquals(1, reads.get());

        // the last block is shorter, and the cache counts its real weight
        CachedBlock last = cache.getOrLoad(loader, 9999, stats, source);
        assertEquals(8192, last.position);
        assertEquals(10_000 - 8192, last.weight());
        // The full first block plus the 1808-byte last one give 5904.
        assertEquals(4096 + 10_000 - 8192, totalWeight(cache));
    }

    @Test
    void getOrLoadWaitingOnALoadOfTheSameStartStillReturnsABlockHoldingItsPosition()
            throws Exception {
        StripedCache cache = init(100_000, 4096);
        CacheLoader loader = new CacheLoader(key("file"));
        CountDownLatch reading = new CountDownLatch(1);
        Semaphore release = new Semaphore(0);
        Thread first = new Thread(() -> {
            try {
                cache.getOrLoad(loader, 0, new StatsHolder(), () -> {
                    reading.countDown();
                    // The first load stalls inside its supplier until the semaphore is released.
                    release.acquireUninterruptibly();
                    return new LoadedValue(data(100));
                });
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        first.start();
        // Waits until the first thread is inside its read before starting the second.
        reading.await();

        // the second read waits for the first one's lock, then finds its shorter block
        AtomicReference<CachedBlock> result = new AtomicReference<>();
        Thread second = new Thread(() -> {
            try {
                // Position 200 also rounds down to block 0, but the first load yields only 100
                // bytes, so its block cannot hold 200.
                result.set(cache.getOrLoad(loader, 200, new StatsHolder(),
                        () -> new LoadedValue(data(300))));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        second.start();
        // Spins until the second thread is parked waiting, so the release below surely comes while
        // it waits.
        while (second.getState() != Thread.State.WAITING) {
            Thread.onSpinWait();
        }
        release.release();
        first.join();
        second.join();

        // The first load's block ends at 100, so handing it back here would fail this check.
        assertTrue(result.get().contains(key("file"), 200));
    }

    @Test
    void putEntryCachesTheBlockAtPositionZero() {
        StripedCache cache = init(100_000, 4096);
        // isCached reports a key whose block at position 0 is stored; the block put at 4096 below
        // does not count.
        assertFalse(cache.isCached(key("file")));
        cache.putEntry(new CachedBlock(key("file"), 0, data(100)));
        assertTrue(cache.isCached(key("file")));

        cache.putEntry(new CachedBlock(key("later"), 4096, data(100)));
        assertFalse(cache.isCached(key("later")));
    }

    @Test
    void statisticsCountPerSlot() {
        StripedCache cache = init(1000, 10);
        // 250 of the 1000 total lands in slot 1, which gives the 25 percent usage checked below.
        cache.insertIfAbsent(key("a"), 0, 250, "a");
        for (int i = 0; i < 3; i++) {
            cache.getIfPresent(key("a"), 0);
        }
        cache.getIfPresent(key("absent"), 0);
        // Same name but a null concurrency makes a different key in slot 0, so this counts as a
        // miss there.
        cache.getIfPresent(CacheKey.create(LABEL, "a", null), 0);

        assertArrayEquals(new long[] {0, 3, 0}, cache.getHits());
        assertArrayEquals(new long[] {1, 1, 0}, cache.getMisses());
        // Requests are hits plus misses in each slot: slot 1 has 3 + 1 = 4.
        assertArrayEquals(new long[] {1, 4, 0}, cache.getRequestCounts());
        // Ratios are whole percents, 3 of 4 giving 75; slot 0 with no hits and slot 2 with no
        // requests both give 0.
        assertArrayEquals(new long[] {0, 75, 0}, cache.hitRatios());
        assertArrayEquals(new long[] {0, 250, 0}, cache.getWeights());
        assertEquals(25, cache.usagePercent());
    }

    @Test
    void badConfigsAreRefused() {
        IllegalArgumentException noBucket = assertThrows(IllegalArgumentException.class,
                () -> init(1000, 0));
        assertEquals(ErrorMessages.get().invalidBucketSize, noBucket.getMessage());

        IllegalArgumentException tooSmall = assertThrows(IllegalArgumentException.class,
                () -> init(10, 64));
        assertEquals(ErrorMessages.get().cacheSmallerThanBucket, tooSmall.getMessage());

        // the segment count overflows
        IllegalArgumentException noSegment = assertThrows(IllegalArgumentException.class,
                () -> init(1L << 61, 1));
        assertEquals(ErrorMessages.get().invalidSegmentCount, noSegment.getMessage());
    }

    @Test
    void evictionTakesUnreferencedEntriesAndPassesReferencedOnesOnce() {
        // A maximum of 100 holds three entries of 30, so the fourth insert forces a sweep.
        StripedCache cache = init(100, 10);
        for (String name : List.of("a", "b", "c", "d")) {
            cache.insertIfAbsent(key(name), 0, 30, name);
        }
        // every entry was referenced, so the sweep cleared them all and took the oldest
        assertNull(cache.getIfPresent(key("a"), 0));

        // reading b marks it again, so the next sweep passes over it and takes c
        assertNotNull(cache.getIfPresent(key("b"), 0));
        cache.insertIfAbsent(key("e"), 0, 30, "e");
        assertNull(cache.getIfPresent(key("c"), 0));
        assertEquals("b", cache.getIfPresent(key("b"), 0));

        // slot 0 holds the ring's placeholder entry, evicted by the first sweep
        assertArrayEquals(new long[] {1, 2, 0}, cache.getEvictions());
        assertArrayEquals(new long[] {0, 90, 0}, cache.getWeights());
    }

    @Test
    void failedLoadGivesBackItsReservedWeight() throws IOException {
        StripedCache cache = init(100_000, 4096);
        CacheLoader loader = new CacheLoader(key("file"));
        StatsHolder stats = new StatsHolder();
        StripedCache.LoaderSupplier source = () -> new LoadedValue(data(100));
        // The first call caches the 100-byte block at 0, so position 5000 later lies outside what
        // the source yields and load throws.
        cache.getOrLoad(loader, 0, stats, source);
        long[] before = cache.getWeights();

        assertThrows(IOException.class, () -> cache.getOrLoad(loader, 5000, stats, source));
        // Weights equal the snapshot taken before, so the failed load left no reserved weight
        // behind.
        assertArrayEquals(before, cache.getWeights());
    }

    @Test
    void fitsWindowUpToTheWindowFraction() {
        StripedCache cache = init(1000, 10);
        // A quarter of 1000 is 250, the largest weight that fits; 251 does not.
        assertTrue(cache.fitsWindow(250));
        assertFalse(cache.fitsWindow(251));
    }
}
