/*
 * Mirror tool for the model view that ties the generic mirror tool to a MirrorManip through
 * TransformToolHelper. The helper is activated after the base tool and deactivated before it.
 * setTransform pauses the manip, applies the base transform, stores the plane and then resumes the
 * manip.
 */
package merlin.mv.tools;

import merlin.data.MerlinData;
import merlin.manip.MirrorManip;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;

public class MirrorTool extends
		thunderheadeng.scene3d.tools.transform.MirrorTool
{
	private final TransformToolHelper<MirrorManip> d_helper;

	public MirrorTool(final MerlinData md, final ModelView mv,
			final MirrorManip mirror, final ModelScene toolScene,
			final INativeDisplayProps dispProps)
	{
		super(mv, mirror, toolScene, dispProps, new MerlinToolHooks(md));

		d_helper = new TransformToolHelper<MirrorManip>(this, mirror);
	}

	@Override
	public void activate()
	{
		super.activate();
		d_helper.activate();
	}

	@Override
	public void deactivate()
	{
		d_helper.deactivate();
		super.deactivate();
	}

	@Override
	public boolean cancel()
	{
		// The helper decides whether to cancel, with the base cancel passed in as the action it
		// can run.
		return d_helper.tryCancel(() -> super.cancel());
	}

	@Override
	protected void setTransform(final Plane3d plane)
	{
		MirrorManip props = d_helper.getProps();
		// Pausing the manip around both updates means the base transform and the new plane are
		// applied together before the manip resumes.
		props.pause();

		super.setTransform(plane);

		props.setPlane(plane);
		props.resume();
	}
}
