package inferno.test;

import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Settings of the regression runner, read from environment variables of the same names.
 */
public final class TestPrefs {

  /** One setting: its environment variable, how its text is read, and its default. */
  public static final class Key<T> {
    public final String key;
    private final Function<String, T> d_parse;
    private final Supplier<T> d_default;

    private Key(String key, Function<String, T> parse, Supplier<T> defVal) {
      this.key = key;
      d_parse = parse;
      d_default = defVal;
    }

    T parse(String text) {
      // Text is trimmed first, so surrounding spaces do not matter.
      return d_parse.apply(text.trim());
    }

    T getDefault() {
      // A supplier, so a default such as the suite object is built only when needed.
      return d_default.get();
    }

    @Override
    public String toString() {
      return key;
    }
  }

  /** The suite to run: a class implementing ITestSuite, by its name (in inferno.test if no package). */
  public static final Key<ITestSuite> TESTSUITE =
      new Key<>("TESTSUITE", TestPrefs::newSuite, () -> newSuite("NightlyTests"));
  /** Write the results of all problems into a file under STORE_LOCATION. */
  public static final Key<Boolean> STORE = new Key<>("STORE", TestPrefs::parseBool, () -> false);
  /** The folder for results and the output of models. */
  public static final Key<String> STORE_LOCATION = new Key<>("STORE_LOCATION", s -> s, () -> "test-results");
  /** Put model output into a folder named after the program version instead of "results". */
  public static final Key<Boolean> STORE_INCLUDE_VERSION =
      new Key<>("STORE_INCLUDE_VERSION", TestPrefs::parseBool, () -> false);
  /** Copy each input model next to its output. */
  public static final Key<Boolean> COPY_INPUT_FILE = new Key<>("COPY_INPUT_FILE", TestPrefs::parseBool, () -> false);
  /** Also write the files of the 3D results viewer. */
  public static final Key<Boolean> MAKE_VIS_FILES = new Key<>("MAKE_VIS_FILES", TestPrefs::parseBool, () -> false);
  /** The folder of the input models; empty for Prob.INPUT_FILE_ROOT. */
  public static final Key<String> SOURCE_DIR = new Key<>("SOURCE_DIR", s -> s, () -> "");

  private TestPrefs() {
  }

  /** "1", "true", "yes" and "on" (any case) are true; anything else is false. */
  static boolean parseBool(String text) {
    // Locale.ROOT keeps the lowercasing independent of the system locale, e.g. of Turkish dotted
    // and dotless i.
    switch (text.toLowerCase(Locale.ROOT)) {
      case "1":
      case "true":
      case "yes":
      case "on":
        return true;
      // Unrecognised text, a typo included, is read as false rather than rejected.
      default:
        return false;
    }
  }

  static ITestSuite newSuite(String name) {
    // Any name with a dot is taken as fully qualified. Example: "NightlyTests" becomes
    // inferno.test.NightlyTests.
    String className = name.contains(".") ? name : TestPrefs.class.getPackageName() + "." + name;
    try {
      Class<?> clazz = Class.forName(className);
      // The class needs an accessible no-argument constructor; otherwise this throws a
      // ReflectiveOperationException.
      return (ITestSuite) clazz.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new IllegalArgumentException("Not a test suite: " + name, e);
    }
  }
}
