// Small replacement of the vendor class thunderheadeng.io.MRUFileList, written from its callers.
package thunderheadeng.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The most recently used files, newest first, at most maxSize of them (or as many as a menu shows,
 * when more). Stored in properties under the keys prefix + index + suffix, with the number a menu
 * shows under prefix + "shown" + suffix.
 */
public class MRUFileList {
    private final String d_prefix;
    private final String d_suffix;
    private final int d_maxSize;
    private final List<String> d_files = new ArrayList<>();
    private int d_numShown;

    public MRUFileList(String keyPrefix, String keySuffix, int maxSize) {
        d_prefix = keyPrefix;
        d_suffix = keySuffix;
        d_maxSize = maxSize;
        d_numShown = maxSize;
    }

    private String key(Object i) {
        return d_prefix + i + d_suffix;
    }

    /** Replaces the list with the files stored in props. */
    public synchronized void load(Properties props) {
        d_files.clear();
        try {
            d_numShown = Math.max(0, Integer.parseInt(props.getProperty(key("shown"), "" + d_maxSize)));
        } catch (NumberFormatException e) {
            d_numShown = d_maxSize;
        }
        for (int i = 0; i < capacity(); i++) {
            String fn = props.getProperty(key(i));
            if (fn != null && !fn.isEmpty() && !d_files.contains(fn))
                d_files.add(fn);
        }
    }

    /** Writes the list into props, removing keys of entries no longer in it. */
    public synchronized void store(Properties props) {
        props.setProperty(key("shown"), "" + d_numShown);
        for (int i = 0; i < Math.max(capacity(), d_files.size()); i++) {
            if (i < d_files.size())
                props.setProperty(key(i), d_files.get(i));
            else
                props.remove(key(i));
        }
    }

    /** Moves (or adds) fn to the front, dropping the oldest entry beyond the size. */
    public synchronized void usedFile(String fn) {
        d_files.remove(fn);
        d_files.add(0, fn);
        while (d_files.size() > capacity())
            d_files.remove(d_files.size() - 1);
    }

    public synchronized void removeFile(String fn) {
        d_files.remove(fn);
    }

    /** The files, newest first. */
    public synchronized List<String> getFiles() {
        return Collections.unmodifiableList(new ArrayList<>(d_files));
    }

    /** How many files a menu of the list shows. */
    public synchronized int getNumShown() {
        return d_numShown;
    }

    public synchronized void setNumShown(int num) {
        d_numShown = num;
    }

    private int capacity() {
        return Math.max(d_maxSize, d_numShown);
    }
}
