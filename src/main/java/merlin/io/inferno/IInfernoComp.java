package merlin.io.inferno;

import java.util.List;

import merlin.geom.IMerlinDispProps;

/** A model component that gives geometry to the simulator's navigation mesh. */
public interface IInfernoComp {

	/** Adds the component's geometry to <code>geoms</code>. */
	void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops);
}
