/*
 * Turns stored byte arrays back into usable data at runtime. decrypt splits a blob into nonce,
 * ciphertext and tag, checks the tag with a Poly1305 MAC whose one-time key comes from the
 * ChaCha20 keystream, and only then XORs the ciphertext with that keystream. decodeXor and
 * reconstructKey are simpler XOR helpers. Argument errors carry messages that
 * decryptAesGcmToString first decrypts from embedded AES-GCM blobs. The object keeps no mutable
 * state, so its calls can run in any order.
 */
package ai.norvaza.devicesecurity

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.JvmStatic
import kotlin.math.min
import kotlin.text.Charsets
import unnamed.ProcessUtils

object RuntimeChaCha20 {
    /**
     * chachaBlock runs ROUND_COUNT / 2 double rounds, each made of one column round and one
     * diagonal round.
     */
    private const val ROUND_COUNT = 20

    /**
     * Each byte is XORed with one byte of the Int key, taken little-endian and repeating every
     * four bytes. For key 0x11223344, index 0 uses 0x44, index 1 uses 0x33, and index 5 uses 0x33
     * again. The result is read as UTF-8.
     */
    @JvmStatic
    fun decodeXor(encoded: ByteArray, key: Int): String {
        val decoded = ByteArray(encoded.size)
        for (index in encoded.indices) {
            val keyByte = (key ushr ((index and 3) shl 3)) and 0xFF
            decoded[index] = (encoded[index].toInt() xor keyByte).toByte()
        }
        return String(decoded, Charsets.UTF_8)
    }

    /**
     * Joins two equal-length shares byte by byte with XOR. If the lengths differ, it throws
     * IllegalArgumentException, and that exception's message is itself decrypted from the embedded
     * blob.
     */
    @JvmStatic
    fun reconstructKey(encoded: ByteArray, mask: ByteArray): ByteArray {
        if (encoded.size == mask.size) {
            val result = ByteArray(encoded.size)
            for (index in encoded.indices) {
                result[index] = (encoded[index].toInt() xor mask[index].toInt()).toByte()
            }
            return result
        }
        throw IllegalArgumentException(
            decryptAesGcmToString(
                byteArrayOf(
                    0x1f, 0x81.toByte(), 0xe8.toByte(), 0x9d.toByte(),
                    0x7c, 0xf0.toByte(), 0x8a.toByte(), 0xd5.toByte(),
                    0x89.toByte(), 0xc5.toByte(), 0x97.toByte(), 0x92.toByte(),
                    0x14, 0x1d, 0x60, 0xa0.toByte(),
                    0x28, 0x9b.toByte(), 0x12, 0xe1.toByte(),
                    0x2a, 0xc4.toByte(), 0xab.toByte(), 0xe4.toByte(),
                    0x78, 0xc1.toByte(), 0xb1.toByte(), 0xff.toByte(),
                    0xe0.toByte(), 0x39, 0x1e, 0xc8.toByte(),
                    0x0f, 0x82.toByte(), 0x34, 0x62,
                    0x9d.toByte(), 0x3c, 0x1a, 0x12,
                    0x37, 0xea.toByte(), 0x95.toByte(), 0xab.toByte(),
                    0xae.toByte(), 0xf0.toByte(), 0x8c.toByte()
                )
            )!!
        )
    }

    /**
     * Requires a 32-byte key and a blob of at least 28 bytes. A 40-byte blob splits into a 12-byte
     * nonce, 12 bytes of ciphertext and a 16-byte tag. The tag is checked before any plaintext is
     * produced, and a mismatch throws SecurityException with no message.
     */
    @JvmStatic
    fun decrypt(blob: ByteArray, key: ByteArray): ByteArray {
        // Layout: 12-byte nonce, ciphertext, 16-byte tag.
        if (key.size != 32 || blob.size < 12 + POLY1305_TAG_SIZE) {
            throw IllegalArgumentException(
                decryptAesGcmToString(
                    byteArrayOf(
                        0x1f, 0x81.toByte(), 0xe8.toByte(), 0x9d.toByte(),
                        0x7c, 0xf0.toByte(), 0x8a.toByte(), 0xd5.toByte(),
                        0x89.toByte(), 0xc5.toByte(), 0x97.toByte(), 0x92.toByte(),
                        0x14, 0x1d, 0x60, 0xa0.toByte(),
                        0x28, 0x9b.toByte(), 0x12, 0xe1.toByte(),
                        0x2a, 0xc4.toByte(), 0xab.toByte(), 0xe4.toByte(),
                        0x78, 0xc1.toByte(), 0xb1.toByte(), 0xff.toByte(),
                        0xe0.toByte(), 0x39, 0x1e, 0xc8.toByte(),
                        0x0f, 0x82.toByte(), 0x34, 0x62,
                        0x9d.toByte(), 0x3c, 0x1a, 0x12,
                        0x37, 0xea.toByte(), 0x95.toByte(), 0xab.toByte(),
                        0xae.toByte(), 0xf0.toByte(), 0x8c.toByte()
                    )
                )!!
            )
        }
        val nonce = blob.copyOfRange(0, 12)
        val sealed = blob.copyOfRange(12, blob.size)
        val ciphertext = sealed.copyOfRange(0, sealed.size - POLY1305_TAG_SIZE)
        val tag = sealed.copyOfRange(sealed.size - POLY1305_TAG_SIZE, sealed.size)
        // The Poly1305 one-time key is the first 32 bytes of the keystream at counter 0. The XOR
        // stream below also starts at counter 0.
        val polyKey = chachaKeystream(key, nonce, POLY1305_KEY_SIZE, 0)
        val expectedTag = poly1305Mac(polyKey, ciphertext)
        if (!constantTimeEquals(tag, expectedTag)) {
            throw SecurityException()
        }
        val stream = chachaKeystream(key, nonce, ciphertext.size, 0)
        val plain = ByteArray(ciphertext.size)
        for (index in ciphertext.indices) {
            plain[index] = (ciphertext[index].toInt() xor stream[index].toInt()).toByte()
        }
        return plain
    }

