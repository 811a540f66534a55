/*
 * Appends serialized engine snapshots to one file, each preceded by a header of data size and
 * simulation time, in the layout SnapshotReader scans. The constructor removes any existing file,
 * and each write call reopens the file, appends at its end and then patches that record's header.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

/**
 * Class for storing archives of engines while running
 */
public class SnapshotWriter implements Serializable {
  static final long serialVersionUID = 1;

  public class SnapshotWriterInitException extends Exception {
    private static final long serialVersionUID = 1L;

    public SnapshotWriterInitException(String errorMessage, Throwable cause) {
      super(errorMessage, cause);
    }
  }

  private String d_filename;

  public SnapshotWriter(String filename) throws SnapshotWriterInitException {
    d_filename = filename;

    try {
      File f = new File(filename);
      // Deleting an existing file means snapshots already in it are never indexed alongside the
      // new ones.
      if (f.exists())
        Files.delete(f.toPath());
    } catch (Exception e) {
      throw new SnapshotWriterInitException(e.getMessage(), e.getCause());
    }
  }

  public String getFilename() {
    return d_filename;
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    d_filename = InfernoOIS.adjustOutputPath(in, d_filename);
  }

  /**
   * Appends a snapshot of the provided engine to the file with the given name. Each snapshot is
   * preceded by its size and simulation time.
   * 
   * @param engine engine to store
   * @throws IOException on write error
   */
  public void write(Engine engine) throws IOException {
    try (RandomAccessFile ras = new RandomAccessFile(d_filename, "rw");
        BufferedOutputStream bas =
            new BufferedOutputStream(Channels.newOutputStream(ras.getChannel()));) {
      FileChannel channel = ras.getChannel();
      channel.position(channel.size());
      long begin = channel.position();
      DataOutputStream dos = new DataOutputStream(bas);
      // The header goes in first as a placeholder, so a record cut short before the patch below is
      // skipped by SnapshotReader's scan.
      dos.writeLong(-1l);
      dos.writeDouble(Double.NaN);
      dos.flush();
      // The flushes before reading positions push buffered bytes to the channel, so dataBegin is
      // 16 bytes past begin and end lies past all snapshot data.
      long dataBegin = channel.position();
      InfernoOOS oos = new InfernoOOS(bas);
      oos.writeSnapshot(engine);
      oos.flush();
      long end = channel.position();
      channel.position(begin);
      // Example: begin 0, dataBegin 16 and end 516 give a size of 500, overwriting the placeholder
      // in place.
      dos.writeLong(end - dataBegin);
      dos.writeDouble(engine.t());
      dos.flush();
    } catch (IOException ex) {
      throw ex;
    } catch (Throwable t) {
      throw new IOException(t);
    }
  }
}
