// Plain stand-in for the host program's CAD/BIM import library (thunderheadeng.cad.in.IGeomImportSession), written from its callers.
package thunderheadeng.cad.in;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.cad.bim.BIMCoveringType;
import thunderheadeng.cad.bim.BIMTransportType;
import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.util.IPropertySet;

/** The result of reading a CAD/BIM file: a tree of nodes with geometry and BIM properties. */
public interface IGeomImportSession {
    /** The length unit the imported geometry is given in. */
    IPropertySet.Prop<Unit> DST_LENGTH_UNIT = new IPropertySet.Prop<>("IGeomImportSession.DST_LENGTH_UNIT", null);

    /** The top nodes of the file. */
    List<Node> getRootNodes();

    /** BIM properties of a node; NaN, -1 or "-1" where the file gives none. */
    class Props {
        public String nodeType = "";
        public BIMType bimType = BIMType.UNKNOWN;
        public BIMCoveringType coveringType = BIMCoveringType.UNKNOWN;
        public BIMTransportType transportType = BIMTransportType.UNKNOWN;
        public double doorWidth = Double.NaN, doorHeight = Double.NaN, doorFlowrate = Double.NaN;
        public long doorOpening = -1;
        public Vector3d doorDir = new Vector3d();
        public Boolean doorIsAccessible = null;
        public Integer spaceOccupancyNumber = -1, spaceOccupancyNumberPeak = -1;
        public double spaceAreaPerOccupant = -1;
        public String buildingPreEvacuationTime = "-1", buildingOccProfilesList = "-1";

        public BIMType getBIMType() {
            return bimType;
        }

        public BIMCoveringType getBIMCoveringType() {
            return coveringType;
        }

        public BIMTransportType getBIMTransportType() {
            return transportType;
        }

        public Vector3d getDoorDir() {
            return new Vector3d(doorDir);
        }
    }

    /** A node: its geometry (in its parent's frame after transform), properties and children. */
    class Node {
        public final long id;
        public final String name;
        public final TransformInfo transform;
        public final DisplayGeom dg;
        public final Props props;
        public final List<Node> children;

        public Node(long id, String name, TransformInfo transform, DisplayGeom dg, Props props, List<Node> children) {
            this.id = id;
            this.name = name;
            this.transform = transform;
            this.dg = dg;
            this.props = props;
            this.children = Collections.unmodifiableList(new ArrayList<>(children));
        }

        /** A copy with other children. */
        public Node withChildren(List<Node> children) {
            return new Node(id, name, transform, dg, props, children);
        }
    }
}
