// Small replacement of the vendor class thunderheadeng.util.TaskProgress, written from its callers.
package thunderheadeng.util;

public class TaskProgress implements ITaskProgress {
}
