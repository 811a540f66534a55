package merlin.unitsystem;

public class SIUS extends UnitSystem {
}
