/*
 * Declares typed preference keys, each with a stored name and a default, plus static helpers that
 * read and write them in one TeciProps store. Every helper goes through instance(), which picks
 * the store set by installAlternate if there is one, and otherwise the running Application's
 * prefs. Version tracks the layout of the stored prefs: save writes the newest constant's ordinal
 * under VERSION, and getVersion turns the stored int back into a constant. The unit-aware getter
 * and setter keep a bare double in the store, in a unit the caller names.
 */
package merlin;

import java.io.File;

import merlin.mv.displays.MerlinDispProps;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * Merlin preferences.
 */
public class MerlinPrefs {
	/**
	 * Bumped each time key changes are made to prefs structure.
	 * Mainly to detect newer prefs.
	 */

	public enum Version { VER_0000, VER_0001, VER_0002, VER_0003, VER_0004, VER_0005;
		/**
		 * curr is the last declared constant, so a constant appended at the end becomes current.
		 * Ordinals are what gets stored, so reordering or inserting constants would change the
		 * meaning of prefs already saved.
		 */
		static Version curr() { return values()[values().length - 1]; }
	}

	public static final String SYSTEM_FP = "fp";

	/** Prefs file version. */
	public static final TypedProp<Integer> VERSION = new TypedProp(
			"Pathfinder.version", Version.VER_0000.ordinal());

	/**
	 * The default is the SI system's name, read once when this class initializes. The pref holds a
	 * system name string, not a unit-system object.
	 */
	public static final TypedProp<String> KEY_UNITSYSTEM_PROP =
			new TypedProp("KEY_UNITSYSTEM_PROP", SIUS.getInstance().getSystemName());

