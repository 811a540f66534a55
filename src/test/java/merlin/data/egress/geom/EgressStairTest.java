package merlin.data.egress.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.EgressStair.StairGeom;

import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;

/** The drawn geometry of a stair. */
class EgressStairTest {

    @Test
    void aLevelStairWithZeroTreadRunIsDrawnAsOneFlatTread() {
        Point3d p1 = new Point3d(0, 0, 0), p2 = new Point3d(0, 1, 0);
        Point3d p2a = new Point3d(3, 1, 0), p1a = new Point3d(3, 0, 0);
        // Both long edges lie at z = 0, 3 apart, so the stair is level. One face is expected, not
        // a run of steps.
        StairGeom stair = new StairGeom(new LineSeg(p1, p2), new LineSeg(p2a, p1a), null, null, null,
                new Point3d[] { p1, p2, p2a, p1a }, 0.18, 0.0);

        IGeom geom = stair.getGeom(false);

        assertEquals(1, geom.getNumPrims(IGeom.FACES));
    }
}
