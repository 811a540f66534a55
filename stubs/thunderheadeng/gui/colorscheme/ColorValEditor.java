// Small replacement of the vendor class thunderheadeng.gui.colorscheme.ColorValEditor, written from its callers.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.function.Function;

import javax.vecmath.Tuple3f;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.value.AValEditor;

/** Value editor of a color held as some type T (made from and turned into a Color). */
public class ColorValEditor<T> extends AValEditor<T> {
    private static final long serialVersionUID = 1L;

    private final ColorButton d_btn = new ColorButton();
    private final Function<T, Color> d_toColor;
    private final Function<Color, T> d_fromColor;

    public ColorValEditor(Class<T> type, Function<T, Color> toColor, Function<Color, T> fromColor) {
        super(type);
        d_toColor = toColor;
        d_fromColor = fromColor;
        d_btn.addObserver((o, arg) -> updateValue());
        GridBagHelper gb = new GridBagHelper(this, false);
        add(gb);
        gb.finalizeRows();
    }

    /** An editor of a color held as a tuple of red, green and blue between 0 and 1. */
    public static <T extends Tuple3f> ColorValEditor<T> t3f(Class<T> type) {
        return new ColorValEditor<>(type,
                t -> t == null ? null : new Color(clamp(t.x), clamp(t.y), clamp(t.z)),
                c -> {
                    try {
                        T t = type.getDeclaredConstructor().newInstance();
                        float[] rgb = c.getRGBColorComponents(null);
                        t.set(rgb[0], rgb[1], rgb[2]);
                        return t;
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException("Cannot make a " + type.getName(), e);
                    }
                });
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    @Override
    public void add(GridBagHelper gb) {
        gb.add(d_btn);
    }

    @Override
    protected void loadValue(T value) {
        d_btn.setColor(value == null ? null : d_toColor.apply(value));
    }

    @Override
    protected T saveValue() {
        Color c = d_btn.getColor();
        return c == null ? null : d_fromColor.apply(c);
    }
}
