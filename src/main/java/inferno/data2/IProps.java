package inferno.data2;

public interface IProps {
}
