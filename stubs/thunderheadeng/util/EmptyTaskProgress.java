// Small replacement of the vendor class thunderheadeng.util.EmptyTaskProgress, written from its callers.
package thunderheadeng.util;

public class EmptyTaskProgress implements ITaskProgress {
}
