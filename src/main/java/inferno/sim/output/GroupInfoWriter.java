/*
 * Writes one CSV row per occupant group, on the first frame where that group reports ready; later
 * frames skip it, so each group appears once. Header supplies the columns in declaration order,
 * and writeFrame adds cells in the same order: id, space-separated member occupant ids, group name
 * and template name. The expected order of calls is open, writeHeader, then writeFrame at each
 * step, and finally close.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.output.WriterIntl.ColHeaderString;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Write out the formed groups and their IDs as csv
 */
@SuppressWarnings("serial")
public class GroupInfoWriter implements Serializable, Closeable {
	static final long serialVersionUID = 1L;
	
	private KB d_kb;
	/** Groups that have already been written **/
	private Set<OccGroup> d_written;
	
	private final SerializedOutputStream d_strmOut;
	private final CSVWriter d_out;
	
	public enum Header implements Supplier<ColHeaderString> {
		GROUP_ID(		intl("Group ID")),
		OCC_IDS(		intl("Member IDs")),
		GROUP_NAME(		intl("Group Name")),
		GROUP_TYPE(		intl("Template Name"));
		
		public final ColHeaderString val;
		private Header(ColHeaderString val) { this.val = val; }
		@Override
		public String toString() { return val.toString(); }
		
		@Override
		public ColHeaderString get() { return val; }
	};
	
	public GroupInfoWriter(KB kb) {
		d_kb = kb;
		d_written = new HashSet<>();
		d_strmOut = new SerializedOutputStream(kb.getParams().out_group_info);
		d_out = new CSVWriter();
	}
	
	public void open(Param params) throws FileNotFoundException {
		// The params argument is not read; the output path was already set by the constructor from
		// out_group_info.
		d_out.open( Output.openTxtStream(d_strmOut));
	}
	@Override
	public void close() throws IOException {
		d_out.close();
	}
	
	public void writeHeader() {
		for(Header header : Header.values()) {
			d_out.add(header.get());
		}
		d_out.nextRow();
		d_out.flush();
	}
	
	public void writeFrame(double t) {
		for(OccGroup group : d_kb.getOccupantGroups()) {
			if (d_written.contains(group) ) continue;
			// A group that is not ready stays unrecorded and is checked again on the next frame.
			if (!group.isReady()) continue;
			d_written.add(group);
			d_out.add(group.getID());
			String groupMemberIDs = group.getMembers().stream()
				.map( (OccAgent agent) -> Integer.toString( agent.getOcc().getId() ) )
				.collect(Collectors.joining(" "));
			d_out.add(groupMemberIDs);
			d_out.add(group.groupName);
			// A group with no template gets an empty cell, so the row keeps four cells like the
			// header.
			if (group.type != null) { d_out.add(group.type.groupTypeName); } else { d_out.addEmpty(); }
			
			d_out.nextRow();
		}
		d_out.flush();
	}//end writeFrame()
	
}//end class
