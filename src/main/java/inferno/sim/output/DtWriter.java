/*
 * Logs simulation timing to CSV: each writeFrame row holds the simulation time, the simulation
 * step since the previous row, the wall-clock time spent on that step, and their ratio. Wall time
 * comes from System.nanoTime, and the serialization hooks carry over wall time spent before saving
 * while excluding the time the object sits serialized.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.output.WriterIntl.ColHeaderString;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.function.Supplier;

public class DtWriter
    implements Serializable,
    Closeable
{
    static final long serialVersionUID = 1L;

    public static enum Header implements Supplier<ColHeaderString>
    {
        TIME(intl("Time (s)")),
        SIM_DT(intl("Sim Dt (s)")),
        WALL_DT(intl("Wall Dt (s)")),
        PERFORMANCE(intl("Performance - wall/sim"));

        public final ColHeaderString val;

        Header(ColHeaderString val) { this.val = val; }

        @Override public String toString() { return val.toString(); }
        @Override public ColHeaderString get() { return val; }
    }

    private final CSVWriter d_out; 
    private double d_tSimLast = 0;
    /**
     * Wall nanoseconds already spent since the last row, captured at serialization; cleared after
     * each row is written.
     */
    private long d_wallAccum = 0;
    private long d_tWallLast = System.nanoTime();

    private final SerializedOutputStream d_stream;

    public DtWriter(KB kb) {
        d_out = new CSVWriter();
        d_stream = new SerializedOutputStream(kb.getParams().out_dt_info);
    }

    public void open(Param params) throws FileNotFoundException {
        d_out.open(
            Output.openTxtStream(d_stream)
        );
    }

    @Override
    public void close()
        throws IOException
    {
        d_out.close();
    }

    /**
     * Header cells come from the enum in declaration order, which matches the four values
     * writeFrame adds per row.
     */
    public void writeHeader(KB kb) {
        for(Header header : Header.values())
            d_out.add(header.get());

        d_out.nextRow();
        d_out.flush();
    }

    /**
     * Saves the wall time since the last row before the default fields are written, because
     * nanoTime readings from another run have an unrelated origin.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        d_wallAccum = System.nanoTime() - d_tWallLast;
        out.defaultWriteObject();
    }

    /**
     * Restarts the wall clock at load, so 2 s elapsed before saving plus 1 s after loading gives a
     * 3 s wall step on the next row.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        d_tWallLast = System.nanoTime();
    }

    public void writeFrame(KB kb, double t) {
        // A repeated time is skipped, which also keeps the ratio from dividing by a zero step; the
        // first row measures from time 0 and from construction or load.
        if(t == d_tSimLast)
            return;

        double simDt = t - d_tSimLast;
        d_tSimLast = t;

        final long tWallCurr = System.nanoTime();
        double wallDt = (d_wallAccum + tWallCurr - d_tWallLast) * 1e-09;
        d_wallAccum = 0;
        d_tWallLast = tWallCurr;

        d_out.add(t);
        d_out.add(simDt);
        d_out.add(wallDt);
        // Values above 1 mean the simulation ran slower than real time, for example 0.5 s of wall
        // time for a 0.25 s step gives 2.0.
        d_out.add(wallDt / simDt);
        d_out.nextRow();
        d_out.flush();
    }
}
