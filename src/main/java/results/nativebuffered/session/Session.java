package results.nativebuffered.session;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.Timer;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import results.api.Events;
import results.api.ISession;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.animate.TimeAnimator;
import thunderheadeng.geometry.AABox;
import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.VideoCompressor;
import thunderheadeng.scene3d.nativebuffered.nb3dUtil;
import thunderheadeng.util.RProp;
import thunderheadeng.util.RWProp;
import thunderheadeng.video.IVideoCompressor;

/**
 * A results session: the results attached to it, the settings they are drawn with, its cameras and
 * its time. Every change of a property is raised on the session's events with the property as the
 * change key; the native renderer draws the session.
 */
public class Session extends ANativeObject implements ISession, IAnimSession
{
	private static final long serialVersionUID = -4101893426620315566L;

	/** milliseconds between the steps of playback */
	private static final int PLAY_TICK_MS = 33;

	/**
	 * Runs once when the class loads, so it always runs before the first constructor's native init
	 * call.
	 */
	static
	{
		nb3dUtil.registerTypes();
	}

	/**
	 * The names of the native calls made through exec. The constant passed selects the renderer's
	 * method.
	 */
	private enum Methods
	{
		init,
		setProp,
		attachPfrResults,
		detachPfrResults,
		attachFdsResults,
		detachFdsResults,
		startVideoRecord,
		setVideoRecord,
		pauseUpdates,
		resumeUpdates,
	}

	/** States of live video recording. */
	public enum VideoRecState
	{
		STOPPED,
		RECORDING,
		PAUSED,
	}

	/** The predefined cameras, with the view and up directions they are reset to. */
	public enum PredefCamera
	{
		PERSPECTIVE(new Vector3d(0, 0, -1), new Vector3d(0, 1, 0)),
		TOP(new Vector3d(0, 0, -1), new Vector3d(0, 1, 0)),
		FRONT(new Vector3d(0, 1, 0), new Vector3d(0, 0, 1)),
		LEFT(new Vector3d(1, 0, 0), new Vector3d(0, 0, 1));

		public final Vector3d view;
		public final Vector3d up;

		PredefCamera(Vector3d view, Vector3d up)
		{
			this.view = view;
			this.up = up;
		}

		/**
		 * Places the camera one unit back from the origin along its view direction (loc = ref -
		 * view). For example, FRONT's view (0, 1, 0) puts it at (0, -1, 0), looking toward +y.
		 */
		private Camera create()
		{
			Point3d ref = new Point3d(0, 0, 0);
			Point3d loc = new Point3d(ref);
			loc.sub(view);
			// Only PERSPECTIVE gets a perspective camera; the other three are orthographic.
			if (this == PERSPECTIVE)
				return new PerspectiveCamera(loc, ref, new Vector3d(up), 0.1, 10000, 65);
			return new OrthoCamera(loc, ref, new Vector3d(up), 0, 10000, 1);
		}
	}

	/** the camera the session is viewed through */
	public static final RWProp<Camera> CAMERA = new RWProp<Camera>("Session.camera", Camera.class);
	public static final RWProp<Boolean> DRAW_MATERIALS = new RWProp<>("Session.drawMaterials", true);
	public static final RWProp<Boolean> DRAW_OUTLINES = new RWProp<>("Session.drawOutlines", false);
	public static final RWProp<Boolean> DRAW_WIREFRAME = new RWProp<>("Session.drawWireframe", false);
	/** extra vertical distance between floors, in Geometry.LU */
	public static final RWProp<Double> FLOOR_SEP = new RWProp<>("Session.floorSep", 0.0);
	/** height walls are cut at, in Geometry.LU; Float.MAX_VALUE shows them in full */
	public static final RWProp<Double> WALL_HEIGHT = new RWProp<>("Session.wallHeight", (double) Float.MAX_VALUE);
	public static final RWProp<VideoRecState> VIDEO_RECORD = new RWProp<>("Session.videoRecord", VideoRecState.STOPPED);
	/** playback speed, as a multiple of real time (the animation's speed) */
	public static final Prop<Double> TIME_SCALE = SPEED;

