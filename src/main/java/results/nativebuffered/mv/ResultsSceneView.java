/*
 * Java-side proxy for a native scene renderer: most scene operations are forwarded through
 * Native.manager as a Methods constant naming the operation, this object and the arguments, with
 * results read back by a reader function. Construction wires a render component whose renderer
 * callback issues a native render for a viewport and whose repaint property change issues a native
 * markDirty, then initializes the native side with the session and render surface. SceneRenderComp
 * accumulates requested viewports: forceRender merges and fires a repaint, while renderUpdate
 * merges, renders the union and clears it. Movie export instead calls a JNI method inside
 * Native.invokeAndWait and rethrows any failure as an IOException on the caller's thread.
 */
package results.nativebuffered.mv;

import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import results.nativebuffered.session.Session;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.io.nativexfer.NativeManager;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.scene3d.nativebuffered.SurfaceProps;
import thunderheadeng.scene3d.nativebuffered.VideoCompressor;
import thunderheadeng.scene3d.nativebuffered.Viewport;
import thunderheadeng.scene3d.nativebuffered.nb3dUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.JniTaskProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.video.IVideoCompressor;

public class ResultsSceneView extends ANativeObject
{
	private static final long serialVersionUID = 3142687284201642111L;

	static
	{
		// Native types are registered once when the class loads, before any instance issues native
		// calls.
		nb3dUtil.registerTypes();
	}

	/**
	 * Each constant identifies the native operation passed to Native.manager by exec.
	 */
	private enum Methods
	{
		init,
		render,
		markDirty,
		getBounds,
		resetCamera,
		animateFloors,
		createScreenshot,
		pickPoint,
		pickBox,
	}

	/**
	 * getBounds sends the ordinal, so the constant order is what the native side sees: ALL is 0
	 * and SELECTED is 1.
	 */
	public enum ObjectSet
	{
		ALL,
		SELECTED,
	}

	public ResultsSceneView(Session session)
	{
		d_rcomp = new SceneRenderComp(new SurfaceProps());
		// Each native call is followed by a flush so the queued request is sent right away.
		d_rcomp.setRenderer((w, vp) -> { exec(Methods.render, vp); Native.manager.flush(); });
		d_rcomp.addPropertyChangeListener(PROP_REPAINT, e -> { exec(Methods.markDirty); Native.manager.flush(); });
		// Native init runs last, after the render component and its callbacks exist, and receives
		// the session and the component's render surface.
		exec(Methods.init, session, d_rcomp.getRenderSurface());
	}

	public RenderComponent getComponent()
	{
		return d_rcomp;
	}

	public Class<?> resolveNativeClass()
	{
		return ResultsSceneView.class;
	}

	private void exec(Methods method, Object... args)
	{
		Native.manager.execMethod(ResultsSceneView.class, this, method, args);
	}

	private <T> T exec(Methods method, Function<NativeManager,T> get, Object... args)
	{
		return Native.manager.exec(ResultsSceneView.class, this, method, get, args);
	}

	public void render()
	{
		Dimension size = d_rcomp.getSize();
		// Renders the whole component using its current size as the viewport.
		render(new Viewport(0, 0, size.width, size.height));
	}

	public void render(Viewport vp)
	{
		d_rcomp.renderUpdate(vp);
	}

	public AABox getBounds(ObjectSet set)
	{
		return exec(Methods.getBounds, nb3dUtil::readAABox, set.ordinal());
	}

	public void resetCamera(AABox bounds, Vector3d view, Vector3d up, Collection<? extends Camera> cams)
	{
		// The camera count precedes the collection so the native side knows how many cameras
		// follow.
		exec(Methods.resetCamera, bounds, view, up, cams.size(), cams);
	}

	public void animateFloors(double height)
	{
		exec(Methods.animateFloors, height);
		Native.manager.flush();
	}

	public void pickPoint(Point3d ptA, Point3d ptB, boolean addToSelection)
	{
		exec(Methods.pickPoint, ptA, ptB, addToSelection);
		Native.manager.flush();
	}

