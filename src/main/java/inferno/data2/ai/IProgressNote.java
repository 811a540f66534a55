package inferno.data2.ai;

public interface IProgressNote {
}
