package inferno.io.fdsout;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

import vtk.vtkDataObject;

/**
 * A source of fire model results: the quantities it holds, the times they are given at, and
 * the data at each time.
 */
public interface DataFinder {

  /** A quantity of the results. */
  public static class Quantity implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The fire model's name of the quantity, e.g. "SOOT VISIBILITY". */
    public final String fdsName;
    /** Its short label, e.g. "vis". */
    public final String friendlyName;
    public final String unit;

    public Quantity(String fdsName, String friendlyName, String unit) {
      this.fdsName = fdsName;
      this.friendlyName = friendlyName;
      this.unit = unit;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) return true;
      if (!(obj instanceof Quantity)) return false;
      Quantity q = (Quantity) obj;
      // All three fields take part, null-safe; hashCode uses the same fields so Quantity works as
      // a hash key.
      return Objects.equals(fdsName, q.fdsName) && Objects.equals(friendlyName, q.friendlyName)
          && Objects.equals(unit, q.unit);
    }

    @Override
    public int hashCode() {
      return Objects.hash(fdsName, friendlyName, unit);
    }

    @Override
    public String toString() {
      // E.g. "SOOT VISIBILITY (vis) [m]"; null fields print as "null".
      return String.format("%s (%s) [%s]", fdsName, friendlyName, unit);
    }
  }

  /** The file the results are read from. */
  String getSourceFile();

  /** When the source last changed (milliseconds, as File.lastModified). */
  long getLastModified();

  /** Reads the source again. */
  void update() throws IOException;

  /**
   * The quantities the data hold, in the source's order.
   */
  Quantity[] getQuantities();

  /** The times of the data, ascending. */
  Float[] getTimes();

  /** The data at the time with the given index. */
  vtkDataObject getVtkDataAt(int timeIndex);
}
