// Small replacement of the vendor class thunderheadeng.scene3d.geom.IMatAttrs, written from its callers.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.image.IImage;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

/** Attributes of a material: per channel a color, a texture and a redirect to another channel. */
public interface IMatAttrs extends Serializable {

    /** One attribute: its key in saved files, its value type and its default. */
    final class MatProp<T> extends IPropertySet.Prop<T> {
        private static final long serialVersionUID = 1L;

        public final String strKey;
        public final Class<T> type;

        public MatProp(String strKey, Class<T> type, T defVal) {
            super(strKey, defVal);
            this.strKey = strKey;
            this.type = type;
        }

        /** Writes the value into properties; images are named by imgSaver. */
        public void save(TeciProps tp, Function<IImage, String> imgSaver, T value) {
            if (value == null) {
                tp.remove(strKey);
                return;
            }
            tp.setProperty(strKey, MatAttrs.encode(value, imgSaver).toString());
        }

        /** Reads the value from properties; images are loaded by imgLoader. Default when absent. */
        public T load(TeciProps tp, Function<String, IImage> imgLoader) {
            String s = tp.getProperty(strKey);
            if (s == null)
                return defVal;
            return type.cast(MatAttrs.decode(this, s, imgLoader));
        }

        Object toJson(Object value, Function<IImage, String> imgSaver) {
            return MatAttrs.encode(value, imgSaver);
        }

        @Override
        public String toString() {
            return strKey;
        }

        private Object readResolve() {
            for (MatProp<?> p : ALL)
                if (p.strKey.equals(strKey))
                    return p;
            return this;
        }
    }

    MatProp<Color> AMBIENT_COLOR = new MatProp<>("ambient.color", Color.class, new Color(51, 51, 51));
    MatProp<Color> DIFFUSE_COLOR = new MatProp<>("diffuse.color", Color.class, new Color(204, 204, 204));
    MatProp<Color> SPECULAR_COLOR = new MatProp<>("specular.color", Color.class, new Color(26, 26, 26));
    MatProp<Color> EMISSIVE_COLOR = new MatProp<>("emissive.color", Color.class, Color.BLACK);
    MatProp<Texture> AMBIENT_TEX = new MatProp<>("ambient.tex", Texture.class, null);
    MatProp<Texture> DIFFUSE_TEX = new MatProp<>("diffuse.tex", Texture.class, null);
    MatProp<Texture> SPECULAR_TEX = new MatProp<>("specular.tex", Texture.class, null);
    MatProp<Texture> EMISSIVE_TEX = new MatProp<>("emissive.tex", Texture.class, null);
    MatProp<MatChannel> AMBIENT_REDIRECT = new MatProp<>("ambient.redirect", MatChannel.class, null);
    MatProp<MatChannel> SPECULAR_REDIRECT = new MatProp<>("specular.redirect", MatChannel.class, null);
    MatProp<MatChannel> EMISSIVE_REDIRECT = new MatProp<>("emissive.redirect", MatChannel.class, null);
    MatProp<Double> SHININESS = new MatProp<>("shininess", Double.class, 20.0);

    /** Every attribute, in saving order. */
    List<MatProp<?>> ALL = Collections.unmodifiableList(Arrays.asList(AMBIENT_COLOR, DIFFUSE_COLOR,
            SPECULAR_COLOR, EMISSIVE_COLOR, AMBIENT_TEX, DIFFUSE_TEX, SPECULAR_TEX, EMISSIVE_TEX, AMBIENT_REDIRECT,
            SPECULAR_REDIRECT, EMISSIVE_REDIRECT, SHININESS));

    @SuppressWarnings("unchecked")
    static MatProp<Color> colorProp(MatChannel chnl) {
        return (MatProp<Color>) ALL.get(chnl.ordinal());
    }

    @SuppressWarnings("unchecked")
    static MatProp<Texture> texProp(MatChannel chnl) {
        return (MatProp<Texture>) ALL.get(4 + chnl.ordinal());
    }

    /** The redirect attribute of a channel; null for the diffuse channel, which has none. */
    static MatProp<MatChannel> redirectProp(MatChannel chnl) {
        switch (chnl) {
        case AMBIENT:
            return AMBIENT_REDIRECT;
        case SPECULAR:
            return SPECULAR_REDIRECT;
        case EMISSIVE:
            return EMISSIVE_REDIRECT;
        default:
            return null;
        }
    }

