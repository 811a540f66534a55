/*
 * Answers point-and-time queries against simulation output supplied by a DataFinder. probeInterp
 * finds the requested time in the source's sorted time list, probes one or two neighbouring frames
 * through probeDirect, and blends them linearly. Each frame's VTK data comes through a two-entry
 * cache, and native VTK objects are released by a garbage pass run at most once per GC_DELAY_MS.
 * Callers run update() before probing so the source reflects its newest output, and call cleanup()
 * to drop cached frames.
 */
package inferno.io.fdsout;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.vecmath.Point3d;

import vtk.vtkCharArray;
import vtk.vtkCompositeDataProbeFilter;
import vtk.vtkDataArray;
import vtk.vtkDataObject;
import vtk.vtkDataSet;
import vtk.vtkFloatArray;
import vtk.vtkObject;
import vtk.vtkPointData;
import vtk.vtkPoints;
import vtk.vtkUnstructuredGrid;

/**
 * Data interface for independently querying simulation data.
 *
 * Each instance keeps a small cache of VTK data and provides a no-args `cleanup()' method
 * for its dependent objects to call in their own cleanup methods.
 */
public class DataInquisitor implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Minimum gap in milliseconds between two VTK garbage passes started by probeDirect.
     */
    private static final long GC_DELAY_MS = 1000;

    /**
     * Holds at most two frames, oldest first; it is transient, so readObject must recreate it.
     */
    private transient List<CacheObj> d_cachePlot3dData = new ArrayList<>(2);
    /**
     * Time of the last VTK garbage pass; Long.MIN_VALUE makes the first probe run one, since
     * MIN_VALUE + 1000 stays far below any clock reading.
     */
    private transient long d_lastGc = Long.MIN_VALUE;

    private DataFinder d_source;
    /**
     * Source modification stamp seen at the last refresh; starting at Long.MIN_VALUE lets any real
     * stamp count as newer.
     */
    private long d_lastUpdate;

    /**
     * Cache entry pairing a time index with the frame loaded for it.
     */
    private record CacheObj(int tPos, vtkDataObject value) { }

    public DataInquisitor(DataFinder source) {
        super();
        d_source = source;
        d_lastUpdate = Long.MIN_VALUE;
    }

    public void cleanup() {
        d_cachePlot3dData.clear();
        //  Ensure garbage collection of all dependent objects.
        vtkObject.JAVA_OBJECT_MANAGER.gc(false);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // Transient fields come back null from defaultReadObject, so the cache and GC timer are
        // reset here; without this the first probe would fail on a null list.
        d_cachePlot3dData = new ArrayList<>(2);
        d_lastGc = Long.MIN_VALUE;
    }

    @Override
    public String toString() {
        return String.format("DataInquisitor[d_source=%s,d_lastUpdate=%s]", d_source.getClass().getSimpleName(), d_lastUpdate);
    }


    public double[] getTimeRange() {
        Float[] times = d_source.getTimes();
        // Fewer than two times gives {0, 0}, so a single-frame source reports a zero range rather
        // than {t, t}.
        if (times.length < 2) { return new double[] { 0.0, 0.0 }; }       //  TODO: If there are no times, what bounds?
        return new double[] { times[0], times[times.length - 1] };
    }

    public DataFinder.Quantity[] getQuantities() {
        // The checked IOException is wrapped so this method keeps a plain signature.
        try { update(); } catch (IOException e) { throw new RuntimeException(e); }
        return d_source.getQuantities();
    }

    public void update() throws IOException {
        // Refreshes only when the source reports a newer modification stamp, so repeated calls are
        // cheap.
        if (d_lastUpdate < d_source.getLastModified()) {
            d_source.update();
            d_lastUpdate = d_source.getLastModified();
        }
    }


    /**
     * Probe the source at a particular moment in time and a list of points, interpolating to get values
     * at exactly the requested time.
     */
    public double[][] probeInterp(float t, List<Point3d> pts) {
        Float[] times = d_source.getTimes();
        if (times.length == 0) { return new double[0][]; }

        // binarySearch needs times sorted ascending; an exact hit returns that frame unblended.
        int pos = Arrays.binarySearch(times, t);
        if (0 <= pos) { return probeDirect(pos, pts); }

        // Decodes the negative search result into the index of the first time greater than t.
        int insertAt = -(pos + 1);

        // Times before the first frame or after the last are clamped to that frame instead of
        // extrapolated.
        if (insertAt == 0) { return probeDirect(0, pts); }
        if (insertAt == times.length) { return probeDirect(insertAt - 1, pts); }

        double dt = times[insertAt] - times[insertAt - 1];
        // Example: times {1.0, 2.0} and t = 1.25 give pos -2, insertAt 1, dt 1.0, f0 0.25, f1
        // 0.75, so each value is 0.75 of the earlier frame plus 0.25 of the later.
        double f0 = (t - times[insertAt - 1]) / dt;
        double f1 = 1 - f0;

        double[][] v0 = probeDirect(insertAt - 1, pts);
        double[][] v1 = probeDirect(insertAt, pts);
        // Column count comes from the first point's row of the earlier frame, assuming both frames
        // yield the same arrays in the same order.
        double[][] v = new double[pts.size()][v0[0].length];
        for (int j = 0; j < pts.size(); j++) {
            for (int i = 0; i < v[j].length; i++) {
                v[j][i] = f1 * v0[j][i] + f0 * v1[j][i];
            }
        }
        return v;

    }

    /** Like `d_source.getVtkDataAt()', but using a cache. */
    private vtkDataObject memoGetVtkDataAt(int tPos) {
        // A linear scan suffices because the list never exceeds two entries; a hit does not
        // reorder entries, so eviction follows insertion order.
        Optional<CacheObj> foundOpt = d_cachePlot3dData.stream().filter(tValue -> tValue.tPos == tPos).findFirst();
        if (foundOpt.isPresent()) {
            return foundOpt.get().value;
        }

        vtkDataObject plt3dData = d_source.getVtkDataAt(tPos);
        CacheObj obj = new CacheObj(tPos, plt3dData);

        // Dropping index 0 removes the frame added earliest, which keeps both neighbours needed
        // for interpolation as time moves forward frame by frame.
        if (d_cachePlot3dData.size() >= 2) {
            d_cachePlot3dData.remove(0);
            assert d_cachePlot3dData.size() == 1;
        }

        d_cachePlot3dData.add(obj);
        assert 0 < d_cachePlot3dData.size() && d_cachePlot3dData.size() <= 2;

        return obj.value;
    }

    /**
     * Probe the source at an exact moment in time and a list of points.
     */
    private double[][] probeDirect(int tPos, List<Point3d> ptsJava) {
        try {
            return probeDirectVTK(tPos, ptsJava);
        } finally {
            // Runs in finally so the throttled garbage pass happens even when probing throws.
            if (d_lastGc + GC_DELAY_MS <= System.currentTimeMillis()) {
                vtkObject.JAVA_OBJECT_MANAGER.gc(false);
                d_lastGc = System.currentTimeMillis();
            }
        }
    }

    /**
     * Actually do the work of querying the data source.
     */
    private double[][] probeDirectVTK(int tPos, List<Point3d> ptsJava) {
        vtkDataObject plt3dData = memoGetVtkDataAt(tPos);

        vtkPoints pts = new vtkPoints();
        // Flattens points into x, y, z triples, narrowing each coordinate from double to float for
        // the VTK float array.
        float[] ptsJavaArr = new float[ptsJava.size() * 3];

        {
            int ix = 0;
            for (Point3d p : ptsJava) {
                ptsJavaArr[ix++] = (float) p.x;
                ptsJavaArr[ix++] = (float) p.y;
                ptsJavaArr[ix++] = (float) p.z;
            }
        }

        vtkFloatArray vtkArray = new vtkFloatArray();
        vtkArray.SetNumberOfComponents(3);
        // With three components set, the flat buffer is read as one tuple per point.
        vtkArray.SetJavaArray(ptsJavaArr);

        pts.SetData(vtkArray);
        vtkUnstructuredGrid ptsGrid = new vtkUnstructuredGrid();
        ptsGrid.SetPoints(pts);

        vtkCompositeDataProbeFilter probe = new vtkCompositeDataProbeFilter();
        // The frame is the source being sampled and the point grid is the input whose positions
        // are probed.
        probe.SetSourceData(plt3dData);
        probe.SetInputData(ptsGrid);
        // Keeps arrays that exist in only some blocks of a composite source instead of dropping
        // them from the output.
        probe.SetPassPartialArrays(true);
        probe.Update();

        return dataSetToArray(probe.GetOutput());
    }

    /**
     * Move the point data of a vtkDataSet to a double[][] Java array of values, one row per point
     * and one column per data array.
     */
    private double[][] dataSetToArray(vtkDataSet ds) {
        int n = ds.GetNumberOfPoints();
        vtkPointData pd = ds.GetPointData();
        // Each point-data array of the probe output becomes one column, in array order.
        int numArrays = pd.GetNumberOfArrays();
        double[][] values = new double[ds.GetNumberOfPoints()][numArrays];
        for (int ai = 0; ai < numArrays; ai++) {
            vtkDataArray array = pd.GetArray(ai);
            if (array instanceof vtkFloatArray) {
                // Entry i is taken as point i's value, which treats each array as having one
                // component.
                float[] arr = ((vtkFloatArray) array).GetJavaArray();
                for (int i = 0; i < n; i++) {
                    values[i][ai] = arr[i];
                }
            } else if (array instanceof vtkCharArray) {
                // Char values widen to their numeric codes, so a 0/1 flag array becomes 0.0 or
                // 1.0.
                char[] arr = ((vtkCharArray) array).GetJavaArray();
                for (int i = 0; i < n; i++) {
                    values[i][ai] = arr[i];
                }
            } else {
                for (int i = 0; i < n; i++) {
                    // Other array types go through GetTuple1, which returns the first component as
                    // a double.
                    values[i][ai] = array.GetTuple1(i);
                }
            }
        }
        return values;
    }
}
