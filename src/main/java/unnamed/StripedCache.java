/*
 * Size-bounded cache of values keyed by a CacheKey plus a long hash, which getOrLoad sets to a
 * block's start position. Each bucket holds an immutable chain of nodes that is replaced only by
 * compare-and-set, so lookups take no lock. Every published entry is also linked into one circular
 * ring under evictionLock, and a second-chance sweep of that ring drops unreferenced entries once
 * total weight would exceed maxWeight. The insert paths reserve weight through evictToFit, take a
 * striped lock, recheck the bucket, prepend the new entry by CAS and then add it to the ring with
 * relinkEntry. Hit, miss, eviction and weight counters are kept per key index in arrays that can
 * grow.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.LongStream;

public final class StripedCache {
    /**
     * volatile so that an instance swapped in by initialize is seen by threads that later call
     * getInstance.
     */
    private static volatile StripedCache instance;

    /**
     * Number of buckets, about 2.5 times the number of bucket-sized values that fit in maxWeight.
     */
    private final int segmentCount;

    /**
     * Each slot holds the head of an immutable chain; nodes are never changed in place, so a
     * reader holding an old head still sees a consistent list.
     */
    private final AtomicReferenceArray<Node> buckets;

    // for exclusive access to shard writes
    private final ReentrantLock[] segmentLocks;

    // exclusive access to loading values
    private final ReentrantLock[] entryLocks;

    /**
     * Limit on the sum of all weight counters, reservations included, that evictToFit enforces.
     */
    private final long maxWeight;

    private final long maxWindowWeight;

    // weight reserved for a block before it is loaded; equals the bucket size
    private final int unitWeight;

    /**
     * For a power-of-two bucket size this is its base-2 logarithm, e.g. 4096 gives 12, so mix
     * effectively divides the hash by the bucket size.
     */
    private final int segmentShift;

    // for exclusive access to eviction
    private final ReentrantLock evictionLock;

    // current position in the eviction ring
    private Entry head;

    /**
     * Each array is behind an AtomicReference so that counterFor can swap in a longer array
     * without locking.
     */
    private final AtomicReference<AtomicLong[]> hits;
    private final AtomicReference<AtomicLong[]> misses;
    private final AtomicReference<AtomicLong[]> evictions;
    private final AtomicReference<AtomicLong[]> weights;

    // receives the time spent waiting for the load lock
    private final Consumer<Long> loadListener;

    static {
        // Gives getInstance a usable instance from class load onward; a later initialize call
        // replaces it.
        initialize(new CacheConfig());
    }

    /**
     * Builds the entry that loadValue publishes; an IOException propagates after the entry lock is
     * released and before any weight is reserved.
     */
    @FunctionalInterface
    public interface Creator<T> {
        Entry<T> create() throws IOException;
    }

    @FunctionalInterface
    public interface LoaderSupplier {
        LoadedValue get() throws IOException;
    }

    /**
     * A chain link that is never modified; both prepending and pruning build new nodes instead.
     */
    public static final class Node {
        public final Node next;
        public final Entry entry;

        public Node(Node next, Entry entry) {
            this.next = next;
            this.entry = entry;
        }
    }

    /**
     * Presizes one counter per Concurrency value so the common key indices need no growth in
     * counterFor.
     */
    private static AtomicLong[] newCounters() {
        int size = Concurrency.all().length;
        AtomicLong[] counters = new AtomicLong[size];
        for (int idx = 0; idx < size; idx++) {
            counters[idx] = new AtomicLong();
        }
        return counters;
    }

    /**
     * A null value marks an entry as evicted; next links it into the eviction ring and is changed
     * only under evictionLock.
     */
    public static final class Entry<T> {
        public final CacheKey key;
        public final long hash;
        public final long weight;
        public volatile T value;
        // used to identify popular entries
        public volatile boolean referenced;

        // used to find items about to be evicted
        public Entry next;

        public Entry(CacheKey key, long hash, long weight,
                     T value) {
            this.key = key;
            this.hash = hash;
            this.weight = weight;
            this.value = value;
        }

        public boolean hasValue() {
            return value != null;
        }

        /**
         * An entry is marked as referenced only when it still has a value, which gives it one pass
         * of protection in evictToFit.
         */
        public T getValue() {
            T val = value;
            if (val != null) {
                referenced = true;
            }
            return val;
        }
    }

    private StripedCache(
            CacheConfig cacheConfig) {
        segmentCount = computeSegmentCount(cacheConfig);

        if (segmentCount < 1) {
            throw new IllegalArgumentException(
                ErrorMessages.get().invalidSegmentCount);
        }

        buckets = new AtomicReferenceArray<>(segmentCount);

        // only load to the Concurrency value as no point in creating more locks
        // than can be used at any one time.
        segmentLocks = new ReentrantLock[cacheConfig.concurrency()];
        // Fair locks hand the lock to waiting threads in arrival order.
        for (var idx = 0; idx < segmentLocks.length; idx++) {
            segmentLocks[idx] = new ReentrantLock(true);
        }

        entryLocks = new ReentrantLock[cacheConfig.concurrency()];
        for (var idx = 0; idx < entryLocks.length; idx++) {
            entryLocks[idx] = new ReentrantLock(true);
        }

        maxWeight = cacheConfig.maxWeight();
        // The cast truncates, e.g. 1000 × 0.15 gives 150.
        maxWindowWeight = (long) (maxWeight * cacheConfig.windowFraction());
        unitWeight = cacheConfig.bucketSize();

        segmentShift = Integer.numberOfTrailingZeros(unitWeight);

        evictionLock = new ReentrantLock(true);

        // add a dummy entry
        head = new Entry(CacheKey.create(new LabelString(""), "", null), -1, 0, null);
        head.next = head;

        hits = new AtomicReference<>(newCounters());
        misses = new AtomicReference<>(newCounters());
        evictions = new AtomicReference<>(newCounters());
        weights = new AtomicReference<>(newCounters());

        loadListener = cacheConfig.loadListener();
    }

    public static void initialize(
            CacheConfig cacheConfig) {
        instance = new StripedCache(cacheConfig);
    }

    public static StripedCache getInstance() {
        return instance;
    }

    // Mix the hash values around a bit
    private int mix(int keyHash, long hash) {
        // With segmentShift 12, the hashes 8192 through 12287 all add 2, so positions inside one
        // bucket-sized block map to the same bucket.
        return keyHash + (int)(hash >>> segmentShift);
    }

    public int getUnitWeight() {
        return unitWeight;
    }

    public boolean fitsWindow(long weight) {
        return weight <= maxWindowWeight;
    }

    private static int computeSegmentCount(
            CacheConfig cacheConfig) {
        int bucketSize = cacheConfig.bucketSize();
        long maxWeight = cacheConfig.maxWeight();

        if (bucketSize <= 0) {
            throw new IllegalArgumentException(
                    ErrorMessages.get().invalidBucketSize);
        }

        if (maxWeight < bucketSize) {
            throw new IllegalArgumentException(
                    ErrorMessages.get().cacheSmallerThanBucket);
        }

        // Aim for the buckets to be about 40% full: number of values * 2.5
        return (int)Math.min((maxWeight / bucketSize) * 5 / 2, Integer.MAX_VALUE);
    }

    private int segmentIndex(CacheKey key, long hash) {
        // The unsigned shift clears the sign bit, so the modulo result is never negative.
        return (mix(key.hash, hash) >>> 1) % segmentCount;
    }

    private ReentrantLock segmentLock(CacheKey key, long hash) {
        // Depends on both the key and the hash, so different blocks of one key can be written in
        // parallel.
        return segmentLocks[(mix(key.hash, hash) >>> 1) % segmentLocks.length];
    }

    private ReentrantLock entryLock(CacheKey key) {
        // Depends only on the key, so all loadValue calls for one key are serialised whatever
        // their hash.
        return entryLocks[(key.hash >>> 1) % entryLocks.length];
    }

    /**
     * Loops until it either finds the index in range or wins the CAS that installs a larger array;
     * a losing thread retries against the array the winner installed.
     */
    private static AtomicLong counterFor(AtomicReference<AtomicLong[]> counters, CacheKey key) {
        int idx = key.index;

        AtomicLong[] oldArray;
        while (true) {
            oldArray = counters.get();
            if (idx < oldArray.length) {
                return oldArray[idx];
            }

            // Grow the counters array.  Use max to avoid having to allocate more later
            int newSize = Math.max(idx + 1, Concurrency.all().length);

            AtomicLong[] newArray = new AtomicLong[newSize];
            // Only the AtomicLong references are copied, so increments made through the old array
            // still count in the new one.
            System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
            for (int ii = oldArray.length; ii < newArray.length; ii++) {
                newArray[ii] = new AtomicLong();
            }

            if (counters.compareAndSet(oldArray, newArray)) {
                return newArray[idx];
            }
        }
    }

    /**
     * Integer percentages per key index, e.g. 3 hits and 1 miss give 75; an index with no requests
     * reports 0, and an index with hits but no misses slot reports 100.
     */
    public long[] hitRatios() {
        AtomicLong[] hits = this.hits.get();
        AtomicLong[] misses = this.misses.get();

        int size = Math.max(hits.length, misses.length);

        long[] r = new long[size];
        for (int ii = 0; ii < size; ii++) {
            if (ii >= hits.length) {
                r[ii] = 0;
            } else if (ii >= misses.length) {
                r[ii] = 100;
            } else {
                long hitValue = hits[ii].get();
                long missValue = misses[ii].get();

                long total = hitValue + missValue;

                r[ii] = total == 0 ? 0 : 100 * hitValue / total;
            }
        }

        return r;
    }

    /**
     * An entry whose value is null has been evicted. This drops such
     * entries, copies only the nodes in front of a dropped one and shares the unchanged tail. The
     * recursion depth equals the chain length.
     */
    private static Node pruneChain(Node nn) {
        // skip entries that have been evicted
        while (nn != null && !nn.entry.hasValue()) {
            nn = nn.next;
        }

        if (nn == null) {
            return null;
        }

        Node n = pruneChain(nn.next);
        // The recursive call returns nn.next itself when nothing beyond this node was dropped, so
        // this identity check decides whether the node must be copied.
        if (n != nn.next) {
            nn = new Node(n, nn.entry);
        }

        return nn;
    }

    private <T> T lookupValue(Node startNode, CacheKey key, long hash) {
        Entry<T> n = findNode(startNode, key, hash);
        return n != null ? n.getValue() : null;
    }

    /**
     * Takes a lock-free fast path first; on a miss it locks the key, rechecks, creates the entry,
     * reserves its weight and then publishes it.
     */
    public <T> Entry<T> loadValue(CacheKey key, long hash, Creator<T> creator) throws IOException {
        int segmentIndex = segmentIndex(key, hash);

        Node node = buckets.get(segmentIndex);
        Entry<T> n = findNode(node, key, hash);
        if (n != null) {
            counterFor(hits, key).incrementAndGet();
            return n;
        }

        // lock before creating new entry
        ReentrantLock lock = entryLock(key);

        long startTime = System.currentTimeMillis();
        lock.lock();
        try {
            // reload node under potential different node
            Node newNode = buckets.get(segmentIndex);
            // If the head is the same reference, the lookup done before locking still holds and is
            // not repeated.
            if (newNode != node) {
                n = findNode(newNode, key, hash);
                if (n != null) {
                    counterFor(hits, key).incrementAndGet();
                    return n;
                }
            }

            if (loadListener != null) {
                // Reports milliseconds from just before lock acquisition until after the recheck.
                loadListener.accept(System.currentTimeMillis() - startTime);
            }
            counterFor(misses, key).incrementAndGet();

            Entry<T> entry = creator.create();
            entry.referenced = true;

            // Weight is reserved only after create succeeds, so a failed create leaves nothing to
            // release.
            evictToFit(entry.weight, key);

            // only link nodes when creating a new entry.  No one may retrieve it yet
            while (true) {
                Node newChain = new Node(pruneChain(newNode), entry);
                // On CAS failure another writer changed the bucket, so the new head is re-read and
                // pruned again before retrying.
                if (buckets.compareAndSet(segmentIndex, newNode, newChain)) {
                    // Passing 0 leaves the counters alone, because evictToFit already reserved
                    // exactly entry.weight.
                    relinkEntry(entry, 0);
                    n = entry;
                    break;
                }

                newNode = buckets.get(segmentIndex);
            }

        } finally {
            lock.unlock();
        }

        return n;
    }

    public <T> T getIfPresent(CacheKey key, long hash) {
        int segmentIndex = segmentIndex(key, hash);

        T val = lookupValue(buckets.get(segmentIndex), key, hash);
        if (val != null) {
            counterFor(hits, key).incrementAndGet();
        } else {
            counterFor(misses, key).incrementAndGet();
        }
        return val;
    }

    /**
     * Records no hit or miss, but a found entry is still marked referenced by getValue.
     */
    public boolean containsKey(CacheKey key, long hash) {
        int segmentIndex = segmentIndex(key, hash);

        return lookupValue(buckets.get(segmentIndex), key, hash) != null;
    }

    public <T> Entry<T> insertIfAbsent(CacheKey key, long hash, long weight, T val) {
        int segmentIndex = segmentIndex(key, hash);
        Node node = buckets.get(segmentIndex);

        Entry<T> n = findNode(node, key, hash);
        if (n != null) {
            return n;
        }

        // Reserves the weight before locking; if another thread inserted the key in the meantime,
        // the reservation is released below.
        evictToFit(weight, key);

        ReentrantLock lock = segmentLock(key, hash);
        lock.lock();
        try {
            // reload node under potential different node
            Node newNode = buckets.get(segmentIndex);
            if (newNode != node) {
                n = findNode(newNode, key, hash);
                if (n != null) {
                    // release the reserved weight
                    subtractWeight(weight, key);
                    return n;
                }
            }

            Entry<T> entry = new Entry<>(key, hash, weight, val);
            entry.referenced = true;

            // only link nodes when creating a new entry.  No one may retrieve it yet
            while (true) {
                Node newChain = new Node(pruneChain(newNode), entry);
                if (buckets.compareAndSet(segmentIndex, newNode, newChain)) {
                    relinkEntry(entry, 0);
                    n = entry;
                    break;
                }

                newNode = buckets.get(segmentIndex);
            }
        } finally {
            lock.unlock();
        }

        return n;
    }

    public <T> Entry<T> insertWithWeight(CacheKey key, long weight, T val) {
        return insertIfAbsent(key, 0, weight, val);
    }

    public void putEntry(CachedBlock val) {
        insertIfAbsent(val.key, val.position, val.weight(), val);
    }

    public long[] getWeights() {
        return snapshot(weights);
    }

    private static long[] snapshot(AtomicReference<AtomicLong[]> counters) {
        AtomicLong[] arr = counters.get();

        long[] r = new long[arr.length];
        for (int i = 0; i < arr.length; i++) {
            r[i] = arr[i].get();
        }

        return r;
    }

    public long[] getEvictions() {
        return snapshot(evictions);
    }

    /**
     * The result is sized to the longer snapshot, so both loops stay in range.
     */
    public long[] getRequestCounts() {
        long[] hits = getHits();
        long[] misses = getMisses();

        long[] counts = new long[Math.max(hits.length, misses.length)];
        for (int ii = 0; ii < hits.length; ii++) {
            counts[ii] += hits[ii];
        }
        for (int ii = 0; ii < misses.length; ii++) {
            counts[ii] += misses[ii];
        }
        return counts;
    }

    public long[] getHits() {
        return snapshot(hits);
    }

    public long[] getMisses() {
        return snapshot(misses);
    }

    public long usagePercent() {
        long total = LongStream.of(getWeights()).sum();
        // Integer percent of maxWeight that includes reserved weight, e.g. 512 of 1024 gives 50.
        return 100 * total / maxWeight;
    }

    public boolean isCached(CacheKey key) {
        // Looks up with hash 0 and checks position 0, so it finds only entries stored with hash 0.
        long h = 0;

        int idx = segmentIndex(key, h);
        CachedBlock n = lookupValue(buckets.get(idx), key, h);
        return n != null && n.contains(key, 0);
    }

    private <T> Entry<T> findNode(Node node, CacheKey key, long hash) {
        while (node != null) {
            var n = node.entry;

            if (n.hash == hash && n.key.equals(key)) {
                // The search stops at the first match; a match whose value was evicted yields null
                // even if later nodes exist.
                return n.getValue() != null ? n : null;
            }
            node = node.next;

        }

        return null;
    }

    /**
     * Taken under evictionLock so that the change cannot interleave with evictToFit's
     * sum-then-add.
     */
    private void subtractWeight(long weightAdj, CacheKey key) {
        evictionLock.lock();
        try {
            counterFor(weights, key).addAndGet(-weightAdj);
        } finally {
            evictionLock.unlock();
        }
    }

    private void evictToFit(long weight, CacheKey key) {
        evictionLock.lock();
        try {
            // must wait until after lock has been acquired to calculate current weight
            long currWeight = LongStream.of(getWeights()).sum();
            currWeight += weight;

            if (maxWeight >= currWeight) {
                counterFor(weights, key).addAndGet(weight);
                return;
            }

            // Second-chance sweep: a referenced entry has its flag cleared and is skipped, and an
            // unreferenced one is unlinked. Example: with maxWeight 100, a current sum of 90 and a
            // request of 20, giving 110, the sweep clears a referenced A (weight 30) and evicts B
            // (weight 40). That leaves 70, which fits, so head becomes A and the 20 is added.
            Entry evict = head;
            Entry current = evict.next;

            for (; ; ) {
                if (!current.referenced) {
                    // evict equal to current means the ring is down to one entry, so the sweep
                    // stops even if the total is still over the limit.
                    if (evict != current) {
                        evict.next = current.next;
                        current.next = null;
                        current.value = null;

                        currWeight -= current.weight;
                        // decrement by specific key's weight, not current key
                        counterFor(weights, current.key).addAndGet(-current.weight);

                        counterFor(evictions, current.key).incrementAndGet();
                    } else {
                        evict = current;
                        break;
                    }

                    if (maxWeight >= currWeight) {
                        break;
                    }

                    current = evict.next;
                } else {
                    current.referenced = false;

                    evict = current;
                    current = current.next;
                }
            }

            // The next sweep resumes after the last entry that was kept.
            head = evict;

            // Added whether or not the sweep freed enough space.
            counterFor(weights, key).addAndGet(weight);
        } finally {
            evictionLock.unlock();
        }
    }

    /**
     * A nonzero weight corrects a reservation; getOrLoad passes unitWeight minus the actual
     * weight, e.g. 4096 − 3000 subtracts 1096, while an actual weight of 5000 adds 904.
     */
    private void relinkEntry(Entry entry, long weight) {
        evictionLock.lock();
        try {
            // placing here to be under lock
            if (weight != 0) {
                counterFor(weights, entry.key).addAndGet(-weight);
            }

            entry.next = head.next;
            head.next = entry;
            // New entries go just after the previous head and become the head, so a sweep starting
            // at head.next reaches them last.
            head = entry;
        } finally {
            evictionLock.unlock();
        }
    }

    /**
     * The bucket is chosen by the block start for the position. A cached block counts as a hit
     * only if it actually contains the position. Otherwise the loader runs under the segment lock,
     * the entry is published, and the position is checked again.
     */
    public CachedBlock getOrLoad(CacheLoader loader, long position, StatsHolder stats,
            LoaderSupplier loaderSupplier) throws IOException {
        long hash = loader.blockStart(position);
        CacheKey key = loader.key;

        int segmentIndex = segmentIndex(key, hash);
        Node node = buckets.get(segmentIndex);

        CachedBlock n = lookupValue(node, key, hash);
        if (n != null && n.contains(key, position)) {
            stats.cacheStats.hits += 1;
            counterFor(hits, key).incrementAndGet();
            return n;
        }

        // Reserves a full unit before loading, because the block's real weight is known only after
        // the load; relinkEntry corrects the difference later.
        evictToFit(unitWeight, key);

        ReentrantLock lock = segmentLock(key, hash);
        lock.lock();
        try {
            // reload
            Node newNode = buckets.get(segmentIndex);
            if (newNode != node) {
                n = lookupValue(newNode, key, hash);
                if (n != null && n.contains(key, position)) {
                    stats.cacheStats.hits += 1;
                    counterFor(hits, key).incrementAndGet();
                    // release the reserved weight
                    subtractWeight(unitWeight, key);
                    return n;
                }
            }

            counterFor(misses, key).incrementAndGet();

            try {
                n = loader.load(position, stats, loaderSupplier.get());
            } catch (Throwable t) {
                // release the reserved weight
                subtractWeight(unitWeight, key);

                // The reservation is given back before the exception leaves, so failed loads do
                // not leak weight.
                throw t;
            }

            // The entry is filed under the loaded block's own start, so later lookups for that
            // block find it.
            if (hash != n.position) {
                segmentIndex = segmentIndex(key, n.position);
                newNode = buckets.get(segmentIndex);

                hash = n.position;
            }

            Entry<CachedBlock> entry = new Entry(key, hash, n.weight(), n);
            entry.referenced = true;

            // only link nodes when creating a new entry.  No one may retrieve it yet
            while (true) {
                Node newChain = new Node(pruneChain(newNode), entry);
                if (buckets.compareAndSet(segmentIndex, newNode, newChain)) {
                    relinkEntry(entry, unitWeight - n.weight());
                    break;
                }

                newNode = buckets.get(segmentIndex);
            }
        } finally {
            lock.unlock();
        }

        if (n.contains(loader.key, position)) {
            return n;
        }

        // the loaded block does not cover the position; try again
        return getOrLoad(loader, position, stats, loaderSupplier);
    }
}
