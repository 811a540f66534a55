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

    /** A 2 m x 1 m vehicle body centered at (x, 0), its length along x. */
    private static PolygonShape cart(double x, int id) {
        Point3d[] box = {
            new Point3d(-1, 0.5, 0), new Point3d(1, 0.5, 0), new Point3d(1, -0.5, 0), new Point3d(-1, -0.5, 0)};
        VehicleBody body = new VehicleBody("Cart", new Point3d(), box, 1.0, false, List.of(), Set.of(),
                new Point3d(), "");
        return new PolygonShape(new Point3d(x, 0, 0), new Vector3d(1, 0, 0), id, body);
    }

    /** Two such bodies whose centers are 1 m apart along their length. */
    @Test
    void overlappingVehicleBodiesOverlap() {
        PolygonShape a = cart(0, 0), b = cart(1, 1);

        assertTrue(Inter.shapesOverlap(a, b));
    }

    /** The same overlapping bodies hit at once while one drives into the other, and never while it backs away. */
    @Test
    void overlappingVehicleBodiesCollideAtOnceWhileClosing() {
        PolygonShape a = cart(0, 0), b = cart(1, 1);

        assertEquals(0, Inter.getOccCollision(a, new Vector3d(1, 0, 0), b, new Vector3d(), 1e-6));
        assertEquals(Double.POSITIVE_INFINITY, Inter.getOccCollision(a, new Vector3d(-1, 0, 0), b, new Vector3d(), 1e-6));
    }
}
