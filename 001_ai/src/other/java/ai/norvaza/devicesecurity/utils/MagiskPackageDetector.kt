package ai.norvaza.devicesecurity.utils

/**
 * Utility class to detect obfuscated/random-looking package names, such as those
 * a hidden Magisk app may use to evade detection.
 *
 * This detector analyzes package names for signs of obfuscation patterns.
 */
object MagiskPackageDetector {

    /**
     * Patterns that indicate potentially obfuscated package names:
     * - Very short segments (1 char) in package name parts
     * - Unusually low or high ratio of vowels
     * - Long runs of consonants
     */
    
    // Two or three lowercase segments of 1-16 characters each, starting with a letter
    private val obfuscatedPattern = Regex("^[a-z][a-z0-9]{0,15}\\.[a-z][a-z0-9]{0,15}(\\.[a-z][a-z0-9]{0,15})?$")
    
    // Legitimate TLD prefixes that are normal (not exhaustive, just examples)
    private val legitimatePrefixes = setOf(
        "com", "org", "net", "io", "app", "dev", "co", "edu", "gov"
    )
    
    // Common word patterns in legitimate package names
    private val commonWords = setOf(
        "app", "main", "util", "utils", "helper", "service", "activity", 
        "fragment", "view", "model", "data", "api", "ui", "core", "test"
    )
    
    /**
     * Check if a segment looks like random/obfuscated text.
     */
    private fun hasRandomPattern(segment: String): Boolean {
        // The pattern allows single-letter segments, so "a.bc" is flagged at this point. A segment
        // is never empty here, so the division below cannot be by zero.
        if (segment.length < 2) return true // Very short segments are suspicious
        
        // Check vowel ratio - random strings often have unusual vowel distribution
        val vowels = "aeiou"
        // "y" is counted as a consonant, not a vowel.
        val vowelCount = segment.count { vowels.contains(it) }
        // For "data", 2 vowels in 4 letters gives 0.5, inside the 0.15 to 0.7 band.
        val vowelRatio = vowelCount.toFloat() / segment.length
        
        // Obfuscated strings often have very low or high vowel ratios
        if (vowelRatio < 0.15f || vowelRatio > 0.7f) return true
        
        // Check for consecutive consonants (common words don't have many consecutive consonants)
        val consecutiveConsonants = Regex("[bcdfghjklmnpqrstvwxyz]{4,}")
        // Four or more consonants in a row flags the segment, e.g. "strng". Digits break a run.
        if (consecutiveConsonants.containsMatchIn(segment)) return true
        
        return false
    }
    
    /**
     * Detect if a package name appears to be obfuscated (e.g., by a hidden Magisk app).
     * Returns true if the package name shows suspicious patterns.
     */
    fun isObfuscated(packageName: String): Boolean {
        // Only names of two or three dot-separated lowercase segments are considered, each
        // starting with a letter and at most 16 characters. Four or more segments, uppercase
        // letters or underscores all fail here.
        val matchesPattern = obfuscatedPattern.matches(packageName)
        
        // Names outside that shape are never flagged, however random they look.
        if (!matchesPattern) return false
        
        // Split into segments
        val segments = packageName.split(".")
        
        // Names starting with a known legitimate TLD are not flagged
        val firstSegment = segments.firstOrNull()
        // A known prefix such as "com" clears the whole name, even if later segments look random.
        if (firstSegment in legitimatePrefixes) {
            return false
        }
        
        // Check for common words first - if we find obvious app/code words, it's not obfuscated
        for (segment in segments) {
            // One common word in any segment clears the whole name. That is why this loop runs
            // before any segment is tested for randomness.
            if (segment in commonWords) {
                return false
            }
        }
        
        // Check each segment for random patterns
        for (segment in segments) {
            // The first suspicious segment decides. For "abc.xkq", "abc" has 1 vowel in 3 (0.33)
            // and passes, but "xkq" has 0 vowels (ratio 0) and flags the name.
            if (hasRandomPattern(segment)) {
                return true
            }
        }
        
        // Reached only when every segment passed the length, vowel and consonant-run checks.
        return false
    }
}
