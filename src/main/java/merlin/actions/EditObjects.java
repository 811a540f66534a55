/*
 * Generic action that opens a manager dialog for one kind of model object. Each UI_HOOK constant
 * configures an instance with four things: the property holding the name used for sorting, a
 * function that picks the root composite from the model, a callback that builds and shows the
 * dialog, and the element class. run resolves the root and calls editObject. editObject builds a
 * case-insensitive name comparator and a CompositeManager and hands both, with the initial object,
 * to the callback. The manager then flattens the composite by class and filter whenever the dialog
 * asks for contents.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.animation.Animation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.gui.AnimationsDlg;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.LibraryDlg;
import merlin.gui.ManagerDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;

import thunderheadeng.util.Predicates;

public class EditObjects<T extends ICompElement> extends AMerlinOp {
	public static final UIHook UI_HOOK_PROFILE = new UIHook(
			new EditObjects<OccProfile>(
					OccProfile.PROP_NAME,
					md -> md.profiles,
					(mgr, obj) -> {
							ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
							dlg.init(MerlinApp.getApp().getData(), mgr, obj);
							dlg.doModal();
					},
					OccProfile.class
			),
			Intl.intl("Edit &Profiles..."),
			EntryPointFactory.occupantProfileIcon
	);
	public static final UIHook UI_HOOK_VEHICLE_SHAPE = new UIHook(
			new EditObjects<VehicleShape>(
					VehicleShape.PROP_NAME,
					md -> md.vehicleShapes,
					(mgr, obj) -> {
						VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getData(), MerlinApp.getApp().getUnitSystem());
						dlg.init(MerlinApp.getApp().getData(), mgr, obj);
						dlg.doModal();
					},
					VehicleShape.class
			),
			Intl.intl("Edit Vehicle Shapes..."),
			EntryPointFactory.vehicleIcon
	);
	public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM = new UIHook(
			new EditObjects<AssistedEvacTeam>(
					AssistedEvacTeam.PROP_NAME,
					md -> md.assistedEvacTeams,
					(mgr, obj) -> {
						AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
						dlg.init(MerlinApp.getApp().getData(), mgr, obj);
						dlg.doModal();
					},
					AssistedEvacTeam.class
			),
			Intl.intl("Edit Assisted Evacuation Teams..."),
			EntryPointFactory.assistedEvacTeamIcon
	);
	public static final UIHook UI_HOOK_OCC_GROUP_TYPES = new UIHook(
			new EditObjects<OccGroupTypeObj>(
					OccGroupTypeObj.PROP_NAME,
					md -> md.occGroupTypes,
					(mgr, obj) -> {
						OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
						dlg.init(MerlinApp.getApp().getData(), mgr, obj);
						dlg.doModal();
					},
					OccGroupTypeObj.class
			),
			Intl.intl("Edit Movement Group Templates..."),
			EntryPointFactory.occupantGroupIcon
	);
	/**
	 * This callback ignores both the manager and the initial object and opens LibraryDlg on the
	 * whole model, so the profile root and comparator built for it are not used by the dialog.
	 */
	public static final UIHook UI_HOOK_LIBRARIES = new UIHook(
			new EditObjects<OccProfile>(
					OccProfile.PROP_NAME,
					md -> md.profiles,
					(mgr, obj) -> {
						LibraryDlg dlg = new LibraryDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getData());
						dlg.doModal();
					},
					OccProfile.class
			),
			Intl.intl("Edit Profile Libraries...")
	);
	public static final UIHook UI_HOOK_ANIMATIONS = new UIHook(
			new EditObjects<Animation>(
					NamedMerlinObj.NAME,
					md -> md.animations,
					(mgr, obj) -> {
						AnimationsDlg dlg = new AnimationsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
						dlg.init(MerlinApp.getApp().getData(), mgr, obj);
						dlg.doModal();
					},
					Animation.class
			),
			Intl.intl("Manage Animation Database...")
	);

	/**
	 * The key passed to getProperty when comparing; its value must be a String, because the
	 * comparator casts it.
	 */
	private Object d_propName;
	private Function<MerlinData, Composite<? super T>> d_getRoot;
	/**
	 * Receives the manager and the initial object, which is null when started from run.
	 */
	private BiConsumer<CompositeManager<T>, T> d_createDlg;
	private Class<T> d_clazz;

	public EditObjects(final Object propName,
			final Function<MerlinData, Composite<? super T>> getRoot,
			final BiConsumer<CompositeManager<T>, T> createDlg,
			final Class<T> clazz) {
		d_propName = propName;
		d_getRoot = getRoot;
		d_createDlg = createDlg;
		d_clazz = clazz;
	}

	@Override
	public void run(final MerlinApp app, final MerlinData md) {
		Composite<? super T> group = d_getRoot.apply(md);
		editObject(app, md, null, d_propName, group, d_createDlg, d_clazz);
	}

	public static <T extends ICompElement, TDlg extends ManagerDlg<?,?>> void editObject(
			final MerlinApp app,
			final MerlinData md,
			final T init,
			final Object propName,
			final Composite<? extends ICompElement> group,
			final BiConsumer<CompositeManager<T>, T> createDlg,
			final Class<T> clazz) {
		// Names are read fresh on every comparison. For example, "beta" against "Alpha" gives a
		// positive result ignoring case, so "Alpha" sorts first. A non-String property value
		// throws ClassCastException.
		Comparator<T> cmp = new Comparator<T>() {
			@Override
			public int compare(final T o1, final T o2) {
				String n1 = (String)o1.getProperty(propName);
				String n2 = (String)o2.getProperty(propName);
				return n1.compareToIgnoreCase(n2);
			}
		};
		CompositeManager<T> mgr = new CompositeManager<>(md, group, cmp, clazz);
		// The callback alone decides which dialog appears; editObject returns once the callback
		// returns.
		createDlg.accept(mgr, init);
	}

	public static class CompositeManager<T extends ICompElement> implements ManagerDlg.IManager<T> {
		/**
		 * Left untyped because elements are selected by d_clazz inside flatten, not by the
		 * composite's type parameter.
		 */
		private Composite<?> d_objs;
		private Class<T> d_clazz;
		private Comparator<T> d_cmp;
		private Predicate<T> d_filter = Predicates.alwaysTrue();

		public CompositeManager(final MerlinData md,
				final Composite<?> objs,
				final Comparator<T> cmp,
				final Class<T> clazz) {
			d_objs = objs;
			d_clazz = clazz;
			d_cmp = cmp;
		}

		@Override
		public String describe(final T obj) {
			return obj.getName();
		}

		@Override
		public Collection<T> getSorted() {
			// The flatten result is copied into a new list, so sorting never alters the collection
			// flatten returned.
			List<T> sorted = new ArrayList<>(d_objs.flatten(d_clazz, d_filter));
			Collections.sort(sorted, d_cmp);
			return sorted;
		}

		@Override
		public int size() {
			// Flattens again with the same class and filter, so the count agrees with getSorted.
			return d_objs.flatten(d_clazz, d_filter).size();
		}

		@Override
		public void filter(final Predicate<T> filter) {
			// Nothing is cached, so the new predicate affects the next getSorted or size call.
			d_filter = filter;
		}
	}
}
