package merlin.data;

import java.io.Serializable;

/**
 * Names made of a base name and a counter padded with zeros to a minimum width: with base "Room"
 * and width 2 the names are Room01, Room02, ...
 */
public class SequentialNameGen implements INameGenerator, Serializable {
	private static final long serialVersionUID = 1L;

	private String d_baseName;
	private final int d_minNumWidth;
	/**
	 * Counting starts at 1; reset returns here.
	 */
	private int d_next = 1;

	public SequentialNameGen(String baseName, int minNumWidth) {
		d_baseName = baseName;
		d_minNumWidth = minNumWidth;
	}

	public String getBaseName() {
		return d_baseName;
	}

	public void setBaseName(String baseName) {
		// The counter is kept when the base name changes.
		d_baseName = baseName;
	}

	public int getMinNumWidth() {
		return d_minNumWidth;
	}

	@Override
	public String getCurrentName() {
		String num = Integer.toString(d_next);
		StringBuilder sb = new StringBuilder(d_baseName);
		// Pads only up to the width; longer numbers stay whole: width 2 gives Room09, Room10,
		// Room100.
		for (int i = num.length(); i < d_minNumWidth; i++)
			sb.append('0');
		return sb.append(num).toString();
	}

	@Override
	public String nextName() {
		String name = getCurrentName();
		d_next++;
		return name;
	}

	@Override
	public void reset() {
		d_next = 1;
	}
}
