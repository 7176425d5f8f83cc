/*
 * Turns a whole loaded source into the one block that holds a requested position. The block size
 * is read from StripedCache.getInstance on every call, so a later initialize changes it.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

/**
 * Cuts the bytes of one source, named by key, into blocks of the shared cache's unit weight.
 */
public final class CacheLoader {
    public final CacheKey key;

    public CacheLoader(CacheKey key) {
        this.key = key;
    }

    /**
     * For a unit weight of 4096, position 5000 lies in the block that starts at 4096.
     */
    public long blockStart(long position) {
        int blockSize = StripedCache.getInstance().getUnitWeight();
        // Rounds down to a multiple of the unit weight: 8191 gives 4096, 8192 gives 8192.
        return position - position % blockSize;
    }

    /**
     * Returns the block of the loaded bytes that holds position; the last block may be shorter.
     */
    public CachedBlock load(long position, StatsHolder stats, LoadedValue value) throws IOException {
        byte[] data = value.bytes;
        if (position < 0 || position >= data.length) {
            throw new IOException("Position " + position + " is outside the " + data.length
                    + " bytes loaded");
        }
        long start = blockStart(position);
        // Clamps the end to the data length: 10,000 bytes at position 9999 give the block 8192 to
        // 10,000, 1808 bytes long. Both casts fit an int because neither value exceeds
        // data.length.
        long end = Math.min(data.length, start + StripedCache.getInstance().getUnitWeight());
        return new CachedBlock(key, start, Arrays.copyOfRange(data, (int) start, (int) end));
    }
}
