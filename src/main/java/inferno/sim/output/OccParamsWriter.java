package inferno.sim.output;

import inferno.data2.Occupant;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.output.json.OccParamsWriterJson;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.util.Collection;

/**
 * Writes the parameters of each occupant, once, when it enters the simulation: the CSV
 * counterpart of {@link OccParamsWriterJson}.
 */
public class OccParamsWriter implements java.io.Serializable, Closeable {
	private static final long serialVersionUID = 1L;

	private final KB d_kb;
	private final CSVWriter d_out = new CSVWriter();
	private SerializedOutputStream d_stream;

	public OccParamsWriter(KB kb) {
		d_kb = kb;
	}

	public void open(Param params) throws FileNotFoundException {
		d_stream = new SerializedOutputStream(params.out_occ_params);
		d_out.open(Output.openTxtStream(d_stream));
	}

	@Override
	public void close() {
		d_out.close();
	}

	/** two header rows: the names and the units */
	public void writeHeader() {
		// Column order here must match the values written per occupant in addOccs, with the
		// profile properties last, in OUTPUT_PROPS order.
		String[][] cols = {
			{ "id", "" }, { "name", "" }, { "startTime", "s" }, { "profile", "" }, { "behavior", "" },
			{ "maxVelocity", "m/s" }, { "occupantRadius", "m" }, { "geometryRadius", "m" }, { "height", "m" },
			{ "room", "" }, { "x", "m" }, { "y", "m" }, { "z", "m" } };
		for (String[] c : cols)
			d_out.add(c[0]);
		for (OccProfileSim.IOccProp<?> prop : OccParamsWriterJson.OUTPUT_PROPS)
			d_out.add(prop.getName().replace("OccProfile.", ""));
		d_out.nextRow();
		for (String[] c : cols)
			d_out.add(c[1]);
		// Profile properties carry no unit; their unit cells stay empty so both header rows have
		// the same width.
		for (int m = 0; m < OccParamsWriterJson.OUTPUT_PROPS.size(); m++)
			d_out.addEmpty();
		d_out.nextRow();
		d_out.flush();
	}

	/** writes the occupants active at the start */
	public void init(double t) {
		// Occupants added later come through addOccs with their own start time.
		addOccs(t, d_kb.getActiveAgents());
	}

	/** writes the occupants added at time t */
	public void addOccs(double t, Collection<OccAgent> agents) {
		for (OccAgent agent : agents) {
			Occupant o = agent.getOcc();
			d_out.add(o.id);
			d_out.add(o.name);
			d_out.add(t, 2);
			// A missing profile, behavior or room is written as an empty cell, keeping the row's
			// width.
			d_out.add(o.parentProfile != null ? o.parentProfile.getName() : "");
			d_out.add(o.behavior != null ? o.behavior.name : "");
			d_out.add(o.maxVel, 2);
			d_out.add(o.bodyShape.getOccRadius(), 2);
			d_out.add(o.bodyShape.getGeomRadius(), 2);
			d_out.add(o.bodyShape.getHeight(), 2);
			d_out.add(o.curNode != null ? o.curNode.annotatedName : "");
			d_out.add(o.loc.x, 2);
			d_out.add(o.loc.y, 2);
			d_out.add(o.loc.z, 2);
			for (OccProfileSim.IOccProp<?> prop : OccParamsWriterJson.OUTPUT_PROPS) {
				Object val = prop.getValue(d_kb, o);
				// A null property value becomes an empty cell.
				d_out.add(val != null ? val.toString() : "");
			}
			d_out.nextRow();
		}
		// Flushed per batch, so the rows so far are passed on even if the run stops early.
		d_out.flush();
	}
}