	public static final TypedProp<Boolean> BACKUP_AUTOSAVE =
			new TypedProp("Backup.autosave", true);
	public static final TypedProp<Boolean> BACKUP_BACKUPONOPEN =
			new TypedProp("Backup.backupOnOpen", true);
	/**
	 * The stored value is the ModelBackup default period converted to minutes. Unit-aware reads
	 * and writes of this key must therefore pass NonSI.MINUTE as storeUnit.
	 */
	public static final TypedProp<Double> BACKUP_AUTOSAVE_INTERVAL =
			new TypedProp("Backup.autosave.interval",
			ModelBackup.DEF_AUTOSAVE_PERIOD.getValue(NonSI.MINUTE));
	public static final TypedProp<Boolean> CHECK_VERSION_STARTUP =
			new TypedProp("CHECK_VERSION_STARTUP", true);
	public static final TypedProp<Boolean> BACKUP_CUSTOMDIR =
			new TypedProp("Backup.customdir", false);
	public static final TypedProp<String> BACKUP_CUSTOMDIR_PATH =
			new TypedProp("Backup.customdir.path", "");
	public static final TypedProp<Boolean> BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT =
			new TypedProp("Backup.writesnapshotsbydefault", true);
	public static final TypedProp<Boolean> KEY_ANNOTATE =
			new TypedProp("AnnotateFloorNames", false);
	public static final TypedProp<Integer> UNDO_STACK_SIZE =
			new TypedProp("UndoStackSize", 50);
	public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_VP10 =
			new TypedProp("ModelView.useHardwareSkinning", false);
	public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_GLSL140 =
			new TypedProp("ModelView.useHardwareSkinningGLSL140", false);
	/**
	 * 1L << 28 is 268,435,456. The L suffix makes the default box as a Long, which matches the
	 * declared Long type that getLong reads.
	 */
	public static final TypedProp<Long> KEY_RFIXED_MAX_VB_SIZE =
			new TypedProp("ModelView.rfixed.maxVBSize", 1L << 28);
	/**
	 * getDefaultLicenseDir runs once during static initialization, so its environment lookup
	 * happens only once per run.
	 */
	public static final TypedProp<String> KEY_LICENSEDIR_PROP =
			new TypedProp("LicenseDir", getDefaultLicenseDir());
	public static final TypedProp<String> KEY_LICENSEDSERVER_PROP =
			new TypedProp("LicenseServer", "");
	public static final TypedProp<String> LastScreenShotAbsoluteProp =
			new TypedProp("File.lastAbs.ScreenShot", "");
	public static final TypedProp<Integer> LastScreenShotWidth =
			new TypedProp("File.screenShot.width", 1024);
	public static final TypedProp<Integer> LastScreenShotHeight =
			new TypedProp("File.screenShot.height", 768);
	public static final TypedProp<Boolean> LastScreenShotPyroButton =
			new TypedProp("File.screenShot.pyroButton", true);
	public static final TypedProp<Boolean> POVScreenShotPOVFile =
			new TypedProp("File.screenShot.POVFile", false);
	public static final TypedProp<Boolean> POVScreenShotAntiAlias =
			new TypedProp("File.screenShot.AntiAlias", true);
	public static final TypedProp<Boolean> POVScreenShotShadows =
			new TypedProp("File.screenShot.Shadows", true);
	public static final TypedProp<Boolean> ShowCustomProfilesWarning =
			new TypedProp("ProfilesPanel.showProfilesWarning", true);
	public static final TypedProp<Boolean> ShowGuidesProp =
			new TypedProp("ModelView.showGuides", true);
	public static final TypedProp<Boolean> ShowSystemMouseProp =
			new TypedProp("ModelView.showSystemMouse", true);
	public static final TypedProp<Boolean> ShowTexturesProp3d =
			new TypedProp("ModelView.3d.showTextures", true);
	public static final TypedProp<Boolean> ShowOutlinesProp3d =
			new TypedProp("ModelView.3d.showOutlines", true);
	public static final TypedProp<Boolean> DrawWireframeProp3d =
			new TypedProp("ModelView.3d.drawWireframe", false);
	public static final TypedProp<Boolean> UseSmoothLightingProp3d =
			new TypedProp("ModelView.3d.useSmoothLighting", true);
	public static final TypedProp<Boolean> ShowTexturesProp2d =
			new TypedProp("ModelView.2d.showTextures", true);
	public static final TypedProp<Boolean> ShowOutlinesProp2d =
			new TypedProp("ModelView.2d.showOutlines", true);
	public static final TypedProp<Boolean> DrawWireframeProp2d =
			new TypedProp("ModelView.2d.drawWireframe", false);
	public static final TypedProp<Boolean> UseSmoothLightingProp2d =
			new TypedProp("ModelView.2d.useSmoothLighting", false);
	/**
	 * This key stores the enum constant's prefId integer. ColorOccTargtesByProp below stores the
	 * constant's name() string instead, so each needs its own conversion back.
	 */
	public static final TypedProp<Integer> ColorRoomsByProp =
			new TypedProp("ModelView.colorBy", MerlinDispProps.ColorRoomsBy.SET_COLOR.prefId);
	public static final TypedProp<String> ColorOccTargtesByProp =
			new TypedProp("ModelView.colorOccTargetsBy", MerlinDispProps.ColorOccTargetsBy.DEFAULT.name());
	public static final TypedProp<Boolean> SHOW_OCCTARGET_RESERVATION_MSG =
			new TypedProp("Remember.ShowOccTargetReservationMsg", true);

	@Deprecated
	public static final TypedProp<Boolean> KEY_USEVERTEXBUFFERS =
			new TypedProp("ModelView.useVertexBuffers", false);
	@Deprecated
	public static final TypedProp<Boolean> SCENE_SHADERS =
			new TypedProp("ModelView.scene.shaders", true);
	@Deprecated
	public static final TypedProp<Double> SCENE_ANISOTROPIC_FILTERING =
			new TypedProp("ModelView.scene.anisotropicFilter", 4d);
	@Deprecated
	public static final TypedProp<Integer> SCENE_MULTISAMPLES =
			new TypedProp("ModelView.scene.multisamples", 4);

	public static final TypedProp<Boolean> OPEN_RESULTS_THROUGH_SOCKET =
			new TypedProp("Results.openThroughSocket", true);

	// chord & angle settings specific to model display
	public static final TypedProp<Double> DISPLAY_EDGE_ERROR = new TypedProp("Display.edgeError", 0.01);
	public static final TypedProp<Double> DISPLAY_FACE_ERROR = new TypedProp("Display.faceError", 0.1);

	/** The directory selected the last time we accessed a File>Open. */
	public static final TypedProp<String> OPEN_DIR_PREF =
			new TypedProp("LastDir.Open", String.class);

