package merlin.actions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to another until the input ends, e.g. the output of a child process to the
 * console; run it on its own thread.
 */
public class Pipe implements Runnable {
    /**
     * The stream to read from until it ends; closed by its owner, not here.
     */
    private final InputStream d_in;
    private final OutputStream d_out;

    public Pipe(InputStream in, OutputStream out) {
        d_in = in;
        d_out = out;
    }

    @Override
    public void run() {
        byte[] buf = new byte[4096];
        try {
            // read blocks until bytes arrive; -1 marks the end of the input and ends the copy.
            for (int n; (n = d_in.read(buf)) != -1;) {
                d_out.write(buf, 0, n);
                // Flushing each chunk makes output appear as it arrives rather than when a buffer
                // fills.
                d_out.flush();
            }
        } catch (IOException e) {
            // the process ended or its stream closed: nothing left to copy
        }
    }
}
