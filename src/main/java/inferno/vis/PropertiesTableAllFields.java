package inferno.vis;

public class PropertiesTableAllFields extends AbstractTable {
}
