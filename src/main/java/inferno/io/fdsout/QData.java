package inferno.io.fdsout;

import java.io.Serializable;

/**
 * The values of a PLOT3D .q file: five quantities at every grid point, stored quantity by
 * quantity, each with i varying fastest, then j, then k.
 */
public class QData implements Serializable {
  private static final long serialVersionUID = 1L;

  public final int ibar1, jbar1, kbar1;
  public final float[] valuesIJKQ;

  public QData(int ibar1, int jbar1, int kbar1, float[] valuesIJKQ) {
    this.ibar1 = ibar1;
    this.jbar1 = jbar1;
    this.kbar1 = kbar1;
    this.valuesIJKQ = valuesIJKQ;
  }

  /** The value of quantity q at grid point (i, j, k). */
  public float get(int i, int j, int k, int q) {
    // E.g. ibar1=2, jbar1=3, kbar1=4: q=1, k=0, j=1, i=1 gives ((1*4+0)*3+1)*2+1 = 27; the array
    // holds ibar1*jbar1*kbar1*5 values.
    return valuesIJKQ[((q * kbar1 + k) * jbar1 + j) * ibar1 + i];
  }
}
