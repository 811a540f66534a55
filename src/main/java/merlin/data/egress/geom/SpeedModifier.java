package merlin.data.egress.geom;

public class SpeedModifier implements java.io.Serializable {
}
