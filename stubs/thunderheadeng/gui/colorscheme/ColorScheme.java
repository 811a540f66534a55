// Small replacement of the vendor class thunderheadeng.gui.colorscheme.ColorScheme, written from its callers.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.util.IPropertySet;

/** A named set of colors, by key; a key not set gives its default color. */
public class ColorScheme {
    private final String d_name;
    private final Map<IPropertySet.Prop<Color>, Color> d_colors = new LinkedHashMap<>();

    public ColorScheme(String name) {
        d_name = name;
    }

    public String getName() {
        return d_name;
    }

    public void setColor(IPropertySet.Prop<Color> key, Color color) {
        d_colors.put(key, color);
    }

    public Color getColor(IPropertySet.Prop<Color> key) {
        Color c = d_colors.get(key);
        return c != null ? c : key.getDefault();
    }

    @Override
    public String toString() {
        return d_name;
    }
}
