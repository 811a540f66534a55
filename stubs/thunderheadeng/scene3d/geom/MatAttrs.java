// Small replacement of the vendor class thunderheadeng.scene3d.geom.MatAttrs, written from its callers.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import thunderheadeng.image.IImage;

/** Material attributes: an immutable map from attribute to value. */
public class MatAttrs implements IMatAttrs {
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, Object> d_values = new LinkedHashMap<>();

    public MatAttrs() {
    }

    /** Attributes from alternating MatProp and value entries (null values are left unset). */
    public MatAttrs(List<Object> keyValues) {
        for (int m = 0; m + 1 < keyValues.size(); m += 2) {
            MatProp<?> p = (MatProp<?>) keyValues.get(m);
            Object v = keyValues.get(m + 1);
            if (v != null)
                d_values.put(p.strKey, p.type.cast(v));
        }
    }

    private MatAttrs(Map<String, Object> values) {
        d_values.putAll(values);
    }

    @Override
    public <T> T get(MatProp<T> prop) {
        return prop.type.cast(d_values.get(prop.strKey));
    }

    /** A copy with one attribute set (removed when value is null). */
    public <T> MatAttrs apply(MatProp<T> prop, T value) {
        MatAttrs r = new MatAttrs(d_values);
        if (value == null)
            r.d_values.remove(prop.strKey);
        else
            r.d_values.put(prop.strKey, value);
        return r;
    }

    /** A copy where channel from takes its color and texture from channel to. */
    public MatAttrs applyRedirect(MatChannel from, MatChannel to) {
        MatProp<MatChannel> rp = IMatAttrs.redirectProp(from);
        if (rp == null)
            throw new IllegalArgumentException("channel " + from + " cannot be redirected");
        return apply(rp, to == from ? null : to);
    }

    public MatAttrs applyTexture(MatChannel chnl, Texture tex) {
        return apply(IMatAttrs.texProp(chnl), tex);
    }

    public MatAttrs applyColor(MatChannel chnl, Color c) {
        return apply(IMatAttrs.colorProp(chnl), c);
    }

    /** A copy where the given attributes take the values of other. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public MatAttrs mergeWith(IMatAttrs other, Collection<? extends MatProp<?>> props) {
        MatAttrs r = this;
        for (MatProp p : props)
            r = r.apply(p, other.get(p));
        return r;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MatAttrs && d_values.equals(((MatAttrs) o).d_values);
    }

    @Override
    public int hashCode() {
        return d_values.hashCode();
    }

    @Override
    public String toString() {
        return d_values.toString();
    }

    // ---- text and JSON forms of attribute values ----

    @SuppressWarnings("unchecked")
    static Object encode(Object value, Function<IImage, String> imgSaver) {
        if (value instanceof Color)
            return IMatAttrs.colorJson((Color) value);
        if (value instanceof Texture) {
            Texture t = (Texture) value;
            JSONObject jobj = new JSONObject();
            jobj.put("image", t.image == null ? null : imgSaver.apply(t.image));
            jobj.put("mode", t.mode.name());
            jobj.put("wrapS", t.wrapS.name());
            jobj.put("wrapT", t.wrapT.name());
            if (t.borderColor != null)
                jobj.put("border", IMatAttrs.colorJson(t.borderColor));
            jobj.put("uvset", t.uvSet);
            return jobj;
        }
        if (value instanceof Enum)
            return ((Enum<?>) value).name();
        return value;
    }

    /** Parses the text written by MatProp.save; a bare name stands for a texture file. */
    static Object decode(MatProp<?> prop, String s, Function<String, IImage> imgLoader) {
        Object jv = JSONValue.parse(s);
        if (jv == null)
            jv = s;
        return fromJsonValue(prop, jv, imgLoader);
    }

    static Color toColor(Object jv) {
        if (jv instanceof JSONArray) {
            JSONArray a = (JSONArray) jv;
            int alpha = a.size() > 3 ? ((Number) a.get(3)).intValue() : 255;
            return new Color(((Number) a.get(0)).intValue(), ((Number) a.get(1)).intValue(),
                    ((Number) a.get(2)).intValue(), alpha);
        }
        String[] parts = jv.toString().split("[,\\s]+");
        int alpha = parts.length > 3 ? Integer.parseInt(parts[3]) : 255;
        return new Color(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), alpha);
    }

    static Object fromJsonValue(MatProp<?> prop, Object jv, Function<String, IImage> imgLoader) {
        if (prop.type == Color.class)
            return toColor(jv);
        if (prop.type == Texture.class) {
            if (!(jv instanceof JSONObject)) {
                IImage img = imgLoader.apply(jv.toString());
                return img == null ? null : Texture.repeated(img, "uvset");
            }
            JSONObject jobj = (JSONObject) jv;
            Object name = jobj.get("image");
            IImage img = name == null ? null : imgLoader.apply(name.toString());
            if (img == null)
                return null;
            Object border = jobj.get("border");
            return new Texture(img, Texture.Mode.valueOf(Objects.toString(jobj.get("mode"), "MODULATE")),
                    Texture.Wrap.valueOf(Objects.toString(jobj.get("wrapS"), "REPEAT")),
                    Texture.Wrap.valueOf(Objects.toString(jobj.get("wrapT"), "REPEAT")),
                    border == null ? null : toColor(border), Objects.toString(jobj.get("uvset"), "uvset"));
        }
        if (prop.type == MatChannel.class)
            return MatChannel.valueOf(jv.toString());
        if (prop.type == Double.class)
            return jv instanceof Number ? ((Number) jv).doubleValue() : Double.valueOf(jv.toString());
        return jv;
    }
}
