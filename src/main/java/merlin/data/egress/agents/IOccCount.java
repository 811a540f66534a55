package merlin.data.egress.agents;

public interface IOccCount {
}
