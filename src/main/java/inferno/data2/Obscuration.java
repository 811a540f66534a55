package inferno.data2;

import java.awt.Color;
import java.io.Serializable;

/**
 * A layer of smoke over a floor, shown in the results: its color and optical density, switched
 * on and off during the simulation.
 */
public class Obscuration implements Serializable, IAnimSrc
{
    /**
     * Objects of this class are serialized; changing its fields calls for a new version id.
     */
    private static final long serialVersionUID = 1L;

    public final int id;
    /** Name of the floor the obscuration covers. */
    public final String floorName;
    /**
     * Color, density and active can change during a run; id and floor stay fixed.
     */
    public Color color;
    /** Optical density (0 clear, 1 opaque). */
    public double density;
    public boolean active;

    /**
     * Density is stored as given, not clamped to [0, 1].
     */
    public Obscuration(int id, String floorName, Color color, double density, boolean active)
    {
        this.id = id;
        this.floorName = floorName;
        this.color = color;
        this.density = density;
        this.active = active;
    }

    public int getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return "Obscuration " + id + " (" + floorName + ")";
    }
}
