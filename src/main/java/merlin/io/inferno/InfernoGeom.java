package merlin.io.inferno;

import merlin.data.egress.IEgressObj;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/** A piece of model geometry handed to the simulator's mesh builder, with the object it comes from. */
public class InfernoGeom {
	/** The model object the geometry belongs to; null for geometry the builder adds itself. */
	public final IEgressObj source;
	/**
	 * Decides what the geometry becomes in the mesh, and whether it wins where pieces overlap.
	 */
	public final InfernoType type;
	public final IGeom geom;
	/** How the geometry is drawn in the debug view. */
	public final IPrimProps displayProps;

	public InfernoGeom(IEgressObj source, InfernoType type, IGeom geom, IPrimProps displayProps) {
		this.source = source;
		this.type = type;
		this.geom = geom;
		this.displayProps = displayProps;
	}
}
