package inferno.vis;

public class DisplayFilter {
}
