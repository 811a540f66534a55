// Plain stand-in for the vendor's native Windows calls (thunderheadeng.util.Win32Native): there is no such call here.
package thunderheadeng.util;

/** Windows-only native calls; elsewhere they do nothing. */
public class Win32Native {
    /** Lets the process bring its window to the front; does nothing and returns false here. */
    public static boolean allowSetForegroundWindow(int pid) {
        return false;
    }
}
