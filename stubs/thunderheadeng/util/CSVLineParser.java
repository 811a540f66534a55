// Small replacement of the vendor class thunderheadeng.util.CSVLineParser, written from its callers.
package thunderheadeng.util;

public class CSVLineParser {
}
