package merlin.actions.importgeom;

import java.io.File;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import pyroloader.IPyroDataStore;

import thunderheadeng.util.IPropertySet;

/**
 * Turns the geometry of a fire-model file (read by the fire-model loader) into imported geometry:
 * the obstructions and closed vents, and the boundaries of the computational meshes.
 */
public class PyroImporter {

	private PyroImporter() {
	}

	/**
	 * Builds one root group named after the file: the converted obstructions, then a Meshes group
	 * of the mesh boundaries.
	 */
	public static IImporter.Result importPyroData(MerlinApp app, String fn, IPropertySet ioptions, IPyroDataStore data) {
		PyroGeomConverter converter = new PyroGeomConverter(ioptions, data);
		GeomComposite<ICompElement> root = new GeomComposite<>(new File(fn).getName());

		// The obstructions element is always added. The Meshes group is added only when there is
		// at least one grid.
		ICompElement objects = converter.convertObjects(Intl.intl("Obstructions"));
		root.add(objects);

		List<ICompElement> grids = converter.convertGrids();
		if (!grids.isEmpty()) {
			GeomComposite<ICompElement> gridGroup = new GeomComposite<>(Intl.intl("Meshes"));
			gridGroup.addAll(grids);
			root.add(gridGroup);
		}
		return new IImporter.Result(root);
	}
}
