// Small replacement of the vendor class thunderheadeng.geometry.manip.ManipException, written from its callers.
package thunderheadeng.geometry.manip;

/** A handle refused a location. */
public class ManipException extends Exception {
    private static final long serialVersionUID = 1L;

    public ManipException() {
        super();
    }
}
