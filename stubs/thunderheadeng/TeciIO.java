// Small replacement of the vendor class thunderheadeng.TeciIO, written from its callers.
package thunderheadeng;

public class TeciIO {
}
