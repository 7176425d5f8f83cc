/*
 * Identifies a cached value by label, name and statistics slot, with the hash fixed when the key
 * is built.
 */
package unnamed;

import java.util.Objects;

/**
 * Names a cached value by a label and a name. hash spreads keys over the buckets; index is the
 * statistics slot the key counts in.
 */
public final class CacheKey {
    public final int hash;
    public final int index;
    private final LabelString label;
    private final String name;

    private CacheKey(LabelString label, String name, int index) {
        this.label = label;
        this.name = name;
        this.index = index;
        // All three fields are final, so the hash is computed once; it mixes the same fields
        // equals compares, so equal keys always share a hash.
        this.hash = Objects.hash(label, name, index);
    }

    /**
     * A null concurrency counts the key in slot 0.
     */
    public static CacheKey create(LabelString label, String name, Concurrency concurrency) {
        // DEFAULT and null both give ordinal 0, so they make equal keys, while LOW with the same
        // label and name is a different key.
        return new CacheKey(label, name, concurrency == null ? 0 : concurrency.ordinal());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CacheKey other)) {
            return false;
        }
        return index == other.index && label.equals(other.label) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
