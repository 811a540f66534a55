package results.api;

import java.io.File;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.TeciProps;

/**
 * What the host application supplies to the results viewer.
 */
public interface ICallbacks
{
	/**
	 * @return the unit the host shows values of the type in
	 */
	IUnitSrc getUnit(UnitType type);

	/**
	 * @return the folder generated files (movies, screenshots) go to by default
	 */
	File getRootDir();

	/**
	 * @return the base name of generated files
	 */
	String getRootName();

	/**
	 * @return the host's preferences, where the viewer keeps its own settings
	 */
	TeciProps getPreferences();
}
