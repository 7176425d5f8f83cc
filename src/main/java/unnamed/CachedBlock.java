/*
 * Holds a slice of a source's bytes with the offset it starts at, and tests whether a key and
 * position lie inside it.
 */
package unnamed;

/**
 * The bytes of a source from position on; its weight is their count.
 */
public final class CachedBlock {
    public final CacheKey key;
    public final long position;
    public final byte[] bytes;

    public CachedBlock(CacheKey key, long position, byte[] bytes) {
        this.key = key;
        this.position = position;
        this.bytes = bytes;
    }

    public int weight() {
        return bytes.length;
    }

    /**
     * True when the key is this block's and the position falls inside it, so an empty block
     * contains nothing.
     */
    public boolean contains(CacheKey key, long position) {
        // The end is exclusive: a block at 4096 of 4096 bytes holds 4096 through 8191 but not
        // 8192.
        return this.key.equals(key) && position >= this.position
                && position < this.position + bytes.length;
    }
}
