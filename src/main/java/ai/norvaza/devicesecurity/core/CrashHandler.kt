/*
 * Records uncaught exceptions to crash_log.xml in the app's files directory, then passes them on
 * to the default handler that existed when this object was built. uncaughtException builds a text
 * report with the Android ID, OS release, app version, local timestamp and stack trace. It wraps
 * the report in a crashLogs/crash XML tree and rewrites the file, so only the latest crash is
 * kept. Each write step catches its own exceptions, so saving the report does not raise a second
 * failure inside the handler.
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
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Document
import org.w3c.dom.Element

class CrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {

    companion object {
        private const val TAG = "CrashHandler"
    }

    /**
     * Read once at construction, so this object must be created before it is installed as the
     * default handler. Otherwise it would chain to whatever handler is installed at that point.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    private fun getCrashDetails(throwable: Throwable): String {
        val stackTrace = StringWriter()
        throwable.printStackTrace(PrintWriter(stackTrace))
        val sb = StringBuilder()

        // getString can return null, which is then written as "Device ID: null".
        val deviceId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        sb.append("Device ID: $deviceId\n")
        sb.append("Android Version: ${Build.VERSION.RELEASE}\n")
        sb.append("App Version: ${getAppVersion()}\n")
        // No locale or time zone is given, so the device defaults apply; the time part looks like
        // 14:05:09 in 24-hour form.
        sb.append("Timestamp: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())}\n")
        sb.append("\nStack Trace:\n$stackTrace")

        return sb.toString()
    }

    /**
     * Returns versionName, which can itself be null, or "Unknown" when the package lookup throws.
     */
    private fun getAppVersion(): String? {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName
        } catch (e: Exception) {
            "Unknown"
        }
    }

    private fun storeCrashDetailsInXML(crashDetails: String) {
        try {
            // The name is fixed and FileOutputStream truncates the file, so each crash replaces
            // the previous log instead of appending to it.
            val xmlFile = File(context.filesDir, "crash_log.xml")
            val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            val doc: Document = builder.newDocument()

            val rootElement = doc.createElement("crashLogs")
            doc.appendChild(rootElement)

            val crashElement = doc.createElement("crash")
            rootElement.appendChild(crashElement)

            crashElement.appendChild(createElement(doc, "deviceInfo", crashDetails))
            crashElement.appendChild(createElement(doc, "stackTrace", crashDetails))

            // The stream is closed after writing. Any failure is swallowed so the crash handler
            // never throws.
            FileOutputStream(xmlFile).use { writeXMLToFile(doc, it) }
        } catch (e: Exception) {
        }
    }

    private fun createElement(doc: Document, tagName: String, textContent: String): Element {
        val element = doc.createElement(tagName)
        element.appendChild(doc.createTextNode(textContent))
        return element
    }

    /**
     * Writes the tree with indentation. Transform errors are ignored here, and the caller's use
     * block closes the stream.
     */
    private fun writeXMLToFile(doc: Document, outputStream: FileOutputStream) {
        try {
            val transformer: Transformer = TransformerFactory.newInstance().newTransformer()
            transformer.setOutputProperty(OutputKeys.INDENT, "yes")
            val source = DOMSource(doc)
            val result = StreamResult(outputStream)
            transformer.transform(source, result)
        } catch (e: Exception) {
        }
    }

    override fun uncaughtException(thread: Thread?, throwable: Throwable) {
        val crashDetails = getCrashDetails(throwable)
        storeCrashDetailsInXML(crashDetails)
        // Delegates only after the report is saved, so the earlier handler still sees the crash.
        // When there was no earlier handler, nothing further is done here.
        defaultHandler?.uncaughtException(thread, throwable)
    }


    fun readCrashLogs(context: Context) {
        try {
            val xmlFile = File(context.filesDir, "crash_log.xml")
            // A missing file is skipped, and parse errors are caught below.
            if (xmlFile.exists()) {
                val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                val doc = builder.parse(xmlFile)

                doc.documentElement.normalize()

                val crashes = doc.getElementsByTagName("crash")
                for (i in 0 until crashes.length) {
                    crashes.item(i).firstChild.textContent
                    crashes.item(i).lastChild.textContent
                }
            }
        } catch (e: Exception) {
        }
    }
}
