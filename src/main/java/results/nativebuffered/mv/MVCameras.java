package results.nativebuffered.mv;

import static results.Intl.intl;

import java.awt.Component;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.vecmath.Vector3d;

import results.nativebuffered.session.Session;
import results.nativebuffered.session.Session.PredefCamera;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.util.Events;
import thunderheadeng.util.IBindable;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * Chooses among the session's predefined cameras and resets them to frame the results.
 */
public class MVCameras implements IEventObserver, IBindable
{
	/** the size of the box framed when there is nothing to frame */
	private static final double EMPTY_SIZE = 5;

	private final SessionMediator d_mediator;
	private final Session d_session;
	private final BooleanSupplier d_roaming;
	private final ResultsSceneView d_sceneView;

	/**
	 * Empty until createCameraSelectionToolbar() runs; until then sync() finds no button and does
	 * nothing.
	 */
	private final Map<PredefCamera, JToggleButton> d_cameraBtns = new EnumMap<>(PredefCamera.class);

	/**
	 * @param roaming tells whether the roam tool is current; the perspective camera is then reset to
	 *        look along the floor instead of down on it
	 */
	public MVCameras(SessionMediator mediator, BooleanSupplier roaming, ResultsSceneView sceneView)
	{
		d_mediator = mediator;
		d_session = mediator.getSession();
		d_roaming = roaming;
		d_sceneView = sceneView;
	}

	@Override
	public void connect()
	{
		d_mediator.getEvents().addObserver(this);
	}

	@Override
	public void disconnect()
	{
		d_mediator.getEvents().removeObserver(this);
	}

	/**
	 * @return a toolbar of toggle buttons, one per predefined camera
	 */
	public guiToolBar createCameraSelectionToolbar()
	{
		guiToolBar tb = new guiToolBar();
		ButtonGroup group = new ButtonGroup();
		for (PredefCamera cam : PredefCamera.values())
		{
			JToggleButton btn = new JToggleButton(getName(cam));
			btn.setToolTipText(String.format(intl("Switch to the %s view"), getName(cam)));
			// Switches to the session's own instance of the predefined camera; the CAMERA change
			// then reaches update() and sync().
			btn.addActionListener(e -> d_session.set(Session.CAMERA, d_session.getCamera(cam)));
			group.add(btn);
			tb.add(btn);
			d_cameraBtns.put(cam, btn);
		}
		// Marks the button of the camera already in use as soon as the toolbar is built.
		sync();
		return tb;
	}

	/**
	 * @return a toolbar with the camera reset buttons
	 */
	public guiToolBar createCameraResetToolBar()
	{
		guiToolBar tb = new guiToolBar();
		JButton reset = new JButton(new guiAction(intl("Reset"), e -> resetCamera(ResultsSceneView.ObjectSet.ALL)));
		reset.setToolTipText(intl("Reset the camera to show all results"));
		tb.add(reset);
		JButton resetSel = new JButton(new guiAction(intl("Frame Selection"), e -> resetCamera(ResultsSceneView.ObjectSet.SELECTED)));
		resetSel.setToolTipText(intl("Reset the camera to show the selected objects"));
		tb.add(resetSel);
		return tb;
	}

	/**
	 * Any camera other than the first three is named "Left".
	 */
	private static String getName(PredefCamera cam)
	{
		switch (cam)
		{
			case PERSPECTIVE:
				return intl("3D");
			case TOP:
				return intl("Top");
			case FRONT:
				return intl("Front");
			default:
				return intl("Left");
		}
	}

	/**
	 * Resets the current camera to frame the objects.
	 */
	public void resetCamera(ResultsSceneView.ObjectSet objs)
	{
		// The current camera may not be one of the predefined ones; it is then reset as the
		// perspective camera.
		Camera cam = d_session.get(Session.CAMERA);
		PredefCamera predef = d_session.getPredefCamera();
		resetCameras(List.of(cam), predef == null ? PredefCamera.PERSPECTIVE : predef, getBounds(objs));
		// Tells the session that the cameras changed.
		d_session.cameraReset();
	}

	/**
	 * Resets the predefined cameras to frame the objects.
	 */
	public void resetCameras(Stream<PredefCamera> cams, ResultsSceneView.ObjectSet objs)
	{
		AABox bounds = getBounds(objs);
		// The bounds are computed once and shared by all the cameras reset.
		for (PredefCamera cam : cams.collect(Collectors.toList()))
			resetCameras(List.of(d_session.getCamera(cam)), cam, bounds);
		d_session.cameraReset();
	}

	/**
	 * The box around the objects, as the renderer knows it; without an answer from it, the box
	 * around the attached results.
	 */
	private AABox getBounds(ResultsSceneView.ObjectSet objs)
	{
		// The renderer may have no answer or an empty box; the attached results' box is used then.
		AABox bounds = d_sceneView.getBounds(objs);
		if (bounds == null || !bounds.isValid())
			bounds = d_session.getResultsBounds();
		// An empty box is still passed on; ensureValidForReset turns it into a box EMPTY_SIZE
		// across.
		return bounds == null ? new AABox() : bounds;
	}

	private void resetCameras(List<Camera> cams, PredefCamera dirs, AABox bounds)
	{
		Vector3d view = dirs.view, up = dirs.up;
		// While roaming, the perspective camera looks along +y with +z up, that is, along the
		// floor.
		if (dirs == PredefCamera.PERSPECTIVE && d_roaming.getAsBoolean())
		{
			view = new Vector3d(0, 1, 0);
			up = new Vector3d(0, 0, 1);
		}
		Component comp = d_sceneView.getComponent();
		for (Camera c : cams)
		{
			// each camera gets its own copy, since making the box valid may change it
			AABox box = new AABox(bounds);
			c.ensureValidForReset(box, EMPTY_SIZE);
			// The component may have no size before it is laid out; at least 1x1 pixels keeps the
			// reset defined.
			c.reset(view, up, box, Math.max(1, comp.getWidth()), Math.max(1, comp.getHeight()));
		}
	}

	/**
	 * Selects the button of the current predefined camera; the button group clears the others.
	 * When the camera is not predefined, the previous selection stays.
	 */
	private void sync()
	{
		PredefCamera cam = d_session.getPredefCamera();
		JToggleButton btn = cam == null ? null : d_cameraBtns.get(cam);
		if (btn != null)
			btn.setSelected(true);
	}

	@Override
	public void update(Events events)
	{
		IEventRecord<Session> sevts = events.getEvents(Session.class);
		if (sevts.isChanged(d_session, Session.CAMERA))
			sync();
	}
}
