package merlin.legacy.v0015.data;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.SeqOccNameGen;

/** Older occupant name generator (before version 0.15); read back as the current numbered names. */
public class BabyNameGen implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object readResolve() throws ObjectStreamException {
		// Nothing stored is kept: every older generator becomes the same new numbered-name
		// generator.
		return new SeqOccNameGen("", 5);
	}
}
