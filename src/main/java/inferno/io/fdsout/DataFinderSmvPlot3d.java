/*
 * Reads PLOT3D results listed in an FDS .smv file and turns them into VTK grids. update parses the
 * XYZ and PL3D entries, loads one grid file per mesh and groups the quantity file entries by time;
 * until it runs, times and mesh data stay empty. getVtkDataAt then loads the quantity files for
 * one time into one rectilinear grid per mesh.
 */
package inferno.io.fdsout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import thunderheadeng.util.SmvParseUtil;

import vtk.vtkDataObject;
import vtk.vtkFloatArray;
import vtk.vtkMultiPieceDataSet;
import vtk.vtkRectilinearGrid;

/**
 * DataFinder that will pull PLOT3D data from a .smv file.
 */
public class DataFinderSmvPlot3d implements DataFinder, Serializable {
  private static final long serialVersionUID = 1L;

  private File d_smvFile;

  /**
   * Sorted ascending, so a time index passed to getVtkDataAt selects the matching key of
   * d_metaAtTimes.
   */
  private Float[] d_times;

  /**
   * Keyed by the exact float time step from the .smv file; each list holds one entry per mesh file
   * at that time.
   */
  private Map<Float, List<Pl3dMeta>> d_metaAtTimes;

  private XyzData[] d_xyzForMesh; // Indexed by mesh id - 1.

  public DataFinderSmvPlot3d(File f) {
    d_smvFile = f;
    d_times = new Float[0];
    d_metaAtTimes = new HashMap<>();
    d_xyzForMesh = new XyzData[0];
  }

  @Override
  public String getSourceFile() {
    return d_smvFile.getPath();
  }

  @Override
  public long getLastModified() {
    return d_smvFile.lastModified();
  }

  /**
   * Get whether any XYZ mesh data has been loaded.
   */
  public boolean hasMeshData() {
    return !(d_xyzForMesh == null || d_xyzForMesh.length == 0);
  }

  @Override
  public void update() throws IOException {
    // Parse SMV file to find XYZ and Pl3d info.
    Collection<SmvParseUtil.ISmvSectionData> smvSectionData = SmvParseUtil.parseSmv(
        d_smvFile.toString(), new SmvParseUtil.SmvSectionType[] {SmvParseUtil.SmvSectionType.XYZ,
            SmvParseUtil.SmvSectionType.PL3D});

    // Load all mesh data.
    List<SmvParseUtil.XYZSectionData> xyzSections = smvSectionData.stream().filter(
        sec -> sec instanceof SmvParseUtil.XYZSectionData).map(
        sec -> (SmvParseUtil.XYZSectionData) sec).collect(Collectors.toList());
    // Sized to the number of XYZ entries, so mesh ids must run from 1 to that count; any other id
    // throws ArrayIndexOutOfBoundsException here.
    d_xyzForMesh = new XyzData[xyzSections.size()];
    for (SmvParseUtil.XYZSectionData xyz : xyzSections) {
      d_xyzForMesh[xyz.meshId - 1] = loadXyz(new File(d_smvFile.getParentFile(), xyz.getFilename()));
    }

    // Get mesh/quantity metadata.
    List<SmvParseUtil.Pl3dSectionData> pl3dSections = smvSectionData.stream().filter(
        sec -> sec instanceof SmvParseUtil.Pl3dSectionData).map(
        sec -> (SmvParseUtil.Pl3dSectionData) sec).collect(Collectors.toList());
    // Rebuilt rather than merged, so entries no longer in the .smv file disappear on each update.
    d_metaAtTimes = new HashMap<>();
    for (SmvParseUtil.Pl3dSectionData pl3d : pl3dSections) {
      List<Pl3dMeta> metas = d_metaAtTimes.computeIfAbsent(pl3d.timeStep, t -> new ArrayList<>());
      metas.add(pl3dSectionInfoToPl3dMeta(pl3d));
    }

    // Re-derive time set from metadata.
    d_times = new Float[d_metaAtTimes.size()];
    d_metaAtTimes.keySet().toArray(d_times);
    Arrays.sort(d_times);
  }

  /**
   * Reads the given number of bytes in native byte order; fails if fewer are read.
   */
  private static ByteBuffer readBytes(FileChannel srcFile, int bytes) throws IOException {
    ByteBuffer bb = ByteBuffer.allocate(bytes);
    bb.order(ByteOrder.nativeOrder());
    // A single channel read that returns fewer bytes, including at end of file, is reported as an
    // error rather than retried.
    int read = srcFile.read(bb);
    if (read != bytes)
      throw new IOException("Unexpected end of file.");
    bb.position(0);
    return bb;
  }

