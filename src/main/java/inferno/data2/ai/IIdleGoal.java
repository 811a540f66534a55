package inferno.data2.ai;

public interface IIdleGoal extends IGoal {
}
