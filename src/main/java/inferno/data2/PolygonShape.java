package inferno.data2;

public class PolygonShape implements IAgentBodyShape {
    private static final long serialVersionUID = 1L;
}