  /**
   * Reads one Fortran record and returns a ByteBuffer that only has its data.
   */
  private static ByteBuffer readFortBlock(FileChannel srcFile) throws IOException {
    // A record is a 4-byte length, that many data bytes, then the same length repeated.
    ByteBuffer szBuff = readBytes(srcFile, 4);
    int sz = szBuff.getInt();
    // Rejecting negative or past-end lengths keeps a corrupt header from causing a huge
    // allocation.
    if (sz < 0 || sz > srcFile.size() - srcFile.position())
      throw new IOException("Invalid record size.");
    ByteBuffer data = readBytes(srcFile, sz);
    ByteBuffer szTailBuff = readBytes(srcFile, 4);
    assert sz == szTailBuff.getInt();
    return data;
  }

  /**
   * Fails unless the grid dimensions are non-negative and the buffer holds the given number of
   * 4-byte values for every grid point.
   */
  private static void checkDims(int ibar1, int jbar1, int kbar1, ByteBuffer bb, int valuesPerPoint)
      throws IOException {
    // Counting in long and checking after each factor keeps the product from overflowing, since it
    // never exceeds the buffer size times one dimension. Example: 10 by 10 by 10 points with 4
    // values needs 16000 bytes.
    long needed = 4L * valuesPerPoint;
    for (int d : new int[] {ibar1, jbar1, kbar1}) {
      if (d < 0)
        throw new IOException("Invalid grid dimensions.");
      needed *= d;
      if (needed > bb.remaining())
        throw new IOException("Invalid grid dimensions.");
    }
  }

  public static XyzData loadXyz(File f) throws IOException {
    FileInputStream strm = new FileInputStream(f);
    FileChannel chn = strm.getChannel();
    // header
    ByteBuffer bb = readFortBlock(chn);
    assert bb.limit() == 12;
    // The header record holds the point counts along i, j and k.
    int ibar1 = bb.getInt();
    int jbar1 = bb.getInt();
    int kbar1 = bb.getInt();
    bb.clear();
    // body
    bb = readFortBlock(chn);
    // The body holds x for every point, then y, then z, then an integer flag per point: four
    // 4-byte values per point.
    checkDims(ibar1, jbar1, kbar1, bb, 4);
    float[] xs = new float[ibar1];
    for (int k = 0; k < kbar1; ++k) {
      for (int j = 0; j < jbar1; ++j) {
        for (int i = 0; i < ibar1; ++i) {
          // Each j,k row overwrites xs, so only the last row's values are kept, giving one x per
          // i.
          xs[i] = bb.getFloat();
        }
      }
    }
    float[] ys = new float[jbar1];
    float y = Float.NaN;
    for (int k = 0; k < kbar1; ++k) {
      for (int j = 0; j < jbar1; ++j) {
        for (int i = 0; i < ibar1; ++i) {
          y = bb.getFloat();
        }
        // The last value read for each j becomes its y coordinate, and later k planes overwrite
        // earlier ones.
        ys[j] = y;
      }
    }
    float[] zs = new float[kbar1];
    float z = Float.NaN;
    for (int k = 0; k < kbar1; ++k) {
      for (int j = 0; j < jbar1; ++j) {
        for (int i = 0; i < ibar1; ++i) {
          z = bb.getFloat();
        }
      }
      // The last value in each k plane becomes its z coordinate.
      zs[k] = z;
    }
    int[][][] blanks = new int[ibar1][jbar1][kbar1];
    for (int k = 0; k < kbar1; ++k) {
      for (int j = 0; j < jbar1; ++j) {
        for (int i = 0; i < ibar1; ++i) {
          blanks[i][j][k] = bb.getInt();
        }
      }
    }
    strm.close();
    return new XyzData(ibar1, jbar1, kbar1, xs, ys, zs, blanks);
  }

  public static QData loadQ(Pl3dMeta meta, XyzData xyz, File f) throws IOException {
    FileInputStream strm = new FileInputStream(f);
    FileChannel chn = strm.getChannel();
    // header
    ByteBuffer bb = readFortBlock(chn);
    assert bb.limit() == 12;
    int ibar1 = bb.getInt();
    int jbar1 = bb.getInt();
    int kbar1 = bb.getInt();
    bb.clear();
    bb = readFortBlock(chn);
    // Reading this 16-byte record moves the channel on to the quantity values.
    assert bb.limit() == 16;
    // values of the 5 quantities
    bb = readFortBlock(chn);
    assert bb.limit() == ibar1 * jbar1 * kbar1 * 5 * 4;
    checkDims(ibar1, jbar1, kbar1, bb, 5);
    float[] values = new float[ibar1 * jbar1 * kbar1 * 5];
    // The float view keeps the buffer's native order and copies all values in file order: i
    // fastest, then j, then k, then quantity, the layout getVtkDataAt slices.
    bb.asFloatBuffer().get(values);
    strm.close();
    return new QData(ibar1, jbar1, kbar1, values);
  }

