package merlin.mv.tools.behaviors;

import java.util.function.Predicate;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.agents.OccTarget;
import merlin.mv.ModelView;

/**
 * Tool of a goto-occupant-targets action: clicking a target adds it to the destinations, or
 * removes it.
 */
public class GotoOccTargetsTool extends BehaviorActionTool<GotoActionBuilder> {

	/** @param filter the targets that may be destinations */
	public GotoOccTargetsTool(ModelView mv, Predicate<? super OccTarget> filter) {
		// The snap filter is by type only. Targets rejected by filter still snap, but a click on
		// them changes nothing.
		super(mv, new PickFunc<GotoActionBuilder, OccTarget>(OccTarget.class,
			o -> o instanceof OccTarget && filter.test((OccTarget)o) ? (OccTarget)o : null,
			GotoActionBuilder::getOccTargets, GotoActionBuilder::setOccTargetsDest));
	}
}
