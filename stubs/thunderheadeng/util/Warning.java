// Small replacement of the vendor class thunderheadeng.util.Warning, written from its callers.
package thunderheadeng.util;

import java.io.Serializable;

/** A warning: what went wrong (info type 0) and what was done about it (info type 1). */
public class Warning implements IWarning, Serializable {
    private static final long serialVersionUID = 1L;

    public final String message;
    public final String action;

    public Warning(String message, String action) {
        this.message = message;
        this.action = action;
    }

    /** The info types shown for warnings. */
    public static int[] getWarningInfoTypes() {
        return new int[] { 0, 1 };
    }

    /** The column headings of the info types. */
    public static String[] getWarningInfoDescriptions() {
        return new String[] { "Warning", "Action Taken" };
    }

    @Override
    public Object getInfo(int type) {
        return type == 0 ? message : type == 1 ? action : null;
    }

    @Override
    public String toString() {
        return action == null || action.isEmpty() ? message : message + " " + action;
    }
}
