package inferno.sim.ai;

public abstract class AGoalAiCore implements IGoalAiCore, java.io.Serializable {
	private static final long serialVersionUID = 1L;
}
