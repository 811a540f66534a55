/*
 * Reads and writes the material of composite elements, first passing the selection through
 * CompElementActions.flattenToLocallyDefined and then handling each element in the protected get
 * and set overrides. Each element stores an IMaterial array; an array that MerlinUtil.isUniform
 * reports as uniform is collapsed to one entry. Reading gives null, a single material or
 * NON_UNIFORM. Setting stores a one-element array and, for elements carrying imported geometry,
 * refinalizes texture coordinates for the new material.
 */
package merlin.mv.gui.propConnections;

import java.util.Collection;

import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.GeomUtil;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IMaterial;

/**
 * Material property, applied to the locally defined elements of a selection.
 */
public class MaterialProp extends CompElementActions.DefProp<ICompElement, IMaterial> {
	
	public MaterialProp() {
		super(MerlinData.MATERIAL);
	}
	
	@Override
	public Object get(final MerlinData md, final Collection<? extends ICompElement> objs) {
		return super.get(md, CompElementActions.flattenToLocallyDefined(getProp(), objs));
	}

	private IMaterial[] getMats(final MerlinData md, final Object prop, final ICompElement obj) {
		// The cast requires the property to hold an IMaterial[]. For example, [A, A, A] is uniform
		// and becomes [A], while [A, B] is kept as is.
		IMaterial[] mats = (IMaterial[]) obj.getProperty(prop);
		if (mats.length > 1 && MerlinUtil.isUniform(mats))
			mats = new IMaterial[] { mats[0] };
		return mats;
	}
	
	@Override
	protected Object get(final MerlinData md, final Object prop, final ICompElement obj) {
		IMaterial[] mats = getMats(md, prop, obj);
		// Traced with the collapse above: [] gives null, [A, A] gives A, and [A, B] gives
		// NON_UNIFORM.
		if (mats.length == 0)
			return null;
		else if (mats.length == 1)
			return mats[0];
		else
			return ICompElement.NON_UNIFORM;
	}
	
	@Override
	public void set(final MerlinData md, final Collection<? extends ICompElement> objs, final IMaterial newVal) {
		super.set(md, CompElementActions.flattenToLocallyDefined(getProp(), objs), newVal);
	}

	@Override
	protected void set(final MerlinData md, final Object prop, final ICompElement obj, final IMaterial newVal) {
		final IMaterial[] oldMats = getMats(md, prop, obj);
		// The comparison uses reference identity, so a distinct but equal material object is still
		// written.
		if (oldMats.length == 1 && oldMats[0] == newVal) {
			// can skip changing the group's materials -- it's a non-mixed selection and that material is already assigned
			return;
		}

		// update texture coordinates of the geometry to match the new material
		if (obj.getPropTypes(1).contains(ImportedGeom.PROP_GEOM)) {
			IGeomNode newGeom = (IGeomNode) obj.getProperty(ImportedGeom.PROP_GEOM);
			// Whether coordinates are needed follows the new material's texture, so switching
			// between textured and untextured materials rewrites the geometry.
			newGeom = GeomUtil.finalizeTexCoords(newGeom, needsTexCoords(newVal));
			obj.setProperty(ImportedGeom.PROP_GEOM, newGeom);
		}
		
		// A mixed array is replaced by a single entry, so a later get on this element returns
		// newVal directly.
		obj.setProperty(prop, new IMaterial[] { newVal });
	}
	
	private static boolean needsTexCoords(final IMaterial mat) {
		// A null material counts as having no texture.
		if (mat == null)
			return false;
		else 
			return mat.getAttributes().hasTexture();
	}
	
	@Override
	protected void saveState(final MerlinData md, final Object prop, final Collection<? extends ICompElement> objs, final IMaterial newVal) {
		// The prop and newVal arguments are not used here. Restore entries are recorded for
		// display properties and for the geometry that set may rewrite.
		Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_DISPLAY_PROPS);
		Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_GEOM);
	}

}
