package ai.norvaza.devicesecurity;

/**
 * Stateless helper; abstract only so it is never instantiated.
 */
public abstract class HashUtils {

    // Offsets the key's hash code by the seed and scales it by the multiplier.
    public static int mix(String key, int seed, int multiplier) {
        // Throws NullPointerException on null key; overflow wraps silently.
        return (key.hashCode() + seed) * multiplier;
    }

}
