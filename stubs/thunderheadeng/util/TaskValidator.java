// Small replacement of the vendor class thunderheadeng.util.TaskValidator, written from its callers.
package thunderheadeng.util;

public class TaskValidator {
}
