// Small replacement of the vendor interface thunderheadeng.dependencies.IDirectDependent, written from its callers.
package thunderheadeng.dependencies;

import thunderheadeng.gui.Mediator;

/** An object that names the objects it depends on, and can replace them (within its domain D). */
public interface IDirectDependent<D extends Mediator> {
    /** Adds the objects this one depends on to the list. */
    void takeDepSnapshot(DepList deps);

    /** Replaces each reference to old by the replacement (null to clear it). */
    void replaceDependency(D domain, Object old, Object replacement);
}
