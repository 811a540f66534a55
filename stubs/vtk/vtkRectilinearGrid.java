// Small replacement of the VTK Java class vtk.vtkRectilinearGrid (pure Java), written from its
// callers: a grid whose points lie on the given x, y and z coordinates, x varying fastest.
package vtk;

public class vtkRectilinearGrid extends vtkDataSet {
    private final int[] d_dims = { 0, 0, 0 };
    /**
     * Unset axes stay null, so GetPoint then throws; VTK starts each axis as one coordinate, 0.
     */
    private final vtkDataArray[] d_coords = { null, null, null };

    public void SetDimensions(int nx, int ny, int nz) {
        d_dims[0] = nx;
        d_dims[1] = ny;
        d_dims[2] = nz;
    }

    public void SetXCoordinates(vtkDataArray xs) {
        d_coords[0] = xs;
    }

    public void SetYCoordinates(vtkDataArray ys) {
        d_coords[1] = ys;
    }

    public void SetZCoordinates(vtkDataArray zs) {
        d_coords[2] = zs;
    }

    @Override
    public int GetNumberOfPoints() {
        return d_dims[0] * d_dims[1] * d_dims[2];
    }

    @Override
    public double[] GetPoint(int ix) {
        int i = ix % d_dims[0];
        int j = (ix / d_dims[0]) % d_dims[1];
        int k = ix / (d_dims[0] * d_dims[1]);
        return new double[] { d_coords[0].GetTuple1(i), d_coords[1].GetTuple1(j), d_coords[2].GetTuple1(k) };
    }

    /**
     * The cell of one axis holding v: {index of its lower point, weight of the upper point}, or
     * null when v lies outside the coordinates (with a small tolerance).
     */
    private double[] locate(int axis, double v) {
        vtkDataArray c = d_coords[axis];
        int n = d_dims[axis];
        if (c == null || n == 0)
            return null;
        double lo = c.GetTuple1(0), hi = c.GetTuple1(n - 1);
        double tol = 1e-6 * Math.max(Math.abs(hi - lo), Math.max(Math.abs(lo), Math.abs(hi))) + 1e-12;
        if (v < lo - tol || v > hi + tol)
            return null;
        if (n == 1)
            return new double[] { 0, 0 };
        // Largest i with c[i] <= v, kept within the cells.
        int a = 0, b = n - 1;
        while (b - a > 1) {
            int m = (a + b) >>> 1;
            if (c.GetTuple1(m) <= v)
                a = m;
            else
                b = m;
        }
        double c0 = c.GetTuple1(a), c1 = c.GetTuple1(a + 1);
        double t = (c1 > c0) ? (v - c0) / (c1 - c0) : 0;
        return new double[] { a, Math.max(0, Math.min(1, t)) };
    }

    /** Trilinear interpolation between the (up to) eight points of the cell. */
    @Override
    Interp findInterp(double x, double y, double z) {
        double[][] cell = { locate(0, x), locate(1, y), locate(2, z) };
        for (double[] c : cell) {
            if (c == null)
                return null;
        }
        int nCorners = 1;
        for (int a = 0; a < 3; a++) {
            if (d_dims[a] > 1)
                nCorners *= 2;
        }
        int[] ids = new int[nCorners];
        double[] weights = new double[nCorners];
        int ix = 0;
        for (int dk = 0; dk <= (d_dims[2] > 1 ? 1 : 0); dk++) {
            for (int dj = 0; dj <= (d_dims[1] > 1 ? 1 : 0); dj++) {
                for (int di = 0; di <= (d_dims[0] > 1 ? 1 : 0); di++) {
                    int i = (int) cell[0][0] + di, j = (int) cell[1][0] + dj, k = (int) cell[2][0] + dk;
                    ids[ix] = i + d_dims[0] * (j + d_dims[1] * k);
                    weights[ix] = (di == 0 ? 1 - cell[0][1] : cell[0][1])
                            * (dj == 0 ? 1 - cell[1][1] : cell[1][1])
                            * (dk == 0 ? 1 - cell[2][1] : cell[2][1]);
                    ix++;
                }
            }
        }
        return new Interp(ids, weights);
    }
}
