/*
 * Static helper that offsets a string's hash and then scales it.
 */
package unnamed;

public abstract class HashUtils {
    public static int hashOffsetScale(
        String source,
        int offset,
        int scale
    ) {
        // A null source throws NullPointerException.
        return (source.hashCode() + offset) * scale;
    }
}
