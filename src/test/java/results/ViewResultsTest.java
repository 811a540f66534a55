package results;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import merlin.EditorTestSupport;
import merlin.MerlinApp;
import merlin.actions.Behemoth;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor's Results > View Results... starts the results viewer on the results beside the model. */
class ViewResultsTest {

    /**
     * Group 1 is the end time; for example, "(results 0.0 to 12.5 s)" gives 12.5. A range that
     * does not start at 0.0 never matches.
     */
    private static final Pattern RANGE = Pattern.compile("\\(results 0\\.0 to (\\S+) s\\)");

    /** Waits until the console shows the time range n times; returns the last end time shown. */
    private static double rangeShown(ByteArrayOutputStream console, int n) throws Exception {
        // There are 300 tries 100 ms apart, so it waits about 30 s before failing.
        for (int i = 0; i < 300; i++) {
            // Each try rescans the whole console, so found counts every time the range was shown,
            // and end is taken from the last match.
            Matcher m = RANGE.matcher(console.toString(StandardCharsets.UTF_8));
            int found = 0;
            double end = 0;
            while (m.find()) {
                found++;
                end = Double.parseDouble(m.group(1));
            }
            if (found >= n)
                return end;
            Thread.sleep(100);
        }
        throw new AssertionError("no time range shown: " + console.toString(StandardCharsets.UTF_8));
    }

    @Test
    void viewResultsShowsTheRunInTheViewerAndRefreshesIt(@TempDir Path dir) throws Exception {
        // The simulation runs first, so the results file exists before the editor looks for it.
        double tEnd = SimResults.run(dir).t();
        MerlinApp app = EditorTestSupport.app();
        PrintStream out = System.out;
        // the viewer's output comes to the editor's console
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Autoflush sends each line straight to the buffer. UTF-8 matches the charset used to
        // decode it in rangeShown.
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
        try {
            EditorTestSupport.onEdt(() -> {
                app.getMainFrame().setVisible(true); // as MerlinApp.start shows it
                // The model name is put in the folder the run wrote into, so the results beside it
                // are found.
                return app.getData().filename = dir.resolve("one_room.pth").toString();
            });
            // the viewer connects back, answers GET_PID and is then sent the results to load
            EventQueue.invokeLater(() -> Behemoth.UI_HOOK.run(app.getMainFrame()));
            assertEquals(tEnd, rangeShown(console, 1), 1e-3);
            // chosen again, the same viewer attaches them again
            EventQueue.invokeLater(() -> Behemoth.UI_HOOK.run(app.getMainFrame()));
            // n is 2 because the console still holds the first range line.
            assertEquals(tEnd, rangeShown(console, 2), 1e-3);
            // There is exactly one child process: choosing the menu item again reused the first
            // viewer instead of starting a second one.
            assertEquals(1, ProcessHandle.current().children().count());
        } finally {
            // Output is restored first, then every viewer process is stopped. get throws
            // TimeoutException if one has not exited within 30 s.
            System.setOut(out);
            for (ProcessHandle viewer : ProcessHandle.current().children().toList()) {
                viewer.destroy();
                viewer.onExit().get(30, TimeUnit.SECONDS);
            }
        }
    }
}
