package inferno.vis;

public class LocallyQuickestDoorsTable extends AbstractTable {
}