    /**
     * Joins 64-byte blocks with counters counting up from initialCounter and trims the last block
     * to fit. For a length of 100, counters 0 and 1 are used, and 36 bytes are copied from the
     * second block.
     */
    private fun chachaKeystream(key: ByteArray, nonce: ByteArray, length: Int, initialCounter: Int): ByteArray {
        val out = ByteArray(length)
        var offset = 0
        var counter = initialCounter
        while (offset < length) {
            val block = chachaBlock(key, nonce, counter++)
            val copy = min(64, length - offset)
            System.arraycopy(block, 0, out, offset, copy)
            offset += copy
        }
        return out
    }

    /**
     * Builds the 16-word state: four constant words, eight key words, the counter in word 12, and
     * three nonce words. The key needs at least 32 bytes and the nonce at least 12, or readIntLE
     * goes past the end of the array.
     */
    private fun chachaBlock(key: ByteArray, nonce: ByteArray, counter: Int): ByteArray {
        val input = IntArray(16)
        input[0] = 0x61707865
        input[1] = 0x3320646e
        input[2] = 0x79622d32
        input[3] = 0x6b206574
        for (index in 0 until 8) {
            input[4 + index] = readIntLE(key, index * 4)
        }
        input[12] = counter
        for (index in 0 until 3) {
            input[13 + index] = readIntLE(nonce, index * 4)
        }
        val x = input.copyOf(16)
        repeat(ROUND_COUNT / 2) {
            quarterRound(x, 0, 4, 8, 12)
            quarterRound(x, 1, 5, 9, 13)
            quarterRound(x, 2, 6, 10, 14)
            quarterRound(x, 3, 7, 11, 15)
            quarterRound(x, 0, 5, 10, 15)
            quarterRound(x, 1, 6, 11, 12)
            quarterRound(x, 2, 7, 8, 13)
            quarterRound(x, 3, 4, 9, 14)
        }
        // Adding the original input back after the rounds is what stops the block from being
        // reversible to the state.
        for (index in 0 until 16) {
            x[index] += input[index]
        }
        val block = ByteArray(64)
        for (index in 0 until 16) {
            writeIntLE(x[index], block, index * 4)
        }
        return block
    }

    /**
     * Works in place on the shared state array. Int overflow wraps, which gives the mod 2^32
     * addition the cipher needs.
     */
    private fun quarterRound(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        x[a] += x[b]
        x[d] = rotateLeft(x[d] xor x[a], 16)
        x[c] += x[d]
        x[b] = rotateLeft(x[b] xor x[c], 12)
        x[a] += x[b]
        x[d] = rotateLeft(x[d] xor x[a], 8)
        x[c] += x[d]
        x[b] = rotateLeft(x[b] xor x[c], 7)
    }

    /**
     * It is only called with 16, 12, 8 and 7, so both shift amounts stay between 1 and 31.
     */
    private fun rotateLeft(value: Int, bits: Int): Int = (value shl bits) or (value ushr (32 - bits))

    /**
     * Unlike readLongLE, this has no bounds padding. All four bytes must exist.
     */
    private fun readIntLE(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)

    /**
     * Bytes past the end of the array count as zero. This lets poly1305Mac read eight bytes from
     * offset 12 of 16- and 17-byte arrays without throwing.
     */
    private fun readLongLE(bytes: ByteArray, offset: Int): Long {
        var value = 0L
        for (index in 0 until 8) {
            if (offset + index < bytes.size) {
                value = value or ((bytes[offset + index].toLong() and 0xFFL) shl (index * 8))
            }
        }
        return value
    }

    private fun writeIntLE(value: Int, out: ByteArray, offset: Int) {
        out[offset] = value.toByte()
        out[offset + 1] = (value ushr 8).toByte()
        out[offset + 2] = (value ushr 16).toByte()
        out[offset + 3] = (value ushr 24).toByte()
    }

