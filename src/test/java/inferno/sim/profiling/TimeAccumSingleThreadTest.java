package inferno.sim.profiling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class TimeAccumSingleThreadTest {

    @Test
    void demoPrintsTheNestedSummary() throws Throwable {
        PrintStream old = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            TimeAccumSingleThread.main(new String[0]);
        } finally {
            System.setErr(old);
        }
        String out = buf.toString();
        assertTrue(out.startsWith("loop"), out);
        assertTrue(out.contains("\n   a "), out);
        assertTrue(out.contains("\n      1 "), out);
        assertTrue(out.contains("\n      2 "), out);
        assertTrue(out.contains("\n   b "), out);
        double aAndB = 0;
        for (String line : out.split("\\R")) {
            if (line.startsWith("   a ") || line.startsWith("   b ")) {
                aAndB += Double.parseDouble(line.trim().replaceAll(".*\\s(\\S+)%$", "$1"));
            }
        }
        assertEquals(100, aAndB, 1.0, out);
    }

    @Test
    void endMustMatchTheOpenIdAndRollbackClosesWhatWasOpened() {
        TimeAccumSingleThread t = new TimeAccumSingleThread();
        t.begin("a");
        assertThrows(IllegalArgumentException.class, () -> t.end("b"));
        t.pushRollback();
        t.begin("b");
        t.begin("c");
        t.execRollback();
        t.end("a");
        assertTrue(t.getTimeInSeconds("c") >= 0);
        assertEquals(0, t.getTimeInSeconds("missing"));
    }

    @Test
    void endAllAndSummaryReturnWhileIgnoringWithANodeOpen() {
        TimeAccumSingleThread t = new TimeAccumSingleThread();
        t.begin("a");
        t.setIgnore(true);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            t.endAll();
            t.printSummary(new PrintStream(new ByteArrayOutputStream()));
        });
    }
}
