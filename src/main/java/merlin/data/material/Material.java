/*
 * Models a named surface material as material attributes (IMatAttrs) plus a physical width and
 * height held as UnitDouble values. It persists in two ways: save and load write and read an XML
 * property file, with loadProps upgrading files from older property versions, and writeObject and
 * readObject handle Java serialization. Texture images can be listed with getImages and swapped
 * back in, in the same channel order, with setImages. Comparison by image content goes through
 * makeImagesHashable, which wraps a converted copy in a HashMaterial, and through surrogateEquals.
 * The public and protected setters call changedEvt after changing state.
 */
package merlin.data.material;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class Material extends NamedMerlinObj implements IAdvancedMaterial,
        ICompElement, ISurrogate
{
    /**
     * The ordinal of a constant is what save stores under PROP_VERSION, so constants may only be
     * appended at the end; reordering would change how stored files are read.
     */
    private static enum PropVersion
    {
        VERSION_0000,
        VERSION_0001,
        /**
         * Adds the specular color.
         */
        VERSION_0002;

        /**
         * Returns the last declared constant; with the three constants shown this is VERSION_0002,
         * ordinal 2.
         */
        public static PropVersion curr()
        {
            return values()[values().length - 1];
        }
    }

    private static final long serialVersionUID = 1L;
    /**
     * Declared with default 0, which is the VERSION_0000 ordinal.
     */
    private static final TypedProp<Integer> PROP_VERSION = new TypedProp<>(
            "version", 0);
    private static final TypedProp<String> PROP_MAT_NAME = new TypedProp<>(
            "name", String.class);
    private static final TypedProp<UnitDouble> PROP_WIDTH = new TypedProp<>(
            "width", new UnitDouble(1, SI.METER));
    private static final TypedProp<UnitDouble> PROP_HEIGHT = new TypedProp<>(
            "height", new UnitDouble(1, SI.METER));
    /**
     * Only the migration in loadProps uses this key, to find the unit of old plain-number sizes;
     * it is removed from migrated properties.
     */
    private static final TypedProp<String> PROP_UNITS = new TypedProp<>(
            "length_unit", SI.METER.toString());

    /**
     * NAME is the only property this class exposes through getProperty, setProperty and
     * getPropTypes.
     */
    public static final Set<Object> ALL_PROPS = Sets
            .fromArrayLHS(NamedMerlinObj.NAME);

    /**
     * Both sizes default to one meter via PROP_WIDTH and PROP_HEIGHT when the two-argument
     * constructor is used.
     */
    private UnitDouble d_width, d_height;
    private IMatAttrs d_material;

    public Material(String name, IMatAttrs mat)
    {
        this(name, mat, PROP_WIDTH.defVal, PROP_HEIGHT.defVal);
    }

    public Material(String name, IMatAttrs mat, UnitDouble width,
            UnitDouble height)
    {
        super(name);
        d_material = mat;
        d_width = width;
        d_height = height;
    }

    @Override
    public Material clone()
    {
        Material clone = (Material) super.clone();
        return clone;
    }

    /**
     * Produces a key for HashMap lookups, as in MaterialDB.loadFrom. Only the copy's attributes
     * are converted, so this material keeps its own attributes.
     */
    public HashMaterial makeImagesHashable()
    {
        Material result = clone();
        result.d_material = MatUtil.makeImagesHashable(d_material);
        return new HashMaterial(result);
    }

    /**
     * Walks MatChannel in declaration order and adds one image per textured channel, skipping
     * channels without a texture; the result is empty when no channel is textured.
     */
    public List<IImage> getImages()
    {
        List<IImage> images = new ArrayList<>();
        for (MatChannel chnl : MatChannel.values())
        {
            Texture tex = d_material.getTexture(chnl);
            if (tex != null)
                images.add(tex.image);
        }
        return images;
    }

    /**
     * Consumes the list in the same channel order getImages produces, so element i replaces the
     * image of the i-th textured channel. The list must hold at least one entry per textured
     * channel, or images.get throws.
     */
    public void setImages(List<IImage> images) throws IOException
    {
        // An empty list, or attributes that are not a MatAttrs, leaves the material unchanged and
        // fires no event.
        if (images.isEmpty() || !(d_material instanceof MatAttrs))
            return;

        MatAttrs dmat = (MatAttrs) d_material;
        int ix = 0;
        for (MatChannel chnl : MatChannel.values())
        {
            Texture tex = d_material.getTexture(chnl);
            if (tex != null)
            {
                // The new Texture keeps the old mode, wrap settings, border color and UV set, so
                // only the image changes.
                IImage newImg = images.get(ix++);
                tex = new Texture(newImg, tex.mode, tex.wrapS, tex.wrapT,
                        tex.borderColor, tex.uvSet);
                // applyTexture returns a new MatAttrs that must be reassigned, and it is installed
                // into d_material once, after the loop.
                dmat = dmat.applyTexture(chnl, tex);
            }
        }

        d_material = dmat;
        changedEvt();
    }

    public void setAttributes(IMatAttrs mat)
    {
        d_material = mat;
        changedEvt();
    }

    @Override
    public IMatAttrs getAttributes()
    {
        return d_material;
    }

    public UnitDouble getWidth()
    {
        return d_width;
    }

    protected void setWidth(UnitDouble width)
    {
        d_width = width;
        changedEvt();
    }

    public UnitDouble getHeight()
    {
        return d_height;
    }

    protected void setHeight(UnitDouble height)
    {
        d_height = height;
        changedEvt();
    }

    /**
     * Fires changedEvt only when width or height differs by equals, so repeated calls with the
     * same size raise no events.
     */
    public void setSize(UnitDouble width, UnitDouble height)
    {
        if (d_width.equals(width) && d_height.equals(height))
            return;
        d_width = width;
        d_height = height;
        changedEvt();
    }

    /**
     * Returns false as soon as any textured channel's image reports itself invalid; a material
     * with no textures is valid.
     */
    public boolean isValid()
    {
        for (MatChannel chnl : MatChannel.values())
        {
            Texture tex = d_material.getTexture(chnl);
            if ((tex != null) && !tex.image.isValid())
                return false;
        }
        return true;
    }

    /**
     * Redraws the image into a new TYPE_INT_RGB image of the same size; the RGB type has no alpha
     * channel. Null is passed through.
     */
    public static BufferedImage makeSafe(BufferedImage img)
    {
        if (img == null)
            return null;

        BufferedImage compat = new BufferedImage(img.getWidth(),
                img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = compat.createGraphics();
        g2d.drawImage(img, null, 0, 0);
        g2d.dispose();
        return compat;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer("[[Texture]");
        sb.append("name=");
        sb.append(getName());
        sb.append(" ");
        for (MatChannel chnl : MatChannel.values())
        {
            // Channels that MatUtil reports as unsupported by these attributes are left out of the
            // text.
            if (!MatUtil.isSupported(d_material, chnl))
                continue;

            Color c = d_material.getColor(chnl);
            Texture tex = d_material.getTexture(chnl);
            sb.append(chnl.name());
            sb.append(": ");
            if (c != null)
            {
                sb.append("color=");
                sb.append(c.toString());
                sb.append(" ");
            }
            if (tex != null)
            {
                sb.append("tex=");
                // Shows only the image's file name, without its directory.
                sb.append(new File(tex.image.getFilename()).getName());
                sb.append(" ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * The int written first is read and discarded by readObject, and the three objects must be
     * read back in the order they are written here.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        int version = 1;
        oos.writeInt(version);
        // With an IPropertySet stream, Texture.PROP_CACHE_IN_STREAM is set before the attributes
        // are written; other streams only produce the printed warning.
        if (oos instanceof IPropertySet)
            ((IPropertySet) oos).set(Texture.PROP_CACHE_IN_STREAM, true);
        else
            System.err
                    .println(
                            "Texture not saved with material: ObjectOutputStream was not an IPropertySet.");
        oos.writeObject(d_material);
        oos.writeObject(d_width);
        oos.writeObject(d_height);
    }

    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException
    {
        ois.readInt();
        d_material = (IMatAttrs) ois.readObject();
        d_width = (UnitDouble) ois.readObject();
        d_height = (UnitDouble) ois.readObject();
    }

    /**
     * Writes name, the current PropVersion ordinal, width, height and the attribute properties to
     * the XML file dir/filename.
     */
    public void save(File dir, String filename) throws IOException
    {
        TeciProps tp = new TeciProps();
        tp.set(PROP_MAT_NAME, getName());
        tp.set(PROP_VERSION, PropVersion.curr().ordinal());
        tp.set(PROP_WIDTH, getWidth());
        tp.set(PROP_HEIGHT, getHeight());
        // Each image is stored by a path relative to dir, so the XML file and its textures can be
        // read back by load from the same directory.
        getAttributes().save(tp, img -> {
            File file = new File(img.getFilename());
            return FilenameManager.getRelativeFilename(dir, file, false);
        });

        File f = new File(dir, filename);
        try (FileOutputStream fos = new FileOutputStream(f))
        {
            tp.storeToXML(fos, null);
        }
        catch (Throwable t)
        {
            // An IOException is rethrown as it is; any other Throwable, including errors, is
            // wrapped in a new IOException.
            if (t instanceof IOException)
                throw (IOException) t;
            else
                throw new IOException(t);
        }
    }

    /**
     * Reads a file written by save, or an older one that loadProps migrates first.
     */
    public static Material load(File dir, String filename) throws IOException
    {
        File propsFile = new File(dir, filename);
        TeciProps tp = loadProps(propsFile);
        String name = tp.getString(PROP_MAT_NAME);
        // When no name is stored, the base part of the file name is used; for "brick.xml" the
        // material is named "brick".
        if (name == null)
        {
            name = FilenameManager.splitFilename(filename)[0];
        }
        UnitDouble width = tp.getUnitDouble(PROP_WIDTH);
        UnitDouble height = tp.getUnitDouble(PROP_HEIGHT);
        // Stored image names are resolved against dir, the reverse of the relative paths written
        // by save.
        IMatAttrs matAttrs = IMatAttrs.load(tp, fn -> {
            File file = FilenameManager.resolveFile(dir, fn, false);
            return ImageManager.getImage(file.getAbsolutePath(), 3, 0);
        });

        return new Material(name, matAttrs, width, height);
    }

    /**
     * Both version checks use the version read from the file, so a version 0 file passes through
     * both blocks and a version 1 file only gets the specular color.
     */
    private static TeciProps loadProps(File infoFile) throws IOException
    {
        // Older property versions are migrated to the current layout.
        try (final InputStream is = new FileInputStream(infoFile))
        {
            final TeciProps tp = new TeciProps();
            tp.loadFromXML(is);
            final int version = tp.getInt(PROP_VERSION);
            if (version < PropVersion.VERSION_0001.ordinal())
            {
                // Migration from the original format, where width and height
                // were plain doubles in a separately stored length unit and
                // the texture was named after the file.
                final String name = FilenameManager
                        .splitFilename(infoFile.getName())[0];
                tp.set(PROP_MAT_NAME, name);

                Unit lenUnit = getLenUnit(tp);
                // Old files stored the sizes as plain numbers under the same keys, read here as
                // doubles in the old unit; a missing value falls back to one meter converted into
                // that unit.
                double width = tp.getDouble((String) PROP_WIDTH.key,
                        PROP_WIDTH.defVal.getValue(lenUnit));
                double height = tp.getDouble((String) PROP_HEIGHT.key,
                        PROP_HEIGHT.defVal.getValue(lenUnit));
                // overwrite old properties to convert to TeciProps
                tp.set(PROP_WIDTH, new UnitDouble(width, lenUnit));
                tp.set(PROP_HEIGHT, new UnitDouble(height, lenUnit));
                tp.remove(PROP_UNITS);

                tp.set(PROP_VERSION, PropVersion.curr().ordinal());

                // Migrate old texture information
                String imgName = infoFile.getName();
                imgName = FilenameManager.splitFilename(imgName)[0];
                // The legacy file's texture had the same base name as the property file, so
                // "wood.xml" gets "wood" as its diffuse texture.
                tp.set("diffuse.tex", imgName);

                // Set the diffuse color to white
                IMatAttrs.DIFFUSE_COLOR.save(tp, i -> "", Color.WHITE);
            }
            // For example, a version 1 file skips the block above but gets
            // IMatAttrs.SPECULAR_COLOR.defVal here.
            if (version < PropVersion.VERSION_0002.ordinal())
            {
                // Add the default specular color
                IMatAttrs.SPECULAR_COLOR.save(tp, i -> "",
                        IMatAttrs.SPECULAR_COLOR.defVal);
            }

            return tp;
        }
    }

    // ------------------- LENGTH UNIT CONVERSION ----------------

    private static Unit getLenUnit(TeciProps props)
    {
        // A missing unit property means meters.
        String prop = props.getString(PROP_UNITS);
        if (prop == null)
            return SI.METER;
        else
        {
            final int UNIT_METERS = 0;
            final int UNIT_FEET = 1;
            // Old files may store a numeric code: "0" gives meters and "1" gives feet; any other
            // text is parsed as a unit name.
            if (prop.equals(Integer.toString(UNIT_METERS)))
                return SI.METER;
            if (prop.equals(Integer.toString(UNIT_FEET)))
                return NonSI.FOOT;
            try
            {
                Unit u = Unit.valueOf(prop);
                // A parsed unit is accepted only if it is compatible with meters; a mass unit, for
                // example, is reported on stderr and replaced by meters.
                if (UnitDouble.areCompatible(u, SI.METER))
                    return u;
                String msg = String
                        .format(Intl.intl("Incompatible unit: %s"), prop);
                System.err.println(msg);
            }
            catch (IllegalArgumentException e)
            {
                final String txt = String.format(Intl.intl("Unrecognized unit: %s"), prop);
                System.err.println(txt);
            }
            // Reached after an incompatible or unparseable unit, so bad input never stops loading.
            return SI.METER;
        }
    }

    // ---------------------- ICOMPELEMENT -----------------------------------

    @Override
    public Object getProperty(Object property)
    {
        // Compared by reference with NAME; any other key yields NOT_SUPPORTED.
        if (property == NAME)
            return getName();
        else
            return NOT_SUPPORTED;
    }

    @Override
    public <T> void setProperty(Object property, T value)
    {
        // The value is cast to String, and any other property is ignored.
        if (property == NAME)
            setName((String) value);
    }

    @Override
    public Set<Object> getPropTypes(int options)
    {
        return ALL_PROPS;
    }

    /**
     * Only the same concrete class can be equal; the attributes of both materials are made
     * image-hashable before they are compared.
     */
    @Override
    public boolean surrogateEquals(Object comparable)
    {
        if (comparable == this)
            return true;

        if (comparable == null || !comparable.getClass().equals(getClass()))
            return false;

        Material mat = (Material) comparable;
        // Names must match exactly, and sizes must agree within 1e-12. The attributes are compared
        // only after both are made image-hashable, so images with the same data in different files
        // count as equal.
        return getName().equals(mat.getName()) &&
                d_width.epsilonEquals(mat.d_width, 1e-12) &&
                d_height.epsilonEquals(mat.d_height, 1e-12) &&
                MatUtil.makeImagesHashable(d_material)
                        .equals(MatUtil.makeImagesHashable(mat.d_material));
    }

    /**
     * Same result as clone(), under the return type IAdvancedMaterial.
     */
    @Override
    public IAdvancedMaterial clone_2()
    {
        return clone();
    }
}
