// Small replacement of the vendor class thunderheadeng.util.NameGenerator, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Makes unique names: a base name followed by a number padded with zeros to a minimum width, or a
 * wanted name made unique by changing its number. Registered names are taken; names compare with
 * or without case.
 */
public class NameGenerator implements Serializable {
    private static final long serialVersionUID = 1L;

    private String d_baseName;
    private final int d_minNumWidth;
    private final boolean d_caseSensitive;
    private final Set<String> d_registered = new HashSet<>();
    private int d_next = 1;

    public NameGenerator(String baseName) {
        this(baseName, 0, false);
    }

    public NameGenerator(String baseName, int minNumWidth, boolean caseSensitive) {
        d_baseName = baseName == null ? "" : baseName;
        d_minNumWidth = minNumWidth;
        d_caseSensitive = caseSensitive;
    }

    private String key(String name) {
        return d_caseSensitive ? name : name.toLowerCase(Locale.ROOT);
    }

    public void setBaseName(String baseName) {
        d_baseName = baseName == null ? "" : baseName;
        d_next = 1;
    }

    public void registerName(String name) {
        if (name != null)
            d_registered.add(key(name));
    }

    public void registerNames(Collection<?> names) {
        for (Object n : names)
            if (n != null)
                registerName(n.toString());
    }

    public boolean isRegistered(String name) {
        return name != null && d_registered.contains(key(name));
    }

    private static String number(int n, int width) {
        StringBuilder s = new StringBuilder(Integer.toString(n));
        while (s.length() < width)
            s.insert(0, '0');
        return s.toString();
    }

    /** The next name of the base name and a number that is not registered (it is not registered here). */
    public String generateName() {
        while (true) {
            String name = d_baseName + number(d_next, d_minNumWidth);
            if (!isRegistered(name))
                return name;
            d_next++;
        }
    }

    /**
     * The wanted name if it is not registered; otherwise the name with its trailing number (or a new
     * one) increased until it is not registered.
     */
    public String generateValidName(String wanted) {
        if (wanted == null || wanted.isEmpty())
            return generateName();
        if (!isRegistered(wanted))
            return wanted;
        int end = wanted.length();
        while (end > 0 && Character.isDigit(wanted.charAt(end - 1)))
            end--;
        String base = wanted.substring(0, end);
        String digits = wanted.substring(end);
        int width = digits.length();
        int n = 1;
        if (!digits.isEmpty()) {
            try {
                n = Integer.parseInt(digits) + 1;
            } catch (NumberFormatException e) {
                n = 1;
            }
        } else if (!base.isEmpty() && !Character.isWhitespace(base.charAt(base.length() - 1)) && d_minNumWidth == 0) {
            n = 1;
        }
        while (true) {
            String name = base + number(n, Math.max(width, d_minNumWidth));
            if (!isRegistered(name))
                return name;
            n++;
        }
    }
}
