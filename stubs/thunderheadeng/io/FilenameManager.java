// Small replacement of the vendor class thunderheadeng.io.FilenameManager, written from its callers.
package thunderheadeng.io;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * File name handling: splitting off extensions, relative and resolved paths, free names.
 */
public class FilenameManager {

    /**
     * Splits a file name (or path) at the dot of its extension: {"dir/name", "ext"}. A name with
     * no extension gives {"dir/name", ""}.
     */
    public static String[] splitFilename(String filename) {
        int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        int dot = filename.lastIndexOf('.');
        if (dot <= sep + 1)
            return new String[] { filename, "" };
        return new String[] { filename.substring(0, dot), filename.substring(dot + 1) };
    }

    /** The extension of a file name, without the dot; empty if it has none. */
    public static String getExtension(String filename) {
        return splitFilename(filename)[1];
    }

    /**
     * The path of file relative to base. When baseIsFile is set, base names a file and the path
     * is taken relative to its folder. A file on another root stays absolute.
     */
    public static String getRelativeFilename(File base, File file, boolean baseIsFile) {
        File baseDir = baseIsFile ? base.getAbsoluteFile().getParentFile() : base.getAbsoluteFile();
        Path target = file.getAbsoluteFile().toPath().normalize();
        if (baseDir == null)
            return target.toString();
        Path from = baseDir.toPath().normalize();
        if (from.getRoot() == null || !from.getRoot().equals(target.getRoot()))
            return target.toString();
        return from.relativize(target).toString();
    }

    public static String getRelativeFilename(String base, String file, boolean baseIsFile) {
        return getRelativeFilename(new File(base), new File(file), baseIsFile);
    }

    /**
     * Resolves a file name that may be relative against base (a folder, or a file's folder when
     * baseIsFile is set). An absolute name is returned as it is.
     */
    public static File resolveFile(File base, String filename, boolean baseIsFile) {
        File f = new File(filename);
        if (f.isAbsolute())
            return f;
        File baseDir = baseIsFile ? base.getAbsoluteFile().getParentFile() : base;
        return new File(baseDir, filename).toPath().normalize().toFile();
    }

    /** Whether dir is file's folder or one of the folders above it. */
    public static boolean isAncestor(File dir, File file) {
        Path d = dir.getAbsoluteFile().toPath().normalize();
        Path f = file.getAbsoluteFile().toPath().normalize();
        return !d.equals(f) && f.startsWith(d);
    }

    /**
     * A name that the test accepts: the name itself, or the name with " (2)", " (3)"... before
     * its extension. An empty name is replaced by defName.
     */
    public static String getAvailableFilename(String filename, Predicate<String> available, String defName) {
        if (filename == null || filename.trim().isEmpty())
            filename = defName;
        if (available.test(filename))
            return filename;
        String[] parts = splitFilename(filename);
        String ext = parts[1].isEmpty() ? "" : "." + parts[1];
        for (int i = 2;; i++) {
            String name = parts[0] + " (" + i + ")" + ext;
            if (available.test(name))
                return name;
        }
    }

    /** A name for a new file in dir that no existing file there has. */
    public static String getAvailableFilename(Path dir, String filename, String defName) {
        return getAvailableFilename(filename, name -> !Files.exists(dir.resolve(name)), defName);
    }
}
