/*
 * Loads the file named by the first argument into the shared striped cache twice, so the second
 * read is answered from the cache, then stores and reads a short text value and prints the
 * per-slot statistics. initialize must run before getInstance so every later call uses the 1 MiB,
 * 4096-byte-bucket config. It ends by calling a few DummyTasks members and printing the cause of
 * the exception one of them throws.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import unnamed.CacheConfig;
import unnamed.CacheKey;
import unnamed.CacheLoader;
import unnamed.CachedBlock;
import unnamed.DummyTasks;
import unnamed.LabelString;
import unnamed.LoadedValue;
import unnamed.StatsHolder;
import unnamed.StripedCache;

/**
 * Caches blocks of the file named on the command line, then prints the cache's statistics.
 */
public class CacheExample {
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[0]);
        // The bucket size of 4096 is also the unit weight, so CacheLoader cuts 4096-byte blocks.
        StripedCache.initialize(new CacheConfig(4, 1 << 20, 0.25, 4096, null));
        StripedCache cache = StripedCache.getInstance();

        CacheKey fileKey = CacheKey.create(new LabelString("file"), file.toString(), null);
        CacheLoader loader = new CacheLoader(fileKey);
        StatsHolder stats = new StatsHolder();
        // The first pass loads the whole file and keeps the block at 0; the second finds that
        // block, so hits goes from 0 to 1. An empty file makes the load throw IOException for
        // position 0.
        for (int read = 0; read < 2; read++) {
            CachedBlock block = cache.getOrLoad(loader, 0, stats,
                    () -> new LoadedValue(Files.readAllBytes(file)));
            System.out.println("block at " + block.position + " of " + block.weight()
                    + " bytes, first byte " + block.bytes[0] + ", hits " + stats.cacheStats.hits);
        }

        LabelString text = new LabelString("text");
        cache.insertWithWeight(CacheKey.create(text, "greeting", null), 5, "hello");
        // Both keys have a null concurrency, so they count in slot 0; the absent name yields null.
        System.out.println("greeting: " + cache.getIfPresent(CacheKey.create(text, "greeting", null), 0)
                + ", absent: " + cache.getIfPresent(CacheKey.create(text, "absent", null), 0));

        System.out.println("weights " + Arrays.toString(cache.getWeights())
                + ", hits " + Arrays.toString(cache.getHits())
                + ", misses " + Arrays.toString(cache.getMisses())
                + ", hit ratios " + Arrays.toString(cache.hitRatios())
                + ", usage " + cache.usagePercent() + "%");

        DummyTasks tasks = new DummyTasks();
        DummyTasks.sayHelloOne(args);
        System.out.println("date: " + tasks.createDate());
        tasks.checkClockOne();
        try {
            // The cause printed below is a plain Exception with the message Failed.
            tasks.throwWrapped();
        } catch (RuntimeException e) {
            System.out.println("wrapped: " + e.getCause());
        }
    }
}
