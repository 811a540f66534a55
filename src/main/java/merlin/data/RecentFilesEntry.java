package merlin.data;

/** A file name sent through the model's events when a file is opened or drops off the recent list. */
public class RecentFilesEntry {
	public final String fn;

	public RecentFilesEntry(String fn) {
		this.fn = fn;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal by file name only; two null names are equal.
		return obj instanceof RecentFilesEntry && java.util.Objects.equals(((RecentFilesEntry) obj).fn, fn);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(fn);
	}

	@Override
	public String toString() {
		return fn;
	}
}
