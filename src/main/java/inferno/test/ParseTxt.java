package inferno.test;

import inferno.parse2.SimpleParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a text model like SimpleParser, applying a tweak to its KB once the whole file has been
 * read (so the tweak's parameters override the file's) and before the KB is built and initialized.
 */
public class ParseTxt extends SimpleParser {
  private final Tweaks.ITweak d_tweaks;

  /**
   * @param tweaks the tweak to apply, or null for none
   */
  public ParseTxt(InputStream is, File dir, String fileName, Tweaks.ITweak tweaks) {
    super(is, dir, fileName);
    d_tweaks = tweaks;
  }

  @Override
  public void finishParsing(ParseData pdata) throws IOException {
    // The tweak must run before super.finishParsing, which builds and initializes the KB; tweaking
    // afterwards would come too late.
    if (d_tweaks != null) {
      d_tweaks.tweak(getKB());
    }
    super.finishParsing(pdata);
  }
}
