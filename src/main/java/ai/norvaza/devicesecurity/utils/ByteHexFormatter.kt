/*
 * Formats one byte as two lowercase hex digits, e.g. -1 gives "ff".
 */
package ai.norvaza.devicesecurity.utils

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): String {
        return String.format("%02x", byte)
    }
}
