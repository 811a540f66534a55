package inferno.data2.ai;

public interface IImmediateGoalInstance extends IGoalInstance {
}
