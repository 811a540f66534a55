package merlin.mv.tools.behaviors;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import merlin.builders.ABehaviorActionBuilder;
import merlin.mv.ModelView;
import merlin.mv.tools.MerlinTool;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Tool of a new behavior action. It works on the action's builder and ends once the action is
 * added to its behavior or the building is cancelled. A hidden tool picks nothing in the scene: its
 * action is set up in the panel alone.
 */
public class BehaviorActionTool<T extends ABehaviorActionBuilder> extends MerlinTool<T> {
	public BehaviorActionTool(ModelView mv) {
		this(mv, false);
	}

	/** A hidden tool keeps the plain pointer, since nothing is picked with it. */
	public BehaviorActionTool(ModelView mv, boolean hidden) {
		// Returns null when not hidden, so this function sets no cursor of its own.
		this(mv, new AToolFunction<BehaviorActionTool<T>>() {
			@Override
			public Cursor getCursor(BehaviorActionTool<T> tool) {
				return hidden ? Cursor.getDefaultCursor() : null;
			}
		});
	}

	public BehaviorActionTool(ModelView mv, IToolFunction<? extends BehaviorActionTool<T>> func) {
		super(mv, func);
	}

	@Override
	protected void propsChanged(T props, Object arg) {
		// A committed or cancelled builder is done, so the tool ends here and skips the repaint.
		if (props.aPropChanged(ABehaviorActionBuilder.COMMITTED, ABehaviorActionBuilder.CANCELLED)) {
			finishOnce();
			return;
		}
		repaintSurface();
	}

	/** Adds the action to the current behavior when the builder is ready for it. */
	protected void commitIfValid(java.awt.Component c) {
		// Both a current behavior and a valid builder are needed. Otherwise nothing is added and
		// the tool stays open.
		if (props().getCurrentBehavior() != null && props().isValid())
			props().commit(c);
	}

	/**
	 * Picks model objects for a destination set: a left click on an object adds it to the set, or
	 * removes it when already there.
	 */
	protected static class PickFunc<B extends ABehaviorActionBuilder, O> extends AToolFunction<BehaviorActionTool<B>> {
		private final Class<?> d_pickType;
		private final Function<Object, ? extends O> d_toDest;
		private final Function<B, Set<O>> d_getDests;
		private final BiConsumer<B, Set<O>> d_setDests;

		/**
		 * @param pickType objects of this type are snapped to
		 * @param toDest the destination a picked object stands for, or null when it stands for none
		 */
		public PickFunc(Class<?> pickType, Function<Object, ? extends O> toDest, Function<B, Set<O>> getDests,
				BiConsumer<B, Set<O>> setDests) {
			d_pickType = pickType;
			d_toDest = toDest;
			d_getDests = getDests;
			d_setDests = setDests;
		}

		@Override
		public Cursor getCursor(BehaviorActionTool<B> tool) {
			return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getSnapInfo(BehaviorActionTool<B> tool) {
			return new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(d_pickType));
		}

		@Override
		public void mouseReleased(BehaviorActionTool<B> tool, MouseEvent e) {
			// Only a plain left click counts. Other buttons, a tool without props and a release
			// after a drag beyond tolerance toggle nothing.
			if (e.getButton() != MouseEvent.BUTTON1 || tool.props() == null || tool.dragAboveTolerance(0))
				return;
			// Snaps are tried in order. The first that stands for a destination is toggled and the
			// method returns, so one click changes at most one destination.
			for (IsectInfo ii : tool.getP1().snaps) {
				O dest = d_toDest.apply(ii.obj);
				if (dest == null)
					continue;
				// A copy is edited and handed to the setter, so the builder's set is not changed
				// in place here.
				Set<O> dests = new LinkedIdentityHashSet<>(d_getDests.apply(tool.props()));
				// remove() is false when dest was absent, and then the same click adds it, which
				// makes each click a toggle.
				if (!dests.remove(dest))
					dests.add(dest);
				d_setDests.accept(tool.props(), dests);
				tool.repaintSurface();
				return;
			}
		}
	}
}
