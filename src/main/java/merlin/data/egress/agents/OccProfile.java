/*
 * Holds occupant profiles: named settings for movement, appearance, restrictions, animation and
 * output, each stored as a value under a static Prop's key. Lookups fall through a chain of parent
 * profiles and end at the prop's default. Each static Prop constant carries what the editors and
 * simulation need for its setting: key, sampling seed, default, display text, formatter, cloner,
 * value editor, and dependency hooks. The static block indexes these props by key. Distributed
 * values are sampled by reseeding a Random with the base seed XOR the prop's seed. readObject
 * upgrades older saved data; CompRestrictions decides which rooms, doors, stairs, escalators,
 * ramps, walkways and elevators an occupant may use; and the dependency methods rewrite stored
 * values when referenced objects are replaced or deleted.
 */
package merlin.data.egress.agents;

import common.data.EscalatorPreference;
import common.data.SpeedInSmoke;

import inferno.sim.OccProfileSim;
import inferno.sim.VehicleBody;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.ObjsFilter;
import merlin.data.egress.SimError;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.Function1dProp;
import merlin.data.property.INamedProp;
import merlin.data.stat.DisabledCurve;
import merlin.data.tag.Tag;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.AvatarEditor;
import merlin.gui.MerlinValueFields;
import merlin.gui.TagsEditor;
import merlin.gui.TagsField;
import merlin.gui.agents.AttractorsFilterEditorComponents;
import merlin.gui.agents.CompRestrictionsEditor;
import merlin.gui.agents.PersonalDistanceEditor;
import merlin.gui.agents.ProfileFunctionEditor;
import merlin.gui.agents.ShapeEditor;
import merlin.gui.agents.SpeedInSmokeEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.BooleanValEditor;
import merlin.gui.value.ConstValEditor;
import merlin.gui.value.DiscreteValEditor;
import merlin.gui.value.FixedValEditor;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.gui.value.PropertyToValEditor;
import merlin.gui.value.UrnToBallEditor;
import merlin.gui.value.ValueFieldEditor;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.Comm;
import thunderheadeng.gui.colorscheme.ColorValEditor;
import thunderheadeng.gui.stat.UrnValEditor;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Each instance keeps only its locally set values in d_data and resolves everything else through
 * d_parent. Both fields are serialized, and the map is keyed by prop keys, so renaming a prop's
 * key would leave values saved under the old key unread.
 */
public class OccProfile extends AMerlinObj implements Serializable, ICompElement, IRestorable, IDirectDependent<MerlinData>, ICyclicSurrogate {
	static final long serialVersionUID = 1L;
	
	/**
	 * Static fields initialise in textual order. This field must be assigned before
	 * PROP_FUNDAMENTAL, because newFundamentalProp reads it for its SFPE preset.
	 */
	private static final IFunction1d SFPE_FUNDAMENTAL_CURVE = getSFPEFundamentalCurve(0.15);
	/**
	 * Formats a boolean urn with localized Yes/No labels. It must stay above the props that pass
	 * it in, or they would receive null.
	 */
	private static final Function<IUrn<Boolean>, String> YESNO_URN_FORMATTER = urnFormatter(v -> v ? 
		Intl.intl("Yes") : 
		Intl.intl("No"));
	
	private static final Function<ICurve, String> CURVE_FORMATTER = c -> c.format(MerlinUtil.getDisplayUnitSupplier());
	/**
	 * Shared by the deprecated comfort-distance prop and the default Spacing, so both defaults
	 * agree at 0.08 m.
	 */
	private static final UnitDouble DEFAULT_COMFORT_DISTANCE = new UnitDouble(0.08, SI.METER);
	/**
	 * Character limit used when shortening animation-tag and social-distance-filter summaries for
	 * display.
	 */
	private static final int MAX_STRING_LENGTH = 30;
	
	/**
	 * Maps stair slope (rise over run, unitless) to a fraction of maximum speed through fixed
	 * points. For example, slope 0.5 gives about 0.879 and slope 1.8 about 0.024. It is both the
	 * default and the SFPE preset of the up and down stair slope props.
	 */
	public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(
		Unit.ONE,
		Unit.ONE,
		0.000, 1.000,
		0.500, 0.8785714285714287,
		0.541, 0.8285714285714285,
		0.638, 0.7714285714285716,
		0.748, 0.7142857142857143,
		1.800, 0.02428571428571429);
	
	/**
	 * Both points give 1.0, so ramp slopes from 0 to 1 leave the speed unchanged. It is the
	 * default and the SFPE preset of the ramp slope props.
	 */
	public static final IFunction1d SFPE_RAMP_FUNCTION = PiecewiseFunction1d.newFunction(
		Unit.ONE, 
		Unit.ONE, 
		0.000, 1.000, 
		1.000, 1.000);
	
	/**
	 * Display groupings for profile props. getGroupDisplayName returns displayStr, and NONE has an
	 * empty label.
	 */
	public static enum Group {
		NONE(""),
		APPEARANCE(Intl.intl("Appearance")),
		CHARACTERISTICS(Intl.intl("Characteristics")),
		MOVEMENT(Intl.intl("Movement")),
		RESTRICTIONS(Intl.intl("Restrictions")),
		DOOR_CHOICE(Intl.intl("Door Choice")),
		OUTPUT(Intl.intl("Output")),
		ADVANCED(Intl.intl("Advanced")),
		ADVANCED_SPEED(Intl.intl("Advanced Speed")),
		ANIMATION(Intl.intl("Animation"));
		
		public final String displayStr;
		
		private Group(String displayStr) {
			this.displayStr = displayStr;
		}
	}
	
	/**
	 * Identity sentinel, not a Prop. getProperty and setProperty compare against it with == so the
	 * parent profile can be read or replaced through the generic property interface.
	 */
	public static final Object PROP_PROF_PARENT = new Object();
	
	/**
	 * Name and description use the shortest constructor, so their seed is 0. With no formatter,
	 * formatValue falls back to the IProfileProp default.
	 */
	public static final Prop<String> PROP_NAME = new Prop<> (
		Group.NONE,
		"OccProfile.NAME", 
		"", 
		false, 
		Intl.intl("Name"),
		"",
		null, 
		n -> n, 
		null,
		null);
	
	public static final Prop<String> PROP_DESC = new Prop<> (
		Group.NONE,
		"OccProfile.DESC", 
		"", 
		false, 
		Intl.intl("Description"), 
		"", 
		null, 
		d -> d, 
		null,
		null);
	
	/**
	 * Default speed is 1.19 m/s, and the editor accepts only values above zero in the speed unit.
	 * As with every seed here, it is XORed with the occupant's base seed when sampling, so
	 * changing it changes every sampled speed.
	 */
	public static final Prop<ICurve> PROP_MAXVEL = new Prop<> (
		Group.CHARACTERISTICS,
		"OccProfile.MAXVEL", 
		160705858904975L, 
		cc(1.19, SI.METER.divide(SI.SECOND)), 
		false, 
		Intl.intl("Speed"), 
		"", 
		false,
		CURVE_FORMATTER, 
		c -> c,
		(md, inline) -> new VerboseCurveEditor(UnitSystem.SPEED, inline, VerboseCurveEditor.OPT_ALL, UnitDoubleVR.above(0.0, SIUS.unit(UnitSystem.SPEED), true)),
		null);

	/**
	 * Level-terrain speed-density function. The stair and ramp ProfileFunctionProps reuse it
	 * through FromLevelFundamental unless they are set themselves.
	 */
	public static final Function1dProp PROP_FUNDAMENTAL = newFundamentalProp("OccProfile.FUNDAMENTAL",
		Intl.intl("Speed-Density Profile"),
		Intl.intl("Modifies an occupant's maximum speed as a function of local occupant density."),
		Intl.intl("Speed-Density Profile"),
		getSFPEFundamentalCurve(0.15));
	
	/**
	 * Builds a density-to-speed-fraction prop in the Advanced Speed group. x is occupant density
	 * from zero up; y is a fraction between 0 and 1. Its one preset always loads
	 * SFPE_FUNDAMENTAL_CURVE, whatever default is passed; the stair and ramp variants pass null.
	 */
	private static Function1dProp newFundamentalProp(String name, String desc, String longDesc, String displayName, IFunction1d defVal) {
		Function1dProp.PredefFunction[] predef = { new Function1dProp.PredefFunction(Intl.intl("SFPE"), Intl.intl("Load SFPE profile..."), SFPE_FUNDAMENTAL_CURVE) };
		return new Function1dProp(name, Group.ADVANCED_SPEED.displayStr, defVal, desc, longDesc, displayName, null,
				new Function1dProp.Var(Intl.intl("Density"), UnitSystem.OCC_DENSITY, UnitDoubleVR.above(SIUS.newud(0.0, UnitSystem.OCC_DENSITY), true)),
				new Function1dProp.Var(Intl.intl("Fraction of Max. Speed"), UnitSystem.UNITLESS, UnitDoubleVR.between(0.0, 1.0, Unit.ONE, true, true)),
				new UnitDouble[] { SIUS.newud(0.0, UnitSystem.OCC_DENSITY), new UnitDouble(0.0, Unit.ONE), null, null },
				Function1dEditorFactory.GENERAL_TYPES,
				predef);
	}
	
	/**
	 * Like newFundamentalProp, but x is slope and y is a fraction with only a lower bound of 0.
	 * Here the SFPE preset loads the default passed in, so stairs get SFPE_STAIR_FUNCTION and
	 * ramps the flat SFPE_RAMP_FUNCTION.
	 */
	private static Function1dProp newSlopeProp(String name, String desc, String longDesc, String displayName, IFunction1d defFunction) {
		Function1dProp.PredefFunction[] predef = { new Function1dProp.PredefFunction(Intl.intl("SFPE"), Intl.intl("Load SFPE profile..."), defFunction) };
		return new Function1dProp(name, Group.ADVANCED_SPEED.displayStr, defFunction, desc, longDesc, displayName, null,
				new Function1dProp.Var(Intl.intl("Slope"), UnitSystem.UNITLESS, UnitDoubleVR.above(0.0, Unit.ONE, true)),
				new Function1dProp.Var(Intl.intl("Fraction of Max. Speed"), UnitSystem.UNITLESS, UnitDoubleVR.above(0.0, Unit.ONE, true)),
				new UnitDouble[] { new UnitDouble(0.0, Unit.ONE), null, new UnitDouble(0.0, Unit.ONE), null },
				Function1dEditorFactory.GENERAL_TYPES,
				predef);
	}
	
	/**
	 * The up and down slope props share one default function but are stored under distinct keys,
	 * so each direction can be set separately.
	 */
	public static final Function1dProp PROP_STAIR_SPEED_UP = newSlopeProp("OccProfile.SPEED_STAIR_UP", 
		Intl.intl("Speed Fraction Up"), 
		"<html>" + Intl.intl("Modifies an occupant's maximum speed up stairs as a function<br>" +
			"of stair slope (tread rise/tread run)."),
		Intl.intl("Stair Speed Fraction Up"),
		SFPE_STAIR_FUNCTION);
	
