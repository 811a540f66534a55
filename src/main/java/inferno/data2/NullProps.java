package inferno.data2;

public class NullProps implements IProps {
}
