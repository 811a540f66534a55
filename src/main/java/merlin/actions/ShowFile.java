/*
 * Opens a file that lies next to the saved model with the desktop's default application. The two
 * hooks differ only in their IFilename strategy, which maps the model's folder and root name to
 * the summary or the performance file.
 */
package merlin.actions;

import common.io.FileUtil;

import java.awt.Desktop;
import java.io.File;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class ShowFile extends AMerlinOp {
  public static final UIHook SHOW_SUMMARY_HOOK =
    new UIHook(new ShowFile(new IFilename() {
        @Override
        public File get(File parentFile, String rootFn) {
          return FileUtil.getSummaryFn(parentFile, rootFn);
        }
      }), Intl.intl("Show Summary File"));

  public static final UIHook SHOW_PERFORMANCE_HOOK =
    new UIHook(new ShowFile(new IFilename() {
        @Override
        public File get(File parentFile, String rootFn) {
          return FileUtil.getPerformanceFn(parentFile, rootFn);
        }
      }), Intl.intl("Show Performance File"));

  private final IFilename d_filename;

  public ShowFile(IFilename filename) {
    d_filename = filename;
  }

  /**
   * Returns null for an unsaved model; otherwise the model's parent folder and the root name from
   * InfernoUtil go to the strategy.
   */
  private File getDefaultFile(MerlinData md) {
    if(md.filename != null) {
      File f = new File(md.filename);
      String rootFn = InfernoUtil.rootFn(f.getPath());
      return d_filename.get(f.getParentFile(), rootFn);
    } else {
      return null;
    }
  }

  @Override
  public void run(MerlinApp app, MerlinData md) {
    File file = getDefaultFile(md);
    // An unsaved model and a missing file both lead to the same message, which suggests the
    // simulation has not been run.
    if(file != null && file.exists()) {
      try {
        Desktop.getDesktop().open(file);
      } catch(Throwable e) {
        e.printStackTrace();
      }
    } else {
      String msg = Intl.intl("Unable to locate file. Have you run the simulation?");
      JOptionPane.showMessageDialog(app.getMainFrame(), msg);
    }
  }

  private interface IFilename {
    public File get(File parentFile, String rootFn);
  }
}