	public void pickBox(ConvexHull box, boolean addToSelection)
	{
		// flatten the hull planes to (x, y, z, w) quadruples
		double[] coords = new double[4*box.getPlanes().length];
		int ix = 0;
		for (Plane3d plane : box.getPlanes())
		{
			coords[ix++] = plane.x;
			coords[ix++] = plane.y;
			coords[ix++] = plane.z;
			coords[ix++] = plane.w;
		}
		// The plane count times four goes first, then the flattened values; a six-plane box, for
		// example, sends 24 and then 24 doubles.
		exec(Methods.pickBox, coords.length, coords, addToSelection);
		Native.manager.flush();
	}

	public void createMovie(Session session, TaskProgress progress, String filepath, IVideoCompressor compressor, Dimension size, UnitDouble framerate, double speed_mult, UnitDouble[] trange, boolean aa_enable) throws IOException
	{
		// The assert only fires with assertions enabled; otherwise any other compressor type makes
		// the method return without doing anything.
		assert(compressor instanceof VideoCompressor);
		if (!(compressor instanceof VideoCompressor))
			return;

		// A one-element array lets the lambda record an exception, since locals captured by a
		// lambda must be effectively final.
		IOException[] thrown = new IOException[] { null };

		// invokeAndWait blocks until the lambda finishes, so thrown[0] is settled before it is
		// checked below.
		Native.invokeAndWait(() ->
		{
			try (JniTaskProgress jniProgress = new JniTaskProgress(progress))
			{
				// The frame rate is converted to per-second and the time range to seconds; trange
				// must hold at least two entries, start then end.
				createMovie(getKey(), session.getKey(), filepath, jniProgress.getBuffer(), ((VideoCompressor)compressor).getKey(), size.width, size.height, framerate.get(Unit.ONE.divide(SI.SECOND)), speed_mult, trange[0].get(SI.SECOND), trange[1].get(SI.SECOND), aa_enable);
			}
			catch (IOException e)
			{
				thrown[0] = e;
			}
			catch (Throwable t)
			{
				thrown[0] = new IOException(t);
			}
		});

		if (thrown[0] != null)
			throw thrown[0];
	}

	private native void createMovie(int key, int session, String filepath, ByteBuffer progressBuffer, int compressor, int width, int height, double framerate, double speed_mult, double start_time, double end_time, boolean aa_enable) throws IOException;

	public void createScreenshot(Session session, String filepath, Dimension size, boolean aa_enable) throws IOException
	{
		try
		{
			// I/O failures pass through unchanged and any other throwable is wrapped in an
			// IOException.
			Native.manager.execThrowable(ResultsSceneView.class, this, Methods.createScreenshot, session, filepath, size.width, size.height, aa_enable);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Throwable ti)
		{
			throw new IOException(ti);
		}
	}

	private final SceneRenderComp d_rcomp;
	private static final String PROP_REPAINT = "Repaint";

	private static class SceneRenderComp extends RenderComponent
	{
		private static final long serialVersionUID = 1086444550260834033L;

		/**
		 * d_vp is the union of viewports waiting to be rendered, or null when none are pending.
		 */
		private Viewport d_vp = null;

		public SceneRenderComp(SurfaceProps props)
		{
			super(props);
		}

		@Override
		protected synchronized void forceRender(Viewport vp)
		{
			// No rendering happens here; the viewport is queued and the repaint event makes the
			// listener mark the native scene dirty.
			addViewport(vp);
			fireRepaint();
		}

		public void renderUpdate(Viewport vp)
		{
			addViewport(vp);
			// The accumulated union is rendered through the superclass and then cleared for the
			// next round.
			super.forceRender(d_vp);
			d_vp = null;
		}

		private void addViewport(Viewport vp)
		{
			if (d_vp != null)
			{
				// The stored viewport is copied before merging because the first one is kept by
				// reference, and adding to it directly would change the caller's object.
				d_vp = new Viewport(d_vp.x(), d_vp.y(), d_vp.w(), d_vp.h());
				d_vp.add(vp);
			}
			else
			{
				d_vp = vp;
			}
		}

		private void fireRepaint()
		{
			firePropertyChange(PROP_REPAINT, false, true);
		}

		@Override
		protected void processComponentEvent(ComponentEvent e)
		{
			super.processComponentEvent(e);
			// Resizing or showing the component fires the same repaint event as forceRender, after
			// the superclass has handled the event.
			switch (e.getID())
			{
			// request a repaint when the component is resized or shown
			case ComponentEvent.COMPONENT_RESIZED:
			case ComponentEvent.COMPONENT_SHOWN:
				fireRepaint();
				break;
			}
		}
	}
}
