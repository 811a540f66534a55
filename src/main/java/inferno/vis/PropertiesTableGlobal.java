package inferno.vis;

public class PropertiesTableGlobal extends AbstractTable {
}
