package montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.PathfinderLM;
import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.output.SummaryWriter.Headers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * montecarlo.ProcessResults on a folder of cases whose summaries the simulator wrote: each case is
 * the test room with its first N occupants, run by the engine, which writes case_K_summary.txt
 * through SummaryWriter next to case_K.pth.
 */
class ProcessResultsTest {

    /** A licence that is granted: test code only, put into the engine the test builds. */
    private static class TestLicense extends PathfinderLM {
        @Override
        public boolean startFromPrefs(TeciProps prefs, TypedProp<String> dirProp, TypedProp<String> serverProp) {
            return true;
        }

        @Override
        public boolean isAuthorized() {
            return true;
        }
    }

    /** Runs the room with its first numOccs occupants as case caseName (name without extension). */
    private static void simulate(Path dir, String caseName, int numOccs) throws Exception {
        String model;
        // room.txt holds three occupants, on lines starting "0: {", "1: {" and "2: {".
        try (InputStream in = ProcessResultsTest.class.getResourceAsStream("room.txt")) {
            model = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Deletes the whole line of each occupant from numOccs to 2. For example, numOccs = 1
        // keeps only occupant 0, and numOccs = 3 deletes nothing.
        for (int i = numOccs; i < 3; i++)
            model = model.replaceAll("(?m)^" + i + ": \\{.*\\n", "");
        SimpleParser sp = new SimpleParser(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)),
                dir.toFile(), caseName + ".txt");
        sp.run();
        Engine engine = new Engine(sp.getKB(), sp.getKB().getParams(), null);
        // The licence is a private field, so it is set by reflection before the engine runs.
        Field license = Engine.class.getDeclaredField("d_license");
        license.setAccessible(true);
        license.set(engine, new TestLicense());
        engine.run(new TeciProps());
        engine.waitUntilFinished(20);
        // Every occupant must finish, so each summary's statistics cover all of them.
        assertEquals(numOccs, sp.getKB().getCompletedOccs().size(), caseName);
        // the case model itself: ProcessResults takes the case list from the .pth files
        Files.writeString(dir.resolve(caseName + ".pth"), "");
    }

    /** min, max, avg, stddev under the header in a summary file, or under the item's line in its block. */
    private static double[] stats(Path summary, Headers header, String item) throws Exception {
        List<String> lines = Files.readAllLines(summary);
        // The header must be in the file; otherwise indexOf gives -1 and get(-1) throws. If an
        // item is given, the search moves on to that item's line, which starts with two spaces and
        // the quoted name.
        int ix = lines.indexOf(header.toString());
        while (item != null && !lines.get(ix).startsWith("  \"" + item + "\" ("))
            ix++;
        double[] s = new double[4];
        for (int i = 0; i < 4; i++)
            s[i] = Double.parseDouble(lines.get(ix + 1 + i).trim().split("[ \t]+")[1].replace(',', '.'));
        return s;
    }

    private static double num(String s) {
        return Double.parseDouble(s.replace(',', '.'));
    }

    @Test
    void writesOneRowPerCaseInCaseOrderAndAnAllRow(@TempDir Path dir) throws Exception {
        // case_10 comes after case_2 in numeric order but before it in string order, so the row
        // order shows which sort the tool uses.
        String[] cases = { "case_1", "case_2", "case_10" };
        for (int i = 0; i < cases.length; i++)
            simulate(dir, cases[i], i + 1);

        ProcessResults.main(new String[] { dir.toString() });

        for (Headers header : List.of(Headers.COMPLETION_TIMES_ALL_OCCS, Headers.TRAVEL_DISTANCE_ALL_OCCS)) {
            List<double[]> expected = new ArrayList<>();
            for (String c : cases)
                expected.add(stats(dir.resolve(c + "_summary.txt"), header, null));
            // The ALL row takes the minimum of the minimums, the maximum of the maximums and the
            // mean of the averages. Its SD is the square root of the mean variance; for example,
            // SDs of 1, 2 and 3 give sqrt(14 / 3) ≈ 2.16.
            double min = Double.MAX_VALUE, max = 0, avgSum = 0, varSum = 0;
            for (double[] s : expected) {
                min = Math.min(min, s[0]);
                max = Math.max(max, s[1]);
                avgSum += s[2];
                varSum += s[3] * s[3];
            }
            // Checks that the cases really differ; case_10 runs three occupants.
            assertTrue(expected.get(2)[1] > expected.get(0)[1], "three occupants take longer than one: " + header);
            expected.add(new double[] { min, max, avgSum / 3, Math.sqrt(varSum / 3) });

            // CSV: header line, case_1, case_2, case_10 (numeric order), ALL
            List<String> csv = Files.readAllLines(dir.resolve(header + ".csv"));
            assertEquals("Case;Min;Max;Avg-SD;Avg+SD;Avg;SD", csv.get(0));
            // Blank lines are dropped before the rows are counted.
            List<String> rows = csv.subList(1, csv.size()).stream().filter(r -> !r.isEmpty()).toList();
            assertEquals(4, rows.size(), csv.toString());
            for (int r = 0; r < 4; r++) {
                String[] cols = rows.get(r).split(";");
                assertEquals(r < 3 ? cases[r] + ".pth" : "ALL", cols[0], rows.get(r));
                double[] e = expected.get(r);
                // The CSV column order is Min, Max, Avg-SD, Avg+SD, Avg, SD.
                double[] want = { e[0], e[1], e[2] - e[3], e[2] + e[3], e[2], e[3] };
                for (int k = 0; k < 6; k++)
                    assertEquals(want[k], num(cols[k + 1]), 0.006, header + " " + rows.get(r) + " column " + (k + 1));
            }

            // HTML: the same rows as [case, max, avg-sd, avg+sd, min], placeholders filled
            String html = Files.readString(dir.resolve(header + ".html"));
            assertTrue(html.contains("<title>" + header + "</title>"), html);
            // No unfilled {NAME} placeholder may remain.
            assertFalse(html.matches("(?s).*\\{[A-Z_]+}.*"), html);
            assertTrue(html.contains("'" + (header == Headers.COMPLETION_TIMES_ALL_OCCS ? Headers.TIME : Headers.DISTANCE) + "'"), html);
            int at = -1;
            for (int r = 0; r < 4; r++) {
                String id = r < 3 ? cases[r] + ".pth" : "ALL";
                // Each row starts with ['id', . Requiring each index to exceed the last checks the
                // row order.
                int next = html.indexOf("['" + id + "', ");
                assertTrue(next > at, id + " after the row before it in " + html);
                at = next;
                // The 5 skips the two characters [' and the three characters ', around the id.
                String[] cols = html.substring(next + id.length() + 5, html.indexOf(']', next)).split(", ");
                double[] e = expected.get(r);
                // The HTML order is max, avg-sd, avg+sd, min.
                double[] want = { e[1], e[2] - e[3], e[2] + e[3], e[0] };
                for (int k = 0; k < 4; k++)
                    assertEquals(want[k], num(cols[k]), 0.006, header + " html row " + id);
            }
        }
    }

    @Test
    void writesTheItemizedTablesFromTheSummaries(@TempDir Path dir) throws Exception {
        // case_1: Occ 1 (Default); case_2: Occ 1 (Default) and Occ 2 (Slow)
        simulate(dir, "case_1", 1);
        simulate(dir, "case_2", 2);

        ProcessResults.main(new String[] { dir.toString() });

        // These tables are only checked for existence.
        for (Headers header : List.of(Headers.COMPLETION_TIMES_BY_BEHAVIOR, Headers.MOVEMENT_DISTANCE_BY_BEHAVIOR,
                Headers.MOVEMENT_DISTANCE_BY_PROFILE))
            assertTrue(Files.exists(dir.resolve(header + ".csv")), header.toString());
        Headers byProfile = Headers.COMPLETION_TIMES_BY_PROFILE;
        double[] d1 = stats(dir.resolve("case_1_summary.txt"), byProfile, "Default");
        double[] d2 = stats(dir.resolve("case_2_summary.txt"), byProfile, "Default");
        double[] s2 = stats(dir.resolve("case_2_summary.txt"), byProfile, "Slow");
        assertTrue(s2[0] > 0 && d2[0] > 0, "both profiles completed");
        // Slow runs only in case_2, so its ALL row equals that case's row.
        double[][] expected = { d1, d2, { Math.min(d1[0], d2[0]), Math.max(d1[1], d2[1]), (d1[2] + d2[2]) / 2,
                Math.sqrt((d1[3] * d1[3] + d2[3] * d2[3]) / 2) }, s2, s2 };
        // Item names are quoted and followed by the case.
        String[] ids = { "\"Default\";case_1.pth", "\"Default\";case_2.pth", "\"Default\";ALL", "\"Slow\";case_2.pth", "\"Slow\";ALL" };

        List<String> csv = Files.readAllLines(dir.resolve(byProfile + ".csv"));
        assertEquals("Item;Case;Min;Max;Avg-SD;Avg+SD;Avg;SD", csv.get(0));
        List<String> rows = csv.subList(1, csv.size()).stream().filter(r -> !r.isEmpty()).toList();
        assertEquals(5, rows.size(), csv.toString());
        for (int r = 0; r < 5; r++) {
            assertTrue(rows.get(r).startsWith(ids[r] + ";"), rows.get(r));
            String[] cols = rows.get(r).substring(ids[r].length() + 1).split(";");
            double[] e = expected[r];
            double[] want = { e[0], e[1], e[2] - e[3], e[2] + e[3], e[2], e[3] };
            for (int k = 0; k < 6; k++)
                assertEquals(want[k], num(cols[k]), 0.006, rows.get(r) + " column " + (k + 2));
        }
    }

    @Test
    void anUnreadableCaseSkipsOnlyThatCase(@TempDir Path dir) throws Exception {
        simulate(dir, "case_1", 1);
        // Only the .pth exists, so this case has no summary to read.
        Files.writeString(dir.resolve("case_2.pth"), ""); // a case whose run wrote no summary
        simulate(dir, "case_3", 2);

        ProcessResults.main(new String[] { dir.toString() });

        List<String> rows = Files.readAllLines(dir.resolve(Headers.COMPLETION_TIMES_ALL_OCCS + ".csv")).stream()
                .skip(1).filter(r -> !r.isEmpty()).map(r -> r.split(";")[0]).toList();
        // case_2 is absent, and ALL is built from case_1 and case_3 only.
        assertEquals(List.of("case_1.pth", "case_3.pth", "ALL"), rows);
        List<String> items = Files.readAllLines(dir.resolve(Headers.COMPLETION_TIMES_BY_PROFILE + ".csv")).stream()
                .skip(1).filter(r -> !r.isEmpty()).map(r -> r.split(";")[0] + ";" + r.split(";")[1]).toList();
        assertEquals(List.of("\"Default\";case_1.pth", "\"Default\";case_3.pth", "\"Default\";ALL",
                "\"Slow\";case_3.pth", "\"Slow\";ALL"), items);
    }
}
