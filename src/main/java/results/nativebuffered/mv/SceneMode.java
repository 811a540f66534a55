package results.nativebuffered.mv;

import results.nativebuffered.session.Session;

import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.util.Events;

/**
 * How the scene is viewed: in plan or elevation through an orthographic camera (2D), or in
 * perspective (3D). The mode follows the session's camera.
 */
public enum SceneMode
{
	MODE2D,
	MODE3D;

	public static SceneMode get(Session session)
	{
		// Any orthographic camera counts as 2D, not just the top, front and left views.
		return session.get(Session.CAMERA) instanceof OrthoCamera ? MODE2D : MODE3D;
	}

	/**
	 * @return true if the events hold a change of the session that may change its mode
	 */
	public static boolean isChanged(Session session, Events events)
	{
		// The mode follows the camera alone, so only CAMERA changes can change it.
		return events.getEvents(Session.class).isChanged(session, Session.CAMERA);
	}
}
