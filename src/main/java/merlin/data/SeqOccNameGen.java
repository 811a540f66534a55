package merlin.data;

import java.io.Serializable;

import merlin.data.egress.agents.IOccNameGen;

/** Occupant names made of a base name and a counter padded with zeros: "", 5 gives 00001, 00002, ... */
public class SeqOccNameGen implements IOccNameGen, Serializable {
	private static final long serialVersionUID = 1L;

	private final SequentialNameGen d_gen;

	public SeqOccNameGen(String baseName, int minNumWidth) {
		d_gen = new SequentialNameGen(baseName, minNumWidth);
	}

	@Override
	public String nextName(boolean peek) {
		// A peek leaves the counter alone, so the next take returns the same name.
		return peek ? d_gen.getCurrentName() : d_gen.nextName();
	}

	@Override
	public void reset() {
		d_gen.reset();
	}
}
