// Small replacement of the vendor class thunderheadeng.gui.colorscheme.ColorMgr, written from its callers.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import thunderheadeng.util.IPropertySet;

/** Holds the color schemes and the current one; listeners hear when the current scheme changes. */
public class ColorMgr {
    private final List<ColorScheme> d_schemes = new ArrayList<>();
    private final List<ColorChangedListener> d_listeners = new CopyOnWriteArrayList<>();
    private ColorScheme d_current = new ColorScheme("Default");

    public ColorMgr() {
        d_schemes.add(d_current);
    }

    /** The color of key in the current scheme. */
    public Color getColor(IPropertySet.Prop<Color> key) {
        return d_current.getColor(key);
    }

    public ColorScheme getCurrentColorScheme() {
        return d_current;
    }

    /** Makes scheme current (adding it to the schemes if new) and tells the listeners. */
    public void setCurrentColorScheme(ColorScheme scheme) {
        if (!d_schemes.contains(scheme))
            d_schemes.add(scheme);
        d_current = scheme;
        ColorChangedEvent e = new ColorChangedEvent(this, scheme);
        for (ColorChangedListener l : d_listeners)
            l.colorChanged(e);
    }

    public List<ColorScheme> getColorSchemes() {
        return new ArrayList<>(d_schemes);
    }

    public void addColorScheme(ColorScheme scheme) {
        if (!d_schemes.contains(scheme))
            d_schemes.add(scheme);
    }

    public void addColorChangedListener(ColorChangedListener l) {
        d_listeners.add(l);
    }
}
