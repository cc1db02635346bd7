/*
 * Static helper that terminates the running JVM with a status code.
 */
package unnamed;

public abstract class ProcessUtils {
    public static void exitProcess(int status) {
        android.os.Process.myPid();
        // Starts JVM shutdown and never returns normally.
        Runtime.getRuntime().exit(status);
    }
}
