package inferno.io.fdsout;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads the native libraries the VTK classes need, once. The libraries are named in the system
 * property vtk.libraries (comma-separated); with none named, nothing is loaded.
 */
public final class VtkLibLoader {
  private static final Logger LOGGER = Logger.getLogger(VtkLibLoader.class.getName());

  private static boolean s_loaded = false;

  private VtkLibLoader() {}

  /** Loads the libraries if that has not been done yet. */
  public static synchronized void loadReq() {
    if (s_loaded) return;
    // Set before loading, so a library that fails is not tried again; each failure is logged and
    // the rest still load.
    s_loaded = true;
    for (String lib : System.getProperty("vtk.libraries", "").split(",")) {
      lib = lib.trim();
      // E.g. " a , ,b" loads a and b; blank entries are skipped, and an unset property loads
      // nothing.
      if (lib.isEmpty()) continue;
      try {
        System.loadLibrary(lib);
      } catch (UnsatisfiedLinkError e) {
        LOGGER.log(Level.WARNING, "Could not load VTK library " + lib, e);
      }
    }
  }
}
