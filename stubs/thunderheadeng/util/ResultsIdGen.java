// Small replacement of the vendor class thunderheadeng.util.ResultsIdGen, written from its callers.
package thunderheadeng.util;

public class ResultsIdGen {
}
