package inferno.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

/**
 * The class path for a program that tests start in a JVM of its own and whose engines, built by
 * the program itself, have to run: the test class path behind a folder with a licence that is
 * granted (test code only), a common.PathfinderLM compiled from the text below.
 */
public final class LicensedClassPath {
  private static final String LICENCE = """
      package common;

      public class PathfinderLM extends thunderheadeng.license3.LicenseManager {
          public PathfinderLM() {
              super("test", "", "", java.util.Set.of());
          }

          public static PathfinderLM getInstance() {
              return new PathfinderLM();
          }

          public static boolean startFromPrefs(thunderheadeng.license3.LicenseManager lm, thunderheadeng.util.TeciProps prefs) {
              return true;
          }

          @Override
          public boolean isAuthorized() {
              return true;
          }
      }
      """;

  private LicensedClassPath() {
  }

  /** Compiles the licence into dir; returns dir followed by the test class path. */
  public static String in(Path dir) throws Exception {
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    Path src = Files.createDirectories(dir.resolve("common")).resolve("PathfinderLM.java");
    Files.writeString(src, LICENCE);
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", cp, "-d", dir.toString(), src.toString()));
    return dir + File.pathSeparator + cp;
  }
}
