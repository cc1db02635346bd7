package unnamed;

public abstract class HashUtils {
	
	/** Compute s.hashCode() -> offset hashCode -> scale hashCode -> result */
	public static int scaledStringHash(String s, final int offset, final int scale) {      
    // Int arithmetic wraps on overflow, so results may be negative.
    return (s.hashCode() + offset) * scale;
	}

}
