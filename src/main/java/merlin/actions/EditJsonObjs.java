/*
 * Opens the modal JSON dialog over md.json, optionally with one object preselected.
 * CompositeManager casts each composite member to JsonObj and applies the current filter, which
 * the dialog may replace.
 */
package merlin.actions;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.gui.JsonDlg;
import merlin.gui.ManagerDlg;

import thunderheadeng.util.Predicates;

public class EditJsonObjs extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new EditJsonObjs(),
			Intl.intl("Edit &Json Objects..."));

	@Override
	public void run(final MerlinApp app, final MerlinData md) {
		edit(app, md, null);
	}

	/**
	 * A null init, as run passes it, leaves nothing preselected.
	 */
	public static void edit(final MerlinApp app, final MerlinData md, final JsonObj init) {
		CompositeManager mgr = new CompositeManager(md, md.json);
		JsonDlg dlg = new JsonDlg(app.getMainFrame(), app.getUnitSystem());
		dlg.init(md, mgr, init);
		dlg.doModal();
	}

	public static class CompositeManager implements ManagerDlg.IManager<JsonObj> {
		private final MerlinData d_md;
		private Composite<? super JsonObj> d_objs;
		/**
		 * Accepts everything until filter replaces it.
		 */
		private Predicate<JsonObj> d_filter = Predicates.alwaysTrue();

		public CompositeManager(final MerlinData md, final Composite<? super JsonObj> objs) {
			d_md = md;
			d_objs = objs;
		}

		@Override
		public String describe(final JsonObj obj) {
			return obj.getName();
		}

		@Override
		public Collection<JsonObj> getSorted() {
			// Keeps the composite's member order without sorting. A member that is not a JsonObj
			// throws ClassCastException at the cast.
			return d_objs.getMembers().stream().map(obj -> (JsonObj)obj).filter(d_filter)
					.collect(Collectors.toList());
		}

		@Override
		public int size() {
			// Recomputes with the same cast and filter as getSorted, so the count matches that
			// list; the long is narrowed to int.
			return (int)d_objs.getMembers().stream().map(obj -> (JsonObj)obj).filter(d_filter).count();
		}

		@Override
		public void filter(final Predicate<JsonObj> filter) {
			// Applies from the next getSorted or size call onward.
			d_filter = filter;
		}
	}
}