	/**
	 * This key and the other LastDir keys declared with String.class carry only a type and no
	 * default value. LIB_DLG_OPEN_DIR_PREF instead gets a default from MerlinApp.getAppDataDir at
	 * class load.
	 */
	public static final TypedProp<String> LIB_DLG_LAST_LIB =
			new TypedProp("LastLib.LibraryDlg", String.class);
	public static final TypedProp<String> LIB_DLG_OPEN_DIR_PREF =
			new TypedProp("LastDir.LibraryDlg", MerlinApp.getAppDataDir("Pathfinder"));
	public static final TypedProp<String> AVATAR_IMPORT_DIR_PREF =
			new TypedProp("LastDir.AvatarImport", String.class);

	public static final TypedProp<Boolean> MESH_OPTIMIZATION =
			new TypedProp("Mesh.optimize", true);

	/**
	 * Whether an update should be skipped; SKIP_UPDATE_VERSION holds the version
	 * whose future suggestions are ignored.
	 */
	public static final TypedProp<Boolean> SKIP_UPDATE = new TypedProp("Update.skip", false);
	public static final TypedProp<String> SKIP_UPDATE_VERSION = new TypedProp("Update.skipVersion", "");

	/**
	 * If non-null, get and set all preferences from this instead of the default Application's prefs.
	 */
	private static TeciProps s_installedPrefs = null;

	/**
	 * instance() tests for null, so passing null here brings back the Application's own prefs on
	 * the next access.
	 */
	public static void installAlternate(TeciProps props) { s_installedPrefs = props; }

	/**
	 * Joins the ALLUSERSPROFILE environment value, "Application Data", a fixed application folder
	 * and "license" with the platform separator. For example, C:\ProgramData becomes
	 * C:\ProgramData\Application Data\<folder>\license.
	 */
	private static String getDefaultLicenseDir() {
		String dirSep = File.separator;
		String result = "";
		String programData = System.getenv("ALLUSERSPROFILE");
		programData += dirSep + "Application Data";
		result = programData + dirSep + "Pathfinder" + dirSep + "license";
		return (result);
	}

	/**
	 * The store is resolved on every call rather than cached, so installAlternate takes effect for
	 * all later reads and writes.
	 */
	public static TeciProps instance() {
		return (s_installedPrefs != null)
				? s_installedPrefs
				: Application.getApp().getPrefs();
	}

	public static double getDouble(TypedProp<Double> prop) { return instance().getDouble(prop); }
	/**
	 * Wraps the bare stored double in storeUnit without converting it. Reads must use the unit the
	 * value was written in: a stored 5.0 read with NonSI.MINUTE gives 5 minutes.
	 */
	public static UnitDouble getUnitDouble(TypedProp<Double> prop, Unit storeUnit) {
		return new UnitDouble(instance().getDouble(prop), storeUnit);
	}
	public static float getFloat(TypedProp<Float> prop) { return instance().getFloat(prop); }
	public static String getString(TypedProp<String> prop) { return instance().getString(prop); }
	public static int getInt(TypedProp<Integer> prop) { return instance().getInt(prop); }
	public static boolean getBoolean(TypedProp<Boolean> prop) { return instance().getBoolean(prop); }
	public static long getLong(TypedProp<Long> prop) { return instance().getLong(prop); }
	public static <T> T get(TypedProp<T> prop) { return instance().get(prop); }

	public static <T> void set(TypedProp<T> prop, T val) { instance().set(prop, val); }
	/**
	 * Converts to storeUnit before storing the bare double. For example, a value of 300 seconds
	 * with storeUnit NonSI.MINUTE stores 5.0.
	 */
	public static void set(TypedProp<Double> prop, UnitDouble val, Unit storeUnit) {
		set(prop, val.getValue(storeUnit));
	}


	/** @return the version of the stored prefs, or VER_0000 if it is out of range */
	public static Version getVersion() {
		// Any stored int outside 0..values().length-1 falls back to VER_0000, not to curr. With
		// six constants, a stored 3 gives VER_0003, while 9 or -1 gives VER_0000.
		int ver = instance().getInt(VERSION);
		return ((ver < Version.values().length) && (ver >= 0))
				? Version.values()[ver]
				: Version.VER_0000;
	}

	/** Call when persisting prefs.  Updates the version number. */
	public static void save() { instance().set(VERSION, Version.curr().ordinal()); }
}
