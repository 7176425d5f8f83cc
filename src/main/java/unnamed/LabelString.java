package unnamed;

/**
 * A label that names what a cache key belongs to; two labels are equal when their text is.
 */
public record LabelString(String text) {
}
