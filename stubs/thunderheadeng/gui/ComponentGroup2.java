// Small replacement of the vendor class thunderheadeng.gui.ComponentGroup2, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A group of components that are enabled or shown together. */
public class ComponentGroup2<T extends Component> implements Iterable<T> {

    private final List<T> d_comps;

    public ComponentGroup2(List<? extends T> comps) {
        d_comps = new ArrayList<>(comps);
    }

    @Override
    public Iterator<T> iterator() {
        return d_comps.iterator();
    }
}
