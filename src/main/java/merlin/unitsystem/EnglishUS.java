package merlin.unitsystem;

public class EnglishUS extends UnitSystem {
}