	/** the settings that text commands may read and change */
	public static final List<RWProp<?>> SETTINGS = Collections.unmodifiableList(Arrays.asList(
		DRAW_MATERIALS, DRAW_OUTLINES, DRAW_WIREFRAME, FLOOR_SEP, WALL_HEIGHT));

	private final transient thunderheadeng.util.Events d_events = new thunderheadeng.util.Events();
	/** the values by property (RProp or Prop); a property without one has its default */
	private final Map<Object, Object> d_values = new HashMap<>();
	private final Map<PredefCamera, Camera> d_cameras = new EnumMap<>(PredefCamera.class);

	private transient PfrResults d_pfResults;
	private transient FdsResults d_fdsResults;
	/**
	 * Guarded by the lock of d_values, like the values. Each pauseSessionUpdates adds one and each
	 * resumeSessionUpdates takes one away.
	 */
	private int d_pauseCount;
	/** moves the time forward while the session plays */
	private transient Timer d_playTimer;
	private transient long d_lastTick;

	/**
	 * @param prefsFilename the file the renderer keeps its settings in
	 */
	public Session(String prefsFilename)
	{
		for (PredefCamera cam : PredefCamera.values())
			d_cameras.put(cam, cam.create());
		// The current camera is the predefined camera object itself, so getPredefCamera finds it
		// by identity.
		d_values.put(CAMERA, d_cameras.get(PredefCamera.PERSPECTIVE));
		// The native init comes last, after the Java side already holds its cameras and current
		// camera.
		exec(Methods.init, prefsFilename);
	}

	@Override
	public Class<?> resolveNativeClass()
	{
		return Session.class;
	}

	private void exec(Methods method, Object... args)
	{
		Native.manager.execMethod(Session.class, this, method, args);
	}

	/** the events raised by changes of this session */
	public thunderheadeng.util.Events getEvents()
	{
		return d_events;
	}

	///////////////////////////////////////////////////////////////////////
	//  properties
	///////////////////////////////////////////////////////////////////////

	public <T> T get(RProp<T> prop)
	{
		return getValue(prop, prop.defVal);
	}

	/**
	 * Sets the property and raises the change, if the value differs from the current one.
	 */
	public <T> void set(RWProp<T> prop, T value)
	{
		// Values are compared with deepEquals, so arrays such as TIME_RANGE compare by content.
		// Setting an equal value makes no native call and raises nothing.
		if (setValue(prop, prop.defVal, value))
		{
			// The recording state goes to the renderer through its own call, as the ordinal
			// (STOPPED 0, RECORDING 1, PAUSED 2). Reordering VideoRecState changes what the
			// renderer receives.
			if (prop.equals(VIDEO_RECORD))
				exec(Methods.setVideoRecord, ((VideoRecState) value).ordinal());
			else
				exec(Methods.setProp, prop.key, value);
			// Observers hear of the change only after the renderer has the new value.
			d_events.changed(this, prop);
		}
	}

	@Override
	public <T> T get(Prop<T> prop)
	{
		return getValue(prop, prop.defVal);
	}

	/**
	 * Sets the animation property and raises the change, if the value differs from the current
	 * one.
	 */
	@Override
	public <T> void set(Prop<T> prop, T value)
	{
		if (setValue(prop, prop.defVal, value))
		{
			exec(Methods.setProp, prop.key, value);
			// A STATE change starts or stops the playback clock before observers hear of it.
			if (prop.equals(STATE))
				updatePlayback();
			d_events.changed(this, prop);
		}
	}

	/** Gives the property its default value back, raising the change if that changes it. */
	@Override
	public <T> void remove(Prop<T> prop)
	{
		boolean changed;
		synchronized (d_values)
		{
			// This counts as a change only if a value was stored and that value differed from the
			// default. The entry is removed either way, so isDefined becomes false even when
			// nothing is raised.
			changed = d_values.containsKey(prop) && !Objects.deepEquals(d_values.get(prop), prop.defVal);
			d_values.remove(prop);
		}
		if (changed)
		{
			exec(Methods.setProp, prop.key, prop.defVal);
			if (prop.equals(STATE))
				updatePlayback();
			d_events.changed(this, prop);
		}
	}

