/*
 * Decides whether the app runs on an emulator by running ten independent checks. Each check
 * collects readable reasons into an EmulatorSignal and sets its own confidence. The checks read
 * Build constants, system properties through reflection, file paths, /proc text, the telephony and
 * sensor services, and shell output. The two private helpers turn every failure into an empty
 * string, so a source that cannot be read just adds no reasons. detectEmulator runs all ten in a
 * fixed order and counts the positive and HIGH results. The checks share no mutable state beyond
 * the held Context, so each can also be called alone, in any order.
 */
package ai.norvaza.devicesecurity.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.telephony.TelephonyManager
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.security.MessageDigest

/**
 * Comprehensive Emulator Detection class using multiple detection techniques
 */
class EmulatorDetector(private val context: Context) {
    
    /**
     * The three arrays are used differently: build markers are lowercase substrings searched in
     * Build fields, file paths are tested for existence, and property names are keys whose values
     * are scanned.
     */
    companion object {
        // Known emulator properties
        private val EMULATOR_BUILD_PROPERTIES = arrayOf(
            "google_sdk", "sdk", "sdk_x86", "vbox86p",
            "emulator", "simulator", "genymotion",
            "goldfish", "ranchu", "nox"
        )
        
        // Known emulator files
        private val EMULATOR_FILES = arrayOf(
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props",
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd",
            "/system/app/Genymotion-Startup",
            "/system/xbin/bstk",
            "/system/lib/libdroid4x.so",
            "/data/youwave_id",
            "/dev/vboxguest",
            "/dev/vboxuser",
            "/system/app/windroyed",
            "/dev/socket/windroye"
        )
        
        // Emulator-specific system properties
        private val EMULATOR_PROPERTIES = arrayOf(
            "init.svc.qemud",
            "init.svc.qemu-props",
            "qemu.hw.mainkeys",
            "qemu.sf.fake_camera",
            "qemu.sf.lcd_density",
            "ro.bootloader",
            "ro.bootmode",
            "ro.hardware",
            "ro.kernel.android.qemud",
            "ro.kernel.qemu.gles",
            "ro.kernel.qemu",
            "ro.product.device",
            "ro.product.model",
            "ro.product.name",
            "ro.serialno",
            "ro.build.product"
        )
    }
    