    /** The stored value of an attribute (null when unset). */
    <T> T get(MatProp<T> prop);

    /** The channel a channel takes its color and texture from (itself when not redirected). */
    default MatChannel resolve(MatChannel chnl) {
        for (int m = 0; m < MatChannel.values().length; m++) {
            MatProp<MatChannel> rp = redirectProp(chnl);
            MatChannel to = rp == null ? null : get(rp);
            if (to == null || to == chnl)
                return chnl;
            chnl = to;
        }
        return chnl;
    }

    default Color getColor(MatChannel chnl) {
        MatProp<Color> p = colorProp(resolve(chnl));
        Color c = get(p);
        return c != null ? c : p.defVal;
    }

    default Texture getTexture(MatChannel chnl) {
        return get(texProp(resolve(chnl)));
    }

    default boolean hasTexture() {
        for (MatChannel chnl : MatChannel.values())
            if (get(texProp(chnl)) != null)
                return true;
        return false;
    }

    /** The names of the texture coordinate sets the textures use. */
    default java.util.Set<String> getUVSets() {
        java.util.Set<String> sets = new java.util.LinkedHashSet<>();
        for (MatChannel chnl : MatChannel.values()) {
            Texture t = get(texProp(chnl));
            if (t != null && t.uvSet != null)
                sets.add(t.uvSet);
        }
        return sets;
    }

    /** Writes every set attribute into properties; images are named by imgSaver. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    default void save(TeciProps tp, Function<IImage, String> imgSaver) {
        for (MatProp p : ALL) {
            Object v = get(p);
            if (v != null)
                p.save(tp, imgSaver, v);
        }
    }

    /** The attributes as JSON; images are named by imgSaver. */
    @SuppressWarnings("unchecked")
    default JSONObject toJson(Function<IImage, String> imgSaver) {
        JSONObject jobj = new JSONObject();
        for (MatProp<?> p : ALL) {
            Object v = get(p);
            if (v != null)
                jobj.put(p.strKey, p.toJson(v, imgSaver));
        }
        return jobj;
    }

    /** A copy whose texture images are written into dir (PNG) and refer to those files. */
    default IMatAttrs saveImagesTo(File dir) {
        List<Object> kv = new ArrayList<>();
        for (MatProp<?> p : ALL) {
            Object v = get(p);
            if (v instanceof Texture) {
                Texture t = (Texture) v;
                if (t.image != null && t.image.isValid()) {
                    String name = t.image.getFilename() == null ? "texture" : new File(t.image.getFilename()).getName();
                    int dot = name.lastIndexOf('.');
                    File f = new File(dir, (dot < 0 ? name : name.substring(0, dot)) + ".png");
                    dir.mkdirs();
                    if (t.image.save(f.getAbsolutePath(), 0)) {
                        IImage saved = thunderheadeng.image.ImageManager.getImage(f.getAbsolutePath(), 4, 0);
                        if (saved != null)
                            v = t.setImage(saved);
                    }
                }
            }
            kv.add(p);
            kv.add(v);
        }
        return new MatAttrs(kv);
    }

    /** Reads attributes saved with MatProp.save. */
    static IMatAttrs load(TeciProps tp, Function<String, IImage> imgLoader) {
        List<Object> kv = new ArrayList<>();
        for (MatProp<?> p : ALL) {
            if (tp.getProperty(p.strKey) == null)
                continue;
            kv.add(p);
            kv.add(p.load(tp, imgLoader));
        }
        return new MatAttrs(kv);
    }

    /** Reads attributes written by toJson. */
    static IMatAttrs fromJson(JSONObject jobj, Function<String, IImage> imgLoader) {
        List<Object> kv = new ArrayList<>();
        for (MatProp<?> p : ALL) {
            Object jv = jobj.get(p.strKey);
            if (jv == null)
                continue;
            kv.add(p);
            kv.add(MatAttrs.fromJsonValue(p, jv, imgLoader));
        }
        return new MatAttrs(kv);
    }

    static JSONArray colorJson(Color c) {
        JSONArray arr = new JSONArray();
        arr.add(c.getRed());
        arr.add(c.getGreen());
        arr.add(c.getBlue());
        arr.add(c.getAlpha());
        return arr;
    }
}
