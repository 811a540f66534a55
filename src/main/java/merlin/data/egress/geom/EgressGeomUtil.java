package merlin.data.egress.geom;

public class EgressGeomUtil {
}
