// Small replacement of the vendor class thunderheadeng.util.PlotData, written from its callers.
package thunderheadeng.util;

public class PlotData implements java.io.Serializable {
}
