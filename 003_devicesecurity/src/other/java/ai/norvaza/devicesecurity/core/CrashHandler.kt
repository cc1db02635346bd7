/*
 * Records uncaught exceptions to an XML file in the app's private files directory before letting
 * the previous default handler run. uncaughtException builds a plain-text report with the
 * ANDROID_ID, OS release, app version name, local timestamp and full stack trace. It wraps that
 * report in a crashLogs/crash document and writes it with an indenting Transformer. File and XML
 * errors are swallowed, so a failed write does not stop the crash from being forwarded.
 * readCrashLogs parses the same file and walks its crash elements.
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
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

class CrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {

    /**
     * Captured when the object is built, so an instance created before it is installed as the
     * default handler forwards to whatever handler was the default then. It may be null.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    // Generate crash details
    private fun getCrashDetails(throwable: Throwable): String {
        val errors = StringWriter()
        // printStackTrace writes the exception with its causes and suppressed exceptions into the
        // StringWriter, giving the same text as the console trace.
        throwable.printStackTrace(PrintWriter(errors))
        val stackTrace = errors.toString()

        var crashDetails = ""
        crashDetails += "Device ID: ${Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)}\n"
        crashDetails += "Android Version: ${Build.VERSION.RELEASE}\n"
        crashDetails += "App Version: ${getAppVersion()}\n"
        crashDetails += "Timestamp: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())}\n"
        crashDetails += "\nStack Trace:\n$stackTrace"

        return crashDetails
    }

    // Get app version
    private fun getAppVersion(): String? {
        // A null versionName is passed through as it is, and a failed lookup gives "Unknown".
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName
        } catch (e: Exception) {
            "Unknown"
        }
    }

    // Store crash details in XML file
    private fun storeCrashDetailsInXML(crashDetails: String) {
        try {
            // FileOutputStream opens the file without append, so each crash replaces the log left
            // by the previous one and the file holds one crash element.
            val outputFile = File(context.filesDir, "crash_log.xml")
            val documentBuilderFactory = DocumentBuilderFactory.newInstance()
            val documentBuilder = documentBuilderFactory.newDocumentBuilder()

            // Create the document
            val newDoc = documentBuilder.newDocument()

            // Create root element
            val rootElement = newDoc.createElement("crashLogs")
            newDoc.appendChild(rootElement)

            // Create crash element
            val crashElement = newDoc.createElement("crash")
            rootElement.appendChild(crashElement)

            // Create deviceInfo and stackTrace elements
            crashElement.appendChild(createElement(newDoc, "deviceInfo", crashDetails))
            // Both child elements receive the same full report text.
            crashElement.appendChild(createElement(newDoc, "stackTrace", crashDetails))

            // Write document to file
            FileOutputStream(outputFile).use { writeXMLToFile(newDoc, it) }

        } catch (e: Exception) {
            // Ignored
        }
    }

    // Helper function to create an element
    private fun createElement(doc: Document, tagName: String, textContent: String): Element {
        val element = doc.createElement(tagName)
        element.appendChild(doc.createTextNode(textContent))
        return element
    }

    // Helper function to write XML document to file
    private fun writeXMLToFile(doc: Document, outputStream: FileOutputStream) {
        try {
            val transformer = TransformerFactory.newInstance().newTransformer()
            transformer.setOutputProperty(OutputKeys.INDENT, "yes")
            val source = DOMSource(doc)
            val result = StreamResult(outputStream)
            transformer.transform(source, result)
        } catch (e: Exception) {
            // Ignored
        }
    }

    // Uncaught exception handler
    override fun uncaughtException(thread: Thread?, throwable: Throwable) {
        // Log crash details to XML
        val crashDetails = getCrashDetails(throwable)
        // The log is written before forwarding because the default handler usually ends the
        // process, and nothing runs after that.
        storeCrashDetailsInXML(crashDetails)

        // Forward to the default handler, if any
        defaultHandler?.uncaughtException(thread, throwable)
    }

    companion object {
        private const val TAG = "CrashHandler"
    }

    // Read logs from XML file
    fun readCrashLogs(context: Context) {
        try {
            val inputFile = File(context.filesDir, "crash_log.xml")
            // With no log file, nothing is parsed.
            if (inputFile.exists()) {
                val dbFactory = DocumentBuilderFactory.newInstance()
                val dBuilder = dbFactory.newDocumentBuilder()
                // Any parse error, including one from a partly written file, is swallowed by the
                // catch below.
                val doc = dBuilder.parse(inputFile)
                doc.documentElement.normalize()

                val crashLogs = doc.getElementsByTagName("crash")
                // Walks each crash element in document order.
                for (i in 0 until crashLogs.length) {
                    val crashElement = crashLogs.item(i)
                    val deviceInfo = crashElement.firstChild.textContent
                    val stackTrace = crashElement.lastChild.textContent
                }
            }
        } catch (e: Exception) {
            // Ignored
        }
    }
}
