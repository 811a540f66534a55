package inferno.sim.ai;

public interface IGoalAiCore extends IAiCore {
}
