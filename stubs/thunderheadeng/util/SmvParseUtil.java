// Small replacement of the vendor class thunderheadeng.util.SmvParseUtil, written from its callers.
package thunderheadeng.util;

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
import java.util.TreeSet;

/**
 * Reads the sections of a Smokeview (.smv) file that name a fire model's PLOT3D results: grid
 * files (XYZ) and data files (PL3D, with a time, a mesh and five quantities).
 */
public class SmvParseUtil {

    public enum SmvSectionType {
        XYZ, PL3D
    }

    /** A section read from the file. */
    public interface ISmvSectionData {
        SmvSectionType getType();

        /** The data file the section names, relative to the folder of the .smv file. */
        String getFilename();
    }

    public static class XYZSectionData implements ISmvSectionData {
        public final int meshId;
        public final String fileName;

        public XYZSectionData(int meshId, String fileName) {
            this.meshId = meshId;
            this.fileName = fileName;
        }

        @Override
        public SmvSectionType getType() {
            return SmvSectionType.XYZ;
        }

        @Override
        public String getFilename() {
            return fileName;
        }
    }

    public static class Pl3dSectionData implements ISmvSectionData {
        public final float timeStep;
        public final int meshId;
        public final String fileName;
        /** For each of the five quantities: its name, short name and unit. */
        public final List<String[]> quantInfos;

        public Pl3dSectionData(float timeStep, int meshId, String fileName, List<String[]> quantInfos) {
            this.timeStep = timeStep;
            this.meshId = meshId;
            this.fileName = fileName;
            this.quantInfos = quantInfos;
        }

        @Override
        public SmvSectionType getType() {
            return SmvSectionType.PL3D;
        }

        @Override
        public String getFilename() {
            return fileName;
        }
    }

    private static final int PL3D_QUANTITIES = 5;

    /** The sections of the types (all types if none are given), in file order. */
    public static Collection<ISmvSectionData> parseSmv(String smvFile, SmvSectionType... types) throws IOException {
        Set<SmvSectionType> wanted = types.length == 0 ? EnumSet.allOf(SmvSectionType.class) : EnumSet.copyOf(Arrays.asList(types));
        List<ISmvSectionData> result = new ArrayList<>();
        int xyzCount = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(smvFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] toks = line.trim().split("\\s+");
                if (toks[0].equals("XYZ")) {
                    xyzCount++;
                    int meshId = toks.length > 1 ? parseInt(toks[1], xyzCount) : xyzCount;
                    String fn = nextLine(in);
                    if (wanted.contains(SmvSectionType.XYZ))
                        result.add(new XYZSectionData(meshId, fn));
                } else if (toks[0].equals("PL3D")) {
                    float t = toks.length > 1 ? Float.parseFloat(toks[1]) : 0f;
                    int meshId = toks.length > 2 ? parseInt(toks[2], 1) : 1;
                    String fn = nextLine(in);
                    List<String[]> quants = new ArrayList<>(PL3D_QUANTITIES);
                    for (int q = 0; q < PL3D_QUANTITIES; q++)
                        quants.add(new String[] { nextLine(in), nextLine(in), nextLine(in) });
                    if (wanted.contains(SmvSectionType.PL3D))
                        result.add(new Pl3dSectionData(t, meshId, fn, quants));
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
        if (line == null)
            throw new IOException("Unexpected end of Smokeview file.");
        return line.trim();
    }

    public static boolean checkHasXYZ(Collection<? extends ISmvSectionData> sections) {
        for (ISmvSectionData s : sections)
            if (s instanceof XYZSectionData)
                return true;
        return false;
    }

    /** True if there are sections of the class and all their files exist in the folder. */
    public static boolean testValidityForResultType(File dir, Collection<? extends ISmvSectionData> sections,
            Class<? extends ISmvSectionData> type) {
        boolean any = false;
        for (ISmvSectionData s : sections)
            if (type.isInstance(s)) {
                if (!new File(dir, s.getFilename()).isFile())
                    return false;
                any = true;
            }
        return any;
    }

    /** The times of the data sections, in order. */
    public static Set<Float> getPl3dTimes(Collection<? extends ISmvSectionData> sections) {
        Set<Float> times = new TreeSet<>();
        for (ISmvSectionData s : sections)
            if (s instanceof Pl3dSectionData)
                times.add(((Pl3dSectionData) s).timeStep);
        return times;
    }

    /** The quantities (name, short name, unit) of the first data section; empty if there is none. */
    public static List<String[]> getQuantities(Collection<? extends ISmvSectionData> sections) {
        for (ISmvSectionData s : sections)
            if (s instanceof Pl3dSectionData)
                return ((Pl3dSectionData) s).quantInfos;
        return new ArrayList<>();
    }

    /** True if the file is a readable .smv file with grid and data sections whose files all exist. */
    public static boolean isSmvValid(File smvFile) {
        if (smvFile == null || !smvFile.isFile())
            return false;
        try {
            Collection<ISmvSectionData> sections = parseSmv(smvFile.getPath(), SmvSectionType.XYZ, SmvSectionType.PL3D);
            File dir = smvFile.getAbsoluteFile().getParentFile();
            return testValidityForResultType(dir, sections, XYZSectionData.class)
                && testValidityForResultType(dir, sections, Pl3dSectionData.class);
        } catch (IOException e) {
            return false;
        }
    }
}
