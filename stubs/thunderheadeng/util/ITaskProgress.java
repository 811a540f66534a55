// Small replacement of the vendor interface thunderheadeng.util.ITaskProgress, written from its callers.
package thunderheadeng.util;

public interface ITaskProgress {
}
