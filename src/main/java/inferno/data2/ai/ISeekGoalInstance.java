package inferno.data2.ai;

public interface ISeekGoalInstance extends IGoalInstance {
}
