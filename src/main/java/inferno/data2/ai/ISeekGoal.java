package inferno.data2.ai;

public interface ISeekGoal extends IGoal {
}
