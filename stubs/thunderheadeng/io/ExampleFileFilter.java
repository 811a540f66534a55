// Small replacement of the vendor class thunderheadeng.io.ExampleFileFilter, written from its callers.
package thunderheadeng.io;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter by extension (without the dot, any case). Folders are accepted so that a
 * chooser can browse them.
 */
public class ExampleFileFilter extends FileFilter implements java.io.FileFilter {
    private final Set<String> d_exts = new LinkedHashSet<>();

    public ExampleFileFilter(String... extensions) {
        Arrays.stream(extensions).forEach(e -> d_exts.add(e.toLowerCase(Locale.ROOT)));
    }

    @Override
    public boolean accept(File f) {
        if (f == null)
            return false;
        if (f.isDirectory())
            return true;
        return d_exts.contains(FilenameManager.getExtension(f.getName()).toLowerCase(Locale.ROOT));
    }

    @Override
    public String getDescription() {
        return String.join(", ", d_exts.stream().map(e -> "*." + e).toList());
    }
}
