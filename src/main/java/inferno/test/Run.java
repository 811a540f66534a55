/*
 * Runs a test suite as a command-line application. main installs a one-line log format, hands the
 * root logger, two levels and both standard streams to TeciLogging, then builds the application
 * and calls run. run takes its tests from the TESTSUITE preference and runs them on a fixed thread
 * pool sized by the ntests system property. When the STORE preference is on, every job appends its
 * result to one shared writer. Once all jobs finish, run logs pass and fail counts and elapsed
 * time, then exits the JVM with a status that reflects failures.
 */
package inferno.test;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import thunderheadeng.gui.Application;
import thunderheadeng.io.TeciLogging;

public class Run extends Application {
  static private final Logger LOGGER = Logger.getLogger(Run.class.getName());

  public static void main(String args[]) throws Throwable {
    Formatter fmt = new SimpleFormatter() {
      // Thread id right-aligned in three columns, level name left-aligned in seven, then the
      // message as stored in the record, so record parameters are not substituted into it.
      private static final String format = "[%3s] [%-7s] %s %n";
      @Override
      public synchronized String format(LogRecord lr) {
        return String.format(format,
                             lr.getThreadID(),
                             lr.getLevel().getLocalizedName(),
                             lr.getMessage());
      }
    };
    TeciLogging.initToSplitHandler(Logger.getLogger(""),
                                   Level.CONFIG,
                                   Level.WARNING,
                                   fmt,
                                   System.out,
                                   System.err);

    Run app = new Run(args);
    app.run();
  }

  @Override
  protected void loadLibraries() {
    // Library-free
  }

  public Run(String args[]) {
    super("Pathfinder Tests", args, 0);
  }

  @Override
  public boolean isInstallFolder(File folder) {
    return isInstallFolderDefault(folder);
  }

  public void run() throws Exception {
    long tI = System.currentTimeMillis();
    int nProcs = getNumTests();
    PrintWriter resultWriter = null;
    if (EnvUtil.get(TestPrefs.STORE)) {
      File outputf = EnvUtil.getDir(TestPrefs.STORE_LOCATION);
      outputf.mkdir();
      resultWriter = WriteFile.createWriter(outputf.getCanonicalPath());
    }
    ExecutorService jobs = Executors.newFixedThreadPool(nProcs);
    final Collection<Prob> tests = getTests();
    for (Prob test : tests) {
      // resultWriter is assigned twice, so it is not effectively final and the lambda cannot
      // capture it; this final copy is null when results are not stored.
      final PrintWriter writer = resultWriter;
      jobs.submit(
          () -> {
            test.run();
            WriteFile.addResult(test, writer);
            if (writer != null) {
              writer.flush();
            }
            System.gc();
          }
      );
    }
    jobs.shutdown();
    // Long.MAX_VALUE seconds makes this wait until every submitted test has finished, so the
    // counts below read final statuses.
    jobs.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
    if (resultWriter != null) {
      resultWriter.close();
    }
    System.out.flush();

    List<Prob> testFailures = getTestFailures(tests);
    LOGGER.log(Level.INFO, String.format("%d/%d SUCCESSFUL tests.", tests.size()-testFailures.size(), tests.size()));
    LOGGER.log(Level.INFO, String.format("%d FAILED tests.", testFailures.size()));
    long tF = System.currentTimeMillis(),
        deltaT = tF-tI;
    // Splits milliseconds into whole units: 3,725,000 ms gives 1 hour, (3,725,000 - 3,600,000) /
    // 60,000 = 2 minutes, and 5 seconds.
    int hours = (int) (deltaT/3600000),
        minutes = (int) ((deltaT - hours*3600000)/60000),
        seconds = (int) ((deltaT - hours*3600000 - minutes*60000)/1000);
    LOGGER.log(Level.INFO, String.format("Runtime: %d hours %d minutes %d seconds", hours, minutes, seconds));

    // Any test with a non-zero status makes the process exit with -1.
    int exitStatus = testFailures.size() > 0 ? -1 : 0;
    System.exit(exitStatus);
  }

  private static int getNumTests() {
    int nTests = 1;
    // Defaults to 1 thread; a non-numeric value is logged and 1 is kept. A value below 1 makes
    // newFixedThreadPool throw IllegalArgumentException.
    String nTestsStr = System.getProperty("ntests", Integer.toString(nTests));
    try {
      nTests = Integer.parseInt(nTestsStr);
    } catch (NumberFormatException e) {
      LOGGER.log(Level.SEVERE, e.toString(), e);
    }
    return nTests;
  }

  private static Collection<Prob> getTests() {
    return EnvUtil.get(TestPrefs.TESTSUITE).getTests();
  }

  private static List<Prob> getTestFailures(Collection<Prob> tests) {
    return tests.stream().filter(test -> test.getStatus() != 0).collect(Collectors.toList());
  }
}
