/*
 * Reports whether the process shows signs of a debugger or Frida instrumentation. isFrida ORs
 * three private probes in order (debugger state, fixed Frida file paths, then keywords in the
 * process's own memory map) and stops at the first one that returns true.
 */
package ai.norvaza.devicesecurity.utils

import android.os.Debug
import android.os.Process
import java.io.File
import kotlin.system.exitProcess

object FridaDetection {

    private val FRIDA_KEYWORDS = listOf(
        "frida",
        "gum-js-loop",
        "libfrida",
        "libgum",
        "frida-agent",
        "gadget"
    )

    private fun isDebuggerDetected(): Boolean {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger()
    }

    private fun isFridaFilesPresent(): Boolean {
        val filesToCheck = listOf(
            "/data/local/tmp/frida-server",
            "/data/local/tmp/re.frida.server",
            "/system/lib/libfrida-gadget.so",
            "/system/lib64/libfrida-gadget.so"
        )

        filesToCheck.forEach {
            if (File(it).exists()) return true
        }

        return false
    }

    private fun isFridaInMemory(): Boolean {
        return try {
            // Lowercasing lets the keywords match in any case, and matching is by substring, so
            // any mapped path containing "gadget" also counts.
            val mapsContent = File("/proc/self/maps").readText().lowercase()
            FRIDA_KEYWORDS.any { mapsContent.contains(it) }
        } catch (e: Exception) {
            // If the maps file cannot be read, the result is false rather than a detection.
            false
        }
    }

    fun isFrida(): Boolean {
        return isDebuggerDetected() || isFridaFilesPresent() || isFridaInMemory()
    }

    private fun terminate() {
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }
}
