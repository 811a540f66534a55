package prilenor;

/**
 * The request interface of the server; requests it cannot answer (for example malformed Status
 * queries) fail with an ApiException.
 */
public class Api {

  /** A request that cannot be answered, with the message for the client. */
  public static class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public ApiException(String message) {
      super(message);
    }
  }
}
