package ai.norvaza.devicesecurity.utils

import kotlin.math.log2

object MagiskPackageDetector {

    /**
     * Requires at least two dot-separated segments of 1 to 18 lowercase letters; digits or
     * uppercase fail the match.
     */
    val obfuscatedPattern =
        "^[a-z]{1,18}(\\.[a-z]{1,18})+\$".toRegex()

    private val obfuscatedPattern1 = "^[a-z][a-z0-9]{0,15}\\.[a-z][a-z0-9]{0,15}(\\.[a-z][a-z0-9]{0,15})?\$".toRegex()


    private val legitimatePrefixes = setOf(
        "com", "org", "net", "io", "app", "dev", "co", "edu", "gov", "in",
        "us", "uk", "eu", "jp", "kr", "cn", "ru", "br", "fr", "de", "es",
        "it", "ca", "au", "sg", "id", "my", "th", "vn", "google", "android",
        "firebase", "gms", "huawei", "xiaomi", "samsung", "oppo", "vivo",
        "oneplus", "sony", "lg", "nokia", "amazon", "alibaba", "tencent",
        "bytedance", "meta", "facebook", "instagram", "whatsapp", "snapchat",
        "twitter", "x", "reddit", "jetbrains", "kotlin", "gradle", "squareup",
        "apache", "mozilla"
    )

    // Common words/patterns that appear in real package SEGMENTS
    private val commonWords = setOf(
        // ── General app concepts ──
        "app", "main", "base", "core", "common", "shared", "util", "utils",
        "helper", "tools", "activity", "fragment", "service", "receiver",
        "provider", "view", "widget", "layout", "model", "data", "entity",
        "domain", "repository", "datasource", "network", "api", "client",
        "server", "ui", "ux", "screen", "page", "dialog", "theme", "style",

        // ── Features ──
        "auth", "login", "signup", "profile", "settings", "config",
        "home", "dashboard", "detail", "list",

        // ── Modes/flavor ──
        "debug", "release", "test", "staging", "beta", "mock",
        "sdk", "lib", "library", "framework", "engine",

        // ── Business ──
        "payment", "wallet", "order", "cart", "product",
        "user", "account", "message", "notification", "support",

        // ── Media/Content ──
        "image", "video", "audio", "media", "player", "stream"
    )

    private fun hasRandomPattern(segment: String): Boolean {
        // Segments of 0 or 1 characters count as random outright.
        if (segment.length < 2) return true

        // Check 1: Vowel ratio — below 15% or above 70% vowels looks random
        // Short words like "ww", "qq" have 0% vowels
        val vowels = "aeiou"
        val vowelCount = segment.count { it in vowels }
        // Example: "kxsl" has 0 vowels of 4, ratio 0.0, so it is random; "main" has 2 of 4, ratio
        // 0.5, and passes this check.
        val vowelRatio = vowelCount.toFloat() / segment.length
        if (vowelRatio < 0.15f || vowelRatio > 0.70f) return true

        // Check 2: Consonant run — 4+ consonants in a row = random
        // "kxsl", "qrst" → suspicious. "worth" → could be real
        val consonantRun = Regex("[bcdfghjklmnpqrstvwxyz]{4,}")
        if (consonantRun.containsMatchIn(segment)) return true

        return false
    }

    fun isObfuscated(packageName: String): Boolean {
        // Step 1: Must match structural pattern (all segments are short alpha)
        if (!obfuscatedPattern.matches(packageName)) return false

        val segments = packageName.split(".")
        val prefix = segments.firstOrNull() ?: ""

        // Step 2: Known legitimate prefix → never obfuscated
        if (prefix in legitimatePrefixes) return false

        // Step 3: Any segment is a common real-app word → not obfuscated
        if (segments.any { it in commonWords }) return false

        // Step 4: Check if ANY segment has random character patterns
        return segments.any { hasRandomPattern(it) }
    }


    fun isFakePackageName(packageName: String): Boolean {
        val segments = packageName.split('.')
        var score = 0

        // A name without any dot is always treated as fake.
        if (segments.size < 2) return true

        // 1. Very short segments (single-letter)
        score += segments.count { it.length <= 1 } * 2

        // 2. Too many segments (5 or more levels)
        if (segments.size >= 5) score += 2

        // 3. Unknown prefix (not common reverse-domain like com.google, org.apache)
        val commonPrefixes = setOf("com", "org", "net", "io", "ai", "android")
        if (segments.first() !in commonPrefixes) score += 2

        // 4. Low vowel ratio
        val letters = packageName.filter { it.isLetter() }
        if (letters.isNotEmpty()) {
            // Counts letters across the whole name, dots and digits excluded; a name with no
            // letters skips this rule.
            val vowelRatio = letters.count { it in "aeiou" }.toDouble() / letters.length
            if (vowelRatio < 0.25) score += 2
        }

        // 5. High entropy (random chars)
        val freq = packageName.groupingBy { it }.eachCount()
        val len = packageName.length
        // Shannon entropy in bits per character over the full string, dots included; "aaaa" gives
        // 0, and exceeding 4.2 needs more than 16 evenly used distinct characters.
        val entropy = freq.values.map { count -> (count.toDouble() / len) }
            .fold(0.0) { acc, p -> acc + (-p * log2(p)) }
        if (entropy > 4.2) score += 3

        // Any two 2-point rules, or the entropy rule plus one other, reach the threshold.
        return score >= 5
    }
}
