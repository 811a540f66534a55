package merlin.geom;

public class AgentOverlapDetector {
}
