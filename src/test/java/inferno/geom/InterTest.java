package inferno.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.data2.PolygonShape;
import inferno.sim.VehicleBody;

import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

/** inferno.geom.Inter on agent body shapes. */
class InterTest {

    /** Two 2 m x 1 m vehicle bodies whose centers are 1 m apart along their length. */
    @Test
    void overlappingVehicleBodiesOverlap() {
        Point3d[] box = {
            new Point3d(-1, 0.5, 0), new Point3d(1, 0.5, 0), new Point3d(1, -0.5, 0), new Point3d(-1, -0.5, 0)};
        VehicleBody body = new VehicleBody("Cart", new Point3d(), box, 1.0, false, List.of(), Set.of(),
                new Point3d(), "");
        Vector3d dir = new Vector3d(1, 0, 0);
        PolygonShape a = new PolygonShape(new Point3d(0, 0, 0), dir, 0, body);
        PolygonShape b = new PolygonShape(new Point3d(1, 0, 0), dir, 1, body);

        assertTrue(Inter.shapesOverlap(a, b));
    }

    /** The same overlapping bodies hit at once while one drives into the other, and never while it backs away. */
    @Test
    void overlappingVehicleBodiesCollideAtOnceWhileClosing() {
        Point3d[] box = {
            new Point3d(-1, 0.5, 0), new Point3d(1, 0.5, 0), new Point3d(1, -0.5, 0), new Point3d(-1, -0.5, 0)};
        VehicleBody body = new VehicleBody("Cart", new Point3d(), box, 1.0, false, List.of(), Set.of(),
                new Point3d(), "");
        Vector3d dir = new Vector3d(1, 0, 0);
        PolygonShape a = new PolygonShape(new Point3d(0, 0, 0), dir, 0, body);
        PolygonShape b = new PolygonShape(new Point3d(1, 0, 0), dir, 1, body);

        assertEquals(0, Inter.getOccCollision(a, new Vector3d(1, 0, 0), b, new Vector3d(), 1e-6));
        assertEquals(Double.POSITIVE_INFINITY, Inter.getOccCollision(a, new Vector3d(-1, 0, 0), b, new Vector3d(), 1e-6));
    }
}
