package merlin.data.material;

/**
 * Wraps a Material with a hash code and an equality test based on its name,
 * size and attributes. Materials whose attributes have been made image
 * hashable compare equal when their images hold the same data, even if the
 * images come from different files.
 */
public class HashMaterial
{
    public final Material mat;
    public final int hashCode;

    public HashMaterial(Material mat)
    {
        this.mat = mat;
        hashCode = pseudoHashCode(mat);
    }

    /** {@inheritDoc Object#equals(Object)} */
    @Override
    public boolean equals(Object obj)
    {
        // Equality is symmetric only with other HashMaterials; a Material compared to this wrapper
        // uses its own equals, which does not know this class.
        return (obj == this) || (mat == obj) ||
                ((obj instanceof HashMaterial)
                        && pseudoEquals(((HashMaterial) obj).mat, mat))
                || ((obj instanceof Material)
                        && pseudoEquals((Material) obj, mat));
    }

    /**
     * {@inheritDoc Object#hashCode()}
     */
    @Override
    public int hashCode()
    {
        return hashCode;
    }

    /**
     * Name, size within 1e-12 and attributes must all match; mat1 must not be null unless mat2 is
     * the same reference.
     */
    private static boolean pseudoEquals(Material mat1, Material mat2)
    {
        return (mat2 == mat1) || ((mat2 != null)
                && mat1.getName().equals(mat2.getName()) && mat1.getWidth()
                        .epsilonEquals(mat2.getWidth(), 1.0e-12)
                && mat1.getHeight().epsilonEquals(mat2.getHeight(), 1.0e-12)
                && mat1.getAttributes().equals(mat2.getAttributes()));
    }

    /**
     * Uses the exact width and height hash, so two sizes equal within the 1e-12 tolerance may
     * still hash apart and miss each other in a HashMap.
     */
    private static int pseudoHashCode(Material mat)
    {
        return mat.getName().hashCode() + mat.getWidth().hashCode()
                + mat.getHeight().hashCode() + mat.getAttributes().hashCode();
    }
}
