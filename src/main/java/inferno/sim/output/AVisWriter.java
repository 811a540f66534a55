package inferno.sim.output;

import inferno.sim.KB;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The binary time-history files of the simulator (occupants, geometry). Layout, big-endian:
 * <pre>
 *   int magic, int version, int flags, long frame index position (0 until closed)
 *   custom header data (of the subclass)
 *   frame data and interleaved blocks ...
 *   frame index: int count, then per frame: float time, long position
 * </pre>
 * An interleaved block is a long (the position of the next block of the same stream, 0 for none)
 * followed by its data bytes. The writer can be serialized with a snapshot and goes on writing
 * after the point where the snapshot was taken.
 */
public abstract class AVisWriter implements Closeable, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/** "PVIS" */
	public static final int MAGIC = 0x50564953;

	private final String d_filename;
	private final int d_version;
	private final int d_flags;
	private final List<Float> d_frameTimes = new ArrayList<>();
	private final List<Long> d_framePositions = new ArrayList<>();
	private long d_indexPosField = -1;
	/** the length of the file when serialized */
	private long d_length;

	private transient RandomAccessFile d_file;
	private transient DataOutputStream d_stream;

	public AVisWriter(String filename, int version, int flags) throws FileNotFoundException {
		d_filename = filename;
		d_version = version;
		d_flags = flags;
		// the file is created (or emptied) by writeHeader, so a run that never starts leaves the
		// previous results in place
	}

	private void open(boolean resume) throws FileNotFoundException {
		d_file = new RandomAccessFile(d_filename, "rw");
		try {
			if (resume) {
				// Truncating to the length saved with the snapshot drops whatever was written
				// after it, so the resumed run writes on from the snapshot's point.
				d_file.setLength(d_length);
				d_file.seek(d_length);
			} else {
				d_file.setLength(0);
			}
		} catch (IOException e) {
			throw new FileNotFoundException(d_filename + ": " + e.getMessage());
		}
		RandomAccessFile file = d_file;
		d_stream = new DataOutputStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				file.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				file.write(b, off, len);
			}
		});
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Flushing before the length is read makes the saved length cover everything written up to
		// the snapshot.
		d_stream.flush();
		d_length = d_file.length();
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		open(true);
	}

	/** creates (or empties) the file, writes the file header, then the subclass's own header data */
	public void writeHeader(KB kb) throws IOException {
		// A writer read back from a snapshot is already open, so here the file is not emptied.
		if (d_file == null)
			open(false);
		d_stream.writeInt(MAGIC);
		d_stream.writeInt(d_version);
		d_stream.writeInt(d_flags);
		// The flush keeps the file pointer in step with the stream, so the recorded position is
		// that of the long written next.
		d_stream.flush();
		d_indexPosField = d_file.getFilePointer();
		// Placeholder for the frame index position; close patches it, and it stays 0 if close
		// never runs.
		d_stream.writeLong(0);
		writeCustomHeaderData(kb, d_stream);
		d_stream.flush();
	}

	protected abstract void writeCustomHeaderData(KB kb, DataOutputStream stream) throws IOException;

	/** the stream frames are written to (at the end of the file) */
	protected DataOutputStream getStream() {
		return d_stream;
	}

	/** the position in the file where the next frame data goes */
	protected long getPos() throws IOException {
		d_stream.flush();
		return d_file.getFilePointer();
	}

	/** records that the frame of time t starts at the position */
	protected void writeFrameIx(double t, long frameix) throws IOException {
		// Times are kept as float, as in the frame index, where each entry takes 12 bytes (float
		// time, long position).
		d_frameTimes.add((float) t);
		d_framePositions.add(frameix);
		d_stream.flush();
	}

	/** writes the frame index and closes the file */
	@Override
	public void close() throws IOException {
		if (d_file == null)
			return;
		try {
			d_stream.flush();
			// The index goes after everything written, interleaved blocks included; e.g. 3 frames
			// add 4 + 3 * 12 = 40 bytes.
			long indexPos = d_file.length();
			d_file.seek(indexPos);
			d_stream.writeInt(d_frameTimes.size());
			for (int m = 0; m < d_frameTimes.size(); m++) {
				d_stream.writeFloat(d_frameTimes.get(m));
				d_stream.writeLong(d_framePositions.get(m));
			}
			d_stream.flush();
			// -1 means writeHeader never ran, so there is no header field to patch.
			if (d_indexPosField >= 0) {
				d_file.seek(d_indexPosField);
				d_file.writeLong(indexPos);
			}
		} finally {
			// The file is closed and dropped even when writing the index fails, so a second close
			// does nothing.
			d_file.close();
			d_file = null;
		}
	}

	/**
	 * A second stream of data kept in blocks of fixed size inside the file, between the frames.
	 * Writing happens between {@link #beginWrite} and {@link #endWrite}; the position may be moved
	 * back within what was written, to patch a value.
	 */
	public static class InterleavedBlockWriter extends OutputStream implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		private final AVisWriter d_owner;
		/**
		 * Each block takes 8 + blockSize bytes in the file: the link to the next block, then the
		 * data.
		 */
		private final int d_blockSize;
		/** the file position of each block (of its link field) */
		private final List<Long> d_blocks = new ArrayList<>();
		/** the position in the stream */
		private long d_pos;
		/** the length of the stream */
		private long d_length;

		public InterleavedBlockWriter(AVisWriter owner, int blockSize) {
			d_owner = owner;
			d_blockSize = blockSize;
		}

		/** after a snapshot is read: nothing is held open, the owner has reopened the file */
		public void deserialize() {
		}

		/** reserves the first block, at the current end of the owner's header */
		public void init() throws IOException {
			// Starts an empty stream; blocks of an earlier stream stay in the file but this writer
			// no longer reaches them.
			d_blocks.clear();
			d_pos = 0;
			d_length = 0;
			DataOutputStream s = d_owner.getStream();
			s.flush();
			d_blocks.add(d_owner.d_file.getFilePointer());
			s.writeLong(0);
			s.write(new byte[d_blockSize]);
			s.flush();
		}

		public void beginWrite() throws IOException {
			d_owner.getStream().flush();
			seek();
		}

		public void endWrite() throws IOException {
			// Later writes go on at the end of the stream, even after setPos moved back to patch a
			// value.
			d_pos = d_length;
			// The file pointer returns to the end so the owner's next frame is appended after the
			// block data.
			d_owner.d_file.seek(d_owner.d_file.length());
		}

		public long getPos() {
			return d_pos;
		}

		public void setPos(long pos) throws IOException {
			// Positions past the written length are refused, so seek never needs more than one new
			// block.
			if (pos < 0 || pos > d_length)
				throw new IOException("position " + pos + " outside of 0.." + d_length);
			d_pos = pos;
			seek();
		}

		private void seek() throws IOException {
			// Maps a stream position to the file, e.g. blockSize 100, position 250: block 2, at
			// that block's position + 8 + 50.
			int block = (int) (d_pos / d_blockSize);
			if (block >= d_blocks.size())
				addBlock();
			d_owner.d_file.seek(d_blocks.get(block) + 8 + d_pos % d_blockSize);
		}

		private void addBlock() throws IOException {
			RandomAccessFile file = d_owner.d_file;
			// New blocks go at the end of the file, after any frames written meanwhile, and the
			// previous last block's link is patched to point at them.
			long pos = file.length();
			file.seek(pos);
			file.writeLong(0);
			file.write(new byte[d_blockSize]);
			file.seek(d_blocks.get(d_blocks.size() - 1));
			file.writeLong(pos);
			d_blocks.add(pos);
		}

		@Override
		public void write(int b) throws IOException {
			// At position 0 the file pointer was set by beginWrite or setPos; at each later block
			// boundary the next block may lie elsewhere in the file.
			if (d_pos > 0 && d_pos % d_blockSize == 0)
				seek();
			d_owner.d_file.write(b);
			d_pos++;
			d_length = Math.max(d_length, d_pos);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				if (d_pos % d_blockSize == 0)
					seek();
				// Each chunk stops at the end of the current block, e.g. 30 bytes at offset 90 of
				// a 100-byte block write 10, then move to the next block.
				int n = (int) Math.min(len, d_blockSize - d_pos % d_blockSize);
				d_owner.d_file.write(b, off, n);
				d_pos += n;
				// The length only grows, so patching an earlier value keeps the stream's end.
				d_length = Math.max(d_length, d_pos);
				off += n;
				len -= n;
			}
		}
	}
}
