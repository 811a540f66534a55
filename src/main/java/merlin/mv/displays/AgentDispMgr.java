/*
 * Builds an AgentDisplay for each egress agent the base class shows, using the display type's
 * filter, and sends every change to one shared AgentRenderer in batches. The base class drives
 * creation and removal through createDisplay, addDisplays and removeDisplays. This class turns
 * visibility, selection and transform-animation changes into parallel lists and arrays that the
 * renderer receives in a single call. update first re-filters agents whose profile changed, then
 * runs the base update, then refreshes agents whose behavior changed. Transform previews reuse the
 * same batched selection, visibility and animation methods.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.Behavior;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.IPrimTransformAnim;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.GeomDispTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class AgentDispMgr extends AMerlinDispMgr<EgressAgent, AgentDisplay> {
	/**
	 * Shared renderer that receives all display additions, removals, updates, selection and
	 * animation changes from this manager.
	 */
	private final AgentRenderer d_renderer;
	private final AgentDisplayType d_type;

	public AgentDispMgr(MerlinData data, ModelScene egressScene, AgentRenderer ar, AgentDisplayType type) {
		// The display type supplies the filter that decides which agents get a display; scene
		// lookup goes through a DefSceneFinder over the egress scene.
		super(data, EgressAgent.class, type.getFilter(), new DefSceneFinder(egressScene));

		d_renderer = ar;
		d_type = type;
	}

	/**
	 * Agents without a display are skipped, so the box covers only displayed agents; an empty
	 * input returns a default AABox without asking the renderer.
	 */
	public AABox getBoundingBox(Collection<EgressAgent> agents) {
		if (agents.isEmpty())
			return new AABox();

		ArrayList<AgentDisplay> displays = new ArrayList<>(agents.size());
		for (EgressAgent a : agents) {
			AgentDisplay d = getDisplay(a);
			if (d != null)
				displays.add(d);
		}

		return d_renderer.getBoundingBox(displays);
	}

	@Override
	protected void addDisplays(ModelScene scene, Collection<? extends EgressAgent> objs, Collection<AgentDisplay> disps) {
		// The renderer registers the displays first, so the selection pushed next applies to
		// displays it already holds.
		d_renderer.addDisplays(disps);
		updateSelection(objs);
	}

	@Override
	protected void removeDisplays(ModelScene scene, Collection<AgentDisplay> disps) {
		d_renderer.removeDisplays(disps);
	}

	@Override
	protected AgentDisplay createDisplay(EgressAgent obj, boolean visible, boolean selected) {
		// The selected flag is not used here; selection reaches the renderer through
		// updateSelection when addDisplays runs.
		AgentDisplay disp = new AgentDisplay(d_type, obj);
		disp.setVisible(visible);
		return disp;
	}

	public Object getSelectionObj() {
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public ITransformPreview getTransformPreview(IDisplayMgr<? super EgressAgent> copyMgr, Collection<? extends EgressAgent> objs, boolean copyMode) {
		// Currently, we only preview transformer copying _to_ agents.
		if (!(copyMgr instanceof AgentDispMgr))
			return EmptyTransformPreview.INSTANCE;

		IDisplayMgr<EgressAgent> dispMgr = (IDisplayMgr<EgressAgent>)this;

		// The hook sends preview callbacks back into this class's batched methods; casting each
		// manager to AgentDispMgr holds because copyMgr was checked above and the other manager is
		// this one.
		return new GeomDispTransformPreview(dispMgr, (IDisplayMgr)copyMgr, (Collection)objs, copyMode, new GeomDispTransformPreview.IAppHook<EgressAgent, AgentDisplay>() {
			@Override
			public AgentDisplay getDisplay(IDisplayMgr<EgressAgent> mgr, EgressAgent obj) {
				return ((AgentDispMgr)mgr).getDisplay(obj);
			}

			public void setDispAnim(IDisplayMgr<EgressAgent> mgr, Collection<? extends AgentDisplay> displays, Function<AgentDisplay, PrimTransformAnim> anims) {
				((AgentDispMgr)mgr).updateXformAnims(displays, disp -> {
					PrimTransformAnim a = anims.apply(disp);
					// Identity animations are passed on as null entries in the array given to the
					// renderer.
					return a == GeomDispTransformPreview.IDENTITY_ANIM ? null : a;
				});
			}

			// Deselects the displays, then hides them, each as one batched call.
			public void hide(IDisplayMgr<EgressAgent> mgr, Collection<? extends AgentDisplay> disp) {
				((AgentDispMgr)mgr).updateSelection(disp, Predicates.<AgentDisplay> alwaysFalse());
				((AgentDispMgr)mgr).updateVisibility(disp, Predicates.<AgentDisplay> alwaysFalse());
			}

			// For each pair, the second display takes the selection and visibility this manager
			// reports for that display's agent.
			public void copyVis(IDisplayMgr<EgressAgent> srcMgr, IDisplayMgr<EgressAgent> destMgr, Collection<Pair<AgentDisplay, AgentDisplay>> displays) {
				((AgentDispMgr)destMgr).updateSelection(theUtil.map(displays, disp -> (AgentDisplay)disp.v2), disp -> AgentDispMgr.this.isSelected(disp.agent));
				((AgentDispMgr)destMgr).updateVisibility(theUtil.map(displays, disp -> (AgentDisplay)disp.v2), disp -> AgentDispMgr.this.isVisible(disp.agent));
			}

			// Makes the renderer reread animations after the preview transform changes.
			public void transformUpdated(IDisplayMgr<EgressAgent> mgr) {
				((AgentDispMgr)mgr).d_renderer.updateAnims();
			}
		});
	}

	/**
	 * Precondition: every agent has a display (asserted). The list keeps the input order, one
	 * entry per agent.
	 */
	protected List<AgentDisplay> getAgentDisplays(Collection<? extends EgressAgent> objs) {
		List<AgentDisplay> displays = new ArrayList<>(objs.size());
		for (EgressAgent a : objs) {
			AgentDisplay d = getDisplay(a);
			assert d != null;
			displays.add(d);
		}
		return displays;
	}

	@Override
	public void update(Events events) {
		Predicate<EgressAgent> filter = getFilter();
		// Skipped when the filter accepts everything, because then no profile change can alter
		// which agents are displayed.
		if (!Predicates.alwaysTrue(filter)) {
			// Update displays for any agent whose profile change may affect whether it passes the filter.
			IEventRecord<EgressAgent> oevts = events.getEvents(getType());
			List<EgressAgent> added = new ArrayList<>();
			List<EgressAgent> removed = new ArrayList<>();
			// Only agents whose PROFILE changed are rechecked. For example, a displayed agent
			// whose new profile fails the filter goes to removed, and a hidden one that now passes
			// goes to added.
			for (EgressAgent a : oevts.getChangedObjs(EgressAgent.PROFILE)) {
				boolean isDisplayed = getDisplay(a) != null;
				boolean shouldDisplay = filter.test(a);
				if (isDisplayed != shouldDisplay) {
					if (isDisplayed)
						removed.add(a);
					else
						added.add(a);
				}
			}

			addDisplays(added);
			removeDisplays(removed);
		}

		super.update(events);

		// Update displays for any agents whose behavior color may be changed.
		List<EgressAgent> updateAgents = new ArrayList<>();
		// Only agents this manager currently holds are scanned, and only when some behavior
		// changed.
		Set<Behavior> changedBehaviors = events.getEvents(Behavior.class).getChangedObjs();
		if (!changedBehaviors.isEmpty()) {
			Collection<? extends EgressAgent> agents = getObjs();
			for (EgressAgent a : agents)
				if (changedBehaviors.contains(a.getBehavior()))
					updateAgents.add(a);
		}
		updateDisplays(updateAgents);
	}

	@Override
	public void updateDisplays(Collection<? extends EgressAgent> objs) {
		if (objs.isEmpty())
			return;
		
		for (EgressAgent a : objs) {
			AgentDisplay d = getDisplay(a);
			d.update();
			d.setVisible(isVisible(a));
		}
		d_renderer.agentsUpdated(getAgentDisplays(objs), AgentRenderer.CHANGE_GENERAL);
		updateSelection(objs);
	}

	@Override
	public void updateVisibility(Collection<? extends EgressAgent> objs) {
		// Maps agents to their displays and uses the manager's own visibility rule for each.
		updateVisibility(theUtil.map(objs, this::getDisplay), disp -> isVisible(disp.getAgent()));
	}

	/**
	 * Sets the flag on every display first, then sends a single CHANGE_VISIBILITY notice for the
	 * whole batch.
	 */
	protected void updateVisibility(Collection<? extends AgentDisplay> objs, Predicate<AgentDisplay> isVisible) {
		List<AgentDisplay> displays = new ArrayList<>(objs.size());
		for (AgentDisplay disp : objs) {
			disp.setVisible(isVisible.test(disp));
			displays.add(disp);
		}
		d_renderer.agentsUpdated(displays, AgentRenderer.CHANGE_VISIBILITY);
	}

	@Override
	protected void updateSelection(Collection<? extends EgressAgent> objs) {
		updateSelection(theUtil.map(objs, obj -> getDisplay(obj)), disp -> isSelected(disp.getAgent()));
	}

	/** Update the selection for the given displays.
	 * 
	 * @param objs
	 * @param isSelected */
	protected void updateSelection(Collection<? extends AgentDisplay> objs, Predicate<AgentDisplay> isSelected) {
		// selection[i] belongs to displays.get(i); both are sized from objs, which matches the
		// length check in the renderer.
		List<AgentDisplay> displays = new ArrayList<>(objs.size());
		boolean[] selection = new boolean[objs.size()];
		int ix = 0;
		for (AgentDisplay disp : objs) {
			displays.add(disp);
			selection[ix++] = isSelected.test(disp);
		}
		d_renderer.updateAgentSelection(displays, selection);
	}

	protected void updateXformAnims(Collection<? extends AgentDisplay> objs, Function<AgentDisplay, IPrimTransformAnim> getAnim) {
		List<AgentDisplay> displays = new ArrayList<>(objs.size());
		// anims[i] belongs to displays.get(i); null entries are allowed and are passed through
		// unchanged.
		PrimTransformAnim[] anims = new PrimTransformAnim[objs.size()];
		int ix = 0;
		for (AgentDisplay disp : objs) {
			IPrimTransformAnim anim = getAnim.apply(disp);
			// The renderer takes a PrimTransformAnim array, so any other IPrimTransformAnim type
			// would fail the cast below.
			assert anim == null || anim instanceof PrimTransformAnim;
			displays.add(disp);
			anims[ix++] = (PrimTransformAnim)anim;
		}

		d_renderer.updateAgentXformAnims(displays, anims);
	}

	@SuppressWarnings("unused")
	@Override
	protected void updateDisplay(EgressAgent obj, AgentDisplay disp) {
		assert false;
	}

	@SuppressWarnings("unused")
	@Override
	protected void updateSelection(EgressAgent obj, AgentDisplay display) {
		assert false;
	}

	@SuppressWarnings("unused")
	@Override
	protected void updateVisibility(EgressAgent obj, AgentDisplay display) {
		assert false;
	}
	
}
