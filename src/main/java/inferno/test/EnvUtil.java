package inferno.test;

import java.io.File;

/**
 * Reads the runner's settings (TestPrefs) from the environment.
 */
public final class EnvUtil {

  private EnvUtil() {
  }

  /** The value of the setting; its default when the variable is unset or blank. */
  public static <T> T get(TestPrefs.Key<T> key) {
    String text = System.getenv(key.key);
    // Blank text counts as unset, so an empty variable gives the default rather than being parsed.
    if (text == null || text.isBlank()) {
      return key.getDefault();
    }
    return key.parse(text);
  }

  /** The folder the setting names, as an absolute path. */
  public static File getDir(TestPrefs.Key<String> key) {
    // Relative paths are resolved against the working directory.
    return new File(get(key)).getAbsoluteFile();
  }
}
