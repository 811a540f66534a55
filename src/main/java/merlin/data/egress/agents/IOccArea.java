package merlin.data.egress.agents;

public interface IOccArea extends IOccCount {
}
