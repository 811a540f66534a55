package inferno.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import inferno.sim.Output;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Flushable;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import merlin.Intl;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.io.TeciLogging;

/**
 * Class for writing objects to JSON
 */
public class JSONWriter implements Serializable, Closeable, Flushable {
  static final long serialVersionUID = 1;

  private static final Logger LOGGER = Logger.getLogger(JSONWriter.class.getName());

  private transient PrintStream d_out;

  private File d_file;

  private boolean d_writeAsArray;

  private boolean d_isFirstElement = true;

  /**
   * Creates a new JSONWriter object
   * 
   * @param writeAsArray write the objects as a JSON array
   */
  public JSONWriter(boolean writeAsArray) {
    d_writeAsArray = writeAsArray;
  }

  /**
   * Open the file for writing
   * 
   * @param t simulation time
   * @throws FileNotFoundException if the file specified cannot be found
   * @throws IOException on read or write error
   */
  public void open(double t) throws FileNotFoundException, IOException {
    // A non-zero time in array mode means resuming: the existing text is read back and written
    // again, so new elements continue the same "data" array.
    if (t != 0 && d_writeAsArray) {
      // resuming: keep the existing contents of the file
      BufferedReader br = new BufferedReader(new FileReader(d_file));
      String line;
      StringBuilder old_contents = new StringBuilder();
      while ((line = br.readLine()) != null) {
        old_contents.append(line);
        old_contents.append("\n");
      }
      br.close();
      // delete last newline
      if (old_contents.length() > 0)
        old_contents.deleteCharAt(old_contents.length() - 1);
      d_out = Output.openTxtStream(new SerializedOutputStream(d_file.getAbsolutePath()));
      d_out.append(old_contents.toString());
    } else {
      d_out = Output.openTxtStream(new SerializedOutputStream(d_file.getAbsolutePath()));
      if (d_writeAsArray) {
        // Opens the wrapper object and its "data" array; stopWritingAsArray writes the matching
        // "\n\t]\n}".
        String arrayString = "{\n\t\"data\": [";
        d_out.append(arrayString);
      }
    }
  }

  /**
   * Time 0 makes open start a new file instead of resuming.
   */
  public void forceOpen(File file) throws IOException {
    setFile(file);
    this.open(0);
  }

  public void open(double t, File file) throws IOException {
    setFile(file);
    this.open(t);
  }

  /**
   * Flush to file
   */
  @Override
  public void flush() {
    if (d_out != null)
      d_out.flush();
  }

  /**
   * Private helper function to add a string to file
   * 
   * @param str string to add
   */
  private void add(String str) {
    try {
      if (d_out != null && str != null) {
        if (d_writeAsArray) {
          // Each element and each of its inner lines is indented two tabs, and every element after
          // the first is preceded by a comma. For example "{\n  \"a\": 1\n}" becomes
          // "\n\t\t{\n\t\t  \"a\": 1\n\t\t}".
          String updateString =
              (d_isFirstElement) ? "\n\t\t" + str.replaceAll("\n", "\n\t\t")
                  : ",\n" + "\t\t" + str.replaceAll("\n", "\n\t\t");
          if (d_isFirstElement)
            d_isFirstElement = false;
          d_out.append(updateString);
        } else if (d_isFirstElement) {
          d_out.append(str);
        } else {
          // Outside array mode, each object after the first closes and reopens the stream before
          // it is written, so objects are never joined with separators.
          d_out.close();
          d_out = Output.openTxtStream(new SerializedOutputStream(d_file.getAbsolutePath()));
          d_out.append(str);
        }
        d_out.flush();
        d_isFirstElement = false;
      }
    } catch (IOException e) {
      TeciLogging.log(LOGGER, e);
    }
  }

  /**
   * Add an object's string representation to the file
   * 
   * @param obj object to add
   */
  public void add(Object obj) {
    // Pretty printing yields the newlines that add(String) indents; special floating point values
    // let NaN and Infinity through, which Gson otherwise rejects.
    Gson gson = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues()
        .disableHtmlEscaping().create();
    add(gson.toJson(obj));
  }

  /**
   * Get the underlying output stream
   * 
   * @return output stream
   */
  public PrintStream getStream() {
    return d_out;
  }

  /**
   * Set the file for writing
   * 
   * @param f file object
   */
  public void setFile(File f) {
    d_file = f;
  }

  /**
   * Get the underlying file object
   * 
   * @return file
   */
  public File getFile() {
    return d_file;
  }

  /**
   * Delete the file (if it exists)
   */
  public void deleteFile() {
    if (!d_file.delete())
      TeciLogging.log(LOGGER,
          new Error(
              String.format(Intl.intl("Failed to delete JSON file \"%s\""), d_file.getName())));
  }

  /**
   * Close stream
   */
  @Override
  public void close() {
    if (d_out != null)
      d_out.close();
  }

  /**
   * Close stream and delete file
   * 
   * @throws IOException on error
   */
  public void closeAndDeleteFile() throws IOException {
    close();
    deleteFile();
  }

  /**
   * Stop writing as a JSON array
   */
  public void stopWritingAsArray() {
    // Needs an open stream. After this, add() no longer writes array separators.
    String closingArrayString = "\n\t]\n}";
    d_out.append(closingArrayString);
    d_writeAsArray = false;
  }

  /**
   * Only works if d_writeAsArray is set to true.
   * 
   * @return the elements of the "data" array read back from the file
   */
  public ArrayList<Map<String, Object>> readTempJsonData() {
    if (d_writeAsArray && d_out != null) {
      // Lenient parsing accepts the NaN and Infinity tokens that add(Object) may write.
      Gson gson = new GsonBuilder().setPrettyPrinting().setLenient().create();
      try {
        // Closing the array first makes the file a complete JSON object that can be parsed. Any
        // failure is logged and an empty list is returned.
        stopWritingAsArray();
        close();
        FileReader reader = new FileReader(d_file);
        Map<String, ArrayList<Map<String, Object>>> map =
            gson.fromJson(reader, LinkedHashMap.class);
        reader.close();
        ArrayList<Map<String, Object>> data = map.get("data");
        open(0);// force reset
        return data;
      } catch (Exception exc) {
        TeciLogging.log(LOGGER, exc);
      }
    }
    return new ArrayList<Map<String, Object>>();
  }

  /**
   * A null or dimensionless unit returns base unchanged; degrees are shown as "deg", e.g.
   * "angle(deg)".
   */
  public static String getUnitString(final String base, final Unit unit) {
    if (unit == null || unit.equals(Unit.ONE))
      return base;
    else if (unit.equals(NonSI.DEGREE_ANGLE)) {
      return String.format("%s(%s)", base, "deg");
    } else
      return String.format("%s(%s)", base, unit);
  }
}
