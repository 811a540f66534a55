/*
 * Opens the modal script dialog over the model's custom scripts, optionally with one script
 * preselected. CompositeManager adapts the composite to ManagerDlg.IManager: it casts each member
 * to ScriptObj and applies the current filter, which the dialog may replace.
 */
package merlin.actions;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;
import merlin.gui.ManagerDlg;
import merlin.gui.scripting.ScriptDlg;

import thunderheadeng.util.Predicates;

public class EditCustomScripts extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new EditCustomScripts(),
			Intl.intl("Edit Custom Scripts..."));

	@Override
	public void run(final MerlinApp app, final MerlinData md) {
		edit(app, md, null);
	}

	/**
	 * init may be null, as run passes it, which means no script is preselected.
	 */
	public static void edit(final MerlinApp app, final MerlinData md, final ScriptObj init) {
		CompositeManager mgr = new CompositeManager(md, md.customScripts);
		ScriptDlg dlg = new ScriptDlg(app.getMainFrame(), app.getUnitSystem());
		dlg.init(md, mgr, init);
		dlg.doModal();
	}

	public static class CompositeManager implements ManagerDlg.IManager<ScriptObj> {
		private Composite<? super ScriptObj> d_objs;
		/**
		 * Starts by accepting every member until filter is called.
		 */
		private Predicate<ScriptObj> d_filter = Predicates.alwaysTrue();

		@SuppressWarnings("unchecked")
		public CompositeManager(final MerlinData md, final Composite<? super ScriptObj> objs) {
			d_objs = objs;
		}

		@Override
		public String describe(final ScriptObj obj) {
			return obj.getName();
		}

		@Override
		public Collection<ScriptObj> getSorted() {
			// Members keep the composite's own order, because nothing is sorted here. Each member
			// is cast to ScriptObj, so a member of another type throws ClassCastException.
			return d_objs.getMembers().stream().map(obj -> (ScriptObj)obj).filter(d_filter)
					.collect(Collectors.toList());
		}

		@Override
		public int size() {
			// Counts with the same cast and filter as getSorted, so both report the same members;
			// the long count is narrowed to int.
			return (int)d_objs.getMembers().stream().map(obj -> (ScriptObj)obj).filter(d_filter).count();
		}

		@Override
		public void filter(final Predicate<ScriptObj> filter) {
			// The new predicate takes effect on the next getSorted or size call, because no result
			// is cached.
			d_filter = filter;
		}
	}
}
