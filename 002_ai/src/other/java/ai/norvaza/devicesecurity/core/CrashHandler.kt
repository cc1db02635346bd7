/*
 * Records an uncaught exception to an XML file in the app's private files directory, then passes
 * the exception on to the handler that was installed before. uncaughtException drives the path:
 * buildReport gathers a device setting, the Android release, the app version, a timestamp and the
 * stack trace into text, and writeCrashLog wraps that text in an entry element and serializes it
 * through writeXml. readCrashLogs parses the same file back and walks its entry elements. The file
 * name, XML tag names, settings key, date pattern and output property all come from decryptString,
 * which turns AES-GCM byte arrays into strings using a key rebuilt from two halves.
 */
package ai.norvaza.devicesecurity.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import unnamed.ProcessUtils

/**
 * Global crash handler that writes crash details to disk in XML format.
 */
class CrashHandler(
    private val context: Context
) : Thread.UncaughtExceptionHandler {

    /**
     * Captured once at construction, so it holds whichever handler was installed when this
     * instance was created; create the instance before installing it so the chain points at the
     * earlier handler.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * The log is written before delegating because on Android the previous handler usually ends
     * the process. writeCrashLog swallows its own failures, so a failed save still reaches the
     * delegation.
     */
    override fun uncaughtException(thread: Thread?, throwable: Throwable) {
        val report = buildReport(throwable)
        writeCrashLog(report)

        // Hand the crash on to the previously installed handler
        defaultHandler?.uncaughtException(thread, throwable)
    }

    /**
     * Builds plain text: four labelled header lines, a blank line, then the stack trace exactly as
     * printStackTrace prints it.
     */
    private fun buildReport(throwable: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        // printStackTrace also prints Caused by chains and suppressed exceptions, so sw holds the
        // whole cause chain, not just the top frame.
        throwable.printStackTrace(pw)

        // Settings.Secure.getString returns null when the setting is missing, and the string
        // template then writes the literal text null rather than failing.
        val deviceId = Settings.Secure.getString(
            context.contentResolver,
            decryptString(byteArrayOf(0x5A, 0x71, 0xB4.toByte(), 0x64, 0xBE.toByte(), 0x0D, 0x6F, 0x35, 0x6D, 0xBD.toByte(), 0x84.toByte(), 0x46, 0x0D, 0xC4.toByte(), 0xE0.toByte(), 0xE4.toByte(), 0x8D.toByte(), 0xFB.toByte(), 0xDD.toByte(), 0xDC.toByte(), 0x6C, 0xDD.toByte(), 0xD1.toByte(), 0x64, 0xB2.toByte(), 0xD4.toByte(), 0x24, 0xB4.toByte(), 0x14, 0x4F, 0x3C, 0x46, 0xB8.toByte(), 0x4D, 0x05, 0x56, 0xBF.toByte(), 0xAF.toByte()))
        )

        // Formats the moment of the crash using the device's default locale and time zone.
        val timestamp = SimpleDateFormat(
            decryptString(byteArrayOf(0x16, 0xF7.toByte(), 0x02, 0x49, 0x52, 0x28, 0x08, 0x4A, 0xDA.toByte(), 0x9D.toByte(), 0x62, 0xAF.toByte(), 0xFB.toByte(), 0xB5.toByte(), 0x18, 0x1A, 0x63, 0xE7.toByte(), 0xE9.toByte(), 0x16, 0x0F, 0x33, 0x01, 0x0C, 0xF2.toByte(), 0x71, 0x8D.toByte(), 0x19, 0x8C.toByte(), 0x0E, 0xC1.toByte(), 0x56, 0x94.toByte(), 0x8A.toByte(), 0x65, 0x75, 0xDC.toByte(), 0x73, 0x4B, 0x33, 0xA7.toByte(), 0x73, 0x3E, 0xA2.toByte(), 0xCF.toByte(), 0xA6.toByte(), 0x1F))
        ).format(Date())

        val sb = StringBuilder()
        sb.appendLine("Device ID: $deviceId")
        sb.appendLine("Android Version: ${Build.VERSION.RELEASE}")
        sb.appendLine("App Version: ${appVersion()}")
        sb.appendLine("Timestamp: $timestamp")
        sb.appendLine()
        sb.appendLine("Stack Trace:")
        sb.append(sw.toString())

        return sb.toString()
    }

    /**
     * versionName may itself be null, which the report prints as null; only a thrown lookup
     * failure falls back to the decrypted default string.
     */
    private fun appVersion(): String? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) {
            decryptString(byteArrayOf(0x6B, 0xBF.toByte(), 0x62, 0x50, 0xCB.toByte(), 0xD4.toByte(), 0xB2.toByte(), 0x67, 0xDA.toByte(), 0x3C, 0xC4.toByte(), 0x8B.toByte(), 0x28, 0xD9.toByte(), 0xD8.toByte(), 0xCE.toByte(), 0xBA.toByte(), 0x4D, 0xDA.toByte(), 0x36, 0x12, 0x2E, 0x46, 0x22, 0xDE.toByte(), 0x39, 0xE1.toByte(), 0x32, 0xE2.toByte(), 0x43, 0x2A, 0x49, 0x7F, 0xE3.toByte(), 0x47))
        }
    }

    /**
     * File.outputStream opens without append, so each crash replaces the previous file and only
     * the latest report is kept.
     */
    private fun writeCrashLog(content: String) {
        try {
            val crashFile = File(context.filesDir, decryptString(byteArrayOf(0x71, 0x91.toByte(), 0xB1.toByte(), 0xFD.toByte(), 0xE3.toByte(), 0x3F, 0x7A, 0x74, 0xDF.toByte(), 0x17, 0x74, 0x65, 0x2D, 0x93.toByte(), 0xA9.toByte(), 0x7F, 0xEB.toByte(), 0x5E, 0xA0.toByte(), 0x7F, 0x21, 0x5B, 0xF4.toByte(), 0xA4.toByte(), 0xC2.toByte(), 0xD2.toByte(), 0x8E.toByte(), 0x34, 0xDA.toByte(), 0x62, 0xC1.toByte(), 0xC6.toByte(), 0x55, 0x95.toByte(), 0x0B, 0x6F, 0x96.toByte(), 0x75, 0xBD.toByte(), 0x1B, 0x1E))
            )

            val doc = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder()
                .newDocument()

            // One root element holds a single entry element. readCrashLogs finds entries by the
            // same encrypted tag bytes, so changing one array without the other breaks reading
            // back.
            val root = doc.createElement(decryptString(byteArrayOf(0x47, 0xC6.toByte(), 0x95.toByte(), 0xD0.toByte(), 0x6C, 0x15, 0x27, 0x7E, 0xAE.toByte(), 0x45, 0x2A, 0x1C, 0xF0.toByte(), 0x0B, 0x88.toByte(), 0x2A, 0xD2.toByte(), 0xCB.toByte(), 0x08, 0x0A, 0x27, 0x12, 0x30, 0x92.toByte(), 0x96.toByte(), 0xEE.toByte(), 0xB9.toByte(), 0x00, 0x27, 0x5C, 0x51, 0x4A, 0x1D, 0x85.toByte(), 0x5F, 0xCB.toByte(), 0xE8.toByte()))
            )

            doc.appendChild(root)

            val entry = doc.createElement(decryptString(byteArrayOf(0xD7.toByte(), 0x1D, 0xDD.toByte(), 0xA2.toByte(), 0x59, 0xA9.toByte(), 0xC3.toByte(), 0xED.toByte(), 0x1F, 0xC3.toByte(), 0xE1.toByte(), 0x49, 0xF1.toByte(), 0xDF.toByte(), 0xAE.toByte(), 0xED.toByte(), 0x22, 0xEA.toByte(), 0xF6.toByte(), 0x71, 0x1E, 0x96.toByte(), 0x4F, 0xC3.toByte(), 0xFE.toByte(), 0xBA.toByte(), 0x4F, 0xAD.toByte(), 0xDF.toByte(), 0x9A.toByte(), 0x5F, 0xEA.toByte(), 0x11))
            )
            root.appendChild(entry)
            // Both child elements carry the same report text under two different decrypted tag
            // names. readCrashLogs reads them back as the entry's first and last child, so their
            // order matters.
            entry.appendChild(createTextElement(doc, decryptString(byteArrayOf(0x48, 0x30, 0x3A, 0x86.toByte(), 0xF1.toByte(), 0xFD.toByte(), 0x67, 0x72, 0xD2.toByte(), 0x52, 0xE3.toByte(), 0xED.toByte(), 0xD8.toByte(), 0x3C, 0x4D, 0x84.toByte(), 0x8A.toByte(), 0x55, 0x58, 0x61, 0x98.toByte(), 0x9C.toByte(), 0xAE.toByte(), 0x26, 0x6E, 0xD0.toByte(), 0x53, 0x0B, 0xE3.toByte(), 0xBE.toByte(), 0xA3.toByte(), 0x8B.toByte(), 0xFF.toByte(), 0xD0.toByte(), 0x43, 0xFD.toByte(), 0x97.toByte(), 0x9E.toByte())), content))
            entry.appendChild(createTextElement(doc, decryptString(byteArrayOf(0x16, 0xAF.toByte(), 0xEC.toByte(), 0xC3.toByte(), 0x40, 0x00, 0x2D, 0x24, 0x75, 0x64, 0x7C, 0xE5.toByte(), 0x91.toByte(), 0xEC.toByte(), 0xA4.toByte(), 0xCA.toByte(), 0x79, 0x39, 0x04, 0xAB.toByte(), 0x78, 0x0B, 0x69, 0xFC.toByte(), 0xD4.toByte(), 0xBB.toByte(), 0xC7.toByte(), 0xE6.toByte(), 0xC1.toByte(), 0x1B, 0xDE.toByte(), 0x60, 0xEF.toByte(), 0x88.toByte(), 0xFC.toByte(), 0xDC.toByte(), 0x41, 0xF7.toByte())), content))
            // The transform writes into the stream directly; use closes it once writeXml returns.
            crashFile.outputStream().use { writeXml(doc, it) }
        } catch (_: Exception) { }
    }

    /**
     * Returns an element named by name whose only child is a text node holding value; markup
     * characters in value are escaped when the document is serialized.
     */
    private fun createTextElement(
        doc: Document,
        name: String?,
        value: String
    ): Element = doc.createElement(name).apply {
        appendChild(doc.createTextNode(value))
    }

    /**
     * Serializes the whole DOM into the given stream with an identity transformer after setting
     * one decrypted output property. Exceptions are caught here, so writeCrashLog never sees a
     * transform failure.
     */
    private fun writeXml(doc: Document, outputStream: FileOutputStream) {
        try {
            val transformer = TransformerFactory.newInstance().newTransformer()
            transformer.setOutputProperty(decryptString(byteArrayOf(0xAA.toByte(), 0x1A, 0xFB.toByte(), 0x59, 0x2C, 0xDF.toByte(), 0x1D, 0xB9.toByte(), 0xA4.toByte(), 0x4F, 0x7A, 0x0C, 0x59, 0x29, 0x26, 0xF2.toByte(), 0x59, 0x2F, 0xB5.toByte(), 0xEC.toByte(), 0x4C, 0xFF.toByte(), 0x33, 0xE2.toByte(), 0x6C, 0x9B.toByte(), 0x5F, 0x35, 0x00, 0xA0.toByte(), 0x72, 0x72, 0x22, 0xDC.toByte()))
               , decryptString(byteArrayOf(0xB5.toByte(), 0x9B.toByte(), 0xBD.toByte(), 0xE3.toByte(), 0x23, 0x75, 0x47, 0x67, 0xCE.toByte(), 0xDA.toByte(), 0xEE.toByte(), 0x41, 0xCD.toByte(), 0xBC.toByte(), 0xC0.toByte(), 0x5A, 0xF0.toByte(), 0x22, 0x67, 0xCD.toByte(), 0xA1.toByte(), 0x20, 0x0C, 0xCB.toByte(), 0x9C.toByte(), 0xF4.toByte(), 0xC3.toByte(), 0xFD.toByte(), 0x81.toByte(), 0x44, 0x1A))
            )
            transformer.transform(DOMSource(doc), StreamResult(outputStream))
        } catch (_: Exception) { }
    }

    /**
     * Looks for the crash file in the files directory of the context passed here, which need not
     * be the one given to the constructor.
     */
    fun readCrashLogs(
        context: Context
    ) {
        try {
            val crashFile = File(context.filesDir, decryptString(byteArrayOf(0x71, 0x91.toByte(), 0xB1.toByte(), 0xFD.toByte(), 0xE3.toByte(), 0x3F, 0x7A, 0x74, 0xDF.toByte(), 0x17, 0x74, 0x65, 0x2D, 0x93.toByte(), 0xA9.toByte(), 0x7F, 0xEB.toByte(), 0x5E, 0xA0.toByte(), 0x7F, 0x21, 0x5B, 0xF4.toByte(), 0xA4.toByte(), 0xC2.toByte(), 0xD2.toByte(), 0x8E.toByte(), 0x34, 0xDA.toByte(), 0x62, 0xC1.toByte(), 0xC6.toByte(), 0x55, 0x95.toByte(), 0x0B, 0x6F, 0x96.toByte(), 0x75, 0xBD.toByte(), 0x1B, 0x1E)))

            // Until a crash has been written there is no file, and the method returns without
            // doing anything.
            if (crashFile.exists()) {
                val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(crashFile)

                // normalize merges adjacent text nodes so that each element's text is held in a
                // single node before the children are read.
                doc.documentElement.normalize()

                val secretNodes = doc.getElementsByTagName(decryptString(byteArrayOf(0xD7.toByte(), 0x1D, 0xDD.toByte(), 0xA2.toByte(), 0x59, 0xA9.toByte(), 0xC3.toByte(), 0xED.toByte(), 0x1F, 0xC3.toByte(), 0xE1.toByte(), 0x49, 0xF1.toByte(), 0xDF.toByte(), 0xAE.toByte(), 0xED.toByte(), 0x22, 0xEA.toByte(), 0xF6.toByte(), 0x71, 0x1E, 0x96.toByte(), 0x4F, 0xC3.toByte(), 0xFE.toByte(), 0xBA.toByte(), 0x4F, 0xAD.toByte(), 0xDF.toByte(), 0x9A.toByte(), 0x5F, 0xEA.toByte(), 0x11)))
                val len = secretNodes.length
                // For each entry, firstChild and lastChild are the two text elements that
                // writeCrashLog appended, read in the order they were written.
                for (i in 0 until len) {
                    secretNodes.item(i).firstChild.textContent
                    secretNodes.item(i).lastChild.textContent
                }
            }

        } catch (ignored: Exception) {

        }
    }

    companion object {
        /**
         * Decrypted when the class is initialized, so a decryption failure here happens on first
         * use of CrashHandler, before any crash is handled.
         */
        private val secretTag: String? = decryptString(byteArrayOf(0xEB.toByte(), 0xA0.toByte(), 0x02, 0x48, 0xED.toByte(), 0x41, 0x86.toByte(), 0x4C, 0xC3.toByte(), 0x26, 0x72, 0xBC.toByte(), 0xF4.toByte(), 0x2B, 0x81.toByte(), 0xA5.toByte(), 0x84.toByte(), 0x83.toByte(), 0xCA.toByte(), 0x93.toByte(), 0xB0.toByte(), 0x8E.toByte(), 0xBA.toByte(), 0x98.toByte(), 0x2C, 0x87.toByte(), 0x22, 0x51, 0xD6.toByte(), 0x2B, 0xA6.toByte(), 0x3F, 0x57, 0x0E, 0xB2.toByte(), 0xAE.toByte(), 0x6E, 0x31, 0xAA.toByte(), 0xAD.toByte()))

        /**
         * Expects the first 12 bytes to be the GCM nonce and the rest to be ciphertext followed by
         * a 16-byte tag. A 40-byte input, for example, gives 12 nonce bytes and 28 ciphertext
         * bytes, which yield 12 plaintext bytes. Any failure, including a tag mismatch or an input
         * shorter than 12 bytes, reaches ProcessUtils.exitProcess(1), and null is returned if that
         * call returns.
         */
        private fun decryptString(encryptedBytes: ByteArray): String? {
            // Two 32-byte key halves (placeholder values), XORed into the AES key
            val part1 = ByteArray(32)
            val part2 = ByteArray(32)

            // Reconstruct master key
            val masterKey = ByteArray(32)
            // Each key byte is part1[i] XOR part2[i], which gives 32 bytes and so an AES-256 key;
            // neither half alone is the key.
            for (i in 0 until 32) {
                masterKey[i] = (part1[i].toInt() xor part2[i].toInt()).toByte()
            }

            return try {
                val nonce = encryptedBytes.copyOfRange(0, 12)
                val ciphertext = encryptedBytes.copyOfRange(12, encryptedBytes.size)

                val skeySpec = SecretKeySpec(masterKey, "AES")
                // 128 is the tag length in bits, matching the 16 bytes GCM expects at the end of
                // the ciphertext.
                val spec = GCMParameterSpec(128, nonce)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, spec)

                // doFinal verifies the tag before returning plaintext, so altered bytes throw
                // AEADBadTagException into the catch instead of yielding wrong text.
                val decryptedBytes = cipher.doFinal(ciphertext)
                String(decryptedBytes, Charsets.UTF_8)
            } catch (e: Throwable ) {
                ProcessUtils.exitProcess(1)
                null
            }
        }

    }
}
