package inferno.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import merlin.io.SmallModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The regression runner from its own entry (Run.main, in a JVM of its own since it exits) over the
 * test-only suite OneRoomSuite and over the nightly suites. Run builds its engines itself, so the licence refuses: each
 * simulation ends with "Unable to start license manager." and the final test finds nobody out, unless the test puts a
 * granted licence of its own on the runner's class path (LicensedClassPath).
 */
class RunTest {

  /** Puts one_room.txt and one_room.zip (entry zipped_room.txt) into dir. */
  private static void copyModels(Path dir) throws Exception {
    Files.createDirectories(dir);
    try (InputStream in = RunTest.class.getResourceAsStream("one_room.txt")) {
      Files.copy(in, dir.resolve("one_room.txt"));
    }
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("one_room.zip")))) {
      zip.putNextEntry(new ZipEntry("zipped_room.txt"));
      zip.write(Files.readAllBytes(dir.resolve("one_room.txt")));
      zip.closeEntry();
    }
  }

  /** Runs inferno.test.Run with the settings in env; returns its exit status and output. */
  private static Map.Entry<Integer, String> runRunner(Path dir, Map<String, String> env) throws Exception {
    return runRunner(dir, System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), env);
  }

  /** Runs inferno.test.Run on the class path cp with the settings in env. */
  private static Map.Entry<Integer, String> runRunner(Path dir, String cp, Map<String, String> env) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp, Run.class.getName());
    for (String key : List.of("TESTSUITE", "STORE", "STORE_LOCATION", "STORE_INCLUDE_VERSION", "COPY_INPUT_FILE",
        "MAKE_VIS_FILES", "SOURCE_DIR", "EXTLIBS"))
      pb.environment().remove(key);
    pb.environment().putAll(env);
    pb.redirectErrorStream(true);
    pb.redirectOutput(dir.resolve("log.txt").toFile());
    Process p = pb.start();
    assertTrue(p.waitFor(120, TimeUnit.SECONDS), "runner did not end");
    return Map.entry(p.exitValue(), Files.readString(dir.resolve("log.txt")));
  }

  /** Puts the suite Stadiums into dir/in: one_room.txt and the two-room small.pth. */
  private static Map<String, String> stadiums(Path dir) throws Exception {
    Path suite = dir.resolve("in").resolve("Stadiums");
    copyModels(suite);
    Files.delete(suite.resolve("one_room.zip"));
    SmallModel.write(suite.resolve("small.pth").toFile());
    return Map.of("SOURCE_DIR", dir.resolve("in").toString(), "STORE_LOCATION", dir.resolve("out").toString());
  }

  /** The problems a run of the runner started, in its log. */
  private static List<String> problems(String log) {
    return log.lines().filter(l -> l.contains("running ")).map(l -> l.substring(l.indexOf("running "))).toList();
  }

  @Test
  void withAGrantedLicenceEveryModelOfASuitePasses(@TempDir Path dir) throws Exception {
    Map.Entry<Integer, String> run = runRunner(dir, LicensedClassPath.in(dir.resolve("licence")), stadiums(dir));
    assertTrue(run.getValue().contains("2/2 SUCCESSFUL tests."), run.getValue());
    assertEquals(0, run.getKey(), run.getValue());
  }

  @Test
  void aSecondRunFindsTheSameProblems(@TempDir Path dir) throws Exception {
    String cp = LicensedClassPath.in(dir.resolve("licence"));
    Map<String, String> env = stadiums(dir);
    List<String> first = problems(runRunner(dir, cp, env).getValue());
    String second = runRunner(dir, cp, env).getValue();
    assertEquals(2, first.size(), first.toString());
    assertEquals(first, problems(second), second);
  }

  @Test
  void modelsOfTheSameNameInTwoSuitesAreWrittenIntoTheirSuitesFolders(@TempDir Path dir) throws Exception {
    for (String suite : List.of("Stadiums", "Steering"))
      SmallModel.write(Files.createDirectories(dir.resolve("in").resolve(suite)).resolve("case_2.pth").toFile());
    String log = runRunner(dir, Map.of("SOURCE_DIR", dir.resolve("in").toString(),
        "STORE_LOCATION", dir.resolve("out").toString())).getValue();
    for (String suite : List.of("Stadiums", "Steering"))
      assertTrue(Files.isRegularFile(dir.resolve("out/results").resolve(suite).resolve("case_2_STEERING.txt")), log);
  }

  @Test
  void runnerRunsTheSuiteNamedByTESTSUITEAndStoresItsResults(@TempDir Path dir) throws Exception {
    copyModels(dir);
    Path out = dir.resolve("out");
    Map.Entry<Integer, String> run = runRunner(dir, Map.of("TESTSUITE", "OneRoomSuite",
        "SOURCE_DIR", dir.toString(), "STORE", "yes", "STORE_LOCATION", out.toString()));
    String log = run.getValue();

    assertEquals(255, run.getKey(), log);
    assertTrue(log.contains("running one_room_STEERING"), log);
    assertTrue(log.contains("running zipped SFPE"), log);
    assertTrue(log.contains("Unable to start license manager."), log);
    assertTrue(log.contains("0/2 SUCCESSFUL tests."), log);
    // both models were read (the zipped one from its entry) and their engines built with output
    // files beside the model
    assertTrue(!log.contains("error loading"), log);

    File[] results = out.toFile().listFiles((d, n) -> n.matches("results_\\d{8}_\\d{6}\\.csv"));
    assertEquals(1, results.length, log);
    List<String> lines = Files.readAllLines(results[0].toPath(), StandardCharsets.UTF_8);
    assertEquals("NAME, STATUS, RESULT, RUN_TIME_S, SIM_TIME_S, EXPLANATION", lines.get(0));
    assertEquals(3, lines.size());
    assertTrue(lines.get(1).matches("\"one_room_STEERING\", 2, FAILURE, [0-9.]+, 0\\.000, \"0 of 3 occupants left\""),
        lines.get(1));
    assertTrue(lines.get(2).matches("\"zipped SFPE\", 2, FAILURE, [0-9.]+, 0\\.000, \"0 of 3 occupants left\""),
        lines.get(2));
  }

  @Test
  void byDefaultTheNightlySuitesRunTheModelsOfTheirFoldersUnderEXTLIBS(@TempDir Path dir) throws Exception {
    Path ext = dir.resolve("ext libs");
    Path stadiums = ext.resolve("pth-nightly-test-input-files").resolve("Stadiums");
    copyModels(stadiums);
    Files.writeString(stadiums.resolve("notes.md"), "not a model");
    Map.Entry<Integer, String> run = runRunner(dir, Map.of(
        "EXTLIBS", ext.toString(), "STORE_LOCATION", dir.resolve("out").toString()));
    String log = run.getValue();

    assertEquals(255, run.getKey(), log);
    assertTrue(log.contains("running Stadiums/one_room_STEERING"), log);
    assertTrue(log.contains("0 of 3 occupants left"), log);
    assertTrue(log.contains("0/2 SUCCESSFUL tests."), log);
    assertTrue(!log.contains("Unable to start test"), log);
    assertTrue(!log.contains("error loading"), log);
    // STORE is off: no results file
    assertTrue(!Files.exists(dir.resolve("out")), log);
  }
}
