/*
 * Gives the rest of the program a serialisable handle on simulation results: it keeps a list of
 * sensors and forwards time and point queries to a DataInquisitor. query refreshes the inquisitor
 * from its source before each probe, and cleanup passes through to release cached VTK data.
 */
package inferno.io.fdsout;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

public class KbLink implements Serializable {
    private static final long serialVersionUID = 1L;

    private DataInquisitor d_inquisitor;
    private List<SensorInfo> d_sensors;
    /**
     * Quantity list from the inquisitor, null until getQuanityIndex first needs it.
     */
    private List<DataFinder.Quantity> d_quantities;

    public KbLink(DataInquisitor inquisitor) {
        super();
        d_inquisitor = inquisitor;
        d_sensors = new ArrayList<>();
        d_quantities = null;

        //  Make sure the VTK native libraries are loaded.
        VtkLibLoader.loadReq();
    }

    public void cleanup() {
        d_inquisitor.cleanup();
    }

    public void addSensor(SensorInfo sensor) {
        d_sensors.add(sensor);
    }

    public List<SensorInfo> getSensors() {
        // Read-only view; sensors are added only through addSensor.
        return Collections.unmodifiableList(d_sensors);
    }

    public int getQuanityIndex(DataFinder.Quantity quantity) {
        //  The quantity list is fetched lazily on first use.
        if (d_quantities == null) {
            d_quantities = Arrays.asList(d_inquisitor.getQuantities());
        }
        // indexOf returns -1 for a quantity the source does not list.
        return d_quantities.indexOf(quantity);
    }

    public double[][] query(double t, List<Point3d> points) {
        // An empty point list returns before any refresh or VTK probe.
        if (points.isEmpty()) { return new double[0][0]; }

        try {
            d_inquisitor.update();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Time narrows to float to match the source's Float time list.
        return d_inquisitor.probeInterp((float) t, points);
    }

    public double getEndTime() {
        // Last frame time, or 0.0 when the source has fewer than two times.
        return d_inquisitor.getTimeRange()[1];
    }

    @Override
    public String toString() {
        return String.format("KbLink[d_inquisitor=%s,d_sensors=%s]", d_inquisitor, Arrays.asList(d_sensors));
    }

    /**
     * Pairs a quantity with a label string; both fields are final.
     */
    public static class SensorInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public final DataFinder.Quantity quantity;
        public final String label;

        public SensorInfo(DataFinder.Quantity quantity, String label) {
            this.quantity = quantity;
            this.label = label;
        }

        @Override
        public String toString() {
            return String.format("SensorInfo[quantity=%s,label=%s]", quantity, label);
        }
    }

}
