package merlin.mv.animate.session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

import merlin.mv.ModelView;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.animate.IAnimator;
import thunderheadeng.gui.Mediator;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.util.PropertySet;

/**
 * The animation session of the model view: its time range, time, state and speed, the animators a
 * Swing timer drives while it runs, and the viewport the animation is seen through. Every change
 * of a setting is reported to the session's events.
 */
public class MVAnimSession extends Mediator implements IAnimSession {
	private static final long serialVersionUID = 1L;
	/** Milliseconds between ticks of the clock. */
	private static final int TICK_MS = 33;

	/** What the animation is seen through and what moves in it. */
	public final Viewport viewport = new Viewport();

	private final PropertySet d_props = new PropertySet();
	/**
	 * A copy-on-write list lets animators be added or removed while tick is iterating, without a
	 * ConcurrentModificationException.
	 */
	private final List<IAnimator> d_animators = new CopyOnWriteArrayList<>();
	private transient Timer d_timer;
	private long d_lastTickNs;

	@Override
	public synchronized <T> T get(Prop<T> prop) {
		return d_props.get(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		// The lock covers only the write. Listeners are told afterwards, so they run without the
		// session's monitor held.
		synchronized (this) {
			d_props.set(prop, val);
		}
		getEvents().changed(this, prop);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		synchronized (this) {
			// Removing a property is reported to the events just like setting one.
			d_props.remove(prop);
		}
		getEvents().changed(this, prop);
	}

	@Override
	public synchronized <T> boolean isDefined(Prop<T> prop) {
		return d_props.isDefined(prop);
	}

	public void addAnimator(IAnimator animator) {
		d_animators.add(animator);
	}

	public void removeAnimator(IAnimator animator) {
		d_animators.remove(animator);
	}

	/** Starts the clock: each tick advances every animator by the real time elapsed. */
	public void start() {
		// Stopping first ensures that only one timer ever drives the animators.
		stop();
		// The start time is reset so the first tick does not include the time spent stopped.
		d_lastTickNs = System.nanoTime();
		// A Swing timer fires on the event dispatch thread, so tick and the animators run there.
		d_timer = new Timer(TICK_MS, e -> tick());
		d_timer.start();
	}

	public void stop() {
		if (d_timer != null) {
			d_timer.stop();
			d_timer = null;
		}
	}


	private void tick() {
		long now = System.nanoTime();
		// Converts nanoseconds to seconds. A 33 ms gap gives 0.033.
		double elapsed = (now - d_lastTickNs) * 1e-9;
		d_lastTickNs = now;
		for (IAnimator a : d_animators)
			a.tick(elapsed);
	}

	/**
	 * The camera the animation is seen through (by default the model view's perspective camera)
	 * and the animators of what moves in the scene.
	 */
	public static class Viewport {
		private Camera d_camera;
		private final List<IAnimator> d_animators = new ArrayList<>();

		public synchronized void setCamera(Camera camera) {
			d_camera = camera;
		}

		public synchronized Camera getCamera(ModelView mv) {
			// With no camera set, the model view's perspective camera is used. It is looked up on
			// each call, never stored.
			return d_camera != null ? d_camera : mv.getPredefCamera(ModelView.CAM_PERSP);
		}

		public synchronized void addAnimator(IAnimator animator) {
			d_animators.add(animator);
		}

		/** Adds the viewport's animators to animators. */
		public synchronized void getAnimators(List<IAnimator> animators, ModelView mv, MVAnimSession session) {
			// The list passed in is appended to, not cleared.
			animators.addAll(d_animators);
		}
	}
}
