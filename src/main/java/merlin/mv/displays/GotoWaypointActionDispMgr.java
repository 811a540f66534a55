/*
 * Draws GotoWaypoint actions as GotoDisplay objects that share one TextRenderer. The renderer's
 * font color comes from the model view's colors and is refreshed on each updateAll. After the base
 * update, the removal of any behavior action triggers a full rebuild. Otherwise the manager
 * gathers behaviors that gained an action or whose children changed, and refreshes the goto
 * displays inside them.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneProvider;

import thunderheadeng.scene3d.nativebuffered.TextRenderer;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;

public class GotoWaypointActionDispMgr extends AMerlinDispMgr<GotoWaypoint, GotoDisplay> {

    private final ModelView d_mv;
    
    private final TextRenderer d_textRenderer;

    public GotoWaypointActionDispMgr(MerlinData md, ModelView mv, ISceneProvider<GotoWaypoint> sceneFinder) {
        super(md, GotoWaypoint.class, sceneFinder);
        d_mv = mv;
        // One renderer serves all goto displays, so any setting changed on it affects every label.
        d_textRenderer = new TextRenderer();
        d_textRenderer.setFontSize(12f);
        d_textRenderer.setLeaderEnabled(false);
        d_textRenderer.setMode(0);
        d_textRenderer.setRenderType(0);
        d_textRenderer.setPadding(new int[] { 4, 4, 4, 4 });
        // Needs d_mv already assigned, because the color is read from the model view.
        updateColors();
    }
    
    private void updateColors() {
        d_textRenderer.setFontColor(d_mv.getColors().getColor(MerlinColors.AXIS_TEXT_COLOR));
    }
    
    @Override
    public void updateAll() {
        // Colors are refreshed before the base rebuild, so the rebuilt displays use the current
        // color.
        updateColors();
        super.updateAll();
    }

    @Override
    protected GotoDisplay createDisplay(GotoWaypoint obj, boolean visible, boolean selected) {
        GotoDisplay gd = new GotoDisplay(d_mv.getDisplayProps(), obj, d_textRenderer);
        gd.setVisible(visible);
        gd.setSelected(selected);
        return gd;
    }

    @Override
    public void update(Events events) {
        super.update(events);
        IEventRecord<IBehaviorAction> actionEvts = events.getEvents(IBehaviorAction.class);
        if (actionEvts.hasRemovedObjs()) {
            // an action was removed, so rebuild all goto displays
            updateAll();
        } else {
            // find out which parents were reordered by this update
            IEventRecord<Behavior> behaviorEvts = events.getEvents(Behavior.class);
            // An identity set, so a behavior reached both through an added action and through a
            // children change is refreshed only once.
            Set<Behavior> reorderedActionParents = new LinkedIdentityHashSet<>();
            
            // parents whose children were added
            getParents(actionEvts.getAddedObjs(), reorderedActionParents);

            // parents whose children were modified
            reorderedActionParents.addAll(behaviorEvts.getChangedObjs(MerlinData.CHILDREN_CHANGED));
            
            // for all parents that were reordered, update the goto actions inside them
            for (Behavior behavior : reorderedActionParents) {
                // Only GotoWaypoint members are refreshed; other actions in the behavior have no
                // display here.
                updateDisplays(behavior.getMembers(GotoWaypoint.class));
            }
        }
    }

    private void getParents(Collection<IBehaviorAction> actions, Collection<Behavior> parents) {
        for (IBehaviorAction action : actions) {

            // Actions whose parent is not a Behavior, including a null parent, are skipped by the
            // instanceof test.
            Object parent = getData().hierarchy.getParent(action);
            if (parent instanceof Behavior) {
                parents.add((Behavior)parent);
            }
        }
    }
}
