package common;

/** String constants. */
public class Strings {
    /**
     * Tags that begin with this prefix are reserved for the program's own use.
     */
    public static final String RESERVED_TAG_PREFIX = "pf_";
}
