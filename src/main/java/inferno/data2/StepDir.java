package inferno.data2;

public enum StepDir {
}
