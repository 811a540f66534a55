// Small replacement of the vendor class thunderheadeng.util.WarningReport, written from its callers.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Warnings gathered for a report: which info types of the warnings are shown, their headings, and
 * the info type the rows are sorted by.
 */
public class WarningReport<T extends IWarning> {
    private final Class<T> d_type;
    private final int[] d_infoTypes;
    private final String[] d_descriptions;
    private final int d_sortType;
    private final List<T> d_warnings = new ArrayList<>();

    public WarningReport(Class<T> type, int[] infoTypes, String[] descriptions, int sortType) {
        d_type = type;
        d_infoTypes = infoTypes.clone();
        d_descriptions = descriptions.clone();
        d_sortType = sortType;
    }

    public synchronized void addWarning(T warning) {
        d_warnings.add(warning);
    }

    public synchronized boolean isEmpty() {
        return d_warnings.isEmpty();
    }

    public synchronized List<T> getWarnings() {
        return Collections.unmodifiableList(new ArrayList<>(d_warnings));
    }

    public int[] getInfoTypes() {
        return d_infoTypes.clone();
    }

    public String[] getInfoDescriptions() {
        return d_descriptions.clone();
    }
}