    /**
     * Get system property using reflection
     */
    private fun getSystemProperty(key: String): String {
        // Calls SystemProperties.get(String) through reflection. A missing class or method, a
        // thrown exception and a non-String result all return "", so callers cannot tell an unset
        // property from a failed lookup.
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java)
            (method.invoke(null, key) as? String) ?: ""
        } catch (e: Exception) {
            ""
        }
    }
    
    /**
     * Execute shell command and return output
     */
    private fun executeCommand(command: String): String {
        // Runtime.exec(String) splits the command on whitespace and starts no shell, so pipes or
        // quoting in a command would not be interpreted.
        return try {
            val process = Runtime.getRuntime().exec(command)
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val output = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                output.append(line).append("\n")
            }
            reader.close()
            // The exit status is discarded, so the collected output is returned whatever the
            // command's result.
            process.waitFor()
            output.toString()
        } catch (e: Exception) {
            ""
        }
    }
    
    /**
     * Method 1: Check Build Properties
     */
    fun checkBuildProperties(): EmulatorSignal {
        // Each matching pair of field and marker adds its own entry, so one field can count more
        // than once. A PRODUCT of "sdk_x86" contains both "sdk" and "sdk_x86", which gives two
        // entries and HIGH confidence from that single field.
        val signals = mutableListOf<String>()
        
        // Check Build.FINGERPRINT, Build.MODEL, etc.
        val buildFields = listOf(
            Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER,
            Build.BRAND, Build.DEVICE, Build.PRODUCT,
            Build.HARDWARE, Build.BOARD
        )
        
        for (field in buildFields) {
            for (emulatorProp in EMULATOR_BUILD_PROPERTIES) {
                // Fields are lowercased before matching, but the fingerprint prefix test below is
                // case-sensitive.
                if (field.lowercase().contains(emulatorProp)) {
                    signals.add("Build field contains '$emulatorProp': $field")
                }
            }
        }
        
        // Check specific suspicious build values
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")) {
            signals.add("Generic fingerprint: ${Build.FINGERPRINT}")
        }
        
        if (Build.TAGS.contains("test-keys")) {
            signals.add("Build uses test-keys")
        }
        
        // Two or more entries give HIGH and one gives MEDIUM. With no entries the confidence is
        // still MEDIUM, but detectEmulator counts a check only when isEmulator is true.
        return EmulatorSignal(
            method = "Build Properties",
            isEmulator = signals.isNotEmpty(),
            signals = signals,
            confidence = if (signals.size >= 2) Confidence.HIGH else Confidence.MEDIUM
        )
    }
    
    /**
     * Method 2: Check System Properties using reflection
     */
    fun checkSystemProperties(): EmulatorSignal {
        val signals = mutableListOf<String>()
        
        // Values are matched case-sensitively against three markers; unset or unreadable
        // properties return "" and are skipped. ro.serialno is in the array, so a serial
        // containing a marker can add an entry here and another below.
        for (prop in EMULATOR_PROPERTIES) {
            val value = getSystemProperty(prop)
            if (value.isNotEmpty()) {
                if (value.contains("qemu") || value.contains("goldfish") || value.contains("ranchu")) {
                    signals.add("$prop = $value")
                }
            }
        }
        
        // Check serial number
        val serial = getSystemProperty("ro.serialno")
        // From Android 8 apps cannot read ro.serialno and get an empty value, so an empty serial
        // counts only below that.
        if ((serial.isEmpty() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) || serial == "unknown" || serial.matches(Regex("^0+$"))) {
            signals.add("Suspicious serial number: $serial")
        }
        
        // HIGH needs three entries here, one more than the other counting checks need.
        return EmulatorSignal(
            method = "System Properties",
            isEmulator = signals.isNotEmpty(),
            signals = signals,
            confidence = if (signals.size >= 3) Confidence.HIGH else Confidence.MEDIUM
        )
    }
    
    /**
     * Method 3: Check for emulator-specific files and devices
     */
    fun checkEmulatorFiles(): EmulatorSignal {
        val signals = mutableListOf<String>()
        
        // Only existence is tested, and a path that cannot be checked counts as absent.
        for (filePath in EMULATOR_FILES) {
            val file = File(filePath)
            if (file.exists()) {
                signals.add("Found emulator file: $filePath")
            }
        }
        
        // Check /proc/self/maps for emulator libraries
        try {
            // Reads this process's own memory map and looks for four substrings; if the read
            // fails, only the file-path entries above count.
            val maps = File("/proc/self/maps").readText()
            if (maps.contains("qemu") || maps.contains("goldfish") || 
                maps.contains("genymotion") || maps.contains("vboxsf")) {
                signals.add("Emulator libraries found in memory maps")
            }
        } catch (e: Exception) {
            // Ignore errors
        }
        
        return EmulatorSignal(
            method = "File System",
            isEmulator = signals.isNotEmpty(),
            signals = signals,
            confidence = if (signals.size >= 2) Confidence.HIGH else Confidence.MEDIUM
        )
    }
    
    /**
     * Method 4: Check telephony information
     */
    fun checkTelephony(): EmulatorSignal {
        val signals = mutableListOf<String>()

        try {
            // All the steps below share one try block. The first call that throws, for example
            // getImei without phone permission, skips the remaining telephony checks but keeps the
            // entries already added.
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // IMEI on API 26+, device ID on older versions
            val imei: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                telephonyManager.getImei()
            } else {
                @Suppress("DEPRECATION")
                telephonyManager.deviceId
            }

            // Check IMEI
            if (imei == null || imei.isEmpty() ||
                imei.matches(Regex("^0+$")) ||
                imei == "000000000000000" ||
                imei.length != 15
            ) {
                signals.add("Suspicious Device ID: $imei")
            }
            
            // Check network operator
            val networkOperator = telephonyManager.networkOperatorName
            // Both an empty operator name and the exact name "Android" add an entry.
            if (networkOperator.isEmpty() || networkOperator == "Android") {
                signals.add("Suspicious network operator: $networkOperator")
            }
            
            // Check phone number (emulators often have default numbers)
            val phoneNumber = telephonyManager.line1Number
            // line1Number may be null, and the ?. with == true makes a null number a non-match
            // instead of an exception. The regex must match the whole string, so it accepts
            // exactly 11 characters: the seven-digit prefix plus four digits.
            if (phoneNumber == "15555215554" || phoneNumber == "15555215556" ||
                phoneNumber?.matches(Regex("1555521\\d{4}")) == true) {
                signals.add("Default emulator phone number detected")
            }
            
        } catch (e: Exception) {
            // Ignore errors
        }
        
        // One telephony entry gives LOW confidence; two or more give HIGH.
        return EmulatorSignal(
            method = "Telephony",
            isEmulator = signals.isNotEmpty(),
            signals = signals,
            confidence = if (signals.size >= 2) Confidence.HIGH else Confidence.LOW
        )
    }
    
    /**
     * Method 5: Check sensors
     */
    fun checkSensors(): EmulatorSignal {
        val signals = mutableListOf<String>()
        
        try {
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // Fewer than eight sensors of any type adds one entry, and each of the three types
            // below without a default sensor adds another. A phone with six sensors and no
            // gyroscope therefore yields two entries.
            val sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL)
            
            // Real devices typically have more sensors
            if (sensorList.size < 8) {
                signals.add("Low sensor count: ${sensorList.size}")
            }
            
            // Check for missing critical sensors
            val criticalSensors = listOf(
                Sensor.TYPE_ACCELEROMETER,
                Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_GYROSCOPE
            )
            
            for (sensorType in criticalSensors) {
                if (sensorManager.getDefaultSensor(sensorType) == null) {
                    // The sensor type is logged as its integer constant.
                    signals.add("Missing critical sensor type: $sensorType")
                }
            }
            
        } catch (e: Exception) {
            // Ignore errors
        }
        
        // Confidence stays LOW whatever the count, so sensors can only matter through the
        // four-positive rule in detectEmulator.
        return EmulatorSignal(
            method = "Sensors",
            isEmulator = signals.isNotEmpty(),
            signals = signals,
            confidence = Confidence.LOW
        )
    }
    
    /**
     * Method 6: Check CPU info
     */
    fun checkCPUInfo(): EmulatorSignal {
        val signals = mutableListOf<String>()
        
        try {
            // The substring test runs on the whole file and the Hardware test runs on one line, so
            // a "goldfish" Hardware line produces two entries.
            val cpuInfo = File("/proc/cpuinfo").readText()
            
            // Check for emulator CPU signatures
            if (cpuInfo.contains("goldfish") || cpuInfo.contains("ranchu") || cpuInfo.contains("vbox")) {
                signals.add("Emulator CPU detected in /proc/cpuinfo")
            }
            
            // Check CPU hardware
            val hardwareMatch = Regex("Hardware\\s*:\\s*(.*)").find(cpuInfo)
            hardwareMatch?.let {
                val hardware = it.groupValues[1].trim()
                if (hardware.contains("goldfish") || hardware.contains("ranchu") || 
                    hardware.contains("vbox")) {
                    signals.add("Emulator hardware: $hardware")
                }
            }
            
        } catch (e: Exception) {
            // Ignore errors
        }
        
        // Confidence is always HIGH, so any hit here counts toward the two-HIGH rule in
        // detectEmulator.
        return EmulatorSignal(
            method = "CPU Info",
            isEmulator = signals.isNotEmpty(),
            signals = signals,
            confidence = Confidence.HIGH
        )
    }
    
    /**
     * Method 7: Check battery information
     */
    fun checkBattery(): EmulatorSignal {
        val signals = mutableListOf<String>()
        
        try {
            // Both values are compared as exact strings: a temperature of "0" or a level of "100"
            // adds the entry.
            val batteryTemp = getSystemProperty("sys.battery.temp")
            val batteryLevel = getSystemProperty("sys.battery.level")
            
            // Check for common emulator values
            if (batteryTemp == "0" || batteryLevel == "100") {
                signals.add("Suspicious battery values: temp=$batteryTemp, level=$batteryLevel")
            }
            
        } catch (e: Exception) {
            // Ignore errors
        }
        
        return EmulatorSignal(
            method = "Battery",
            isEmulator = signals.isNotEmpty(),
            signals = signals,
            confidence = Confidence.LOW
        )
    }
    
    /**
     * Method 8: Check for emulator-specific native libraries
     */
    fun checkNativeLibraries(): EmulatorSignal {
        val signals = mutableListOf<String>()
        
        try {
            // Check loaded libraries
            val commandOutput = executeCommand("cat /proc/self/maps")
            
            val emulatorLibraries = listOf(
                "libc_malloc_debug_qemu.so",
                "libdroid4x.so",
                "libnoxd.so",
                "libvboxsf.so"
            )
            
            // Each library name found adds its own entry, and confidence is HIGH however many
            // match.
            for (lib in emulatorLibraries) {
                if (commandOutput.contains(lib)) {
                    signals.add("Emulator library found: $lib")
                }
            }
            
        } catch (e: Exception) {
            // Ignore errors
        }
        
        return EmulatorSignal(
            method = "Native Libraries",
            isEmulator = signals.isNotEmpty(),
            signals = signals,
            confidence = Confidence.HIGH
        )
    }
    
    /**
     * Method 9: Check for virtual network interfaces
     */
    fun checkNetworkInterfaces(): EmulatorSignal {
        val signals = mutableListOf<String>()
        
        try {
            // Matching runs on raw text, so "eth0" also matches any longer name that contains it,
            // and the two address prefixes are plain substrings.
            val interfaces = executeCommand("ip addr show")
            
            // Check for common emulator network interfaces
            if (interfaces.contains("eth0") || interfaces.contains("eth1")) {
                signals.add("Ethernet interface detected")
            }
            
            // Check for emulator IP ranges
            if (interfaces.contains("10.0.2.") || interfaces.contains("10.0.3.")) {
                signals.add("Emulator IP range detected")
            }
            
        } catch (e: Exception) {
            // Ignore errors
        }
        
        return EmulatorSignal(
            method = "Network Interfaces",
            isEmulator = signals.isNotEmpty(),
            signals = signals,
            confidence = Confidence.MEDIUM
        )
    }
    
    /**
     * Method 10: Check performance characteristics
     */
    fun checkPerformanceCharacteristics(): EmulatorSignal {
        val signals = mutableListOf<String>()
        
        try {
            // Test cryptographic operations speed
            val startTime = System.nanoTime()
            
            // Each iteration creates a fresh MessageDigest and hashes four bytes, so the timing
            // includes the provider lookup as well as the hashing.
            repeat(1000) {
                val md = MessageDigest.getInstance("SHA-256")
                md.digest("test".toByteArray())
            }
            
            val endTime = System.nanoTime()
            // Integer division truncates the result. 150,400,000 ns becomes 150 ms, which is over
            // the strict 100 ms limit; exactly 100 ms does not count.
            val duration = (endTime - startTime) / 1_000_000 // Convert to milliseconds
            
            // Emulators are typically slower for crypto operations
            if (duration > 100) {
                signals.add("Slow cryptographic operations: ${duration}ms")
            }
            
        } catch (e: Exception) {
            // Ignore errors
        }
        
        return EmulatorSignal(
            method = "Performance",
            isEmulator = signals.isNotEmpty(),
            signals = signals,
            confidence = Confidence.LOW
        )
    }
    
    /**
     * Comprehensive emulator detection using all methods
     */
    fun detectEmulator(): EmulatorDetectionResult {
        // Runs every check in this order on the calling thread, and the result keeps all ten,
        // including the negative ones.
        val signals = listOf(
            checkBuildProperties(),
            checkSystemProperties(),
            checkEmulatorFiles(),
            checkTelephony(),
            checkSensors(),
            checkCPUInfo(),
            checkBattery(),
            checkNativeLibraries(),
            checkNetworkInterfaces(),
            checkPerformanceCharacteristics()
        )
        
        val positiveSignals = signals.filter { it.isEmulator }
        val highConfidenceSignals = positiveSignals.filter { it.confidence == Confidence.HIGH }
        
        // Either two HIGH positives or any four positives is enough. If Build (one entry, MEDIUM),
        // Sensors, Battery and Network Interfaces are positive, that makes four positives with no
        // HIGH, so isEmulator is true at MEDIUM. CPU Info and Native Libraries alone give two
        // HIGH, so isEmulator is true at HIGH.
        val isEmulator = highConfidenceSignals.size >= 2 || positiveSignals.size >= 4
        // Two or more HIGH positives give HIGH, three or more positives give MEDIUM, and anything
        // less gives LOW. Three positives can therefore report MEDIUM while isEmulator is still
        // false.
        val overallConfidence = when {
            highConfidenceSignals.size >= 3 -> Confidence.HIGH
            highConfidenceSignals.size >= 2 -> Confidence.HIGH
            positiveSignals.size >= 5 -> Confidence.MEDIUM
            positiveSignals.size >= 3 -> Confidence.MEDIUM
            else -> Confidence.LOW
        }
        
        return EmulatorDetectionResult(
            isEmulator = isEmulator,
            confidence = overallConfidence,
            signals = signals,
            totalSignalsDetected = positiveSignals.sumOf { it.signals.size }
        )
    }
}
