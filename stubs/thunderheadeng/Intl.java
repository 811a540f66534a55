// Small replacement of the vendor class thunderheadeng.Intl, written from its callers.
package thunderheadeng;

/** Text lookup of the library's own messages: the text is shown as written. */
public final class Intl {

    private Intl() {
    }

    public static String intl(String text) {
        return text;
    }
}
