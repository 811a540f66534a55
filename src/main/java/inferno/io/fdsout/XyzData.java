package inferno.io.fdsout;

import java.io.Serializable;

/**
 * The grid of a fire model mesh (a PLOT3D .xyz file): the coordinates of its grid lines and
 * the blanking flag of each point.
 */
public class XyzData implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Number of grid points along x, y and z. */
  public final int ibar1, jbar1, kbar1;
  public final float[] xs, ys, zs;
  /** Blanking flag per point, [i][j][k]. */
  public final int[][][] blanks;

  public XyzData(int ibar1, int jbar1, int kbar1, float[] xs, float[] ys, float[] zs, int[][][] blanks) {
    this.ibar1 = ibar1;
    this.jbar1 = jbar1;
    this.kbar1 = kbar1;
    this.xs = xs;
    this.ys = ys;
    this.zs = zs;
    this.blanks = blanks;
  }
}