    /**
     * Every byte difference is ORed into diff, with no early exit once the lengths match. The time
     * taken therefore does not depend on where the first mismatch is.
     */
    private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        for (index in a.indices) {
            diff = diff or (a[index].toInt() xor b[index].toInt())
        }
        return diff == 0
    }

    /**
     * r is clamped from the first 16 key bytes, and s is read from bytes 16 to 31 as four unsigned
     * 32-bit words. With an empty message the loop never runs, h stays zero, and the tag equals s.
     */
    private fun poly1305Mac(oneTimeKey: ByteArray, message: ByteArray): ByteArray {
        val r = LongArray(5)
        r[0] = readLongLE(oneTimeKey, 0) and 0x0ffffffc0fffffffL
        r[1] = (readLongLE(oneTimeKey, 3) ushr 4) and 0x0ffffffc0ffffffcL
        r[2] = (readLongLE(oneTimeKey, 6) ushr 8) and 0x0ffffffc0ffffffcL
        r[3] = (readLongLE(oneTimeKey, 9) ushr 12) and 0x0ffffffc0ffffffcL
        r[4] = (readLongLE(oneTimeKey, 12) ushr 16) and 0x00000fffffffffffL
        val s = LongArray(4) { index ->
            readIntLE(oneTimeKey, 16 + index * 4).toLong() and 0xFFFFFFFFL
        }
        val h = LongArray(5)
        var offset = 0
        // Each step takes up to 16 message bytes and sets a 1 byte just after them. A final block
        // of 5 bytes gets its 1 at index 5.
        while (offset < message.size) {
            val available = min(16, message.size - offset)
            val block = ByteArray(17)
            System.arraycopy(message, offset, block, 0, available)
            block[available] = 1
            // Split the block into 26-bit limbs.
            val n = LongArray(5)
            n[0] = readLongLE(block, 0) and 0x03ffffffL
            n[1] = (readLongLE(block, 3) ushr 2) and 0x03ffffffL
            n[2] = (readLongLE(block, 6) ushr 4) and 0x03ffffffL
            n[3] = (readLongLE(block, 9) ushr 6) and 0x03ffffffL
            n[4] = (readLongLE(block, 12) ushr 8)
            for (index in 0 until 5) {
                h[index] += n[index]
            }
            val product = LongArray(5)
            for (i in 0 until 5) {
                for (j in 0 until 5) {
                    val index = i + j
                    val position = index % 5
                    // Product terms whose limb index reaches 5 or more wrap back to the low limbs
                    // times 5. This folds the high part of the product down into the low limbs.
                    val multiplier = if (index >= 5) 5L else 1L
                    product[position] += h[i] * r[j] * multiplier
                }
            }
            // Each limb keeps 26 bits and passes its carry upward. The carry out of the top limb
            // is folded into h[0] times 5.
            for (index in 0 until 5) {
                h[index] = product[index] and 0x03ffffffL
                if (index < 4) {
                    product[index + 1] += product[index] ushr 26
                }
            }
            h[0] += (product[4] ushr 26) * 5
            offset += 16
        }
        // The accumulator is added to s word by word, with a carry. Only the low 32 bits of each
        // word go into the 16-byte little-endian tag.
        var carry = 0L
        for (index in 0 until 4) {
            carry += h[index] + s[index]
            h[index] = carry and 0xFFFFFFFFL
            carry = carry ushr 32
        }
        val tag = ByteArray(16)
        for (index in 0 until 4) {
            writeIntLE(h[index].toInt(), tag, index * 4)
        }
        return tag
    }

    /**
     * The parameter holds a 12-byte GCM IV followed by the ciphertext and its 128-bit tag. The AES
     * key is built from the two 32-byte arrays below.
     */
    private fun decryptAesGcmToString(key: ByteArray): String? {
        // Key shares (placeholders); the AES key is their XOR.
        val mask = ByteArray(32)
        val keyShare = ByteArray(32)
        val maskedKey = ByteArray(32) { index ->
            (mask[index].toInt() xor keyShare[index].toInt()).toByte()
        }
        val plain = try {
            val cipherText = key.copyOfRange(12, key.size)
            val keySpec = SecretKeySpec(maskedKey, "AES")
            val gcmSpec = GCMParameterSpec(128, key.copyOfRange(0, 12))
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
            }
            cipher.doFinal(cipherText)
        } catch (ignored: Throwable) {
            ProcessUtils.exit(1)
            return null
        }
        return String(plain, Charsets.UTF_8)
    }

    /**
     * The number of keystream bytes used as the Poly1305 one-time key.
     */
    private const val POLY1305_KEY_SIZE = 32
    /**
     * Used both as the length of the tag at the end of the blob and as the size of the MAC output.
     */
    private const val POLY1305_TAG_SIZE = 16
}