  @Override
  public Quantity[] getQuantities() {
    if (d_times.length == 0)
      return new Quantity[0];
    // Quantities come from the first mesh entry at the earliest time, taken as the list for the
    // whole data set.
    List<Pl3dMeta> metas = d_metaAtTimes.get(d_times[0]);
    if (metas.isEmpty())
      return new Quantity[0];
    Pl3dMeta meta = metas.get(0);
    return meta.params.toArray(new Quantity[meta.params.size()]);
  }

  @Override
  public Float[] getTimes() {
    return d_times;
  }

  private static Pl3dMeta pl3dSectionInfoToPl3dMeta(SmvParseUtil.Pl3dSectionData section) {
    List<Quantity> params = new ArrayList<>();
    for (String[] quant : section.quantInfos) {
      // Only the first three strings of each entry are used; an entry with fewer throws.
      params.add(new Quantity(quant[0], quant[1], quant[2]));
    }
    return new Pl3dMeta(section.timeStep, section.meshId, section.fileName, params);
  }

  private static class Pl3dMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    public final float t;

    public final int mesh;

    public final String fn;

    public final List<Quantity> params;

    public Pl3dMeta(float t, int mesh, String fn, List<Quantity> params) {
      this.t = t;
      this.mesh = mesh;
      this.fn = fn;
      this.params = params;
    }

    @Override
    public String toString() {
      return String.format("Pl3dMeta[t=%s,mesh=%s,fn=%s,params=%s]", t, mesh, fn, params);
    }
  }

  @Override
  public vtkDataObject getVtkDataAt(int timeIndex) {
    List<Pl3dMeta> metas = d_metaAtTimes.get(d_times[timeIndex]);
    vtkMultiPieceDataSet data = new vtkMultiPieceDataSet();
    // Pieces are numbered only for meshes that load, so a skipped mesh leaves the trailing slot
    // empty rather than a gap.
    data.SetNumberOfPieces(metas.size());

    int pieceId = 0;
    for (Pl3dMeta meta : metas) {
      XyzData xyz;
      QData qdata;
      try {
        // A mesh id with no loaded grid becomes an Error naming the FDS setting that writes the
        // grid files.
        xyz = d_xyzForMesh[meta.mesh - 1];
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new Error("XYZ data not found. FDS parameter WRITE_XYZ=.TRUE. required.", e);
      }
      qdata = null;
      try {
        // A quantity file that fails to load is printed and its mesh skipped, without failing the
        // whole time step.
        qdata = loadQ(meta, xyz, new File(d_smvFile.getParentFile(), meta.fn));
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (qdata == null) {
        continue;
      }

      vtkFloatArray xCoords = new vtkFloatArray();
      xCoords.SetJavaArray(xyz.xs);
      vtkFloatArray yCoords = new vtkFloatArray();
      yCoords.SetJavaArray(xyz.ys);
      vtkFloatArray zCoords = new vtkFloatArray();
      zCoords.SetJavaArray(xyz.zs);
      vtkRectilinearGrid grid = new vtkRectilinearGrid();
      grid.SetDimensions(xyz.xs.length, xyz.ys.length, xyz.zs.length);
      grid.SetXCoordinates(xCoords);
      grid.SetYCoordinates(yCoords);
      grid.SetZCoordinates(zCoords);
      // Exactly five quantities are read per mesh, so the entry's params list needs at least five
      // items.
      for (int iq = 0; iq < 5; iq += 1) {
        Quantity param = meta.params.get(iq);
        vtkFloatArray q = new vtkFloatArray();
        q.SetName(String.format("%s (%s)", param.friendlyName, param.unit));
        // Each quantity is a contiguous block; example: 2 by 3 by 4 points gives nflat 24, so
        // quantity 2 starts at offset 48.
        int nflat = qdata.kbar1 * qdata.jbar1 * qdata.ibar1;
        float[] jArr = new float[nflat];
        System.arraycopy(qdata.valuesIJKQ, iq * nflat,
            jArr, 0, nflat);
        q.SetJavaArray(jArr);
        grid.GetPointData().AddArray(q);
      }
      data.SetPiece(pieceId++, grid);
    }
    return data;
  }
}