	/**
	 * Wraps a fundamental prop whose default is null. The wrapper's own default is
	 * FromLevelFundamental.INSTANCE, so unless this prop is set, travel up stairs uses the
	 * profile's resolved PROP_FUNDAMENTAL.
	 */
	public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP = new ProfileFunctionProp(Group.ADVANCED_SPEED, newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_UP",
			Intl.intl("Speed-Density Up"),
			Intl.intl("The speed-density function to use when the occupant travels up stairs."),
			Intl.intl("Stair Speed-Density Up"),
			null));
	
	public static final Function1dProp PROP_STAIR_SPEED_DOWN = newSlopeProp("OccProfile.SPEED_STAIR_DOWN", 
		Intl.intl("Speed Fraction Down"), 
		"<html>" + Intl.intl("Modifies an occupant's maximum speed down stairs as a function<br>" +
			"of stair slope (tread rise/tread run)."),
		Intl.intl("Stair Speed Fraction Down"),
		SFPE_STAIR_FUNCTION);
	
	public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN = new ProfileFunctionProp(Group.ADVANCED_SPEED, newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_DOWN",
			Intl.intl("Speed-Density Down"),
			Intl.intl("The speed-density function to use when the occupant travels down stairs."),
			Intl.intl("Stair Speed-Density Down"),
			null));
	
	public static final Function1dProp PROP_RAMP_SPEED_UP = newSlopeProp("OccProfile.SPEED_RAMP_UP", 
		Intl.intl("Speed Fraction Up"), 
		"<html>" + Intl.intl("Modifies an occupant's maximum speed up ramps as a function<br>" +
			"of ramp slope."),
		Intl.intl("Ramp Speed Fraction Up"), 
		SFPE_RAMP_FUNCTION);
	
	public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP = new ProfileFunctionProp(Group.ADVANCED_SPEED, newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_UP",
			Intl.intl("Speed-Density Up"),
			Intl.intl("The speed-density function to use when the occupant travels up ramps."),
			Intl.intl("Ramp Speed-Density Up"),
			null));
	
	public static final Function1dProp PROP_RAMP_SPEED_DOWN = newSlopeProp("OccProfile.SPEED_RAMP_DOWN", 
		Intl.intl("Speed Fraction Down"), 
		"<html>" + Intl.intl("Modifies an occupant's maximum speed down ramps as a function<br>" +
			"of ramp slope."),
		Intl.intl("Ramp Speed Fraction Down"), 
		SFPE_RAMP_FUNCTION);
	
	public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN = new ProfileFunctionProp(Group.ADVANCED_SPEED, newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_DOWN",
			Intl.intl("Speed-Density Down"),
			Intl.intl("The speed-density function to use when the occupant travels down ramps."),
			Intl.intl("Ramp Speed-Density Down"),
			null));
	
	/**
	 * Holds a SpeedInSmokeConfig converted from the shared SpeedInSmoke default data, and displays
	 * it by its mode name.
	 */
	public static final Prop<SpeedInSmokeConfig> PROP_SPEED_IN_SMOKE = new Prop<> (
			Group.ADVANCED,
			"speedInSmoke",
			0,
			new SpeedInSmokeConfig(SpeedInSmoke.Data.DEFAULT),
			false,
			Intl.intl("Speed in Smoke"),
			Intl.intl("Controls the occupant's speed in smoke when using FDS integration."),
			false,
			value -> value.format(),
			c -> c,
			(md, inline) -> new SpeedInSmokeEditor(new Comm()),
			null);
	
	/**
	 * Shorthand for curve props: canBeDisabled is false, formatting uses CURVE_FORMATTER, values
	 * are passed through without cloning, and there is no error checker.
	 */
	private static Prop<ICurve> newCurveProp(
			Group group,
			String key, 
			long seed,
			ICurve defVal, 
			boolean geometric, 
			String name, 
			String desc,
			INamedProp.ValEditorSupplier<ICurve> getValEditor) {
		return new Prop<> (group, key, seed, defVal, geometric, name, desc, false, CURVE_FORMATTER, c -> c, getValEditor, null);
	}
	/**
	 * An editorUnit of -1 gives a prop with no value editor. Any other value is handed to
	 * VerboseCurveEditor as its unit argument.
	 */
	private static Prop<ICurve> newCurveProp(
			Group group,
			String key, 
			long seed,
			ICurve defVal, 
			boolean geometric, 
			String name, 
			String desc,
			int editorUnit) {
		return newCurveProp(group, key, seed, defVal, geometric, name, desc, 
			editorUnit != -1 ?
				(md, inline) -> new VerboseCurveEditor(editorUnit, inline) :
				null);
	}
	
	public static final Prop<ICurve> PROP_ACCEL_TIME = newCurveProp (
		Group.ADVANCED,
		"OccProfile.ACCEL_TIME", 
		3772195293760533400L, 
		cc(1.1, SI.SECOND), 
		false, 
		Intl.intl("Acceleration Time"),
		Intl.intl("The amount of time for an occupant to accelerate from standing to moving at maximum velocity."),
		1);
	
	/**
	 * Also read and written as part of the composite PROP_SHAPE, together with height, vehicle
	 * shape, geometry width and squeeze factor.
	 */
	public static final Prop<ICurve> PROP_DIAMETER = newCurveProp (
		Group.CHARACTERISTICS,
		"OccProfile.DIAMETER", 
		70367L, 
		cc(0.4558, SI.METER), 
		true, 
		Intl.intl("Shoulder Width"),
		Intl.intl("The occupant diameter used when performing collisions with other occupants."),
		-1);
	
	/**
	 * The default is null, so isDistributed() is false and getProperty returns null unless some
	 * profile in the chain sets it. It has no editor of its own; setProperty on PROP_SHAPE writes
	 * it.
	 */
	public static final Prop<UnitDouble> PROP_GEOM_DIAMETER = new Prop<>(
		Group.CHARACTERISTICS,
		"OccProfile.GEOM_DIAMETER",
		1122783L,
		null,
		true,
		Intl.intl("Geometry Shoulder Width"),
		Intl.intl("The minimum diameter to which an occupant can reduce its body to move past narrow geometry."),
		false,
		v -> guiUtil.format(v, UnitSystem.SHORT_LENGTH),
		d -> d,
		null,
		null);
	
	/**
	 * Curve form of the squeeze factor. PROP_SHAPE reads and writes the plain Double in
	 * PROP_MIN_SQUEEZE_FACTOR_CONST instead.
	 */
	@Deprecated
	public static final Prop<ICurve> PROP_MIN_SQUEEZE_FACTOR = newCurveProp(Group.CHARACTERISTICS, "OccProfile.MIN_SQUEEZE_FACTOR",
			9424230529087L, cc(0.7, Unit.ONE), false, Intl.intl("Reduction Factor"), "", -1);
	
	public static final Prop<Double> PROP_MIN_SQUEEZE_FACTOR_CONST = new Prop<>(Group.CHARACTERISTICS, "OccProfile.MIN_SQUEEZE_FACTOR_CONST",
			9424230529086L, 0.7, false, Intl.intl("Reduction Factor"),
			Intl.intl("The fraction by which an occupant can reduce their radius to move past others."), null, c -> c, null, null);
	
	/**
	 * Point3f is mutable, so the cloner copies it and an edited copy cannot change the stored
	 * color.
	 */
	public static final Prop<Point3f> PROP_COLOR = new Prop<> (
		Group.APPEARANCE,
		"OccProfile.COLOR", 
		new Point3f(0.4f, 0.4f, 1.0f), 
		false, 
		Intl.intl("Color"),
		Intl.intl("The color of the occupant."),
		null,
		c -> (Point3f) c.clone(),
		(md, inline) -> (IValEditor<Point3f>)ColorValEditor.t3f(Point3f.class),
		null);
	
	private static String formatAvatars(IUrn<IAvatar> avatars) {
		Iterator<IAvatar> it = avatars.stream().iterator();
		if (it.hasNext()) {
			IAvatar first = it.next();
			if (it.hasNext())
				return Intl.intl("<multiple>");
			else
				return first == null ? IAvatar.HIDDEN_NAME : first.getName();
		} else {
			return Intl.intl("<none>");
		}
	}
	
	/**
	 * Defaults to a urn over the 14 stock avatars from getDefaultAvatars. readObject replaces this
	 * for older files that stored names or no model.
	 */
	public static final Prop<IUrn<IAvatar>> PROP_OCCMODEL = new Prop<> (
		Group.APPEARANCE,
		"OccProfile.OCCMODEL", 
		59846346733L, 
		new Urn<IAvatar>(getDefaultAvatars()),
		false, 
		Intl.intl("3D Model"),
		Intl.intl("The 3D model used to represent the occupant in Results."),
		false,
		OccProfile::formatAvatars,
		v -> v,
		(md, inline) -> new PropertyToValEditor<>(
			IUrn.class,
			new AvatarEditor(3, ResourceAvatar.Type.OCCUPANT)),
		null);
	
	/**
	 * Integer urn defaulting to priority 0. The editor's integer field is bounded below at 0.
	 */
	public static final Prop<IUrn<Integer>> PROP_PRIORITY_LEVEL = new Prop<> (
		Group.CHARACTERISTICS,
		"OccProfile.PRIORITY_LEVEL", 
		691837209914168L,
		new Urn<Integer>(0),
		false, 
		Intl.intl("Priority Level"), 
		Intl.intl("The priority of the occupant.  Higher values indicate higher priority."),
		false,
		urnFormatter(i -> Integer.toString(i)),
		v -> v,
		(md, inline) -> new UrnToBallEditor<>(new ValueFieldEditor<>(Integer.class, MerlinValueFields.intFld(IntVR.above(0, true)))),
		null);

	public static final Prop<ICurve> PROP_PERSIST_TIME = newCurveProp(
			Group.ADVANCED,
			"OccProfile.PERSIST_TIME", 
			4501553410181778L,
			cc(1.0, SI.SECOND), 
			false, 
			Intl.intl("Persist Time"), 
			Intl.intl("Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."),
			1);
	
	public static final Prop<ICurve> PROP_COLLISION_RESPONSE_TIME = newCurveProp(
		Group.ADVANCED,
		"OccProfile.COLLISION_RESPONSE_TIME", 
		2872109906997839L,
		cc(1.5, SI.SECOND),
		false, 
		Intl.intl("Collision Response Time"), 
		Intl.intl("Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."),
		1);

	/**
	 * readObject moves a locally defined value of this prop into PROP_SPACING for files older than
	 * VER_0104.
	 */
	@Deprecated
	public static final Prop<ICurve> PROP_COMFORT_DIST = newCurveProp (
		Group.NONE,
		"OccProfile.COMFORT_DIST", 
		29593671191177727L, 
		new ConstantCurve(DEFAULT_COMFORT_DISTANCE), 
		false, 
		Intl.intl("Comfort Distance"), 
		"", 
		-1);
	
	/**
	 * Pairs a SpacingType with a curve. getSpacingVal samples the curve with this prop's seed, and
	 * the SpacingType turns that sample into a comfort distance.
	 */
	public static final Prop<Spacing> PROP_SPACING = new Prop<>(
		Group.ADVANCED,
		"OccProfile.PROP_SPACING",
		685236812626031156L,
		new Spacing(SpacingType.COMFORT_DIST, new ConstantCurve(DEFAULT_COMFORT_DISTANCE)),
		false,
		Intl.intl("Personal Distance"), 
		Intl.intl("Controls the spacing of occupants when queueing or traveling with restricted speed."),
		null,
		v -> v,
		(md, inline) -> new PersonalDistanceEditor(new Comm()),
		null);

	/**
	 * Default is 0 m. For files before VER_0165, readObject turns disabled or default values into
	 * PROP_SOCIAL_DIST_FILTER settings.
	 */
	public static final Prop<ICurve> PROP_SOCIAL_DIST = new Prop<> (
		Group.ADVANCED,
		"OccProfile.PROP_SOCIAL_DIST", 
		756474136765175587L,
		new ConstantCurve(new UnitDouble(0.0, SI.METER)),
		false,
		Intl.intl("Social Distance"), 
		Intl.intl("The preferred distance to other occupants outside the occupant's movement group\n" +
			"and whom are accepted by <b>Social Distance Occupants</b>."),
		false,
		OccProfile.CURVE_FORMATTER,
		v -> v,
		(md, inline) -> new VerboseCurveEditor(UnitSystem.LENGTH, inline, VerboseCurveEditor.OPT_ALL),
		null);
	
	/**
	 * The default filter rejects all occupants. Inline editing uses the filter editor directly;
	 * otherwise an HTML popup shows a summary cut to MAX_STRING_LENGTH characters.
	 */
	public static final Prop<ObjsFilter<String>> PROP_SOCIAL_DIST_FILTER = new Prop<> (
			Group.ADVANCED,
			"OccProfile.PROP_SOCIAL_DIST_FILTER", 
			580920881183069459L,
			ObjsFilter.rejectAll(),
			false,
			Intl.intl("Social Distance Occupants"), 
			Intl.intl("Defines which occupants are considered for social distancing. Social distance will only be kept\n" +
					"from occupants with the specified tags."),
			false,
			null,
			v -> v,
			(md, inline) -> { 
				Supplier<IValEditor<ObjsFilter<String>>> getEditor = () -> new ObjsFilterEditor<>(new ObjsFilterEditorComponents<>(null, String.class, new TagsEditor(true)));
				if (!inline)
					return new PopupValEditor<>(PopupValEditor.Mode.HTML, ObjsFilter.class, Intl.intl("Distance from Occupants with Tags"), getEditor, v -> v.format(MAX_STRING_LENGTH));
				else
					return getEditor.get();
			},
			null);
	
	public static final Prop<ICurve> PROP_SLOW_FACTOR = newCurveProp(
		Group.ADVANCED,
		"OccProfile.SLOW_FACTOR", 
		41361678648555699L,
		cc(0.1),
		false,
		Intl.intl("Slow Factor"), 
		Intl.intl("The fraction of an occupant's maximum speed that determines if the occupant is slow,\n" +
			"allowing the occupant to consider more travel directions."),
		11);

	
	public static final Prop<ICurve> PROP_HEIGHT = newCurveProp(
		Group.CHARACTERISTICS,
		"OccProfile.HEIGHT", 
		4823856332702527L,
		cc(1.8288, SI.METER), 
		true, 
		Intl.intl("Height"), 
		Intl.intl("The height used when performing collisions with other occupants."),
		-1);
	
	public static final Prop<ICurve> PROP_BOUNDARY_LAYER = newCurveProp(
		Group.ADVANCED, 
		"OccProfile.BOUNDARY_LAYER", 
		265469670362069667L,
		cc(15.0, SI.CENTI(SI.METER)), 
		false, 
		Intl.intl("Wall Boundary Layer"), 
		Intl.intl("The distance the occupant tries to maintain with walls."),
		0);


	/**
	 * The group depends on MerlinApp.isFP(): MOVEMENT when it returns true, NONE otherwise.
	 * readObject wraps any raw Boolean stored under this key in an InfiniteUrn.
	 */
	public static final Prop<IUrn<Boolean>> PROP_ASSIST = new Prop<> (MerlinApp.isFP() ? Group.MOVEMENT : Group.NONE,
			"OccProfile.ASSIST", 9435912272635L, new Urn<>(false), false,
			Intl.intl("Requires Assistance to Move"),
			Intl.intl("Controls whether the occupants require assistance from others to reach their desired exits."), false,
			YESNO_URN_FORMATTER, v -> v,
			(md, inline) -> new UrnToBallEditor<Boolean>(new BooleanValEditor()),
			null);
	
	/**
	 * For files before VER_0124, readObject converts a local value of this prop into stair
	 * settings in PROP_RESTRICTED_COMPONENTS. It also wraps raw Boolean values stored under its
	 * key in urns.
	 */
	@Deprecated
	public static final Prop<IUrn<Boolean>> PROP_CAN_USE_STAIRS = new Prop<> (
		Group.MOVEMENT,
		"OccProfile.CAN_USE_STAIRS", 
		339744713286479L, 
		new Urn<>(true), 
		true, 
		Intl.intl("Use Stairs"), 
		"", 
		null, 
		v -> v, 
		null,
		null);
	
	/**
	 * A stored true means occupants obey one-way directions, while the label asks whether they
	 * ignore them. The formatter therefore shows true as No and false as Yes.
	 */
	public static final Prop<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = new Prop<> (
		Group.MOVEMENT,
		"OccProfile.OBEY_ONEWAY_DOORS", 
		1527562427425878947L, 
		new Urn<>(true), 
		false, 
		Intl.intl("Ignore One-way Door Restrictions"), 
		Intl.intl("Controls whether occupants observe directionality of one-way doors,\n" +
			"stairs, and ramps. If they ignore it, they will go through in either \n" +
			"direction; if not, they will go only in the required direction."), 
		false,
		urnFormatter(v -> v ? Intl.intl("No") : Intl.intl("Yes")), 
		v -> v, 
		(md, inline) -> new UrnToBallEditor<>(new BooleanValEditor(true)),
		null);
	
	/**
	 * For files before VER_0140, readObject maps this walk flag into PROP_ESCALATOR_PREF.
	 */
	@Deprecated
	public static final Prop<IUrn<Boolean>> PROP_WALK_ON_ESCALATORS = new Prop<> (
			Group.MOVEMENT,
			"OccProfile.WALK_ON_ESCALATORS", 
			-8844344359005193422L, 
			new Urn<>(false),
			false, 
			Intl.intl("Walk on Escalators"), 
			"",
			null,
			v -> v, 
			null,
			null);
	
	/**
	 * Urn of escalator preferences defaulting to STAND_ANYWHERE. The editor lists every
	 * EscalatorPreference by name and description.
	 */
	public static final Prop<IUrn<EscalatorPreference>> PROP_ESCALATOR_PREF = new Prop<>(
			Group.MOVEMENT,
			"OccProfile.ESCALATOR_PREF",
			-6968375068520378298L,
			new Urn<EscalatorPreference>(EscalatorPreference.STAND_ANYWHERE),
			false,
			Intl.intl("Escalator movement preference"),
			Intl.intl("Controls how occupants use escalators and moving walkways."),
			false,
			urnFormatter(e -> e.name),
			v -> v,
			(md, inline) -> new UrnToBallEditor<>(new DiscreteValEditor<EscalatorPreference>(
					EscalatorPreference.class,
					val -> new Pair<>(val.name, val.desc),
					EscalatorPreference.values())),
			null);
	
	public static final Prop<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR = newCurveProp(Group.DOOR_CHOICE,
			"OccProfile.LOCAL_QUEUE_TIME_FACTOR", 
			725907575970042L, 
			cc(1.0), 
			false, 
			Intl.intl("Current Room Queue Time"), 
			Intl.intl("This value affects the cost of waiting in a queue at a door in the\n" +
				"occupant's current room.  Higher values increase a door's cost in\n" +
				"this category."),
			11);
	
	public static final Prop<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR = newCurveProp(
		Group.DOOR_CHOICE,
		"OccProfile.LOCAL_TRAVEL_TIME_FACTOR", 
		625208248450526L, 
		cc(1.0), 
		false, 
		Intl.intl("Current Room Travel Time"), 
		Intl.intl("This value affects the cost of traveling to a door in the occupant's\n" +
			"current room.  Higher values increase a door's cost in this category."),
		11);
	
	public static final Prop<ICurve> PROP_TAIL_TIME_FACTOR = newCurveProp(
		Group.DOOR_CHOICE,
		"OccProfile.TAIL_TIME_FACTOR", 
		686610875145200458L, 
		cc(1.0), 
		false, 
		Intl.intl("Global Travel Time"), 
		Intl.intl("This value affects the cost of traveling from a door in the occupant's\n" +
			"current room to an exit or the occupant's next goal. Higher values increase\n" +
			"a door's cost in this category."),
		11);
	
	/**
	 * Stored as a percentage. Files before VER_0028 held a fraction, which readObject converts as
	 * (1 − v) × 100, so an old 0.65 becomes 35 %.
	 */
	public static final Prop<ICurve> PROP_CURR_DOOR_PREF = newCurveProp(
			Group.DOOR_CHOICE,
			"OccProfile.CURR_DOOR_PREF", 
			9478288431L, 
			cc(35.0, NonSI.PERCENT),
			false,
			Intl.intl("Current Door Preference"), 
			Intl.intl("This value is used to help occupants stick to their currently chosen\n" +
				"doors, preventing excessive switching.  A value of 100 % will cause\n" +
				"occupants to never switch doors, and a value of 0 % will allow occupants\n" +
				"to freely change their selected doors."),
			10);
	
	/**
	 * The key string differs from the field name. Stored values are found by key, so this string
	 * must stay unchanged for saved profiles to keep their values.
	 */
	public static final Prop<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY = newCurveProp(
		Group.DOOR_CHOICE,
		"OccProfile.DIST_TRAVELLED_DOUBLE_DIST", 
		18843351117539L, 
		cc(35.0, SI.METER),
		false,
		Intl.intl("Current Room Distance Penalty"), 
		Intl.intl(
			"<b>NOTE: Enter <i>0</i> to turn off.</b>\n" + 
			"This value is used as a simple way to model fatigue.  The further an occupant\n" + 
			"travels in a room, the more the occupant prefers shorter distances over shorter\n" + 
			"times.<br>More precisely, every time the occupant travels this distance in the current\n" + 
			"room, the overall travel time cost will have doubled."),
		0);

	/**
	 * Has no editor supplier, unlike the other boolean urns in this file.
	 */
	public static final Prop<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = new Prop<> (
		Group.OUTPUT,
		"OccProfile.PRINT_EXTRA_OUTPUT", 
		14614216L, 
		new Urn<>(false), 
		false, 
		Intl.intl("Output Detailed Data"), 
		Intl.intl("Whether to enabled printing to a detailed occupant CSV file.\n" +
			"WARNING: Enabling CSV output for many occupants may use significant computing\n" +
			"resources and/or disk space during simulation."), 
		false,
		YESNO_URN_FORMATTER,
		v -> v,
		null,
		null);

	/**
	 * Holds a reference to a VehicleShape object, recorded as a weak dependency. The replace hook
	 * returns the stored value unchanged unless it is the very object being replaced; in that case
	 * it returns the replacement, which may be null.
	 */
	public static final Prop<VehicleShape> PROP_VEHICLE_SHAPE = new Prop<> (
		Group.CHARACTERISTICS,
		"OccProfile.VEHICLE_SHAPE",
		null,
		0,
		VehicleShape.NONE, 
		true,
		Intl.intl("Vehicle Shape"),
		Intl.intl("Shape of the vehicle occupant."),
		false,
		null,
		v -> v,
		null,
		null,
		(v, deps) -> deps.add(DLink.WEAK, v),
		(md, v, old, replacement) -> v != old ? v : (VehicleShape) replacement);
	
	/**
	 * Composite prop never stored under its own key. getProperty builds it from vehicle shape,
	 * diameter, geometry diameter, height and squeeze factor, and setProperty splits it back into
	 * those props. Its default repeats their 0.4558 m width, 1.8288 m height and 0.7 factor.
	 */
	public static final Prop<OccShape> PROP_SHAPE = new Prop<>(
			Group.CHARACTERISTICS,
			"OccProfile.SHAPE",
			null,
			0,
			new OccShape(VehicleShape.NONE, cc(0.4558, SI.METER), null, cc(1.8288, SI.METER), 0.7),
			true,
			Intl.intl("Shape"),
			Intl.intl("Specifies the shape and size of the occupant."),
			false,
			null,
			v -> v,
			(md, inline) -> new ShapeEditor(15),
			(md, owner, shape, errors) -> shape.getErrors(md, owner, errors),
			(val, deps) -> val.takeDepSnapshot(deps),
			(md, val, old, replacement) -> val.replaceDependency(md, old, replacement));

	/**
	 * Typed with the legacy v0118 role enum, so values stored under this key in older data still
	 * match a prop.
	 */
	@Deprecated
	public static final Prop<merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole> PROP_ASSISTED_EVAC_ROLE = new Prop<> (Group.NONE, "OccProfile.ASSISTED_EVAC_ROLE",
			merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole.NONE, true,
			Intl.intl("Assisted Evacuation Role"), "", null, v -> v, null, null);


	public static final Prop<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = new Prop<>(
			Group.MOVEMENT,
			"OccProfile.REQUIRES_ASSISTANCE", 
			281103528794162L,
			new Urn<>(false),
			true, 
			Intl.intl("Requires Assistance to Move"),
			Intl.intl("Recommended for occupants that are unable to move under their own power (e.g. in a bed or other carrying device)."),
			false,
			YESNO_URN_FORMATTER,
			v -> v,
			(md, inline) -> new UrnToBallEditor<>(new BooleanValEditor()),
			null);
	
	/**
	 * Reference direction for PROP_INIT_ORIENT: angles are measured counter-clockwise from the
	 * positive x axis.
	 */
	public static final Vector3d INIT_ORIENT_REF = GeomConstants.VEC3D_XPOS;
	
	/**
	 * Seed 0, and by default a uniform curve between 0 and 2π radians. The editor accepts any
	 * angle.
	 */
	public static final Prop<ICurve> PROP_INIT_ORIENT = newCurveProp(
			Group.NONE,
			"OccProfile.INIT_ORIENT", 
			0,
			new UniformCurve(
				new UnitDouble(0.0, SI.RADIAN),
				new UnitDouble(2.0 * Math.PI, SI.RADIAN)),
			true,
			Intl.intl("Initial Orientation"),
			Intl.intl("Set the initial orientation in degrees from positive x axis counter-clockwise"),
			(md, inline) -> new VerboseCurveEditor(UnitSystem.ANGLE, inline, UnitDoubleVR.unbounded()));
	
	/**
	 * CompRestrictions holds a mutable component set, so the cloner copies values. Its format()
	 * returns an empty string.
	 */
	public static final Prop<CompRestrictions> PROP_RESTRICTED_COMPONENTS = new Prop<> (
			Group.RESTRICTIONS,
			"OccProfile.RESTRICTED_COMPONENTS", 
			0, new CompRestrictions(),
			true, 
			Intl.intl("Component Restrictions"), 
			Intl.intl("Controls which components the occupant is allowed to use."), 
			false, 
			cr -> cr.format(),
			v -> v.clone(),
			(md, inline) -> new CompRestrictionsEditor(md),
			null);
	
	public static final Prop<ICurve> PROP_ELEVATOR_WAIT_TIME = newCurveProp (
			Group.DOOR_CHOICE,
			"OccProfile.ELEVATOR_WAIT_TIME", 
			0, 
			cc(0.0, SI.SECOND), 
			false, 
			Intl.intl("Elevator Wait Time"), 
			Intl.intl("This value determines for how long occupants wait for an elevator even if there\n" +
				"is a faster alternative."),
			1);
	
	/**
	 * Boolean flag with no editor, description or seed.
	 */
	public static final Prop<Boolean> PROP_NO_CHANGE = new Prop<>(Group.NONE, "OccProfile.NO_CHANGE", false, false, Intl.intl("No Change"), "", null, v -> v, null, null);
	
	public static final Prop<ICurve> PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK = newCurveProp (
			Group.MOVEMENT,
			"OccProfile.ATTRACTOR_SUSCEPTIBILITY", 
			574529506091934536L, 
			cc(1.0, NonSI.PERCENT), 
			false, 
			Intl.intl("Trigger Susceptibility (Seeking)"), 
			Intl.intl("Defines how susceptible an occupant is to trigger objects when seeking. This\n" + 
				"value is multiplied by a trigger's influence to determine the probability\n" + 
				"that an occupant will be influenced by a trigger."),
			(md, inline) -> new VerboseCurveEditor(UnitSystem.PERCENT, inline, UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true)));
	
	public static final Prop<ICurve> PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE = newCurveProp (
			Group.MOVEMENT,
			"OccProfile.ATTRACTOR_SUSCEPTIBILITY_IDLE", 
			574529506091934536L, 
			cc(5.0, NonSI.PERCENT), 
			false, 
			Intl.intl("Trigger Susceptibility (Waiting)"), 
			Intl.intl("Defines how susceptible an occupant is to trigger objects when waiting. This\n" + 
				"value is multiplied by a trigger's influence to determine the probability\n" + 
				"that an occupant will be influenced by a trigger."),
			(md, inline) -> new VerboseCurveEditor(UnitSystem.PERCENT, inline, UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true)));
	
	/**
	 * Defaults to ALL mode with an empty set. Values are cloned on copy, and OccProfile.clone also
	 * clones a locally set value.
	 */
	public static final Prop<ObjsFilter<Attractor>> PROP_ATTRACTOR_RESTRICTIONS = new Prop<> (
			Group.MOVEMENT,
			"OccProfile.ATTRACTOR_RESTRICTIONS", 
			new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet()),
			false,
			Intl.intl("Trigger Restrictions"), 
			Intl.intl("Defines which triggers can influence the occupant."), 
			null,
			v -> v.clone(),
			(md, inline) -> new ObjsFilterEditor<>(new AttractorsFilterEditorComponents(md, false)),
			null);
	
	/**
	 * The key comes from MerlinData.TAGS, and the simulation key is OccProfileSim.PROP_TAGS.key.
	 * Each tag set is registered as a weak dependency, and replaceTagDep rewrites the set when a
	 * tag is replaced or deleted.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static final Prop<Set<Tag>> PROP_TAGS = new Prop<>(Group.NONE, MerlinData.TAGS.key.toString(), OccProfileSim.PROP_TAGS.key, 1063700865834L,
			(Set) MerlinData.TAGS.defVal, false, Intl.intl("Tags"), Intl.intl("Defines the occupant's initial tags."), false, null, v -> v, null, null,
			(v, deps) -> deps.add(DLink.WEAK, v),
			(md, v, oldTag, newTag) -> replaceTagDep(md, v, oldTag, newTag));
	
	/**
	 * Returns the same set object when oldDep is absent, so replaceDependency sees no change. A
	 * one-element set becomes empty or a singleton of the new tag. Larger sets are copied into an
	 * identity set: for example, {A, B} with A→C gives {B, C}, and A→null gives {B}.
	 */
	private static Set<Tag> replaceTagDep(MerlinData md, Set<Tag> v, Object oldDep, Object newDep) {
		if (!v.contains(oldDep)) return v;
		if (v.size() == 1) return newDep == null ? Collections.emptySet() : Collections.singleton((Tag) newDep);
		LinkedIdentityHashSet<Tag> newTags = new LinkedIdentityHashSet<>(v);
		newTags.remove(oldDep);
		if (newDep != null) newTags.add((Tag) newDep);
		return newTags;
	}
	
	/**
	 * Preset animation tag sets offered by the animation editors. Presets marked idleOnly appear
	 * in idle-animation editors but not in movement ones.
	 */
	private static enum PredefAnimTags {
		DEFAULT_UPRIGHT(false, 
			Intl.intl("<default>"),
			Intl.intl("Occupants idle in a standing position."),
			Intl.intl("Occupants walk normally."),
			"default", "upright"), 
		IDLE_SIT_GROUND(true, 
			Intl.intl("Sit (ground)"),
			Intl.intl("Occupants sit on the ground."),
			null,
			"sit", "ground"),
		IDLE_LAY_LATERAL_INJURED(true, 
			Intl.intl("Lie (injured)"),
			Intl.intl("Occupants lie on their side while injured."),
			null,
			"lay", "side", "injured"),
		DEFAULT_LAY_SUPINE(false,
			Intl.intl("Lie (back)"),
			Intl.intl("Occupants lie on their back facing upward."),
			Intl.intl("Occupants lie on their back facing upward while moving. This is normally only used for occupants using a bed."),
			"default", "lay", "supine"),
		DEFAULT_WHEELCHAIR(false,
			Intl.intl("Wheelchair"),
			Intl.intl("Occupants sit as if they're in a wheelchair."),
			Intl.intl("Occupants move as if they're operating a wheelchair."),
			"default", "wheelchair");
		
		public final String name;
		public final String idleDescription;
		public final String moveDescription;
		public final boolean idleOnly;
		public final Set<String> tags;
		public final IUrn<Set<String>> dist;
		
		/**
		 * dist wraps the tag set as the sole entry of a urn, so a preset can be compared directly
		 * with urn-valued prop values.
		 */
		private PredefAnimTags(boolean isIdleOnly, String name, String idleDesciption, String moveDescription, String...tags) {
			this.name = name;
			this.idleOnly = isIdleOnly;
			this.idleDescription = idleDesciption;
			this.moveDescription = moveDescription;
			this.tags = Sets.fromArrayLHS(tags);
			this.dist = new Urn<>(Collections.singleton(this.tags));
		}
		
		/**
		 * Escapes < and > so names such as <default> show literally where labels are rendered as
		 * HTML.
		 */
		public String getNameLabel() {
			return name.replace("<", "&lt;").replace(">", "&gt;");
		}
	}
	
	/**
	 * Both animation props default to the upright preset. The idle prop also offers the idle-only
	 * presets.
	 */
	public static final DistProp<Set<String>, IUrn<Set<String>>> PROP_ANIMS_MOVING = newAnimTagsProp("OccProfile.MOVE_ANIMS", 
			1252506382136L, false, Intl.intl("Move Animations"), Intl.intl("Defines which animations to use when the occupants are moving."));
	public static final DistProp<Set<String>, IUrn<Set<String>>> PROP_ANIMS_IDLE = newAnimTagsProp("OccProfile.IDLE_ANIMS", 
			113466752117554L, true, Intl.intl("Idle Animations"), Intl.intl("Defines which animations to use when the occupants are idle."));
	
	/**
	 * Builds a DistProp with two editors: the full editor edits a urn of tag sets, and the
	 * distribution-entry editor edits one tag set. Both come from getAnimEditor with matching
	 * preset editors, defaults and formatters.
	 */
	private static DistProp<Set<String>, IUrn<Set<String>>> newAnimTagsProp(String key, long seed, boolean idle, String name, String desc) {
		Function<IUrn<Set<String>>, String> format = t -> formatAnimTags(t, MAX_STRING_LENGTH);
		
		// Class literals cannot carry type arguments, so the raw IUrn class is cast to the
		// parameterized type.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Class<IUrn<Set<String>>> type = (Class<IUrn<Set<String>>>) (Class) IUrn.class;
		
		return new DistProp<> (
				type,
				Group.ANIMATION,
				key,
				seed,
				PredefAnimTags.DEFAULT_UPRIGHT.dist,
				false,
				name,
				desc,
				false,
				format,
				v -> v,
				(md, inline) -> getAnimEditor(
					IUrn.class, 
					inline, 
					idle, 
					predef -> new ConstValEditor<>(IUrn.class, predef.dist), 
					predef -> predef.dist, 
					() -> new UrnValEditor<>(
						Set.class,
						Intl.intl("Animation Tags"),
						Intl.intl("NOTE: Each cell in the Animation Tags column specifies a list of tags used to find corresponding animations. An animation must contain all the tags in that cell in order for a match to be made."),
						100,
						new TagsTableCellEditor(),
						new guiTable.FormattedRenderer((Set<String> tags) -> StringTagsUtil.format(tags))),
					format),	
				(md, inline) -> getAnimEditor(
					Set.class,
					inline,
					idle,
					predef -> new ConstValEditor<>(Set.class, predef.tags),
					predef -> predef.tags,
					() -> {
						// A custom tag set may not be empty.
						TagsField fld = new TagsField(true, Collections.emptySet());
						fld.setEmptyAllowed(false);
						return new TagsEditor(fld);
					},
					(Set<String> tags) -> formatAnimTags(tags)),
				null,
				null,
				null);
	}
	
	/**
	 * Builds a MultiValEditor with a <custom> entry plus one fixed entry per allowed preset. A
	 * value selects a preset's entry when it equals that preset's default, and selects <custom>
	 * when it matches none. Inline use returns the editor directly; otherwise a popup builds it on
	 * demand with popupInline set to true.
	 */
	private static <T> IValEditor<T> getAnimEditor(
			Class<? super T> type,
			boolean inline,
			boolean idle,
			Function<PredefAnimTags, IValEditor<T>> getPredefEditor,
			Function<PredefAnimTags, T> getDefaultVal,
			Supplier<IValEditor<T>> customEditor,
			Function<T, String> format) {
		Function<Boolean, IValEditor<T>> getEditor = popupInline -> {
			List<MultiValEditor.Entry<T, T>> entries = new ArrayList<>();

			// Idle editors accept every preset; movement editors drop the idle-only ones.
			Predicate<PredefAnimTags> predefFilter = idle ? Filters.acceptAll() : pre -> !pre.idleOnly;
			
			entries.add(new MultiValEditor.Entry<>(
					Intl.intl("<custom>"),
					Intl.intl("Uses custom animations."),
					customEditor.get(),
					v -> Stream.of(PredefAnimTags.values()).filter(predefFilter).noneMatch(pre -> Objects.equals(v, getDefaultVal.apply(pre))),
					() -> true,
					v -> v));
			
			Stream.of(PredefAnimTags.values())
				.filter(predefFilter)
				.forEach(predef -> {
					// Computed once per preset so the entry's matcher and converter share it.
					// Choosing the entry replaces the value with this preset value.
					T defVal = getDefaultVal.apply(predef);
					entries.add(new MultiValEditor.Entry<>(
						predef.name,
						idle ? predef.idleDescription : predef.moveDescription,
						getPredefEditor.apply(predef),
						v -> Objects.equals(v, defVal),
						() -> true,
						v -> defVal));
			});
			
			return new MultiValEditor<>(IDistributedVal.class, entries, popupInline);
		};

		if (inline) {
			return getEditor.apply(false);
		} else {
			return new PopupValEditor<T>(
					PopupValEditor.Mode.HTML,
					type,
					Intl.intl("Animation Tags"), 
					() -> getEditor.apply(true),
					format);
		}
	}
	
	/**
	 * Returns the escaped preset label when the urn equals a preset's dist. Otherwise it returns
	 * the urn's text cut to maxLen characters.
	 */
	private static String formatAnimTags(IUrn<Set<String>> tags, final int maxLen) {
		for (PredefAnimTags predef : PredefAnimTags.values())
			if (tags.equals(predef.dist))
				return predef.getNameLabel();
		return theUtil.truncate(tags.toString(), maxLen);
	}
	
	/**
	 * Same preset lookup for a single tag set, but the fallback text is not truncated.
	 */
	private static String formatAnimTags(Set<String> tags) {
		for (PredefAnimTags predef : PredefAnimTags.values())
			if (tags.equals(predef.tags))
				return predef.getNameLabel();
		return tags.toString();
	}
	
	/**
	 * Table cell editor that shows a tag set as text and parses text back with StringTagsUtil.
	 * Every input passes validation.
	 */
	private static class TagsTableCellEditor extends guiTable.ValidatedEditor<Set<String>> {
		private static final long serialVersionUID = 1L;
		
		public TagsTableCellEditor() {
			super(tags -> StringTagsUtil.format(tags),
				text -> {
					Set<String> tags = StringTagsUtil.parse(text, false, false, Collections.emptySet());
					return tags;
				},
				Predicates.alwaysTrue(),
				false);
		}
	}
	
	/**
	 * Static fields initialise in textual order, so this runs only after every prop field above
	 * has been assigned.
	 */
	public static final List<IPropertySet.Prop<?>> PROFILE_PROPS = getProfileProps();
	/**
	 * Key-to-prop index. replaceDependency and takeDepSnapshot use it to find the prop behind each
	 * stored entry.
	 */
	public static final Map<Object, IPropertySet.Prop<?>> PROFILE_PROPS_MAP;
	
	/** Below this many locally defined values, a HashMap store is swapped back to a ListMap. */
	private static final int CROSSOVER_SIZE = 5;
	
	public static final Set<Object> ALL_PROPS;
	static {
		// ALL_PROPS is the profile props plus MerlinData.TAGS, and is what getPropTypes returns.
		ALL_PROPS = new LinkedHashSet<Object>(PROFILE_PROPS);
		ALL_PROPS.add(MerlinData.TAGS);
		
		PROFILE_PROPS_MAP = new HashMap<Object, IPropertySet.Prop<?>>();
		for (IPropertySet.Prop<?> prop : PROFILE_PROPS) {
			// Two props with one key would share a slot in d_data. With assertions on, such a
			// duplicate fails here.
			assert !PROFILE_PROPS_MAP.containsKey(prop.key);
			PROFILE_PROPS_MAP.put(prop.key, prop);
		}
	}
	
	/**
	 * Constant-curve helpers; the one-argument form uses the unitless unit.
	 */
	private static final ConstantCurve cc(double val) {
		return cc(val, Unit.ONE);
	}
	private static final ConstantCurve cc(double val, Unit unit) {
		return new ConstantCurve(new UnitDouble(val, unit));
	}
	
	/**
	 * null marks a root profile. Several readObject migrations act differently on root profiles.
	 */
	private OccProfile d_parent;
	/**
	 * Maps prop keys to local values. A key present with a null value still counts as local and
	 * hides the parent's value.
	 */
	private Map<Object, Object> d_data;

	public OccProfile() {
		this(null);
	}

	public OccProfile(OccProfile parent) {
		d_parent = parent;
		// New profiles start with a ListMap store. remove() swaps a HashMap store back to a
		// ListMap once it drops below CROSSOVER_SIZE.
		d_data = new ListMap<>();
	}

	@Override
	public OccProfile clone() {
		// super.clone() copies fields shallowly. The map is therefore replaced with a copy of the
		// same kind, while the parent stays shared.
		OccProfile clone = (OccProfile)super.clone();
		
		clone.d_data = (d_data instanceof HashMap) ? new HashMap<>(d_data) : new ListMap<>(d_data);
		
		// The copied map still points at the original restriction and filter objects, so they are
		// replaced with clones. When a value equals the prop default, setIfNotDefault removes the
		// entry from the clone instead.
		if (isDefinedLocally(PROP_RESTRICTED_COMPONENTS)) {
			CompRestrictions cr = getProperty(PROP_RESTRICTED_COMPONENTS);
			clone.setIfNotDefault(PROP_RESTRICTED_COMPONENTS, cr.clone());
		}
		
		if (isDefinedLocally(PROP_ATTRACTOR_RESTRICTIONS)) {
			clone.setIfNotDefault(PROP_ATTRACTOR_RESTRICTIONS, getProperty(PROP_ATTRACTOR_RESTRICTIONS).clone());
		}
		
		return clone;
	}
	@Override
	public Object getRestoreObj() {
		return clone();
	}
	@Override
	public void restoreFrom(Object obj) {
		// Any other object type is ignored.
		if (!(obj instanceof OccProfile))
			return;
		
		OccProfile prof = (OccProfile)obj;
		// Adopts the snapshot's map instance itself rather than a copy, then calls changedEvt()
		// once.
		d_data = prof.d_data;
		d_parent = prof.d_parent;
		changedEvt();
	}

	public void setProfParent(OccProfile parent) {
		// changedEvt() is called only when the parent changes identity.
		if (d_parent != parent) {
			d_parent = parent;
			changedEvt();
		}
	}
	
	public OccProfile getProfParent() {
		return d_parent;
	}

	/**
	 * Drops local values that equal their prop defaults, one remove() call each, so each drop
	 * calls changedEvt().
	 */
	private void clearDefaults() {
		for (IPropertySet.Prop<?> prop : getProfileProps())
			if (d_data.containsKey(prop.key))
				if (Objects.equals(d_data.get(prop.key), prop.defVal))
					remove(prop);
	}

	/**
	 * Rebuilt on every call, whereas the static fields cache the result once in PROFILE_PROPS.
	 */
	private static List<IPropertySet.Prop<?>> getProfileProps() {
		return IPropertySet.getAllDeclaredPublicStaticProps(OccProfile.class);
	}

	/**
	 * Wraps each prop in an IsLocalProp; getProperty on such a wrapper reports whether that prop
	 * is set on this profile.
	 */
	public static List<IsLocalProp<?>> getIsLocalTypes(Collection<? extends IPropertySet.Prop<?>> types) {
		List<IsLocalProp<?>> local = new ArrayList<>(types.size());
		for (IPropertySet.Prop<?> prop : types) {
			local.add(new IsLocalProp<>(prop));
		}
		return local;
	}

	/**
	 * Reads the fields by default first, then upgrades values saved by older versions. Each block
	 * checks MerlinOIS.isPrior against the stream's version, and later blocks see the values
	 * written by earlier ones.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// A root profile always stores the converted percentage. A child uses setIfNotDefault, so
		// a result equal to the 35 % default is removed and inherited instead.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0028) && isDefinedLocally(PROP_CURR_DOOR_PREF)) {
			ICurve curve = getProperty(PROP_CURR_DOOR_PREF);
			if (curve instanceof ConstantCurve) {
				ConstantCurve cc = (ConstantCurve)curve;
				double val = cc.getMax().getValue(Unit.ONE);
				cc = new ConstantCurve(new UnitDouble((1.0 - val) * 100.0, NonSI.PERCENT));

				if (d_parent == null) {
					setProperty(PROP_CURR_DOOR_PREF, cc);
				} else {
					setIfNotDefault(PROP_CURR_DOOR_PREF, cc);
				}
			}
		}
		
		if (d_parent == null && MerlinOIS.isPrior(in, MerlinIO.Version.VER_0107)) {
			//remove locally stored values that equal the property defaults
			clearDefaults();
		}
		
		// Not version-gated: any raw Boolean still stored under these keys is wrapped in an
		// InfiniteUrn to match the urn type the props expect.
		Object[] checkProps = new Object[] { PROP_CAN_USE_STAIRS.key, PROP_ASSIST.key };
		for (Object checkProp : checkProps) {
			Object val = d_data.get(checkProp);
			if (val instanceof Boolean) {
				val = new InfiniteUrn<>((Boolean)val);
				d_data.put(checkProp, val);
			}
		}
		
		// Moves the old comfort-distance curve into a Spacing of type COMFORT_DIST. Here a child
		// always stores it, while a root uses setIfNotDefault.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0104) && isDefinedLocally(PROP_COMFORT_DIST)) {
			ICurve cdist = remove(PROP_COMFORT_DIST);
			Spacing sval = new OccProfile.Spacing(SpacingType.COMFORT_DIST, cdist);
			if (d_parent != null)
				setProperty(PROP_SPACING, sval);
			else
				setIfNotDefault(PROP_SPACING, sval);
		}
		
		// Older files stored model names. legacyConvertAvatars turns them into avatars; when there
		// was no entry it returns null and the key stays absent.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0116)) {
			@SuppressWarnings("unchecked")
			IUrn<String> names = (IUrn<String>)d_data.get(PROP_OCCMODEL.key);
			IUrn<IAvatar> avatars = legacyConvertAvatars(names);
			if (avatars != null)
				d_data.put(PROP_OCCMODEL.key, avatars);
		}
		
		// An old root profile with no model set gets this fixed list of twelve avatars, not the
		// current 14-entry default.
		if (d_parent == null && MerlinOIS.isPrior(in, MerlinIO.Version.VER_0109) && !isDefinedLocally(PROP_OCCMODEL)) {
			Collection<IAvatar> models = Arrays.asList(
					bea("BMan0001"),
					bea("BMan0002"),
					bea("BMan0003"),
					bea("BWom0001"),
					bea("BWom0002"),
					bea("CMan0001"),
					bea("CMan0002"),
					bea("CMan0003"),
					bea("CMan0012"),
					bea("CWom0001"),
					bea("CWom0018"),
					bea("CWom0019"));
			setProperty(PROP_OCCMODEL, new Urn<>(models));
		}
		
		// Folds the stair flag into component restrictions. A dominant false makes stairs
		// (rejected=false, NONE), which accepts none. A dominant true with stair mode NONE clears
		// listed stairs and makes stairs (true, ALL). Root profiles also get elevators set to
		// FROM_BEHAVIOR.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0124)) {
			// Works on a clone so the resolved value, possibly the parent's or the default object,
			// is not changed in place.
			CompRestrictions restrictedComps = getProperty(PROP_RESTRICTED_COMPONENTS).clone();
			boolean setProp = false;
			if (isDefinedLocally(PROP_CAN_USE_STAIRS)) {
				setProp = true;
				boolean useStairs = UrnUtil.getDominant(getProperty(PROP_CAN_USE_STAIRS));
				if (!useStairs) {
					restrictedComps.stairInfo = new CompRestrictions.CompRestrictionsInfo(false, CompRestrictions.Mode.NONE);
				} else if (restrictedComps.getTypeMode(restrictedComps.stairInfo) == CompRestrictions.Mode.NONE) {
					restrictedComps.removeAll(EgressStair.class);
					restrictedComps.stairInfo = new CompRestrictions.CompRestrictionsInfo(true, CompRestrictions.Mode.ALL);
				}
			}
			
			if (getProfParent() == null) { //global profile
				setProp = true;
				restrictedComps.elevatorInfo = new CompRestrictions.CompRestrictionsInfo(false, CompRestrictions.Mode.FROM_BEHAVIOR);
			}
			if (setProp)
				setProperty(PROP_RESTRICTED_COMPONENTS, restrictedComps);
		}
		
		// Files before VER_0140 (not only those before VER_0124) hold the walk flag in place of
		// the escalator preference.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0140)) {
			// When the flag is absent, its default urn of false maps to STAND_ANYWHERE. Either way
			// the preference is then stored locally.
			boolean walkOnEscalator = UrnUtil.getDominant(getProperty(PROP_WALK_ON_ESCALATORS));
			setProperty(PROP_ESCALATOR_PREF, walkOnEscalator ?
					new Urn<>(EscalatorPreference.WALK) : 
					new Urn<>(EscalatorPreference.STAND_ANYWHERE));
		}
		
		// A root profile whose social distance is disabled, or is the default curve object itself
		// (compared by identity), gets a NONE filter and the default distance. Any other value
		// gets an ALL filter.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0165)) {
			if (d_parent == null) {
				ICurve socialDist = getProperty(PROP_SOCIAL_DIST);
				if (socialDist instanceof DisabledCurve || socialDist == PROP_SOCIAL_DIST.defVal) {
					setProperty(PROP_SOCIAL_DIST_FILTER, new ObjsFilter<>(ObjsFilter.Mode.NONE, false, Collections.emptySet()));
					setProperty(PROP_SOCIAL_DIST, (ICurve) PROP_SOCIAL_DIST.defVal);
				} else {
					setProperty(PROP_SOCIAL_DIST_FILTER, new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet()));
				}
			} else {
				// A child is changed only when it defines the social distance locally. A disabled
				// or default value is then removed, so the child inherits it.
				if ((boolean)getProperty(new IsLocalProp<>(PROP_SOCIAL_DIST))) {
					ICurve socialDist = getProperty(PROP_SOCIAL_DIST);
					if (socialDist instanceof DisabledCurve || socialDist == PROP_SOCIAL_DIST.defVal) {
						setProperty(new IsLocalProp<>(PROP_SOCIAL_DIST_FILTER), true);
						setProperty(PROP_SOCIAL_DIST_FILTER, new ObjsFilter<>(ObjsFilter.Mode.NONE, false, Collections.emptySet()));
						setProperty(new IsLocalProp<>(PROP_SOCIAL_DIST), false);
						remove(PROP_SOCIAL_DIST);
					} else {
						setProperty(new IsLocalProp<>(PROP_SOCIAL_DIST_FILTER), true);
						setProperty(PROP_SOCIAL_DIST_FILTER, new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet()));
					}
				}
			}
		}
	}
	
	/**
	 * A plain Urn becomes a Urn over the avatars for its unique names. Any other urn keeps each
	 * name's weight on the matching avatar. null gives null.
	 */
	public static IUrn<IAvatar> legacyConvertAvatars(IUrn<String> names) {
		if (names instanceof Urn<?>) {
			List<String> nameList = new ArrayList<> ();
			names.getUnique(nameList);
				
			List<IAvatar> avatarList = new ArrayList<> (nameList.size());
			for (String name : nameList)
				avatarList.add(bea(name));
				
			return new Urn<IAvatar> (avatarList);
		} else if (names != null) {
			Map<String, Double> nameWeights = names.getWeights();
			Map<IAvatar, Double> avatarWeights = new HashMap<> (nameWeights.size());
			for (Map.Entry<String, Double> entry : nameWeights.entrySet())
				avatarWeights.put(bea(entry.getKey()), entry.getValue());
				
			return UrnUtil.newUrn(avatarWeights);
		} else {
			return null;
		}
	}

	/**
	 * The options argument is ignored, and every call returns the same shared set.
	 */
	@Override
	public Set<Object> getPropTypes(int options) {
		return ALL_PROPS;
	}

	/**
	 * Routes the generic key to the parent, to a Prop lookup, or to an IsLocalProp test. Any other
	 * key gives NOT_SUPPORTED.
	 */
	@Override
	public Object getProperty(Object prop) {
		if (prop == PROP_PROF_PARENT)
			return getProfParent();

		if (prop instanceof IPropertySet.Prop<?>)
			return getProperty((IPropertySet.Prop<?>)prop);

		if (prop instanceof IsLocalProp<?>) {
			IPropertySet.Prop<?> propToTest = ((IsLocalProp<?>)prop).prop;
			return isDefinedLocally(propToTest);
		}
		
		return NOT_SUPPORTED;
	}
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertySet.Prop<T> prop) {
		// PROP_SHAPE is built fresh on each call, and each of its five parts may come from a
		// different level of the parent chain.
		if (prop == PROP_SHAPE) {
			return (T) new OccShape(getProperty(PROP_VEHICLE_SHAPE), getProperty(PROP_DIAMETER), getProperty(PROP_GEOM_DIAMETER), getProperty(PROP_HEIGHT),
					getProperty(PROP_MIN_SQUEEZE_FACTOR_CONST));
		}
		
		// The nearest profile that holds the key wins, even when the value it stores is null.
		for (OccProfile prof = this; prof != null; prof = prof.d_parent) {
			if (prof.d_data.containsKey(prop.key)) {
				return (T)prof.d_data.get(prop.key);
			}
		}
		
		// When no level defines the prop, the default is returned without copying, so this is the
		// shared static default object.
		return (T) prop.defVal;
	}

	/**
	 * A property is "local" if it is defined for this profile.
	 */
	public boolean isDefinedLocally(IPropertySet.Prop<?> prop) {
		// A shape counts as local when any of its five parts is local.
		if (prop == PROP_SHAPE)
			return isDefinedLocally(PROP_VEHICLE_SHAPE) || isDefinedLocally(PROP_DIAMETER) || isDefinedLocally(PROP_GEOM_DIAMETER) || isDefinedLocally(PROP_HEIGHT) || isDefinedLocally(PROP_MIN_SQUEEZE_FACTOR_CONST);
		return d_data.containsKey(prop.key);
	}

	public <T> T remove(IPropertySet.Prop<T> prop) {
		// Returns the composite value as it was before removal. The five removals are wrapped in
		// pauseUpdates/resumeUpdates.
		if (prop == PROP_SHAPE) {
			T old = getProperty(prop);
			pauseUpdates();
			remove(PROP_VEHICLE_SHAPE);
			remove(PROP_DIAMETER);
			remove(PROP_GEOM_DIAMETER);
			remove(PROP_HEIGHT);
			remove(PROP_MIN_SQUEEZE_FACTOR_CONST);
			resumeUpdates();
			return old;
		}
		
		if (d_data.containsKey(prop.key)) {
			@SuppressWarnings("unchecked")
			T result = (T)d_data.remove(prop.key);
			
			// For example, a HashMap store going from 5 to 4 entries is rebuilt as a ListMap.
			if (d_data.size() < CROSSOVER_SIZE && d_data instanceof HashMap)
				d_data = new ListMap<>(d_data);
			
			changedEvt();
			return result;
		} else {
			// When the key is absent, nothing changes and changedEvt() is not called. A null
			// result therefore means either an absent key or a stored null.
			return null;
		}
	}

	public void removeAll() {
		if (!d_data.isEmpty()) {
			// A HashMap store is replaced by a fresh ListMap rather than cleared. Nothing happens
			// when the store is already empty.
			if (d_data instanceof HashMap) {
				d_data = new ListMap<>();
			} else {
				d_data.clear();
			}
			
			changedEvt();
		}
	}
	
	@Deprecated
	public UnitDouble getCurveVal(Prop<ICurve> prop, Random rand, long baseSeed) {
		return getDistVal(prop, rand, baseSeed);
	}
	
	@Deprecated
	public <T> T getBagVal(Prop<Urn<T>> prop, Random rand, long baseSeed) {
		return getDistVal(prop, rand, baseSeed);
	}

	/**
	 * Samples the resolved value (local, inherited or default) with the prop's own seed.
	 */
	public <T> T getDistVal(Prop<? extends IDistributedVal<T>> prop, Random rand, long baseSeed) {
		return getDistVal(getProperty(prop), prop.seed, rand, baseSeed);
	}

	/**
	 * Reseeding from baseSeed ^ propSeed makes each sample depend only on those two seeds, not on
	 * earlier use of the Random. For example, base 5 and prop seed 3 always reseed with 6. The
	 * Random passed in is modified.
	 */
	public static <T> T getDistVal(IDistributedVal<T> distVal, long propSeed, Random rand, long baseSeed) {
		assert distVal != null;
		long newSeed = baseSeed ^ propSeed;
		rand.setSeed(newSeed);
		return distVal.getValue(rand);
	}

	/**
	 * Same reseeding as getDistVal, using PROP_SPACING.seed, but it samples the curve held inside
	 * the Spacing.
	 */
	public UnitDouble getSpacingVal(Random rand, long baseSeed) {
		Spacing spacing = getProperty(PROP_SPACING);
		assert spacing != null;
		long newSeed = baseSeed ^ PROP_SPACING.seed;
		rand.setSeed(newSeed);
		return spacing.val.getValue(rand);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		// Keys that are neither the parent sentinel nor a Prop are ignored.
		if (property == PROP_PROF_PARENT) {
			setProfParent((OccProfile)value);
		} else if (property instanceof IPropertySet.Prop<?>) {
			setProperty((IPropertySet.Prop<T>)property, value);
		}
	}

	/**
	 * A value equal to the default removes the local entry, so the profile inherits from its
	 * parent rather than pinning the default.
	 */
	public <T> void setIfNotDefault(IPropertySet.Prop<T> prop, T value) {
		if (Objects.equals(prop.defVal, value)) {
			remove(prop);
		} else {
			setProperty(prop, value);
		}
	}

	public <T> void setProperty(IPropertySet.Prop<T> prop, T value) {
		// Matched by key. A cylinder stores its width, geometry width and height plus a null
		// vehicle shape, which hides any inherited shape. A polygon stores its vehicle shape and
		// removes the local size values. The squeeze factor is stored in both cases.
		if (prop.key.equals(PROP_SHAPE.key)) {
			OccShape shape = (OccShape) value;
			if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
				setProperty(PROP_DIAMETER, shape.shoulderWidth);
				setProperty(PROP_GEOM_DIAMETER, shape.geomShoulderWidth);
				setProperty(PROP_HEIGHT, shape.height);
				setProperty(PROP_VEHICLE_SHAPE, null);
			} else {
				setProperty(PROP_VEHICLE_SHAPE, shape.vehicleShape);
				remove(PROP_DIAMETER);
				remove(PROP_GEOM_DIAMETER);
				remove(PROP_HEIGHT);
			}
			setProperty(PROP_MIN_SQUEEZE_FACTOR_CONST, shape.minSqueezeFactor);
		} else {
			d_data.put(prop.key, value);
		}
		// Called after the nested setProperty and remove calls have made their own changedEvt
		// calls.
		changedEvt(prop);
	}

	@Override
	public String getName() {
		return getProperty(PROP_NAME);
	}

	@Override
	public void setName(String name) {
		setProperty(PROP_NAME, name);
	}

	@Override
	public String toString() {
		return "OccProfile[name=" + getName() + "]";
	}

	/**
	 * Counts local entries only, including entries that hold null.
	 */
	public int getNumLocal() {
		return d_data.size();
	}

	/**
	 * Builds a resource avatar path from the name; for example, bea("BMan0001") gives
	 * "md5/BMan0001/BMan0001.bea".
	 */
	private static IAvatar bea(String name) {
		return new ResourceAvatar(String.format("md5/%1$s/%1$s.bea", name));
	}

	/**
	 * Returns a new fixed-size list of 14 avatars on each call.
	 */
	public static Collection<IAvatar> getDefaultAvatars() {
		return Arrays.asList(
			bea("BMan0001"),
			bea("BMan0002"),
			bea("BMan0003"),
			bea("BMan0012"),

			bea("BWom0001"),
			bea("BWom0002"),
			bea("BWom0011"),

			bea("CMan0001"),
			bea("CMan0002"),
			bea("CMan0003"),
			bea("CMan0012"),

			bea("CWom0001"),
			bea("CWom0018"),
			bea("CWom0019"));
	}

	/**
	 * Formats a urn by applying valFormat to its values through IUrn.format2.
	 */
	public static <T> Function<IUrn<T>, String> urnFormatter(Function<T,String> valFormat) {
		return urn -> urn.format2(valFormat);
	}

	/**
	 * Metadata and hooks for one profile setting. The shorter constructors chain down to the last
	 * one, filling in seed 0, canBeDisabled false, a null simKey and no dependency hooks.
	 */
	public static class Prop<T> extends IPropertySet.Prop<T> implements IProfileProp<T> {
		/**
		 * Key used on the simulation side; it falls back to the prop's own name when none is
		 * given.
		 */
		public final Object simKey;
		
		public final Group group;
		public final long seed;
		public final boolean geometric;
		/**
		 * Lets newDistConstant turn a NaN value into a DisabledCurve.
		 */
		public final boolean canBeDisabled;

		public final String displayName;
		public final String description;

		public final INamedProp.ValEditorSupplier<T> getValEditor;
		public final Function<T, String> formatValue;
		public final UnaryOperator<T> cloneValue;

		public final IGetErrors<T> getErrors;
		public final ITakeValueDepSnapshot<T> takeValueDepSnapshot;
		public final IReplaceValueDependency<T> replaceValueDependency;

		public Prop(Group group, String name, T defVal, boolean geometric, String displayName, String description, Function<T, String> formatValue, UnaryOperator<T> cloneValue,
				INamedProp.ValEditorSupplier<T> getValEditor, IGetErrors<T> getErrors) {
			this(group, name, 0, defVal, geometric, displayName, description, formatValue, cloneValue, getValEditor, getErrors);
		}
		public Prop(Group group, String name, long seed, T defVal, boolean geometric, String displayName, String description, Function<T, String> formatValue, UnaryOperator<T> cloneValue,
				INamedProp.ValEditorSupplier<T> getValEditor, IGetErrors<T> getErrors) {
			this(group, name, seed, defVal, geometric,  displayName,  description, false, formatValue, cloneValue, getValEditor, getErrors);
		}
		public Prop(Group group, String name, long seed, T defVal, boolean geometric, String displayName, String description, boolean canBeDisabled, Function<T, String> formatValue, UnaryOperator<T> cloneValue,
				INamedProp.ValEditorSupplier<T> getValEditor, IGetErrors<T> getErrors) {
			this(group, name, null, seed, defVal, geometric, displayName, description, canBeDisabled, formatValue, cloneValue, getValEditor, getErrors, null, null);
		}

		public Prop(Group group, String name, Object simKey, long seed, T defVal, boolean geometric, String displayName, String description, boolean canBeDisabled, Function<T, String> formatValue, UnaryOperator<T> cloneValue,
				INamedProp.ValEditorSupplier<T> getValEditor, IGetErrors<T> getErrors, ITakeValueDepSnapshot<T> takeValueDepSnapshot, IReplaceValueDependency<T> replaceValueDependency) {
			super(name, defVal);

			this.simKey = simKey != null ? simKey : name;
			this.group = group;
			this.seed = seed;
			this.geometric = geometric;

			this.displayName = displayName;
			this.description = description;
			
			this.canBeDisabled = canBeDisabled;

			this.getValEditor = getValEditor;
			this.formatValue = formatValue;
			this.cloneValue = cloneValue;

			this.getErrors = getErrors;
			this.takeValueDepSnapshot = takeValueDepSnapshot;
			this.replaceValueDependency = replaceValueDependency;
		}

		/**
		 * True when the default is a distribution. A null default, as for the geometry shoulder
		 * width, gives false.
		 */
		public boolean isDistributed() {
			return defVal instanceof IDistributedVal<?>;
		}

		@SuppressWarnings("unchecked")
		public <T2> IDistributedVal<T2> newDistConstant(T2 val) {
			if (defVal instanceof IUrn<?>) {
				return (IDistributedVal<T2>)new Urn<>(Collections.singleton(val));
			} else if (defVal instanceof ICurve) {
				assert defVal instanceof ICurve && val instanceof UnitDouble;
				UnitDouble ud = (UnitDouble)val;
				return canBeDisabled && Double.isNaN(ud.getRawValue()) ?
					(IDistributedVal<T2>)new DisabledCurve(ud.getUnit()) :
					(IDistributedVal<T2>)new ConstantCurve((UnitDouble)val);
			} else {
				return null;
			}
		}

		@Override
		public String toString() {
			return "[OccProfile.Prop:" + key + "]";
		}

		@Override
		public String getGroupDisplayName() {
			return group.displayStr;
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}

		@Override
		public String getDisplayDesc() {
			return description;
		}
		
		@Override
		public INamedProp.ValEditorSupplier<T> getValEditorSupplier() {
			return getValEditor;
		}

		@Override
		public T cloneValue(T value) {
			// Applies the prop's cloner. Props built with v -> v return the same object.
			return cloneValue.apply(value);
		}

		@Override
		public String formatValue(T value) {
			// Falls back to the IProfileProp default when no formatter was given.
			return formatValue != null ? formatValue.apply(value) : IProfileProp.super.formatValue(value);
		}

		@Override
		public void getValueErrors(MerlinData md, IMerlinObj owner, T value, Consumer<? super SimError> errors) {
			// Props without a checker report no errors.
			if (getErrors != null) getErrors.get(md, owner, value, errors);
		}

		@Override
		public T replaceValueDependency(MerlinData md, T value, Object old, Object replacement) {
			// Without a hook the value comes back unchanged, and OccProfile.replaceDependency
			// treats that as no change.
			return replaceValueDependency != null ? replaceValueDependency.replaceValueDependency(md, value, old, replacement) : value;
		}

		@Override
		public void takeValueDepSnapshot(T value, DepList deps) {
			if (takeValueDepSnapshot != null) takeValueDepSnapshot.takeValueDepSnapshot(value, deps);
		}

		public String getHtmlDescr() {
			return guiUtil.encodeToHtmlLabel(description);
		}
	}

	/**
	 * A Prop whose value is a distribution over DistT. It adds an editor supplier for a single
	 * DistT entry and keeps the value class in type.
	 */
	public static class DistProp<DistT, T extends IDistributedVal<DistT>> extends Prop<T> {

		public final Class<T> type;
		public final INamedProp.ValEditorSupplier<DistT> getDistValEditor;

		/**
		 * Passes a null simKey, so the prop's key also serves as its simulation key.
		 */
		public DistProp(
				Class<T> type,
				Group group,
				String name, 
				long seed, 
				T defVal,
				boolean geometric, 
				String displayName,
				String description, 
				boolean canBeDisabled, 
				Function<T, String> formatValue,
				UnaryOperator<T> cloneValue,
				INamedProp.ValEditorSupplier<T> getValEditor,
				INamedProp.ValEditorSupplier<DistT> getDistValEditor,
				IGetErrors<T> getErrors,
				ITakeValueDepSnapshot<T> takeValueDepSnapshot,
				IReplaceValueDependency<T> replaceValueDependency) {
			super(
				group,
				name, null, seed, defVal, geometric, displayName, description, canBeDisabled,
				formatValue, cloneValue,
				getValEditor, getErrors, takeValueDepSnapshot, replaceValueDependency);

			this.type = type;
			this.getDistValEditor = getDistValEditor;
		}

		@Override
		public boolean isDistributed() {
			return true;
		}
	}

	/**
	 * Key meaning "is this prop set on this profile", which getProperty answers through
	 * isDefinedLocally. Two wrappers of equal props are equal, so a new wrapper works as a lookup
	 * key.
	 */
	public static class IsLocalProp<T> {
		public final IPropertySet.Prop<T> prop;

		public IsLocalProp(IPropertySet.Prop<T> prop) {
			this.prop = prop;
		}
		@Override
		public boolean equals(Object obj) {
			return obj instanceof IsLocalProp && ((IsLocalProp<?>)obj).prop.equals(prop);
		}
		@Override
		public int hashCode() {
			// The constant offset keeps wrapper hashes apart from the wrapped prop's own hash.
			return 157782591 + prop.hashCode();
		}
		@Override
		public String toString() {
			return "[OccProfile.IsLocalProp:" + prop.key + "]";
		}
	}

	/**
	 * Each type turns the sampled spacing value into a comfort distance in metres for an agent,
	 * reseeding with the agent's profile seed.
	 */
	public static enum SpacingType {
		/**
		 * The sample is already a distance and is returned as is.
		 */
		COMFORT_DIST(Intl.intl("Personal Distance"), (agent, rnd) -> {
			UnitDouble val = agent.getProfile().getSpacingVal(rnd, agent.getProfileSeed());
			return val;
		}),
		/**
		 * The sample is a density. The radius is half of a sampled shoulder width.
		 */
		DENSITY(Intl.intl("From Queue Density"), (agent, rnd) -> {
			UnitDouble radius = ((UnitDouble)agent.calcDistributedProfileVal(PROP_DIAMETER, rnd)).scale(0.5);
			UnitDouble density = agent.getProfile().getSpacingVal(rnd, agent.getProfileSeed());

			double cd = getComfortDistanceFromDensity(density.getValue(Unit.ONE.divide(SI.METER.pow(2))), radius.getValue(SI.METER));
			return new UnitDouble(cd, SI.METER);
		}),
		/**
		 * The sample is an area per occupant, inverted to a density; for example, 0.5 m² becomes 2
		 * per m².
		 */
		AREA(Intl.intl("From Queue Area"), (agent, rnd) -> {
			UnitDouble radius = ((UnitDouble)agent.calcDistributedProfileVal(PROP_DIAMETER, rnd)).scale(0.5);
			UnitDouble area = agent.getProfile().getSpacingVal(rnd, agent.getProfileSeed());

			double cd = getComfortDistanceFromDensity(1.0 / area.getValue(SI.METER.pow(2)), radius.getValue(SI.METER));
			return new UnitDouble(cd, SI.METER);
		});

		public final String desc;
		public final BiFunction<EgressAgent, Random, UnitDouble> getComfortDist;
		private SpacingType(String desc, BiFunction<EgressAgent, Random, UnitDouble> gcd) {
			this.desc = desc;
			this.getComfortDist = gcd;
		}
	}

	/**
	 * The first term is the centre-to-centre spacing of a hexagonal packing at density d, since
	 * its square is 2/(√3·d). Subtracting two radii leaves the gap, floored at 0. For example, d =
	 * 1 per m² and r = 0.2279 m give 1.0746 − 0.4558 ≈ 0.619 m, and d = 4 gives about 0.081 m.
	 */
	public static double getComfortDistanceFromDensity(double d, double r) {
		return Math.max(2.0 / (Math.sqrt(d) * Math.pow(12.0, 0.25)) - 2.0 * r, 0.0);
	}

	/**
	 * Personal distance is a distance to maintain from other occupants either for comfort or to avoid collisions.
	 * It can be defined directly (COMFORT_DIST) or defined indirectly in terms of queue density.
	 *
	 */
	public static class Spacing implements Serializable {
		static final long serialVersionUID = 1L;
		
		public final SpacingType type;
		public final ICurve val;
		public Spacing(SpacingType type, ICurve val) {
			this.type = type;
			this.val = val;
		}
		/**
		 * Equal when the type and the curve are equal, which lets setIfNotDefault match the
		 * default Spacing.
		 */
		@Override
		public boolean equals(Object o) {
			return o == this || (o instanceof Spacing && ((Spacing)o).type == type && ((Spacing)o).val.equals(val));
		}
		@Override
		public int hashCode() {
			return 0xA234FF3E ^ Objects.hash(type, val);
		}
		public String format() {
			// COMFORT_DIST shows only the curve. The other types prefix their label, as in "From
			// Queue Density=" followed by the curve.
			return type == SpacingType.COMFORT_DIST ?
					String.format("%s", guiCurveUtil.format(val)) :
					String.format("%s=%s", type.desc, guiCurveUtil.format(val));
		}
		@Override
		public String toString() {
			return format();
		}
	}
	
	/**
	 * Profile-side copy of the speed-in-smoke settings with final fields. The interop constructor
	 * converts the custom visibility function and leaves null as null.
	 */
	public static final class SpeedInSmokeConfig implements Serializable  {
		private static final long serialVersionUID = 1L;
		
		public final SpeedInSmoke.Mode mode;
		public final UnitDouble customFuncVisThreshold;
		public final SpeedInSmoke.FuncType customFuncVisType;
		public final IFunction1d customFuncVis;
		
		public SpeedInSmokeConfig(
				SpeedInSmoke.Mode mode,
				UnitDouble customFuncVisThreshold,
				SpeedInSmoke.FuncType customFuncVisType,
				IFunction1d customFuncVis) {
			this.mode = mode;
			this.customFuncVisThreshold = customFuncVisThreshold;
			this.customFuncVisType = customFuncVisType;
			this.customFuncVis = customFuncVis;
		}
		public SpeedInSmokeConfig(SpeedInSmoke.Data interop) {
			this.mode = interop.mode;
			this.customFuncVisThreshold = interop.customFuncVisThreshold;
			this.customFuncVisType = interop.customFuncVisType;
			this.customFuncVis = interop.customFuncVis != null ? 
				PiecewiseFunction1d.newFunction(interop.customFuncVis) :
				null;
		}
		@Override
		public int hashCode() {
			return Objects.hash(customFuncVis, customFuncVisThreshold, customFuncVisType, mode);
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SpeedInSmokeConfig other = (SpeedInSmokeConfig) obj;
			return
				Objects.equals(customFuncVis, other.customFuncVis) &&
				Objects.equals(customFuncVisThreshold, other.customFuncVisThreshold) &&
				customFuncVisType == other.customFuncVisType &&
				mode == other.mode;
		}
		public String format() {
			return mode.name;
		}
		@Override
		public String toString() {
			return "SpeedInSmokeConfig [mode=" + mode + ", customFuncVisThreshold=" + customFuncVisThreshold + ", customFuncVisType="
					+ customFuncVisType + ", customFuncVis=" + customFuncVis + "]";
		}
	}

	/**
	 * Occupant shape: a cylinder when vehicleShape is null, otherwise a polygon. hashCode and
	 * equals look only at the fields used by that type, plus the squeeze factor.
	 */
	public static class OccShape implements Serializable, ICyclicSurrogate {
		static final long serialVersionUID = 1L;
		
		public final VehicleShape vehicleShape;
		public final ICurve shoulderWidth;
		public final UnitDouble geomShoulderWidth;
		public final Double minSqueezeFactor;
		public final ICurve height;
		public final VehicleShape.ShapeType type;

		public OccShape(VehicleShape vehicleShape, ICurve shoulderWidth, UnitDouble geomShoulderWidth, ICurve height, Double minSqueezeFactor) {
			this.vehicleShape = vehicleShape;
			this.shoulderWidth = shoulderWidth;
			this.geomShoulderWidth = geomShoulderWidth;
			this.height = height;
			this.minSqueezeFactor = minSqueezeFactor;
			this.type = vehicleShape == null ? VehicleShape.ShapeType.CYLINDER : VehicleShape.ShapeType.POLYGON;
		}

		/**
		 * Switching to a cylinder with no shoulder width fills in the PROP_DIAMETER default so the
		 * cylinder has a width.
		 */
		public OccShape modifyVehicleShape(VehicleShape vehicleShape) {
			ICurve shoulderWidth = this.shoulderWidth;
			if (vehicleShape == null && shoulderWidth == null) shoulderWidth = (ICurve) PROP_DIAMETER.defVal;
			return new OccShape(vehicleShape, shoulderWidth, geomShoulderWidth, height, minSqueezeFactor);
		}
		@Override
		public int hashCode() {
			int hash =  1018420;
			switch (type) {
			case CYLINDER: hash += Objects.hash(shoulderWidth, geomShoulderWidth, height, minSqueezeFactor); break;
			case POLYGON:  hash += Objects.hash(vehicleShape, minSqueezeFactor); break;
			default: break;
			}
			return hash;
		}
		@Override
		public boolean equals(Object other) {
			return equals(other, Objects::equals);
		}

		@Override
		public boolean cyclicEquals(Object other, HashSet<UnorderedPair<Object, Object>> comparedSet) {
			// Compares polygon vehicle shapes through theUtil.equal, passing along the shared
			// comparedSet rather than using plain equals.
			return equals(other, (o1, o2) -> theUtil.equal(o1, o2, comparedSet));
		}

		private boolean equals(Object other, BiPredicate<Object, Object> customEquals) {
			if (other == this) return true;
			if (other == null || other.getClass() != getClass()) return false;
			OccShape otherShape = (OccShape) other;
			if (type != otherShape.type) return false;
			// The squeeze factor is compared for both shape types, null-safely.
			if (!Objects.equals(minSqueezeFactor, otherShape.minSqueezeFactor)) return false;
			switch (type) {
			case CYLINDER: 
				return shoulderWidth.equals(otherShape.shoulderWidth) &&
					Objects.equals(geomShoulderWidth, otherShape.geomShoulderWidth) &&
					height.equals(otherShape.height);
			case POLYGON: return customEquals.test(vehicleShape, otherShape.vehicleShape);
				default: return false;
			}
		}

		/**
		 * For a cylinder, returns the largest shoulder width the curve can produce. For a polygon,
		 * returns VehicleBody.computeRadius of the body points about the shape's pivot, in metres.
		 */
		public UnitDouble getWidth() {
			if (type.equals(VehicleShape.ShapeType.CYLINDER)) {
				return shoulderWidth.getMax();
			} else if (type.equals(VehicleShape.ShapeType.POLYGON)) {
				double w = VehicleBody.computeRadius(vehicleShape.getProperty(VehicleShape.PROP_PIVOT), vehicleShape.getBodyPoints());
				return new UnitDouble(w, SI.METER);
			} else {
				return null;
			}
		}

		public String format() {
			switch (type) {
			case CYLINDER: return String.format(Intl.intl("Cylinder: shoulder width = %s"), guiCurveUtil.format(shoulderWidth, UnitSystem.SHORT_LENGTH));
				case POLYGON: return String.format(Intl.intl("Polygon: %s"), vehicleShape.getName());
					default: assert false; return Intl.intl("<none>");
			}
		}

		@Override
		public String toString() {
			return format();
		}

		/**
		 * When the referenced vehicle shape is replaced, returns a copy that uses the replacement;
		 * a null replacement turns it into a cylinder. Any other object leaves this instance as
		 * is.
		 */
		public OccShape replaceDependency(MerlinData md, Object old, Object replacement) {
			if (old == vehicleShape) {
				assert replacement == null || replacement instanceof VehicleShape;
				return modifyVehicleShape((VehicleShape)replacement);
			}
			return this;
		}

		public void takeDepSnapshot(DepList deps) {
			deps.add(DLink.WEAK, vehicleShape);
		}
		
		/**
		 * Reports nothing for any shape.
		 */
		public void getErrors(MerlinData md, IMerlinObj owner, Consumer<? super SimError> errors) {
		}
	}

	/**
	 * Gives the profile-specific view of a prop, or empty for plain IPropertySet props.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Optional<Prop<T>> toProfProp(IPropertySet.Prop<T> prop) {
		return prop instanceof Prop<?> ? Optional.of((Prop<T>)prop) : Optional.empty();
	}

	/**
	 * A straight line in density: fraction 1.0 at density 0.55, falling to ymin at xmin. For ymin
	 * 0.15, b ≈ 1.1714 and xmin ≈ 3.278, so the points are (0.55, 1.0) and (3.278, 0.15).
	 */
	public static IFunction1d getSFPEFundamentalCurve(double ymin) {
		final double a = 0.266;
		
		double m = -0.31158486587794304;
		// The intercept makes the line pass through (0.55, 1.0) with slope m.
		double b = 1 - m * 0.55;
		double xmin = (ymin - b) / m;
		
		double[] x = new double[] { 0.55, xmin };
		double[] y = new double[] { 1.0, ymin };
		
		PiecewiseFunction1d.Entry[] entries = new PiecewiseFunction1d.Entry[] {
			new PiecewiseFunction1d.Entry(SIUS.newud(x[0], UnitSystem.OCC_DENSITY), new UnitDouble(y[0], Unit.ONE)),
			new PiecewiseFunction1d.Entry(SIUS.newud(x[1], UnitSystem.OCC_DENSITY), new UnitDouble(y[1], Unit.ONE)),
		};
		
		return new PiecewiseFunction1d(entries);
	}

	/**
	 * Maps a profile to a speed-density function. ProfileFunctionProp.formatValue calls
	 * apply(null) to tell fixed functions from profile-dependent ones.
	 */
	public static interface IProfileFunction extends Function<OccProfile, IFunction1d> {
		public String format();
		public IFunction1d apply(OccProfile profile);
	}
	
	/**
	 * Stateless singleton meaning "use the level-terrain function". Equality by identity holds
	 * because readResolve swaps every deserialized copy for INSTANCE.
	 */
	public static class FromLevelFundamental implements IProfileFunction, Serializable {
		static final long serialVersionUID = 1L;
		
		public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();
		private FromLevelFundamental() { }
		@Override
		public IFunction1d apply(OccProfile profile) {
			// With no profile there is no level function, so formatValue shows this value by its
			// own label.
			if (profile == null) {
				return null;
			} else {
				return profile.getProperty(PROP_FUNDAMENTAL);
			}
		}
		@Override
		public boolean equals(Object obj) {
			return obj == this;
		}
		public Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
		@Override
		public String format() {
			return Intl.intl("From Fundamental");
		}
	}
	/**
	 * Returns the same function for every profile, including null.
	 */
	public static class ConstProfileFunction implements IProfileFunction, Serializable {
		static final long serialVersionUID = 1L;
		
		public final IFunction1d function;
		public ConstProfileFunction(IFunction1d fund) {
			this.function = fund;
		}
		@Override
		public IFunction1d apply(OccProfile profile) {
			return function;
		}
		@Override
		public boolean equals(Object obj) {
			return obj == this || (obj instanceof ConstProfileFunction && ((ConstProfileFunction)obj).function.equals(function));
		}
		@Override
		public int hashCode() {
			return 0x01908f3e ^ function.hashCode();
		}
		@Override
		public String format() {
			return function.format(MerlinUtil.getDisplayUnitSupplier());
		}
	}
	/**
	 * Stored under the wrapped Function1dProp's key, with FromLevelFundamental as its default.
	 * Names and descriptions come from the wrapped prop.
	 */
	public static class ProfileFunctionProp extends IPropertySet.Prop<IProfileFunction> implements IProfileProp<IProfileFunction> {
		public final Group group;
		public final Function1dProp fprop;
		public ProfileFunctionProp(Group group, Function1dProp fprop) {
			super(fprop.key, FromLevelFundamental.INSTANCE);
			this.group = group;
			this.fprop = fprop;
		}
		@Override
		public String getGroupDisplayName() {
			return group.displayStr;
		}
		@Override
		public String getDisplayName() {
			return fprop.getDisplayName();
		}
		@Override
		public String getDisplayDesc() {
			return fprop.getDisplayDesc();
		}
		@Override
		public INamedProp.ValEditorSupplier<IProfileFunction> getValEditorSupplier() {
			// The editor's level-terrain function is the default's function when the default is a
			// ConstProfileFunction. Otherwise it is a constant 0 in fprop's y unit type.
			return (md, inline) -> newSlopedFundEditor(this, () -> defVal instanceof OccProfile.ConstProfileFunction ? 
					((OccProfile.ConstProfileFunction)defVal).function : 
					new ConstFunction1d(SIUS.newud(0.0, fprop.y.unitType)));
		}
		@Override
		public IProfileFunction cloneValue(IProfileFunction value) {
			return value;
		}
		@Override
		public String formatValue(IProfileFunction value) {
			// A fixed function that equals a predefined one shows that preset's short label.
			// Anything else uses the value's own format().
			IFunction1d constFunc = value.apply(null);
			if (constFunc != null) {
				Optional<Function1dProp.PredefFunction> pre = Stream.of(fprop.predef)
					.filter(p -> p.func != null && p.func.equals(constFunc))
					.findFirst();
				if (pre.isPresent()) return pre.get().shortDesc;
			}
			return value.format();
		}
		@Override
		public void getValueErrors(MerlinData md, IMerlinObj owner, IProfileFunction value, Consumer<? super SimError> errors) {
			//nothing to check
		}
		@Override
		public void takeValueDepSnapshot(IProfileFunction value, DepList deps) {
			//no dependencies
		}
		@Override
		public IProfileFunction replaceValueDependency(MerlinData md, IProfileFunction value, Object old,
				Object replacement) {
			//no dependencies
			return value;
		}
	}

	/**
	 * Hashes and compares on every profile prop.
	 */
	public PropHasher getHasher() {
		return getHasher(Predicates.alwaysTrue());
	}

	@SuppressWarnings("rawtypes")
	public PropHasher getHasher(Predicate<IPropertySet.Prop> propFilter) {
		return new PropHasher(this, propFilter);
	}

	/**
	 * Hashes and compares profiles by the resolved values of the properties accepted by the filter.
	 */
	@SuppressWarnings("rawtypes")
	public static class PropHasher {
		public final OccProfile profile;
		public final Predicate<IPropertySet.Prop> propFilter;

		public PropHasher(OccProfile profile, Predicate<IPropertySet.Prop> propFilter) {
			this.profile = profile;
			this.propFilter = propFilter;
		}

		/**
		 * Gathers the resolved values, including inherited and default ones, in PROFILE_PROPS
		 * order.
		 */
		@Override
		public int hashCode() {
			List<IPropertySet.Prop<?>> allPropTypes = PROFILE_PROPS;
			List<Object> values = new ArrayList<>(allPropTypes.size());
			for (int i = 0; i < allPropTypes.size(); i++) {
				IPropertySet.Prop<?> prop = allPropTypes.get(i);
				if (propFilter.test(prop))
					values.add(profile.getProperty(prop));
			}
			return 0x437fa3 ^ values.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof PropHasher))
				return false;
			
			PropHasher hasher = (PropHasher)obj;
			// The same profile is equal to itself whatever the filters. Otherwise only this
			// hasher's filter picks the props, and deepEquals compares array values by content.
			if (hasher.profile == profile)
				return true;
			
			for (IPropertySet.Prop<?> prop : getProfileProps()) {
				if (!propFilter.test(prop))
					continue;
				Object v1 = profile.getProperty(prop);
				Object v2 = hasher.profile.getProperty(prop);
				if (!Objects.deepEquals(v1, v2))
					return false;
			}
			return true;
		}
	}

	/**
	 * Which components an occupant may use. Per type, the rejected flag says whether comps lists
	 * refused or allowed objects, and mode records how the choice was made. Stairs are split into
	 * stairs and escalators, corridors into ramps and moving walkways.
	 */
	public static class CompRestrictions implements Serializable, Cloneable, IDirectDependent<MerlinData>, ISurrogate {
		static final long serialVersionUID = 1L;
		
		private static final Predicate<EgressStair> isEscalator = stair -> stair.isEscalator();
		private static final Predicate<EgressCorridor> isMovingWalkway = ramp -> ramp.isMovingWalkway();
		
		/**
		 * One list for all types. An object's class decides which info governs it.
		 */
		private Set<IMerlinObj> comps;
		public CompRestrictionsInfo roomInfo;
		public CompRestrictionsInfo doorInfo;
		public CompRestrictionsInfo stairInfo;
		public CompRestrictionsInfo escalatorInfo;
		public CompRestrictionsInfo rampInfo;
		public CompRestrictionsInfo movingWalkwayInfo;
		public CompRestrictionsInfo elevatorInfo;

		/**
		 * By default every type treats the list as refused objects in ALL mode, so with an empty
		 * list everything is accepted.
		 */
		public CompRestrictions() {
			this(new HashSet<>(),
				new CompRestrictionsInfo(true, Mode.ALL),
				new CompRestrictionsInfo(true, Mode.ALL),
				new CompRestrictionsInfo(true, Mode.ALL),
				new CompRestrictionsInfo(true, Mode.ALL),
				new CompRestrictionsInfo(true, Mode.ALL),
				new CompRestrictionsInfo(true, Mode.ALL),
				new CompRestrictionsInfo(true, Mode.ALL));
		}

		public CompRestrictions(
				Set<IMerlinObj> comps,
				CompRestrictionsInfo doorInfo,
				CompRestrictionsInfo roomInfo,
				CompRestrictionsInfo stairInfo,
				CompRestrictionsInfo escalatorInfo,
				CompRestrictionsInfo rampInfo,
				CompRestrictionsInfo movingWalkwayInfo,
				CompRestrictionsInfo elevatorInfo) {
			this.comps = comps;
			this.doorInfo = doorInfo;
			this.roomInfo = roomInfo;
			this.stairInfo = stairInfo;
			this.escalatorInfo = escalatorInfo;
			this.rampInfo = rampInfo;
			this.movingWalkwayInfo = movingWalkwayInfo;
			this.elevatorInfo = elevatorInfo;
		}

		/**
		 * Older data lacks escalator and walkway settings, so they start as copies of the stair
		 * and ramp settings.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			
			//older data has no separate escalator and moving walkway settings
			if (escalatorInfo == null)
				escalatorInfo = new CompRestrictionsInfo(stairInfo.rejected, stairInfo.mode);
			if (movingWalkwayInfo == null)
				movingWalkwayInfo = new CompRestrictionsInfo(rampInfo.rejected, rampInfo.mode);
		}

		/**
		 * An object is accepted when its type's acceptance matches its membership. With
		 * rejected=true only listed objects are refused; with rejected=false only listed objects
		 * are allowed. For escalators in UP_ONLY or DOWN_ONLY, orientation flips the type answer;
		 * for example, with rejected=false and UP_ONLY, an unlisted up escalator is accepted and
		 * an unlisted down one refused.
		 */
		public boolean isAccepted(IMerlinObj obj) {
			CompRestrictionsInfo info = getTypeInfo(obj);
			boolean typeAccepted = isTypeAccepted(info);
			if (obj instanceof EgressStair && ((EgressStair)obj).isEscalator()
					&& (escalatorInfo.mode == Mode.UP_ONLY || escalatorInfo.mode == Mode.DOWN_ONLY)) {
				if (escalatorInfo.mode == Mode.UP_ONLY)
					typeAccepted ^= ((EgressStair)obj).isOrientedUp();
				if (escalatorInfo.mode == Mode.DOWN_ONLY)
					typeAccepted ^= ((EgressStair)obj).isOrientedDown();
				if (!((EgressStair)obj).isOrientedDown() && !((EgressStair)obj).isOrientedUp())
					typeAccepted = !typeAccepted;
			}
			return (typeAccepted && comps.contains(obj)) || (!typeAccepted && !comps.contains(obj));
		}

		public void accept(IMerlinObj obj) {
			add(obj, true);
		}

		public void reject(IMerlinObj obj) {
			add(obj, false);
		}

		public Set<IMerlinObj> getComps() {
			return Collections.unmodifiableSet(comps);
		}

		/**
		 * Nothing happens when the object is already in the wanted state. If the wish matches the
		 * type's acceptance, listing the object achieves it and the type switches to FROM_LIST;
		 * otherwise the object is unlisted. For example, with (true, ALL), reject(door) lists the
		 * door and doors become (true, FROM_LIST).
		 */
		private void add(IMerlinObj obj, boolean accept) {
			if (accept == isAccepted(obj))
				return;
			
			applyTypeInfo(obj, info -> {
				boolean typeAccepted = isTypeAccepted(info);
				if (accept == typeAccepted) {
					comps.add(obj);
					return info.applyMode(Mode.FROM_LIST);
				}
				comps.remove(obj);
				return info;
			});
		}

		/**
		 * A type is accepted exactly when its info is not marked rejected.
		 */
		public boolean isTypeAccepted(CompRestrictionsInfo info) {
			return !info.rejected;
		}

		public Mode getTypeMode(CompRestrictionsInfo info) {
			return info.mode;
		}

		/**
		 * Picks the info by exact class, so subclasses match nothing and reach the assertion. The
		 * result of func is written back to the chosen field and returned.
		 */
		private <T> CompRestrictionsInfo applyTypeInfo(IMerlinObj obj, UnaryOperator<CompRestrictionsInfo> func) {
			if (obj.getClass() == EgressDoor.class)
				return doorInfo = func.apply(doorInfo);
			if (obj.getClass() == EgressRoom.class)
				return roomInfo = func.apply(roomInfo);
			if (obj.getClass() == EgressStair.class) {
				if (isEscalator.test((EgressStair)obj))
					return escalatorInfo = func.apply(escalatorInfo);
				return stairInfo = func.apply(stairInfo);
			}
			if (obj.getClass() == EgressCorridor.class) {
				if (isMovingWalkway.test((EgressCorridor)obj))
					return movingWalkwayInfo = func.apply(movingWalkwayInfo);
				return rampInfo = func.apply(rampInfo);
			}
			if (obj.getClass() == Elevator.class)
				return elevatorInfo = func.apply(elevatorInfo);
			assert false;
			return null;
		}

		/**
		 * Uses the identity function, so the same info is written back unchanged.
		 */
		public CompRestrictionsInfo getTypeInfo(IMerlinObj obj) {
			return applyTypeInfo(obj, o -> o);
		}

		public void setTypeInfo(IMerlinObj obj, CompRestrictionsInfo info) {
			applyTypeInfo(obj, o -> info);
		}

		@Override
		public CompRestrictions clone() {
			try {
				CompRestrictions clone = (CompRestrictions)super.clone();
				clone.comps = new HashSet<>(clone.comps);
				return clone;
			} catch (CloneNotSupportedException e) {
				assert false;
				return null;
			}
		}

		public <T extends IMerlinObj> Set<T> getObjs(Class<T> clazz) {
			Set<T> objs = new HashSet<>();
			for (IMerlinObj obj : comps) {
				if (clazz.isInstance(obj))
					objs.add(clazz.cast(obj));
			}
			return objs;
		}

		public void addAll(Set<? extends IMerlinObj> objs) {
			comps.addAll(objs);
		}

		/**
		 * Unlists every listed object that is an instance of clazz, subclasses included, without
		 * touching any info.
		 */
		public void removeAll(Class<?> clazz) {
			Set<IMerlinObj> toRemove = new HashSet<>();
			for (IMerlinObj comp : comps) {
				if (clazz.isInstance(comp))
					toRemove.add(comp);
			}
			comps.removeAll(toRemove);
		}

		@Override
		public boolean equals(Object other) {
			if (other == this)
				return true;
			if (other != null && getClass() == other.getClass()) {
				CompRestrictions otherRest = (CompRestrictions)other;
				// Covers the component set and all seven infos.
				return comps.equals(otherRest.comps) && compareRestrictions(otherRest);
			}
			return false;
		}

		/**
		 * Like equals, but compares the component sets with theUtil.surrogateSetsEqual.
		 */
		public boolean surrogateEquals(Object other) {
			if (other == this)
				return true;
			if (other != null && getClass() == other.getClass()) {
				CompRestrictions otherRest = (CompRestrictions)other;
				return theUtil.surrogateSetsEqual(comps, otherRest.comps) && compareRestrictions(otherRest);
			}
			return false;
		}

		private boolean compareRestrictions(CompRestrictions otherRest) {
			return otherRest.roomInfo.equals(roomInfo) &&
				otherRest.doorInfo.equals(doorInfo) &&
				otherRest.stairInfo.equals(stairInfo) &&
				otherRest.rampInfo.equals(rampInfo) &&
				otherRest.movingWalkwayInfo.equals(movingWalkwayInfo) &&
				otherRest.escalatorInfo.equals(escalatorInfo) &&
				otherRest.elevatorInfo.equals(elevatorInfo);
		}

		public <T extends IMerlinObj> Set<T> getRejected(Class<T> clazz, Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr) {
			return getRejected(clazz, root, cr, Predicates.alwaysTrue(), false);
		}

		public <T extends IMerlinObj> Set<T> getRejected(Class<T> clazz, Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr,
				Predicate<IMerlinObj> filter, boolean alwaysAddToList) {
			return get(clazz, root, filter, false, cr, alwaysAddToList);
		}

		public <T extends IMerlinObj> Set<T> getAccepted(Class<T> clazz, Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr) {
			return getAccepted(clazz, root, cr, Predicates.alwaysTrue(), false);
		}

		public <T extends IMerlinObj> Set<T> getAccepted(Class<T> clazz, Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr,
				Predicate<IMerlinObj> filter, boolean alwaysAddToList) {
			return get(clazz, root, filter, true, cr, alwaysAddToList);
		}

		/**
		 * When the list already has the asked-for meaning and alwaysAddToList is off, returns the
		 * listed clazz objects that pass the filter. Otherwise it starts from every clazz object
		 * under root, drops the subtype this info does not govern, and removes the listed ones,
		 * giving the list's complement.
		 */
		private <T extends IMerlinObj> Set<T> get(Class<T> clazz, Composite<? extends IMerlinObj> root, Predicate<IMerlinObj> filter,
				boolean accept, CompRestrictionsInfo cr, boolean alwaysAddToList) {
			Set<T> objs = getObjs(clazz);
			if (isTypeAccepted(cr) == accept && !alwaysAddToList)
				return theUtil.filter(objs, filter);
			
			Set<T> allObjs = new HashSet<>(root.flatten(clazz));
			// Stair info governs only non-escalators and escalator info only escalators; the ramp
			// and walkway checks below split corridors the same way.
			if (clazz == EgressStair.class && cr == stairInfo && allObjs.size() > 0) {
				ArrayList<T> list = new ArrayList<>();
				for (T obj : allObjs) {
					if (isEscalator.test((EgressStair)obj))
						list.add(obj);
				}
				allObjs.removeAll(list);
			}
			if (clazz == EgressStair.class && cr == escalatorInfo && allObjs.size() > 0) {
				ArrayList<T> list = new ArrayList<>();
				for (T obj : allObjs) {
					if (!isEscalator.test((EgressStair)obj))
						list.add(obj);
				}
				allObjs.removeAll(list);
			}
			if (clazz == EgressCorridor.class && cr == rampInfo && allObjs.size() > 0) {
				ArrayList<T> list = new ArrayList<>();
				for (T obj : allObjs) {
					if (isMovingWalkway.test((EgressCorridor)obj))
						list.add(obj);
				}
				allObjs.removeAll(list);
			}
			if (clazz == EgressCorridor.class && cr == movingWalkwayInfo && allObjs.size() > 0) {
				ArrayList<T> list = new ArrayList<>();
				for (T obj : allObjs) {
					if (!isMovingWalkway.test((EgressCorridor)obj))
						list.add(obj);
				}
				allObjs.removeAll(list);
			}
			allObjs.removeAll(objs);
			return theUtil.filter(allObjs, filter);
		}

		public Set<IMerlinObj> getAllRejected(MerlinData md) {
			Set<IMerlinObj> allRejected = new HashSet<>();
			CompRestrictions cr = this;
			// In UP_ONLY or DOWN_ONLY escalator mode, every escalator is gathered as a candidate
			// regardless of the list, then sorted by orientation below.
			boolean alwaysAddEscalatorsToList = escalatorInfo.mode == Mode.UP_ONLY || escalatorInfo.mode == Mode.DOWN_ONLY;
			allRejected.addAll(getRejected(EgressRoom.class, md.floors, cr.roomInfo));
			allRejected.addAll(getRejected(EgressDoor.class, md.floors, cr.doorInfo));
			// The filters keep each info to its own subtype and keep stairs out of the corridor
			// results.
			allRejected.addAll(getRejected(EgressStair.class, md.floors, cr.stairInfo,
					stair -> !((EgressStair)stair).isEscalator(), false));
			allRejected.addAll(getRejected(EgressStair.class, md.floors, cr.escalatorInfo,
					stair -> ((EgressStair)stair).isEscalator(), alwaysAddEscalatorsToList));
			allRejected.addAll(getRejected(EgressCorridor.class, md.floors, cr.rampInfo,
					comp -> !(comp instanceof EgressStair) && !((EgressCorridor)comp).isMovingWalkway(), false));
			allRejected.addAll(getRejected(EgressCorridor.class, md.floors, cr.movingWalkwayInfo,
					comp -> !(comp instanceof EgressStair) && ((EgressCorridor)comp).isMovingWalkway(), false));
			allRejected.addAll(getRejected(Elevator.class, md.elevators, cr.elevatorInfo));
			
			// Outside the directional escalator modes, the collected set is the result.
			if (escalatorInfo.mode != Mode.UP_ONLY && escalatorInfo.mode != Mode.DOWN_ONLY)
				return allRejected;
			
			// Escalators stay rejected when they face the wrong way or neither way; every other
			// component passes through. For example, in UP_ONLY a down escalator stays and an up
			// one is dropped.
			Set<IMerlinObj> finalRejected = new HashSet<>();
			for (IMerlinObj comp : allRejected) {
				if (comp instanceof EgressStair && ((EgressStair)comp).isEscalator()) {
					if (!((EgressStair)comp).isOrientedUp() && !((EgressStair)comp).isOrientedDown())
						finalRejected.add(comp);
					if (escalatorInfo.mode == Mode.UP_ONLY && ((EgressStair)comp).isOrientedDown())
						finalRejected.add(comp);
					if (escalatorInfo.mode == Mode.DOWN_ONLY && ((EgressStair)comp).isOrientedUp())
						finalRejected.add(comp);
					continue;
				}
				finalRejected.add(comp);
			}
			return finalRejected;
		}

		/**
		 * Mirror of getAllRejected. In UP_ONLY only up escalators stay accepted, in DOWN_ONLY only
		 * down ones, and escalators facing neither way are dropped.
		 */
		public Set<IMerlinObj> getAllAccepted(MerlinData md) {
			Set<IMerlinObj> allAccepted = new HashSet<>();
			CompRestrictions cr = this;
			boolean alwaysAddToList = escalatorInfo.mode == Mode.UP_ONLY || escalatorInfo.mode == Mode.DOWN_ONLY;
			allAccepted.addAll(getAccepted(EgressRoom.class, md.floors, cr.roomInfo));
			allAccepted.addAll(getAccepted(EgressDoor.class, md.floors, cr.doorInfo));
			allAccepted.addAll(getAccepted(EgressStair.class, md.floors, cr.stairInfo,
					stair -> !((EgressStair)stair).isEscalator(), false));
			allAccepted.addAll(getAccepted(EgressStair.class, md.floors, cr.escalatorInfo,
					stair -> ((EgressStair)stair).isEscalator(), alwaysAddToList));
			allAccepted.addAll(getAccepted(EgressCorridor.class, md.floors, cr.rampInfo,
					comp -> !(comp instanceof EgressStair) && !((EgressCorridor)comp).isMovingWalkway(), false));
			allAccepted.addAll(getAccepted(EgressCorridor.class, md.floors, cr.movingWalkwayInfo,
					comp -> !(comp instanceof EgressStair) && ((EgressCorridor)comp).isMovingWalkway(), false));
			allAccepted.addAll(getAccepted(Elevator.class, md.elevators, cr.elevatorInfo));
			
			if (escalatorInfo.mode != Mode.DOWN_ONLY && escalatorInfo.mode != Mode.UP_ONLY)
				return allAccepted;
			
			Set<IMerlinObj> finalAccepted = new HashSet<>();
			for (IMerlinObj comp : allAccepted) {
				if (comp instanceof EgressStair && ((EgressStair)comp).isEscalator()) {
					if (escalatorInfo.mode == Mode.UP_ONLY && ((EgressStair)comp).isOrientedUp())
						finalAccepted.add(comp);
					if (escalatorInfo.mode == Mode.DOWN_ONLY && ((EgressStair)comp).isOrientedDown())
						finalAccepted.add(comp);
					continue;
				}
				finalAccepted.add(comp);
			}
			return finalAccepted;
		}

		public String format() {
			return "";
		}

		public static enum Mode {
			ALL(Intl.intl("All"), Intl.intl("Allow all components to be used.")),
			NONE(Intl.intl("None"), Intl.intl("Allow no components to be used.")),
			FROM_LIST(Intl.intl("From List..."), Intl.intl("Choose allowed components from a list.")),
			UP_ONLY(Intl.intl("Up Only"), Intl.intl("Only allow components that move occupants up.")),
			DOWN_ONLY(Intl.intl("Down Only"), Intl.intl("Only allow components that move occupants down.")),
			FROM_BEHAVIOR(Intl.intl("Based on Behavior"), Intl.intl("Only use elevators if part of a \"Goto Elevator\" behavior action."));
			
			public final String name;
			public final String desc;
			
			private Mode(String name, String desc) {
				this.name = name;
				this.desc = desc;
			}
		}

		/**
		 * Has only final fields. applyRejected and applyMode return changed copies.
		 */
		public static class CompRestrictionsInfo implements Serializable, Cloneable {
			static final long serialVersionUID = 1L;
			
			public final boolean rejected;
			public final Mode mode;
			
			public CompRestrictionsInfo(boolean rejected, Mode mode) {
				this.rejected = rejected;
				this.mode = mode;
			}
			
			public CompRestrictionsInfo applyRejected(boolean rejected) {
				return new CompRestrictionsInfo(rejected, mode);
			}
			
			public CompRestrictionsInfo applyMode(Mode mode) {
				return new CompRestrictionsInfo(rejected, mode);
			}
			
			/**
			 * Default: the list holds refused objects, in ALL mode.
			 */
			public CompRestrictionsInfo() {
				this(true, Mode.ALL);
			}
			
			@Override
			public CompRestrictionsInfo clone() {
				return new CompRestrictionsInfo(rejected, mode);
			}
			
			@Override
			public boolean equals(Object other) {
				if (!(other instanceof CompRestrictionsInfo))
					return false;
				return rejected == ((CompRestrictionsInfo)other).rejected && mode == ((CompRestrictionsInfo)other).mode;
			}
			
			@Override
			public int hashCode() {
				return mode.hashCode() + (rejected ? 1 : 0);
			}
		}

		/**
		 * Tests exact class membership in getAllowedClasses, so subclasses of these types are not
		 * accepted.
		 */
		public static boolean isAcceptableType(Class<? extends ICompElement> clazz) {
			List<Class<?>> allowedClasses = Arrays.asList(getAllowedClasses());
			return allowedClasses.contains(clazz);
		}

		public static Class<?>[] getAllowedClasses() {
			return new Class<?>[] { EgressDoor.class, EgressRoom.class, EgressStair.class, EgressCorridor.class, Elevator.class };
		}

		/**
		 * Checks every object flattened from the selection by exact class; an empty selection
		 * passes.
		 */
		public static boolean allAcceptableTypes(MerlinSelectionModel sel) {
			List<Class<?>> allowedClasses = Arrays.asList(getAllowedClasses());
			for (IMerlinObj obj : sel.flatten(IMerlinObj.class)) {
				if (!allowedClasses.contains(obj.getClass()))
					return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			return comps.hashCode() + doorInfo.hashCode() + roomInfo.hashCode() + stairInfo.hashCode() + rampInfo.hashCode() + elevatorInfo.hashCode();
		}

		/**
		 * Removes old from the list and adds the replacement when it is non-null.
		 */
		@Override
		public void replaceDependency(MerlinData md, Object old, Object replacement) {
			assert old != null;
			comps.remove(old);
			if (replacement != null) {
				assert replacement instanceof IMerlinObj;
				comps.add((IMerlinObj)replacement);
			}
		}

		/**
		 * Registers the component set itself as one weak dependency.
		 */
		public void takeDepSnapshot(DepList deps) {
			deps.add(DLink.WEAK, comps);
		}
	}

	/**
	 * Hook that reports problems with a value to the errors consumer.
	 */
	public static interface IGetErrors<T> {
		void get(MerlinData md, IMerlinObj owner, T value, Consumer<? super SimError> errors);
	}

	/**
	 * Per-prop operations that OccProfile uses to validate values and to track and rewrite the
	 * references they hold.
	 */
	public static interface IProfileProp<T> extends INamedProp<T> {
		void getValueErrors(MerlinData md, IMerlinObj owner, T value, Consumer<? super SimError> errors);
		void takeValueDepSnapshot(T value, DepList deps);
		T replaceValueDependency(MerlinData md, T value, Object old, Object replacement);
	}

	private static interface ITakeValueDepSnapshot<T> {
		void takeValueDepSnapshot(T value, DepList deps);
	}

	private static interface IReplaceValueDependency<T> {
		T replaceValueDependency(MerlinData md, T value, Object old, Object replacement);
	}

	/**
	 * Removes deleted components from every restriction list that references them. Each owner gets
	 * an undo entry before its value is replaced.
	 */
	public static void removeCompsFromProfReferences(MerlinData md, IFilteredCollection<IMerlinObj> compsToDel) {
		Collection<IMerlinObj> allToDel = MerlinUtil.flatten(compsToDel, IMerlinObj.class);

		Map<CompRestrictions, List<AMerlinObj>> compsToObjs = new LinkedIdentityHashMap<>();

		Consumer<AMerlinObj> collect = obj -> {
			// A profile is checked against its own resolved restrictions; an agent is checked
			// against its profile's.
			OccProfile prof = obj instanceof OccProfile ? ((OccProfile)obj) : ((EgressAgent)obj).getProfile();
			CompRestrictions compRestrictions = prof.getProperty(PROP_RESTRICTED_COMPONENTS);

			//filter occupants whose restrictions would not be affected
			if (!compRestrictions.comps.stream().anyMatch(allToDel::contains)) return;

			// Keyed by identity, so owners holding the same restrictions object share one list and
			// later one cleaned clone.
			compsToObjs.compute(compRestrictions, (key, list) -> {
				if (list == null) list = new ArrayList<>();
				list.add(obj);
				return list;
			});
		};
		for (OccProfile profile : md.profiles.flatten(OccProfile.class)) collect.accept(profile);
		// Agents are considered only when their profile defines the restrictions locally.
		for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) if (agent.getProfile().isDefinedLocally(PROP_RESTRICTED_COMPONENTS)) collect.accept(agent);

		for (CompRestrictions compRestrictions : compsToObjs.keySet()) {
			List<AMerlinObj> list = compsToObjs.get(compRestrictions);

			// The old object keeps its set for the undo entries; the clone has the deleted
			// components removed.
			CompRestrictions newRests = compRestrictions.clone();
			Set<IMerlinObj> restrictedComps = newRests.comps;
			restrictedComps.removeAll(allToDel);

			for (AMerlinObj obj : list) {
				assert obj instanceof IRestorable;
				Undo.insertUndoEntry_restore(md, (IRestorable)obj);

				if (obj instanceof OccProfile) {
					((OccProfile)obj).setProperty(PROP_RESTRICTED_COMPONENTS, newRests);
				} else if (obj instanceof EgressAgent) {
					((EgressAgent)obj).setProperty(PROP_RESTRICTED_COMPONENTS, newRests);
				} else {
					assert false;
				}
			}
		}
	}
	
	/**
	 * Asks each local value's prop to rewrite references to old, keeping only values that come
	 * back as a different object. These are applied afterwards, so d_data is not changed while its
	 * entries are being iterated; the writes are wrapped in pauseUpdates/resumeUpdates.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		assert old != null;

		List<Pair<IPropertySet.Prop<?>, Object>> replacements = new ArrayList<>();
		for (Map.Entry<Object,Object> entry : d_data.entrySet()) {
			// Keys missing from PROFILE_PROPS_MAP, and props without IProfileProp hooks, are
			// skipped.
			IPropertySet.Prop<?> prop = PROFILE_PROPS_MAP.get(entry.getKey());
			if (prop instanceof IProfileProp<?>) {
				IProfileProp<Object> pprop = (IProfileProp<Object>)prop;
				Object newVal = pprop.replaceValueDependency(md, entry.getValue(), old, replacement);
				if (newVal != entry.getValue())
					replacements.add(new Pair<>(prop, newVal));
			}
		}

		pauseUpdates();
		for (Pair<IPropertySet.Prop<?>, Object> repl : replacements)
			setProp((IPropertySet.Prop)repl.v1, repl.v2);
		resumeUpdates();
	}
	/**
	 * Registers dependencies of local values only.
	 */
	@Override
	public void takeDepSnapshot(DepList deps) {
		for (Map.Entry<Object,Object> entry : d_data.entrySet()) {
			IPropertySet.Prop<?> prop = PROFILE_PROPS_MAP.get(entry.getKey());
			if (prop instanceof IProfileProp<?>) {
				@SuppressWarnings("unchecked")
				IProfileProp<Object> pprop = (IProfileProp<Object>)prop;
				pprop.takeValueDepSnapshot(entry.getValue(), deps);
			}
		}
	}

	/**
	 * Combines the resolved value of every prop, inherited ones included, as hash × 31 plus each
	 * value's hash, in declaration order.
	 */
	private int surrogateHashCode() {
		int hash = 7;
		for (Object prop : getProfileProps()) {
			hash = 31 * hash + theUtil.hashCode(getProperty(prop));
		}
		return hash;
	}
	/**
	 * Compares local data, not resolved values. It requires the same number of local entries,
	 * equal parents, and each local key present in the other profile with an equal value, passing
	 * comparedSet along. Two profiles that resolve to the same values but define them at different
	 * levels are unequal.
	 */
	public boolean cyclicEquals(
			Object comparable,
			HashSet<UnorderedPair<Object, Object>> comparedSet) {
		
		if (comparable == this)
			return true;
		if (!(comparable instanceof OccProfile))
			return false;
		
		OccProfile comparableProfile = (OccProfile)comparable;
		if (getNumLocal() != comparableProfile.getNumLocal())
			return false;
		
		if (!theUtil.equal(d_parent, comparableProfile.getProfParent(), comparedSet))
			return false;
		
		return d_data.entrySet().stream().allMatch(
			entry -> comparableProfile.d_data.containsKey(entry.getKey()) && theUtil.equal(
				entry.getValue(),
				comparableProfile.d_data.get(entry.getKey()),
				comparedSet));
	}

	/**
	 * Editor for stair and ramp speed-density values. The first entry picks FromLevelFundamental;
	 * then there is one entry per general function type, each editing a ConstProfileFunction.
	 * Converting from "from level" starts from the function levelFund supplies.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IValEditor<IProfileFunction> newSlopedFundEditor(OccProfile.ProfileFunctionProp prop, Supplier<IFunction1d> levelFund) {
		List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> fentries = Function1dEditorFactory.getEntries(
			prop.fprop,
			false,
			levelFund,
			Function1dEditorFactory.GENERAL_TYPES);

		List<MultiValEditor.Entry<IProfileFunction, ? extends IProfileFunction>> entries = new ArrayList<>(fentries.size() + 1);
		entries.add(new MultiValEditor.Entry<>(
			Intl.intl("From Level Terrain"),
			Intl.intl("Use the same speed-density function as for level terrain."),
			new FixedValEditor<>(
				OccProfile.FromLevelFundamental.class, 
				OccProfile.FromLevelFundamental.INSTANCE),
			f -> f != null,
			() -> true,
			f -> OccProfile.FromLevelFundamental.INSTANCE));
		for (MultiValEditor.Entry<IFunction1d, ? extends IFunction1d> fentry : fentries) {
			entries.add(new MultiValEditor.Entry<>(
				fentry.key,
				fentry.tooltip,
				new ProfileFunctionEditor(fentry.editor),			
				f -> f != null && fentry.editor.getType().isInstance(f.function) && ((Predicate)fentry.filter).test(f.function), 
				() -> fentry.init.getAsBoolean(),
				f -> {
					// null converts from nothing, FromLevelFundamental from the level function,
					// and a constant from its own function. When the conversion returns the same
					// function, the existing ConstProfileFunction object is kept.
					if (f == null) {
						return new ConstProfileFunction(fentry.converter.apply(null));
					} else if (f instanceof FromLevelFundamental) {
						return new ConstProfileFunction(fentry.converter.apply(levelFund.get()));
					} else if (f instanceof ConstProfileFunction) {
						ConstProfileFunction pf = (ConstProfileFunction)f;
						IFunction1d cfunc = fentry.converter.apply(pf.function);
						return cfunc == pf.function ? pf : new ConstProfileFunction(cfunc);
					} else {
						assert false;
						return null;
					}
				}));
		}
		return new MultiValEditor<>(IProfileFunction.class, entries, false);
	}

}
