package inferno.data2;

public class Props implements IProps {
}
