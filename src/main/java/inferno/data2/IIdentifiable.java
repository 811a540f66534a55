package inferno.data2;

/**
 * An object with an integer id, unique among the objects of its kind in a model.
 */
public interface IIdentifiable {
    /**
     * Ids are unique only within one kind, so objects of different kinds may share an id.
     */
    int getId();
}
