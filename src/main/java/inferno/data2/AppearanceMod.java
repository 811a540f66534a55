package inferno.data2;

import java.io.Serializable;

/**
 * A change of how the results show occupants inside a region (a sphere), for as long as it
 * exists in the simulation.
 */
public class AppearanceMod implements Serializable, IAnimSrc
{
    /**
     * Objects of this class are serialized; changing its fields calls for a new version id.
     */
    private static final long serialVersionUID = 1L;

    /** What happens to the occupants in the region. */
    public static enum Type
    {
        HIDE, HIGHLIGHT, FADE;
    }

    public final int id;
    public final Type type;
    /** The region: a thunderheadeng.geometry.objs.Sphere (others are written as unsupported). */
    public final Object region;

    /**
     * The region is stored as given and its type is not checked here, so an unsupported shape
     * shows up only when it is written.
     */
    public AppearanceMod(int id, Type type, Object region)
    {
        this.id = id;
        this.type = type;
        this.region = region;
    }

    public int getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return "AppearanceMod " + id + " " + type;
    }
}
