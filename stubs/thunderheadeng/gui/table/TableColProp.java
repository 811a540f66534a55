// Small replacement of the vendor class thunderheadeng.gui.table.TableColProp, written from its callers.
package thunderheadeng.gui.table;


public class TableColProp<T,V> {
}
