package montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** montecarlo.Run started as a user starts it: its own JVM, a saved model and command-line options. */
class RunTest {

    /** Runs montecarlo.Run in a new JVM on this test's class path; returns its exit code and output. */
    static String[] runMain(String mainClass, Path dir, String... args) throws Exception {
        // Uses the test's own java and class path. It runs headless because no display is needed.
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(List.of(args));
        // stderr is merged into the log, so out[1] holds everything the child printed.
        File log = dir.resolve(mainClass + ".log").toFile();
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(log).start();
        // Fails after 120 s instead of hanging the build.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), mainClass + " did not end");
        return new String[] { String.valueOf(p.exitValue()), Files.readString(log.toPath()) };
    }

    @Test
    void makesTheVariationsTheOptionsAskFor(@TempDir Path dir) throws Exception {
        File pth = dir.resolve("office.pth").toFile();
        McModel.write(pth);
        MerlinData original = McModel.open(pth);
        Path install = Files.createDirectories(dir.resolve("install"));
        // With a jre17 folder present, the batch files point JAVA_HOME at it. The last test,
        // without that folder, gets jre instead.
        Files.createDirectories(install.resolve("jre17"));

        String[] out = runMain("montecarlo.Run", dir, pth.getPath(), "3", "--rseed", "7",
                "--include_pos", "front", "--include_profs", "back", "--profiles", "100/Slow",
                "--install-folder", install.toString());
        assertEquals("0", out[0], out[1]);
        // the summary table lists each occupant with the randomizations that apply to it
        assertTrue(out[1].matches("(?s).*Occupants/front 1\\s+yes\\s+no\\s+yes\\s+yes.*"), out[1]);
        assertTrue(out[1].matches("(?s).*Occupants/back 2\\s+yes\\s+yes\\s+no\\s+yes.*"), out[1]);

        Path folder = dir.resolve("office_variations");
        Set<Point3d> frontSpots = new HashSet<>();
        Set<Long> seeds = new HashSet<>();
        for (int id = 1; id <= 3; id++) {
            MerlinData md = McModel.open(folder.resolve("office_" + id + ".pth").toFile());
            assertEquals(4, md.agents.getDeepMembers(EgressAgent.class).size());
            for (String name : McModel.NAMES) {
                EgressAgent a = McModel.agent(md, name), a0 = McModel.agent(original, name);
                Point3d p = a.getLocation();
                // --include_pos front: only the front occupants move, and stay in their room
                if (name.startsWith("front")) {
                    // The set stores a copy, not the agent's own point.
                    frontSpots.add(new Point3d(p));
                    // Strictly inside the 0..6 x 0..4 room, never on a wall.
                    assertTrue(p.x > 0 && p.x < 6 && p.y > 0 && p.y < 4, name + " at " + p);
                    assertEquals(a0.getRoom().getName(), a.getRoom().getName());
                } else {
                    assertEquals(a0.getLocation(), p, name);
                }
                // --include_profs back with --profiles 100/Slow: only the back occupants change profile
                assertEquals(name.startsWith("back") ? "Slow" : "Default", a.getProfile().getProfParent().getName(), name);
                // no property filter: every occupant draws new profile values
                assertNotEquals(a0.getProfileSeed(), a.getProfileSeed(), name);
                seeds.add(a.getProfileSeed());
            }
        }
        // Two front occupants times three cases gives 6 positions, all distinct.
        assertEquals(6, frontSpots.size(), "front occupants' positions in 3 cases " + frontSpots);
        // Four occupants times three cases gives 12 seeds, all distinct.
        assertEquals(12, seeds.size());

        String runBat = Files.readString(folder.resolve("_run.bat"));
        assertTrue(runBat.contains("(\"office_1.pth\" \"office_2.pth\" \"office_3.pth\")"), runBat);
        assertTrue(runBat.contains("set JAVA_HOME=" + install.resolve("jre17")), runBat);
        // The batch file joins paths with backslashes.
        assertTrue(runBat.contains("call \"" + install + "\\testsim.bat\""), runBat);
        String plotsBat = Files.readString(folder.resolve("_make_plots.bat"));
        assertTrue(plotsBat.contains("\"" + install.resolve("jre17") + "\\bin\\java\" -cp \"" + install + "\\*\" montecarlo.ProcessResults"), plotsBat);
        for (String bat : List.of(runBat, plotsBat))
            assertFalse(bat.matches("(?s).*\\{[A-Z_]+}.*"), bat);

        // a second run leaves the first folder alone and takes the next free name
        out = runMain("montecarlo.Run", dir, pth.getPath(), "1", "--install-folder", install.toString());
        assertEquals("0", out[0], out[1]);
        assertTrue(Files.exists(dir.resolve("office_variations1").resolve("office_1.pth")));
        // 3 cases + _run.bat + _make_plots.bat = 5, so the second run wrote nothing here.
        assertEquals(5, Files.list(folder).count(), "3 cases, 2 batch files, nothing else: " + Files.list(folder).toList());
    }

    @Test
    void withoutAnInstallFolderTheBatchFilesCallTheBuildsLauncher(@TempDir Path dir) throws Exception {
        File pth = dir.resolve("office.pth").toFile();
        McModel.write(pth);

        String[] out = runMain("montecarlo.Run", dir, pth.getPath(), "1", "--rseed", "5");
        assertEquals("0", out[0], out[1]);

        // the install folder is found from the build's classes: the project root, with its testsim.bat
        Path folder = dir.resolve("office_variations");
        String runBat = Files.readString(folder.resolve("_run.bat"));
        // Path.of("") is the test JVM's working directory, which testsim.bat must be in.
        assertTrue(runBat.contains("call \"" + Path.of("").toAbsolutePath() + "\\testsim.bat\""), runBat);
        assertTrue(Files.exists(Path.of("testsim.bat")));
        assertTrue(Files.readString(folder.resolve("_make_plots.bat")).contains("montecarlo.ProcessResults"));
    }

    @Test
    void anInstallFolderThatIsMissingStillGetsItsBatchFiles(@TempDir Path dir) throws Exception {
        File pth = dir.resolve("office.pth").toFile();
        McModel.write(pth);
        Path install = dir.resolve("not-yet-installed");

        String[] out = runMain("montecarlo.Run", dir, pth.getPath(), "1", "--install-folder", install.toString());
        assertEquals("0", out[0], out[1]);
        String runBat = Files.readString(dir.resolve("office_variations").resolve("_run.bat"));
        assertTrue(runBat.contains("set JAVA_HOME=" + install.resolve("jre")), runBat);
        assertTrue(Files.exists(dir.resolve("office_variations").resolve("_make_plots.bat")));
    }
}
