package merlin.mv.displays;

import java.awt.Color;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.builders.AgentDropper;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.units.UnitPoint3D;

/**
 * Preview of the occupant the occupant tool would place: a test agent drawn by the agent renderer
 * at the dropper's location, with the dropper's profile.
 */
public class AgentDropperDisplay implements IPropsDisplay<AgentDropper>, Observer {
	private final RenderComponent d_comp;
	private final AgentRenderer d_renderer;
	private final MerlinProps.WeakRef<AgentDropper> d_props = new MerlinProps.WeakRef<>(this);
	private TestAgent d_agent;

	public AgentDropperDisplay(RenderComponent comp, AgentRenderer renderer) {
		d_comp = comp;
		d_renderer = renderer;
	}

	/** The test agent is drawn by the agent renderer, not through a scene. */
	@Override
	public IMerlinDisplay getDisplay() {
		// Callers must allow for null here, since the agent renderer draws the test agent
		// directly.
		return null;
	}

	@Override
	public void setProps(AgentDropper props) {
		d_props.set(props);
		// Before addToScene there is no agent, and the new props are only stored until then.
		if (d_agent != null)
			updateAgent();
	}

	/** Starts drawing the test agent. */
	public void addToScene() {
		// A test agent is created only once, and only while there are props to follow.
		if (d_agent != null || d_props.val() == null)
			return;
		d_agent = new TestAgent(d_props.val());
		d_renderer.addDisplays(Collections.singletonList(d_agent));
		updateAgent();
	}

	/** Stops drawing the test agent. */
	public void removeFromScene() {
		if (d_agent == null)
			return;
		d_renderer.removeDisplays(Collections.singletonList(d_agent));
		d_agent = null;
		d_comp.repaint();
	}

	@Override
	public void update(Observable o, Object arg) {
		if (d_agent != null)
			updateAgent();
	}

	private void updateAgent() {
		AgentDropper dropper = d_props.val();
		// A test agent is bound to one dropper for its lifetime. A different dropper rebuilds it,
		// and the nested addToScene then runs updateAgent against the new agent.
		if (dropper != null && dropper != d_agent.d_dropper) {
			removeFromScene();
			addToScene();
			return;
		}
		// Without a location the agent is hidden. Its getLocation would otherwise place it at the
		// origin.
		d_agent.setVisible(dropper != null && dropper.getLocation() != null);
		// The agent is refreshed first and the renderer told afterwards, so the renderer reads the
		// new state.
		d_agent.update();
		d_renderer.agentsUpdated(Collections.singletonList(d_agent), AgentRenderer.CHANGE_GENERAL);
		d_comp.repaint();
	}

	private static Point3f toP3f(Color c) {
		// Alpha is dropped and each channel is scaled to 0..1. Color(255, 128, 0) becomes (1.0,
		// 0.502, 0.0).
		float[] comps = c.getRGBColorComponents(null);
		return new Point3f(comps[0], comps[1], comps[2]);
	}

	/** The occupant the dropper would create, as the renderer sees it. */
	private static class TestAgent extends AAgentDisplay {
		private static final long serialVersionUID = 1L;
		private final AgentDropper d_dropper;

		TestAgent(AgentDropper dropper) {
			d_dropper = dropper;
			// The native side is set up last, after d_dropper is assigned.
			nativeConstructed(resolveNativeClass());
		}

		@Override
		protected Point3d getLocation() {
			UnitPoint3D loc = d_dropper.getLocation();
			return loc == null ? new Point3d() : loc.getPoint3dValue(Geometry.LENGTH_UNIT);
		}

		@Override
		protected boolean isTestAgent() {
			return true;
		}

		@Override
		protected Point3f getColor() {
			OccProfile profile = d_dropper.getProfile();
			return profile == null ? null : profile.getProperty(OccProfile.PROP_COLOR);
		}

		@Override
		protected Point3f getGroupColor() {
			return null;
		}

		@Override
		protected Point3f getGroupTemplateColor() {
			return null;
		}

		@Override
		protected Point3f getBehaviorColor() {
			// With no behavior, no behavior color is given.
			return d_dropper.getBehavior() == null ? null : toP3f(d_dropper.getBehavior().getColor());
		}

		@Override
		protected OccProfile getProfile() {
			return d_dropper.getProfile();
		}

		@Override
		protected long getProfileSeed() {
			return d_dropper.getProfileSeed();
		}

		@Override
		protected long getOrientSeed() {
			return d_dropper.getProfileSeed();
		}

		@Override
		protected AgentDisplayType getDisplayType() {
			OccProfile profile = d_dropper.getProfile();
			VehicleShape shape = profile == null ? null : profile.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
			// Same vehicle test as AgentDisplayType.isVehicle. Keep the two in step.
			return shape != null && shape != VehicleShape.NONE ? AgentDisplayType.VEHICLE : AgentDisplayType.HUMAN;
		}
	}
}
