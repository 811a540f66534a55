package results.api;

/**
 * A results session: the results attached to it and the settings they are shown with.
 */
public interface ISession
{
}
