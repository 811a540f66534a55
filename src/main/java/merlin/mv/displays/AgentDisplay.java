/*
 * Connects an EgressAgent to AAgentDisplay: seeds, location, profile and colors are read from the
 * agent each time they are asked for. Group colors come from the first enabled OccGroupObj among
 * the proxy parents of the agent. While the agent is being manipulated, the proxy parents of the
 * manipulated object are used instead. Behavior and group colors are turned from AWT Color into
 * Point3f RGB.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.util.IPropertySet;

public class AgentDisplay extends AAgentDisplay {
	private static final long serialVersionUID = 1538991380325537024L;

	public final AgentDisplayType type;
	public final EgressAgent agent;

	public AgentDisplay(AgentDisplayType type, EgressAgent agent) {
		this.type = type;
		this.agent = agent;
		// Registers with the native layer only after type and agent are assigned.
		nativeConstructed(resolveNativeClass());
	}

	public EgressAgent getAgent() {
		return agent;
	}

	@Override
	protected AgentDisplayType getDisplayType() {
		return type;
	}

	@Override
	protected long getProfileSeed() {
		return agent.getProfileSeed();
	}

	@Override
	protected long getOrientSeed() {
		return agent.getOrientSeed();
	}

	@Override
	protected Point3d getLocation() {
		return agent.getLocation();
	}

	@Override
	protected OccProfile getProfile() {
		return agent.getProfile();
	}

	@Override
	protected boolean isTestAgent() {
		return false;
	}

	@Override
	public Point3f getColor() {
		return agent.getProfile().getProperty(OccProfile.PROP_COLOR);
	}

	@Override
	public Point3f getGroupColor() {
		return getGroupColor(OccGroupObj.PROP_COLOR);
	}

	@Override
	public Point3f getGroupTemplateColor() {
		return getGroupColor(OccGroupObj.PROP_TEMPLATE_COLOR);
	}

	private Point3f getGroupColor(IPropertySet.Prop<Color> property) {
		// While this agent is being manipulated, use the group of the manipulated object instead of ours.
		ManipMgr manipMgr = MerlinApp.getApp().getModelView().getManipMgr();
		// For example, while this agent is being dragged, the current manipulated object is used
		// in its place.
		Object proxyAgent = manipMgr.isManipulating(agent) ? manipMgr.getCurrentManipObj() : agent;

		if (proxyAgent instanceof ICompElement) {
			Collection<Object> proxyParents = Proxy.getProxyParents((ICompElement)proxyAgent, false);
			if (proxyParents != null) {
				for (Object o : proxyParents) {
					if (o instanceof OccGroupObj) {
						// Skip disabled groups.
						OccGroupObj groupObj = (OccGroupObj)o;
						Object groupEnabled = groupObj.getProperty(MerlinData.ENABLED);
						// A group is skipped only when ENABLED is Boolean false; a missing or
						// non-Boolean value counts as enabled.
						if (groupEnabled instanceof Boolean && !(Boolean)groupEnabled)
							continue;
						
						Color groupColor = ((OccGroupObj)o).getProperty(property);
						// The first enabled group decides, even when its color is null; no later
						// group is consulted.
						return groupColor == null ? null : toP3f(groupColor);
					}
				}
			}
		}
		
		// Null when the object is not an ICompElement, has no proxy parents, or has no enabled
		// group.
		return null;
	}
	
	@Override
	protected Point3f getBehaviorColor() {
		return toP3f(getAgent().getBehavior().getColor());
	}

	private static Point3f toP3f(Color c) {
		// Four slots because getComponents also writes alpha; only the first three (red, green,
		// blue) are kept.
		float[] ccomps = new float[4];
		c.getComponents(ccomps);
		return new Point3f(ccomps[0], ccomps[1], ccomps[2]);
	}

	public Object getSelectionObj() {
		return agent;
	}

}
