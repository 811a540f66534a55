// Small replacement of the vendor class thunderheadeng.gui.OutputLog, written from its callers.
package thunderheadeng.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The program's output log: once {@link #install()} is called, everything printed to the
 * standard output and error streams is also written to {@link #logFile}.
 */
public final class OutputLog {

    /** The file of the output log of this run. */
    public static final File logFile = new File(System.getProperty("java.io.tmpdir"),
            "output_" + ProcessHandle.current().pid() + ".log");

    private static boolean s_installed = false;

    private OutputLog() {
    }

    /** Starts copying the standard output and error to the log file. */
    public static synchronized void install() {
        if (s_installed)
            return;
        try {
            OutputStream file = new FileOutputStream(logFile, false);
            System.setOut(new PrintStream(new Tee(System.out, file), true));
            System.setErr(new PrintStream(new Tee(System.err, file), true));
            logFile.deleteOnExit();
            s_installed = true;
        } catch (IOException e) {
            System.err.println("Cannot write the output log " + logFile + ": " + e);
        }
    }

    private static final class Tee extends OutputStream {
        private final OutputStream d_a, d_b;

        Tee(OutputStream a, OutputStream b) {
            d_a = a;
            d_b = b;
        }

        @Override
        public void write(int b) throws IOException {
            d_a.write(b);
            synchronized (d_b) {
                d_b.write(b);
            }
        }

        @Override
        public void write(byte[] buf, int off, int len) throws IOException {
            d_a.write(buf, off, len);
            synchronized (d_b) {
                d_b.write(buf, off, len);
            }
        }

        @Override
        public void flush() throws IOException {
            d_a.flush();
            synchronized (d_b) {
                d_b.flush();
            }
        }
    }
}
