package inferno.test;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import thunderheadeng.io.IOUtil;

/**
 * The results file of a test run: one CSV line per problem.
 */
public final class WriteFile {

  private WriteFile() {
  }

  /**
   * Creates results_yyyyMMdd_HHmmss.csv in the folder and writes its header line.
   */
  public static PrintWriter createWriter(String dir) throws IOException {
    // The time stamp has whole seconds, so two writers made in one second in the same folder get
    // the same file name.
    String name = "results_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".csv";
    PrintWriter writer = IOUtil.newPrintWriterUTF8(new File(dir, name));
    writer.println("NAME, STATUS, RESULT, RUN_TIME_S, SIM_TIME_S, EXPLANATION");
    return writer;
  }

  /**
   * Writes the result of a finished problem. Nothing is written without a writer. Jobs share the
   * writer, so each line is written whole.
   */
  public static void addResult(Prob test, PrintWriter writer) {
    if (writer == null) {
      return;
    }
    // Locale.ROOT keeps '.' as the decimal mark, so numbers never add commas; doubled quotes and
    // spaces for newlines keep each problem on one CSV line. A null explanation is written as
    // "null".
    String line = String.format(Locale.ROOT, "\"%s\", %d, %s, %.3f, %.3f, \"%s\"",
        test.getName().replace("\"", "\"\""),
        test.getStatus(),
        test.getStatus() == Prob.STATUS_PASS ? "SUCCESS" : "FAILURE",
        test.getRunTime(),
        test.getSimTime(),
        String.valueOf(test.getExpl()).replace("\"", "\"\"").replace('\n', ' '));
    // Lines are formatted outside the lock, so jobs hold it only while printing.
    synchronized (writer) {
      writer.println(line);
    }
  }
}
