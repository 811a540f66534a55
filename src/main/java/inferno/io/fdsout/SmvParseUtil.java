package inferno.io.fdsout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the sections of a fire model's Smokeview (.smv) file that name its PLOT3D results: the
 * grid files (XYZ) and the data files (PL3D).
 */
public final class SmvParseUtil {

  private SmvParseUtil() {}

  /** The sections that can be read. */
  public static enum SmvSectionType {
    XYZ("XYZ"), PL3D("PL3D");

    /** The keyword that starts the section. */
    public final String keyword;

    private SmvSectionType(String keyword) {
      this.keyword = keyword;
    }
  }

  /** A section read from the file. */
  public static interface ISmvSectionData {
    SmvSectionType getType();
    /** The data file the section names, relative to the .smv file's folder. */
    String getFilename();
  }

  /** A mesh grid file. */
  public static class XYZSectionData implements ISmvSectionData {
    public final int meshId;
    public final String fileName;

    public XYZSectionData(int meshId, String fileName) {
      this.meshId = meshId;
      this.fileName = fileName;
    }

    @Override public SmvSectionType getType() { return SmvSectionType.XYZ; }
    @Override public String getFilename() { return fileName; }
  }

  /** A data file of one mesh at one time, with its five quantities (name, short name, unit). */
  public static class Pl3dSectionData implements ISmvSectionData {
    public final float timeStep;
    public final int meshId;
    public final String fileName;
    public final List<String[]> quantInfos;

    public Pl3dSectionData(float timeStep, int meshId, String fileName, List<String[]> quantInfos) {
      this.timeStep = timeStep;
      this.meshId = meshId;
      this.fileName = fileName;
      this.quantInfos = quantInfos;
    }

    @Override public SmvSectionType getType() { return SmvSectionType.PL3D; }
    @Override public String getFilename() { return fileName; }
  }

  /** Number of quantities in a PLOT3D file. */
  static final int PL3D_QUANTITIES = 5;

  /** Reads the sections of the given types from the .smv file. */
  public static Collection<ISmvSectionData> parseSmv(String smvFile, SmvSectionType... types) throws IOException {
    Set<SmvSectionType> wanted = types.length == 0 ? EnumSet.allOf(SmvSectionType.class)
        : EnumSet.copyOf(Arrays.asList(types));
    List<ISmvSectionData> result = new ArrayList<>();
    int xyzCount = 0;
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(smvFile), StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        String[] toks = line.trim().split("\\s+");
        if (toks.length == 0) continue;
        if (toks[0].equals(SmvSectionType.XYZ.keyword)) {
          xyzCount++;
          int meshId = toks.length > 1 ? parseInt(toks[1], xyzCount) : xyzCount;
          String fn = nextLine(in);
          if (wanted.contains(SmvSectionType.XYZ)) result.add(new XYZSectionData(meshId, fn));
        } else if (toks[0].equals(SmvSectionType.PL3D.keyword)) {
          float t = toks.length > 1 ? Float.parseFloat(toks[1]) : 0f;
          int meshId = toks.length > 2 ? parseInt(toks[2], 1) : 1;
          String fn = nextLine(in);
          List<String[]> quants = new ArrayList<>(PL3D_QUANTITIES);
          for (int q = 0; q < PL3D_QUANTITIES; q++)
            quants.add(new String[] { nextLine(in), nextLine(in), nextLine(in) });
          if (wanted.contains(SmvSectionType.PL3D)) result.add(new Pl3dSectionData(t, meshId, fn, quants));
        }
      }
    } catch (NumberFormatException e) {
      throw new IOException("Invalid Smokeview file: " + smvFile, e);
    }
    return result;
  }

  private static int parseInt(String s, int def) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return def;
    }
  }

  private static String nextLine(BufferedReader in) throws IOException {
    String line = in.readLine();
    if (line == null) throw new IOException("Unexpected end of Smokeview file.");
    return line.trim();
  }

  /**
   * True if the file is a readable .smv file with grid (XYZ) and data (PL3D) sections whose
   * files all exist.
   */
  public static boolean isSmvValid(File smvFile) {
    if (smvFile == null || !smvFile.isFile()) return false;
    try {
      Collection<ISmvSectionData> sections = parseSmv(smvFile.getPath(), SmvSectionType.XYZ, SmvSectionType.PL3D);
      boolean xyz = false, pl3d = false;
      for (ISmvSectionData sec : sections) {
        if (!new File(smvFile.getAbsoluteFile().getParentFile(), sec.getFilename()).isFile()) return false;
        xyz |= sec.getType() == SmvSectionType.XYZ;
        pl3d |= sec.getType() == SmvSectionType.PL3D;
      }
      return xyz && pl3d;
    } catch (IOException e) {
      return false;
    }
  }
}
