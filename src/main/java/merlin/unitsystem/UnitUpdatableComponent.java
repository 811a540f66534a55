package merlin.unitsystem;

public interface UnitUpdatableComponent {
}
