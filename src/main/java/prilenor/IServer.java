package prilenor;

/**
 * The server that sends messages to its connected asynchronous-update clients.
 */
public interface IServer {
  /**
   * Queues len bytes of data, from offset, for every client. A message with a non-null mergeId
   * replaces a message of the same mergeId still waiting on the queue; a null mergeId never does.
   */
  void broadcast(byte[] data, int offset, int len, Object mergeId);
}
