package merlin.data.egress.geom;

public interface IEgressFlowrate {
}
