// Small replacement of the vendor interface thunderheadeng.util.IResponder, written from its callers.
package thunderheadeng.util;

/** Answers a question, for example by asking the user to choose one of the responses. */
public interface IResponder<T> {
    @SuppressWarnings("unchecked")
    T getResponse(String description, String message, T defaultResponse, T... responses);
}
