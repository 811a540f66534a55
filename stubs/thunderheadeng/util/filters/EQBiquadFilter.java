// Small replacement of the vendor class thunderheadeng.util.filters.EQBiquadFilter, written from its callers.
package thunderheadeng.util.filters;

public class EQBiquadFilter {
}