	/**
	 * Starts the clock that moves the time while the session plays (held while updates are paused),
	 * or stops it.
	 */
	private void updatePlayback()
	{
		boolean playing = get(STATE) == State.PLAYING;
		// The null check keeps a second start from leaving an earlier timer running unreferenced.
		if (playing && d_playTimer == null)
		{
			TimeAnimator animator = new TimeAnimator(this, false);
			// Resetting the tick here makes the first step measure from the start of playback, not
			// from an earlier run.
			d_lastTick = System.nanoTime();
			// A javax.swing.Timer fires its action on the event dispatch thread every
			// PLAY_TICK_MS.
			d_playTimer = new Timer(PLAY_TICK_MS, e ->
			{
				long now = System.nanoTime();
				// Nanoseconds to seconds: 33,000,000 ns gives 0.033 s.
				double elapsed = (now - d_lastTick) * 1e-9;
				d_lastTick = now;
				// While paused, d_lastTick still advances. The paused span is therefore dropped,
				// not played back in one step on resume.
				if (!isPaused())
					animator.tick(elapsed);
			});
			d_playTimer.start();
		}
		else if (!playing && d_playTimer != null)
		{
			d_playTimer.stop();
			d_playTimer = null;
		}
	}

	private boolean isPaused()
	{
		synchronized (d_values)
		{
			return d_pauseCount > 0;
		}
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		synchronized (d_values)
		{
			return d_values.containsKey(prop);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T getValue(Object prop, T defVal)
	{
		synchronized (d_values)
		{
			// containsKey rather than a null check, so a stored null stays null instead of falling
			// back to the default.
			return d_values.containsKey(prop) ? (T) d_values.get(prop) : defVal;
		}
	}

	/** @return true if the value changed */
	private <T> boolean setValue(Object prop, T defVal, T value)
	{
		synchronized (d_values)
		{
			// The compare and the put happen under one lock (getValue re-enters it), so two
			// setters cannot both see the old value.
			if (Objects.deepEquals(getValue(prop, defVal), value))
				return false;
			d_values.put(prop, value);
			return true;
		}
	}

	public Camera getCamera(PredefCamera cam)
	{
		return d_cameras.get(cam);
	}

	/** @return the predefined camera that is current, or null if the current one is another */
	public PredefCamera getPredefCamera()
	{
		Camera curr = get(CAMERA);
		// Compared by identity: a camera equal to a predefined one, but not the same object, gives
		// null.
		for (Map.Entry<PredefCamera, Camera> e : d_cameras.entrySet())
			if (e.getValue() == curr)
				return e.getKey();
		return null;
	}

	/** Raises the reset of the cameras (after their placement changed). */
	public void cameraReset()
	{
		d_events.changed(this, Events.CAMERA_RESET);
	}

	///////////////////////////////////////////////////////////////////////
	//  results
	///////////////////////////////////////////////////////////////////////

	public PfrResults getPfrResults()
	{
		return d_pfResults;
	}

	public FdsResults getFdsResults()
	{
		return d_fdsResults;
	}

	/**
	 * Attaches simulator results, in place of any attached before; the time range becomes theirs.
	 */
	public void attachPfrResults(PfrResults results)
	{
		// Events are held for the whole attach and are released in finally, even if a step throws.
		d_events.pause();
		try
		{
			if (d_pfResults != null)
				detachPfrResults();
			d_pfResults = results;
			// A null results throws here, after any earlier results have already been detached.
			exec(Methods.attachPfrResults, results.pfrFile.getAbsolutePath());
			// trange is [start, end]. The current time is clamped into it: for example, a time of
			// 120 with a range of [0, 90] becomes 90, and a time of -5 becomes 0.
			double[] trange = results.getTimeRange();
			set(TIME_RANGE, trange);
			set(TIME, Math.min(Math.max(get(TIME), trange[0]), trange[1]));
			d_events.changed(this, Events.PATHFINDER_RESULTS_ATTACHED);
		}
		finally
		{
			d_events.resume();
		}
	}

	public void detachPfrResults()
	{
		if (d_pfResults == null)
			return;
		try
		{
			// A failed close is ignored; the detach still goes ahead.
			d_pfResults.close();
		}
		catch (IOException e)
		{
			// the files were only read; nothing is lost
		}
		d_pfResults = null;
		exec(Methods.detachPfrResults);
		d_events.changed(this, Events.PATHFINDER_RESULTS_DETACHED);
	}

	/**
	 * Attaches fire model results, in place of any attached before.
	 */
	public void attachFdsResults(FdsResults results)
	{
		d_events.pause();
		try
		{
			if (d_fdsResults != null)
				detachFdsResults();
			d_fdsResults = results;
			exec(Methods.attachFdsResults, results.smvFile.getAbsolutePath());
			d_events.changed(this, Events.FDS_RESULTS_ATTACHED);
		}
		finally
		{
			d_events.resume();
		}
	}

	public void detachFdsResults()
	{
		if (d_fdsResults == null)
			return;
		d_fdsResults = null;
		exec(Methods.detachFdsResults);
		d_events.changed(this, Events.FDS_RESULTS_DETACHED);
	}

	/**
	 * @return the box around all attached results, or null if there is none
	 */
	public AABox getResultsBounds()
	{
		// The box stays invalid while nothing is added to it. With no results, or with only
		// unreadable frames, the method returns null.
		AABox bounds = new AABox();
		if (d_pfResults != null)
		{
			try
			{
				bounds.add(d_pfResults.getBounds());
			}
			catch (IOException e)
			{
				// unreadable frames add nothing
			}
		}
		if (d_fdsResults != null)
			bounds.add(d_fdsResults.getBounds());
		return bounds.isValid() ? bounds : null;
	}

	///////////////////////////////////////////////////////////////////////
	//  updates and recording
	///////////////////////////////////////////////////////////////////////

	/**
	 * Holds the session's changes (and its native updates) until the matching
	 * {@link #resumeSessionUpdates()}, e.g. while a movie is rendered from it.
	 */
	public void pauseSessionUpdates()
	{
		synchronized (d_values)
		{
			// Pauses nest: two pauses need two resumes before updates flow again.
			d_pauseCount++;
		}
		d_events.pause();
		exec(Methods.pauseUpdates);
	}

	public void resumeSessionUpdates()
	{
		synchronized (d_values)
		{
			// A resume without a matching pause is ignored and touches neither the events nor the
			// renderer, so the counts stay balanced.
			if (d_pauseCount == 0)
				return;
			d_pauseCount--;
		}
		exec(Methods.resumeUpdates);
		d_events.resume();
	}

	/**
	 * Starts recording the view to a video file.
	 * 
	 * @throws IOException if the file cannot be written or the compressor is not one of the
	 *         renderer's
	 */
	public void startVideoRecord(String path, IVideoCompressor compressor) throws IOException
	{
		// Making the path absolute gives a bare file name a parent (the working folder). Only a
		// root path has no parent.
		File file = new File(path).getAbsoluteFile();
		File dir = file.getParentFile();
		if (dir == null || !dir.isDirectory() || !dir.canWrite())
			throw new IOException("Cannot write to folder " + dir);
		if (file.exists() && !file.canWrite())
			throw new IOException("Cannot write to file " + file);
		// Only the renderer's own compressor class is accepted, because only its key is passed to
		// the native side.
		if (!(compressor instanceof VideoCompressor))
			throw new IOException("Unsupported video compressor: " + compressor);
		// The state is set only after the native start returns. If the state is already RECORDING,
		// the set below does nothing.
		exec(Methods.startVideoRecord, file.getPath(), ((VideoCompressor) compressor).getKey());
		set(VIDEO_RECORD, VideoRecState.RECORDING);
	}
}
