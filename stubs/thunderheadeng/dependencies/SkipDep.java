// Small replacement of the vendor annotation thunderheadeng.dependencies.SkipDep, written from its callers.
package thunderheadeng.dependencies;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field that dependency snapshots do not follow. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SkipDep {
}
