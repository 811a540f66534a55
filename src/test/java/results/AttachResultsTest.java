package results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import common.io.pfr.PFRWriter;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.output.GeomVisWriter;
import inferno.sim.output.OccVisWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import results.api.IApi;
import results.nativebuffered.Api;
import results.nativebuffered.session.PfrResults;
import results.nativebuffered.session.Session;

/** The rules attaching results rests on: which files are refused, and which problems only warn. */
class AttachResultsTest {

    /**
     * The directory is static and shared by all tests, so the simulation in simulate runs once.
     * Tests copy from it and never change it.
     */
    @TempDir
    static Path runDir;
    /** the results of a finished simulation */
    static Path pfr;

    @BeforeAll
    static void simulate() throws Exception {
        // out_results is the path of the results (.pfr) file the simulation wrote.
        pfr = Path.of(SimResults.run(runDir).getKB().getParams().out_results);
    }

    /** the finished results copied into dir, with the files the results file names */
    private static Path copyResults(Path dir) throws IOException {
        try (var files = Files.list(runDir)) {
            // Copies every file of the run, so the histories the .pfr names sit beside the copy.
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, dir.resolve(f.getFileName()));
        }
        return dir.resolve(pfr.getFileName());
    }

    private static String run(Session s, String... commands) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Api api = new Api(new PrintStream(out, true, StandardCharsets.UTF_8));
        for (String c : commands)
            api.executeCommand(s, c);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void movedResultsAttachByCommandAndPlayBackInTime(@TempDir Path dir) throws Exception {
        Path moved = copyResults(dir);
        Session s = new Session(dir.resolve("prefs").toString());
        // A time past the end is held at the end, as the first line shows. At the end 0 occupants
        // are left, against 1 at time 0.
        String out = run(s, "attach " + moved, "time 1000", "occupants", "time 0", "occupants");
        double end = s.get(Session.TIME_RANGE)[1];
        assertTrue(end > 1, out);
        // The history is read from the copy's directory, not from runDir.
        assertEquals(dir.toFile(), s.getPfrResults().occHistFile.getParentFile());
        String[] lines = out.split("\n");
        assertEquals(String.format("time = %s s (results 0.0 to %s s)", end, end), lines[0], out);
        assertEquals(String.format("0 occupants at %s s", end), lines[1], out);
        assertEquals("time = 0.0 s (results 0.0 to " + end + " s)", lines[2], out);
        assertEquals("1 occupants at 0.0 s", lines[3], out);
        assertTrue(lines[4].trim().startsWith("0: (1.0, 1.0, 0.0)"), out);

        run(s, "detach");
        assertNull(s.getPfrResults());
    }

    @Test
    void filesThatAreNotResultsAreRefused(@TempDir Path dir) throws Exception {
        Session s = new Session(dir.resolve("prefs").toString());
        Path model = runDir.resolve(SimResults.MODEL);
        List<String> warnings = new ArrayList<>();
        IApi api = new DefaultResultsFactory().newApi();
        // Through the API, the model text file is refused on its content.
        IOException e = assertThrows(IOException.class,
                () -> api.attachResults(s, IApi.ResultsType.PATHFINDER, model.toString(), warnings));
        assertTrue(e.getMessage().contains("not a results file"), e.getMessage());
        assertThrows(IOException.class,
                () -> api.attachResults(s, IApi.ResultsType.PATHFINDER, dir.resolve("none.pfr").toString(), warnings));
        // The attach command refuses on the extension, before it reads the file.
        assertTrue(run(s, "attach " + model).startsWith("attach: not a .pfr or .smv file"));
        assertNull(s.getPfrResults());
        // A refused file throws and adds no warnings.
        assertEquals(List.of(), warnings);
    }

    /** the warnings of attaching a copy of the finished results after change altered the copy */
    private static List<String> warningsAfter(Path dir, IOConsumer<Path> change) throws Exception {
        Path copy = copyResults(dir);
        // The change is made to the copy's directory after copying, and before attaching.
        change.accept(dir);
        List<String> warnings = new ArrayList<>();
        Session s = new Session(dir.resolve("prefs").toString());
        new DefaultResultsFactory().newApi().attachResults(s, IApi.ResultsType.PATHFINDER, copy.toString(), warnings);
        PfrResults res = s.getPfrResults();
        assertEquals(copy.toFile(), res.pfrFile);
        // the history left readable still gives the time range
        assertTrue(s.get(Session.TIME_RANGE)[1] > 1);
        s.detachPfrResults();
        return warnings;
    }

    private interface IOConsumer<T> {
        void accept(T t) throws IOException;
    }

    private static Path history(Path dir, String ext) {
        return dir.resolve(pfr.getFileName().toString().replace(".pfr", ext));
    }

    @Test
    void missingCutShortOrForeignHistoriesWarnAndTheResultsStillAttach(@TempDir Path dir) throws Exception {
        Path a = Files.createDirectory(dir.resolve("a"));
        // A deleted geometry history gives one warning, and the results still attach.
        assertEquals(List.of("File not found: " + history(a, ".pfg")),
                warningsAfter(a, d -> Files.delete(history(d, ".pfg"))));

        // as a later run refused by the licence check leaves the occupant history
        Path b = Files.createDirectory(dir.resolve("b"));
        assertEquals(List.of(history(b, ".pfd") + ": file is cut short"),
                warningsAfter(b, d -> Files.write(history(d, ".pfd"), new byte[0])));

        Path c = Files.createDirectory(dir.resolve("c"));
        List<String> warnings = warningsAfter(c, d -> {
            try (RandomAccessFile f = new RandomAccessFile(history(d, ".pfd").toFile(), "rw")) {
                // The occupant history's version is the int at byte 4. A version one above
                // PfrResults.OCC_VERSION is reported as unsupported.
                f.seek(4);
                f.writeInt(PfrResults.OCC_VERSION + 1);
            }
        });
        assertEquals(1, warnings.size(), warnings.toString());
        assertTrue(warnings.get(0).contains("occupant history version " + (PfrResults.OCC_VERSION + 1)
                + " is not supported"), warnings.get(0));
    }

    @Test
    void namesOutsideAsciiReadFromBothVersionsOfTheResultsFile(@TempDir Path dir) throws Exception {
        String name = "r\u00e9sultats";
        // sun.jnu.encoding is the charset the JVM uses for file names. The test is skipped where
        // that charset cannot encode the non-ASCII name.
        String jnu = System.getProperty("sun.jnu.encoding", "UTF-8");
        assumeTrue(Charset.forName(jnu).newEncoder().canEncode(name), "file names in " + jnu);
        copyResults(dir);
        Files.move(history(dir, ".pfd"), dir.resolve(name + ".pfd"));
        Files.move(history(dir, ".pfg"), dir.resolve(name + ".pfg"));

        // the current version, as the simulator writes it (UTF-8)
        Path current = dir.resolve(name + ".pfr");
        String root = SimResults.MODEL.replace(".txt", "");
        PFRWriter.createResultsFiles(dir.toString(), root, current.toString(), dir.resolve(name + ".pfd").toString(),
                dir.resolve(name + ".pfg").toString(), dir.resolve("none.geom").toString(), dir.resolve("none.views").toString());
        // the first version, written in the platform charset of its time (ISO 8859-1 here)
        Path older = dir.resolve("older.pfr");
        // The first version is plain key=value lines in ISO 8859-1. There é is one byte, against
        // two in UTF-8, so the reader has to tell the two versions apart.
        Files.write(older, ("occupants=" + name + ".pfd\ngeometry.animation=" + name + ".pfg\n")
                .getBytes(StandardCharsets.ISO_8859_1));

        for (Path f : List.of(current, older)) {
            List<String> warnings = new ArrayList<>();
            PfrResults res = PfrResults.read(f.toFile(), warnings);
            assertEquals(List.of(), warnings, f.toString());
            assertEquals(dir.resolve(name + ".pfd").toFile(), res.occHistFile);
            assertEquals(1, res.readOccupantsAt(0).count());
            res.close();
        }
    }

    @Test
    void historiesOfAnUnfinishedSimulationWarn(@TempDir Path dir) throws Exception {
        // the simulator's writers with a frame written, as a simulation that still runs leaves them
        KB kb = SimResults.parse(dir);
        Param p = kb.getParams();
        OccVisWriter occ = new OccVisWriter(p.out_occ_time_history, kb);
        GeomVisWriter geom = new GeomVisWriter(p.out_geom_time_history);
        occ.writeHeader(kb);
        geom.writeHeader(kb);
        // One frame is written and the writers are left open.
        occ.writeFrame(kb, 0, kb.getAgents());
        geom.writeFrame(kb, 0);
        PFRWriter.createResultsFiles(p.dir, p.input, p.out_results, p.out_occ_time_history,
                p.out_geom_time_history, p.imported_geom, p.views);

        List<String> warnings = new ArrayList<>();
        PfrResults res = PfrResults.read(Path.of(p.out_results).toFile(), warnings);
        assertEquals(2, warnings.size(), warnings.toString());
        assertTrue(warnings.get(0).endsWith(".pfd is incomplete: its simulation did not finish."), warnings.get(0));
        assertTrue(warnings.get(1).endsWith(".pfg is incomplete: its simulation did not finish."), warnings.get(1));
        // A history from an unfinished run gives no occupants.
        assertTrue(!res.hasOccupants());
        res.close();

        // once the writers close, the same files attach without warnings
        occ.close();
        geom.close();
        warnings.clear();
        res = PfrResults.read(Path.of(p.out_results).toFile(), warnings);
        assertEquals(List.of(), warnings);
        assertEquals(1, res.readOccupantsAt(0).count());
        res.close();
    }
}
