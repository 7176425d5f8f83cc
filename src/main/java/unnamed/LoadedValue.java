/*
 * Wraps a source's whole byte array, kept by reference, for CacheLoader.load to slice.
 */
package unnamed;

/**
 * The bytes of a source, as a LoaderSupplier read them, from which a CacheLoader cuts its blocks.
 */
public final class LoadedValue {
    public final byte[] bytes;

    public LoadedValue(byte[] bytes) {
        this.bytes = bytes;
    }
}
