package inferno.vis;

public class NavigateMeshTable extends AbstractTable {
}
