package inferno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.test.LicensedClassPath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import merlin.io.SmallModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.license3.LicenseManager;

/**
 * inferno.TestSim started as a user starts it, in its own process (it ends with System.exit): the
 * model is converted to its .txt and the run stops at the licence check, unless the test puts a
 * granted licence of its own on TestSim's class path.
 */
class TestSimTest {

    private static final String REFUSED = "Unable to start license manager.";

    /** Runs TestSim in dir on the file or folder and returns what it printed. */
    private static String testSim(Path dir, Path arg) throws IOException, InterruptedException {
        // This JVM's own class path, with no licence added.
        return testSim(dir, System.getProperty("java.class.path"), arg);
    }

    /** Runs TestSim on the class path cp in dir on the file or folder and returns what it printed. */
    private static String testSim(Path dir, String cp, Path arg) throws IOException, InterruptedException {
        // The child runs on the same Java as the tests.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Output goes to a file rather than a pipe, so a full pipe buffer cannot stall the child.
        File log = File.createTempFile("testsim", ".log");
        log.deleteOnExit();
        // Headless, so no display is needed. Stderr is merged so that exception traces land in the
        // log.
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", cp,
                TestSim.class.getName(), arg.toString())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        // A run still going after 120 s is killed, then fails below with what it printed.
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended)
            p.destroyForcibly();
        String out = Files.readString(log.toPath());
        assertTrue(ended, out);
        // Exit code 0 is expected even when the run stopped at the licence check.
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    /** The runs that stopped at the licence check: the lines of the exception's trace. */
    private static long refusals(String log) {
        // Counts the first line of each trace, so one refused run gives 1.
        return log.lines().filter(l -> l.equals("java.lang.RuntimeException: " + REFUSED)).count();
    }

    @Test
    void aPthIsConvertedAndStopsAtTheLicenceCheck(@TempDir Path dir) throws Exception {
        Path pth = SmallModel.write(dir.resolve("small.pth").toFile()).toPath();
        String log = testSim(dir, pth);
        assertEquals(1, refusals(log), log);
        String txt = Files.readString(dir.resolve("small.txt"));
        assertTrue(txt.contains("[occupants]"), txt);
        assertTrue(log.contains("WARNING: " + LicenseManager.NO_LICENSING), log);
    }

    @Test
    void theOutputsOfATxtAreNamedAfterItsWholeName(@TempDir Path dir, @TempDir Path licence) throws Exception {
        // The name holds underscores and "txt", so every output must carry the whole name
        // "office_txt_v2".
        Path txt = dir.resolve("office_txt_v2.txt");
        try (InputStream in = TestSimTest.class.getResourceAsStream("test/one_room.txt")) {
            Files.copy(in, txt);
        }
        // This class path carries a granted licence from the temp folder, so this run goes past
        // the check.
        String log = testSim(dir, LicensedClassPath.in(licence), txt);
        List<String> outputs;
        try (Stream<Path> files = Files.list(dir)) {
            outputs = files.map(f -> f.getFileName().toString()).sorted().toList();
        }
        assertTrue(outputs.contains("office_txt_v2.pfr") && outputs.contains("office_txt_v2_summary.txt"), outputs + log);
        assertTrue(outputs.stream().allMatch(n -> n.startsWith("office_txt_v2")), outputs.toString());
        // The .pfr records the name of the model it came from.
        assertTrue(Files.readString(dir.resolve("office_txt_v2.pfr")).contains("office_txt_v2.txt"));
    }

    @Test
    void everyPthOfAFolderIsRun(@TempDir Path dir) throws Exception {
        // Sorting by string would put model_10 first; numeric order puts model_2 first.
        SmallModel.write(dir.resolve("model_2.pth").toFile());
        SmallModel.write(dir.resolve("model_10.pth").toFile());
        String log = testSim(dir, dir);
        assertEquals(2, refusals(log), log);
        // sorted by the number after the last underscore
        int first = log.indexOf("Running " + dir.resolve("model_2.pth"));
        int second = log.indexOf("Running " + dir.resolve("model_10.pth"));
        assertTrue(first >= 0 && second > first, log);
        assertTrue(Files.isRegularFile(dir.resolve("model_2.txt")));
        assertTrue(Files.isRegularFile(dir.resolve("model_10.txt")));
    }

    @Test
    void theEntryOfAZipIsRun(@TempDir Path dir) throws Exception {
        File pth = SmallModel.write(dir.resolve("zipped.pth").toFile());
        Path zip = dir.resolve("model.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("small.pth"));
            // The cast selects Files.copy(Path, OutputStream), which writes into the open entry
            // and leaves the zip stream open.
            Files.copy(pth.toPath(), (OutputStream) out);
            out.closeEntry();
        }
        // The plain file is removed, so the folder holds only the zip and the output can come only
        // from its entry.
        Files.delete(pth.toPath());
        String log = testSim(dir, zip);
        assertEquals(1, refusals(log), log);
        // the entry's name names the written model
        assertTrue(Files.isRegularFile(dir.resolve("small.txt")));
    }
}
