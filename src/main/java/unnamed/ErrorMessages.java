/*
 * Keeps the three refusal messages in one shared instance, so tests can compare an exception's
 * message with the very field it came from.
 */
package unnamed;

/**
 * The texts of the exceptions that StripedCache throws for a config it cannot use.
 */
public final class ErrorMessages {
    /**
     * Built once when the class loads; the private constructor allows no other instance.
     */
    private static final ErrorMessages INSTANCE = new ErrorMessages();

    public final String invalidSegmentCount = "The cache must have at least one segment";
    public final String invalidBucketSize = "The bucket size must be greater than zero";
    public final String cacheSmallerThanBucket = "The maximum weight must be at least the bucket size";

    private ErrorMessages() {
    }

    public static ErrorMessages get() {
        return INSTANCE;
    }
}
