/*
 * Lists and loads engine snapshots from a file of back-to-back records, each a long data size and
 * a double simulation time followed by the serialized data. getSnapshots walks these headers into
 * an index; openSnapshot seeks to one entry's data and deserializes an Engine from it.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

import merlin.Intl;

/**
 * Reads engine snapshots from a snapshot file
 */
public class SnapshotReader {
  public static class SnapshotInfo {
    public final long pos;

    public final long size;

    public final double t;

    public SnapshotInfo(long pos, long size, double t) {
      this.pos = pos;
      this.size = size;
      this.t = t;
    }
  }

  public static List<SnapshotInfo> getSnapshots(File file) {
    List<SnapshotInfo> infos = new ArrayList<>();
    try (FileInputStream fis = new FileInputStream(file)) {
      while (true) {
        DataInputStream ois = new DataInputStream(fis);
        long size = ois.readLong();
        double t = ois.readDouble();
        // A size of -1 or a NaN time is the placeholder SnapshotWriter leaves until a record is
        // complete, so an unfinished record ends the scan.
        if (size == -1 || Double.isNaN(t))
          break;
        long pos = fis.getChannel().position();
        infos.add(new SnapshotInfo(pos, size, t));
        // Example: a header at 0 gives pos 16; with size 100 the next header is read at 116.
        long nextPos = pos + size;
        fis.getChannel().position(nextPos);
      }
    } catch (Throwable t) {
      // ignore
    }
    return infos;
  }

  public static Engine openSnapshot(File file, SnapshotInfo snapshot, boolean truncate)
      throws IOException {
    try (RandomAccessFile fis = new RandomAccessFile(file, "rw");) {
      fis.getChannel().position(snapshot.pos);
      BufferedInputStream bis =
          new BufferedInputStream(Channels.newInputStream(fis.getChannel()));
      InfernoOIS ois = new InfernoOIS(bis, file);
      if (!ois.canOpenVersion())
        throw new IOException(
            Intl.intl("The snapshot was made with an incompatible version."));
      Engine engine = ois.readSnapshot();
      if (truncate) {
        // Cutting the file at the end of this record drops every snapshot written after it; the
        // "rw" mode above is what allows this.
        fis.getChannel().truncate(snapshot.pos + snapshot.size);
      }
      return engine;
    } catch (IOException ex) {
      throw ex;
    } catch (Throwable t) {
      throw new IOException(t);
    }
  }
}
