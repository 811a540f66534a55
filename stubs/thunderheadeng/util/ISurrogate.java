// Small replacement of the vendor interface thunderheadeng.util.ISurrogate, written from its callers.
package thunderheadeng.util;

/** An object that can stand in for another one that it equals by content (see theUtil.equal). */
public interface ISurrogate {
    boolean surrogateEquals(Object comparable);
}
