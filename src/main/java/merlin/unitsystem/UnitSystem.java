package merlin.unitsystem;

public abstract class UnitSystem {
}
