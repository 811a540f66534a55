/*
 * Drives live video recording, offline movie export and screenshot export of the 3D results view
 * from a small row of buttons. The record and stop buttons move the session's VIDEO_RECORD state
 * between STOPPED, RECORDING and PAUSED, and update() calls sync() on session events so the icons
 * and the stop button's enabled state follow that state. The movie and screenshot actions refuse
 * to run while video is not STOPPED. They ask for a file and properties through modal dialogs and
 * persist the choices with MVPrefs. They then render on a worker thread started by
 * forkWorkerThread, which disconnects mediator observers and pauses session updates until the work
 * finishes. connect() must be called before session events can reach update().
 */
package results.nativebuffered.mv;

import static org.jscience.physics.units.SI.SECOND;
import static results.Intl.intl;
import static results.nativebuffered.mv.MVPrefs.LIVEVIDEO_COMPRESSOR;
import static results.nativebuffered.session.Session.VIDEO_RECORD;
import static thunderheadeng.io.FilenameManager.splitFilename;
import static thunderheadeng.util.FileFilters.EXT_FILTER_AVI;
import static thunderheadeng.util.FileFilters.EXT_FILTER_BMP;
import static thunderheadeng.util.FileFilters.EXT_FILTER_JPEG_ALL;
import static thunderheadeng.util.FileFilters.EXT_FILTER_PNG;
import static thunderheadeng.util.FileFilters.EXT_FILTER_TARGA;
import static thunderheadeng.util.FileFilters.EXT_FILTER_TIFF;
import static thunderheadeng.util.FileFilters.EXT_FILTER_WMV;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import results.api.FileType;
import results.api.UnitType;
import results.nativebuffered.gui.MovieDlg;
import results.nativebuffered.gui.MovieDlg.MoviePnl;
import results.nativebuffered.gui.ScreenshotDlg;
import results.nativebuffered.gui.ScreenshotDlg.ScreenshotPnl;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.Session.VideoRecState;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.video.VideoCompressorDlg;
import thunderheadeng.scene3d.nativebuffered.VideoCompressors;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IBindable;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TeciProps;
import thunderheadeng.video.IVideoCompressor;
import thunderheadeng.video.IVideoCompressors;

/**
 * Handles recording of live video, movies and screenshots of results.
 */
public class MVMedia implements IEventObserver, IBindable {
   /**
    * Constructs a new instance.
    * @param mediator the session mediator
    * @param sceneView the view of the 3d scene
    */
   public MVMedia(SessionMediator mediator, ResultsSceneView sceneView) {
      d_mediator = mediator;

      // The event source becomes the parent for any dialogs only when it is a Component; otherwise
      // null is passed on.
      d_record = newMediaBtn(intl("Start Recording Video"), "Record", e -> recordOrPause((e.getSource() instanceof Component) ? (Component) e.getSource() : null));
      d_stop = newMediaBtn(intl("Stop Recording Video"), "StopRec", e -> stop());

      createMovie = new MVAction(intl("Movie"), null, e -> createMovie(e, sceneView));
      createScreenshot = new MVAction(intl("Screenshot"), null, e -> createScreenshot(e, sceneView));
      // Initializes the icons and the stop button from the session state at construction, because
      // no event reaches update() until connect() registers this observer.
      sync();
   }

   /**
    * Creates a movie.
    * @param ai the action info
    * @param sceneView the view of the 3d scene
    */
   private void createMovie(MVAction.ActionInfo ai, ResultsSceneView sceneView) {
      // Any state other than STOPPED, including PAUSED, blocks rendering a movie.
      if (!validateNotRecordingVideo(ai.srcComp))
         return;
      // AVI output is offered here, unlike live recording. A null result means no compressors were
      // found or the user cancelled.
      Pair<File, IVideoCompressors.Type> vfile = chooseVideoFile(ai.srcComp, FileType.MOVIE, true);
      if (vfile == null)
         return;

      // Only compressors of the type chosen by the file extension are offered and loaded from
      // preferences.
      List<IVideoCompressor> compressors = getCompressors().getCompressors(vfile.v2);
      IPropertySet props = MVPrefs.loadMoviePrefs(d_mediator.callbacks.getPreferences(), compressors);
      // When the stored preference gives no compressor, the default from getDefaultCompressor is
      // used. That default can itself be null, for example for WMV when none of the preferred
      // names is installed.
      if (props.get(MoviePnl.COMPRESSOR) == null)
         props.set(MoviePnl.COMPRESSOR, getDefaultCompressor(vfile.v2, compressors));
      // The time range always comes from the session, never from stored preferences. For example,
      // a session range of {0, 120} becomes 0 s and 120 s; these values are also passed to the
      // dialog as its bounds.
      double[] trange = d_mediator.session.get(Session.TIME_RANGE);
      UnitDouble[] trangeu = new UnitDouble[] { new UnitDouble(trange[0], SECOND),
                                                new UnitDouble(trange[1], SECOND)};
      props.set(MoviePnl.TRANGE, trangeu);
      // Playback speed is seeded from the session's time scale. saveMoviePrefs does not persist it
      // or the time range.
      props.set(MoviePnl.SPEED, d_mediator.session.get(Session.TIME_SCALE));
      MovieDlg dlg = new MovieDlg(ai.parentWindow, intl("Movie Properties"), vfile.v2, compressors, () -> sceneView.getComponent().getSize(), d_mediator.callbacks.getUnit(UnitType.TIME), trangeu[0], trangeu[1]);
      dlg.load(props);
      // A result of 1 means the user accepted; any other result abandons the movie with nothing
      // saved.
      if (dlg.doModal() != 1)
         return;
      // The dialog values are copied into props before saving, so both the stored preferences and
      // the worker read the edited values.
      dlg.save(props);
      MVPrefs.saveMoviePrefs(d_mediator.callbacks.getPreferences(), props);

      TaskProgress progress = new TaskProgress();
      // The monitor watches the same TaskProgress that sceneView.createMovie updates from the
      // worker thread.
      guiProgressMonitor progMonitor = new guiProgressMonitor(ai.parentWindow, intl("Movie Progress"), true, progress, 500, true);
      forkWorkerThread(ai, () -> {
         // begin and end bracket the render on the worker thread. end sits in finally so the
         // monitor closes even when rendering throws.
         progMonitor.begin();
         try {
            sceneView.createMovie(d_mediator.session, progress, vfile.v1.getAbsolutePath(), props.get(MoviePnl.COMPRESSOR),
                                  props.get(MoviePnl.SIZE), props.get(MoviePnl.FRAMERATE), props.get(MoviePnl.SPEED),
                                  props.get(MoviePnl.TRANGE), props.get(MoviePnl.LOD));
         } catch (Throwable t) {
            // This code runs on the worker thread, so the error dialog is posted to the Swing
            // event thread.
            SwingUtilities.invokeLater(() -> guiUtil.showError(ai.srcComp, intl("Movie Error"), intl("Could not create movie"), t));
         } finally {
            progMonitor.end();
            // The exists check means the file is only opened if it was written, so a render that
            // failed early does not try to open a missing file.
            if (props.get(MoviePnl.WATCH_WHEN_FINISHED) && vfile.v1.exists()) {
               try {
                  Desktop.getDesktop().open(vfile.v1);
               } catch (Throwable t) {
                  SwingUtilities.invokeLater(() -> guiUtil.showError(ai.srcComp, intl("File Error"), intl("Could not open movie file"), t));
               }
            }
         }
      });
   }

   /**
    * Creates and starts thread for work.
    * @param ai the action info
    * @param task the task to run
    */
   private void forkWorkerThread(MVAction.ActionInfo ai, Runnable task) {
      // Order matters here. The wait cursor, observer disconnection and paused session updates are
      // all undone together on the Swing event thread after the task ends, even when the task
      // throws. The Runnable returned by disconnectObservers is what restores the listeners.
      ai.beginWaitCursor();
      Runnable restoreListeners = d_mediator.disconnectObservers();
      d_mediator.session.pauseSessionUpdates();

      Thread worker = new Thread(() -> {
         try {
            task.run();
         } finally {
            SwingUtilities.invokeLater(() -> {
               restoreListeners.run();
               d_mediator.session.resumeSessionUpdates();
               ai.endWaitCursor();
            });
         }
      });
      // The method returns at once. Results reach the user only through the written file and any
      // dialogs the task posts.
      worker.start();
   }

   /**
    * Creates a screenshot.
    * @param ai the action info
    * @param sceneView the view of the 3d scene
    */
   private void createScreenshot(MVAction.ActionInfo ai, ResultsSceneView sceneView) {
      // The same guard as for movies: a paused or active live recording blocks screenshots.
      if (!validateNotRecordingVideo(ai.srcComp))
         return;
      File file = chooseImageFile(ai.srcComp);
      if (file == null)
         return;
      IPropertySet props = MVPrefs.loadScreenshotPrefs(d_mediator.callbacks.getPreferences());
      ScreenshotDlg dlg = new ScreenshotDlg(ai.parentWindow, intl("Screenshot Properties"), () -> sceneView.getComponent().getSize());
      dlg.load(props);
      if (dlg.doModal() != 1)
         return;
      dlg.save(props);
      MVPrefs.saveScreenshotPrefs(d_mediator.callbacks.getPreferences(), props);

      // No progress monitor is used for screenshots. Because opening the file sits inside the
      // outer try, a render failure reports a screenshot error, while a failure to open the
      // written image reports a file error instead.
      forkWorkerThread(ai, () -> {
         try {
            sceneView.createScreenshot(d_mediator.session, file.getAbsolutePath(), props.get(ScreenshotPnl.SIZE), props.get(ScreenshotPnl.LOD));
            if (props.get(ScreenshotPnl.VIEW_WHEN_FINISHED) && file.exists()) {
               try {
                  Desktop.getDesktop().open(file);
               } catch (Throwable t) {
                  SwingUtilities.invokeLater(() -> guiUtil.showError(ai.srcComp, intl("File Error"), intl("Could not open screenshot"), t));
               }
            }
         } catch (Throwable t) {
            SwingUtilities.invokeLater(() -> guiUtil.showError(ai.srcComp, intl("Screenshot Error"), intl("Could not create screenshot"), t));
         }
      });
   }

   /**
    * Creates a button for a media operation.
    * @param tooltip the tool tip
    * @param icon the icon
    * @param action the action
    * @return the button
    */
   private static JButton newMediaBtn(String tooltip, String icon, ActionListener action) { return guiUtil.newMediaBtn(tooltip, "media/" + icon, action); }

   /**
    * Sets the icons of a media button.
    * @param button the button
    * @param icon the icon
    */
   private static void setMediaIcons(JButton button, String icon) { guiUtil.setMediaIcons(button, "media/" + icon); }

   /* (non-Javadoc)
    * @see thunderheadeng.util.IBindable#connect()
    */
   @Override
   public void connect() {
      // Registers update() with the mediator's event bus; disconnect() removes it again.
      d_mediator.getEvents().addObserver(this);
   }

   /* (non-Javadoc)
    * @see thunderheadeng.util.IBindable#disconnect()
    */
   @Override
   public void disconnect() {
      d_mediator.getEvents().removeObserver(this);
   }

   /**
    * Gets the default compressor from the list.
    * @param type the type of compressor, e.g. AVI.
    * @param clist the list of all compressors
    * @return the default compressor, or null if none.
    */
   private static IVideoCompressor getDefaultCompressor(IVideoCompressors.Type type, List<IVideoCompressor> clist) {
      // For WMV, the preferred descriptions are tried in order and the first match wins. For
      // example, a list holding only the V8 and V7 codecs yields V8. If no name matches, the
      // result is null even when the list is non-empty.
      if (type == IVideoCompressors.Type.WMV) {
         String[] preferredNames = {
            "Windows Media Video 9",
            "Windows Media Video V8",
            "Windows Media Video V7",
         };
         for (String prefName: preferredNames) {
            Optional<IVideoCompressor> comp = clist.stream().filter(c -> c.get(IVideoCompressor.DESCRIPTION).equals(prefName)).findFirst();
            if (comp.isPresent())
               return comp.get();
         }
      } else {
         // For every other type, the first compressor flagged UNCOMPRESSED wins. Otherwise the
         // first listed compressor is used, and an empty list yields null.
         for (IVideoCompressor compressor: clist) {
            if (compressor.get(IVideoCompressor.UNCOMPRESSED))
               return compressor;
         }
         if (!clist.isEmpty())
            return clist.iterator().next();
      }
      return null;
   }

   /**
    * @return the compressors available on this system.
    */
   private static IVideoCompressors getCompressors() { return new VideoCompressors(); }

   /**
    * Warns the user if no compressors are available on the system.
    * @param parent the parent component.
    */
   private static void warnNoCompressors(Component parent) {
      // The dialog is parented to the window that contains the given component.
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parent), intl("Cannot create video. No video CODECs could be found."), intl("Missing CODECs"), JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Choose the video compressor.
    * @param parent the parent component
    * @param type the type of compressor
    * @param prefs the stored compressor preferences
    * @return the user-selected video compressor, or null if none chosen
    */
   private IVideoCompressor chooseCompressor(Component parent, IVideoCompressors.Type type, VideoCompressorPrefs prefs) {
      // A fresh VideoCompressors is queried on each call, so the list reflects the codecs found at
      // that moment.
      IVideoCompressors compressors = getCompressors();
      List<IVideoCompressor> clist = compressors.getCompressors(type);
      if (clist.isEmpty()) {
         warnNoCompressors(parent);
         return null;
      }
      TeciProps gprefs = d_mediator.callbacks.getPreferences();
      // The saved choice is preferred; the type's default fills in when loading gives null. The
      // selection is written back to preferences only when the dialog is accepted.
      IVideoCompressor initCompressor = prefs.load(gprefs, clist);
      if (initCompressor == null)
         initCompressor = getDefaultCompressor(type, clist);
      VideoCompressorDlg compressorDlg = new VideoCompressorDlg(SwingUtilities.getWindowAncestor(parent), intl("Select Video Compressor"), type, clist, true);
      compressorDlg.load(initCompressor);
      if (compressorDlg.doModal() != 1)
         return null;
      IVideoCompressor compressor = compressorDlg.save();
      prefs.save(gprefs, compressor);
      return compressor;
   }

   /**
    * Selects the video file to record.
    * @param parent the parent component
    * @return the selected video file, and its compressor type.
    */
   private Pair<File, IVideoCompressors.Type> chooseVideoFile(Component parent, FileType ftype, boolean aviAllowed) {
      // The suggested path comes from the filename manager for this file type. A filter is added
      // only for a type that has at least one compressor.
      String videoPath = d_mediator.filenames.generatePath(ftype, true);
      List<ExtensionFilter> filters = new ArrayList<>();
      IVideoCompressors compressors = getCompressors();
      if (!compressors.getCompressors(IVideoCompressors.Type.WMV).isEmpty())
         filters.add(EXT_FILTER_WMV);
      // Live recording passes aviAllowed false, so only WMV can be offered there.
      if (aviAllowed && !compressors.getCompressors(IVideoCompressors.Type.AVI).isEmpty())
         filters.add(EXT_FILTER_AVI);
      // With no usable type, the user is warned and null is returned before any chooser appears.
      if (filters.isEmpty()) {
         warnNoCompressors(parent);
         return null;
      }
      guiJFXFileChooser chooser = new guiJFXFileChooser(new File(videoPath).getName(), new File(videoPath).getParent(),
                                                        intl("Choose a Video File"), true, true, false,
                                                        filters.toArray(new ExtensionFilter[0]));
      File f = chooser.showSaveDialog();
      if (f == null)
         return null;

      // The chosen path is committed to the filename manager only after the user confirms a file.
      d_mediator.filenames.commitPath(ftype, f.getAbsolutePath());
      IVideoCompressors.Type type;
      // Index 1 of splitFilename is compared with "avi"; any other value selects WMV. For example,
      // "run.avi" maps to AVI and "run.wmv" maps to WMV.
      switch (splitFilename(f.getName())[1]) {
      case "avi":
         type = IVideoCompressors.Type.AVI;
         break;
      default:
         type = IVideoCompressors.Type.WMV;
         break;
      }
      return new Pair<>(f, type);
   }

   /**
    * Selects the image file to record.
    * @param parent the parent component
    * @return the selected image file.
    */
   private File chooseImageFile(Component parent) {
      String imagePath = d_mediator.filenames.generatePath(FileType.SCREENSHOT, true);
      // Only the listed image formats are offered. The filename manager supplies the suggested
      // name and folder for screenshots.
      guiJFXFileChooser chooser = new guiJFXFileChooser(new File(imagePath).getName(), new File(imagePath).getParent(),
                                                        intl("Choose a Video File"), true, true, false,
                                                        EXT_FILTER_BMP, EXT_FILTER_JPEG_ALL, EXT_FILTER_PNG,
                                                        EXT_FILTER_TARGA, EXT_FILTER_TIFF);
      File f = chooser.showSaveDialog();
      if (f == null)
         return null;

      // Like chooseVideoFile, this commits the path only after the user confirms, so cancelling
      // leaves the filename manager untouched.
      d_mediator.filenames.commitPath(FileType.SCREENSHOT, f.getAbsolutePath());
      return f;
   }

   /**
    * Start or pause recording.
    * @param parent the parent component
    */
   private void recordOrPause(Component parent) {
      // One button acts as a three-way toggle driven by the current VIDEO_RECORD value.
      Session session = d_mediator.session;
      VideoRecState vstate = session.get(VIDEO_RECORD);
      // From STOPPED, the user picks a WMV-only file and then a compressor. Cancelling either step
      // leaves the state STOPPED.
      if (vstate == VideoRecState.STOPPED) {
         Pair<File, IVideoCompressors.Type> f = chooseVideoFile(parent, FileType.LIVEVIDEO, false);
         if (f == null)
            return;
         IVideoCompressor compressor = chooseCompressor(parent, f.v2, LIVEVIDEO_COMPRESSOR);
         if (compressor == null)
            return;
         try {
            session.startVideoRecord(f.v1.getAbsolutePath(), compressor);
         } catch (IOException e) {
            // The error is shown directly because this runs from the button's action handler, not
            // on a worker thread.
            guiUtil.showError(parent, intl("Cannot Start Video"), intl("Cannot start recording video"), e);
         }
      } else if (vstate == VideoRecState.PAUSED) {
         // PAUSED resumes recording. The else branch pauses any other state, which here means
         // RECORDING.
         session.set(VIDEO_RECORD, VideoRecState.RECORDING);
      } else {
         session.set(VIDEO_RECORD, VideoRecState.PAUSED);
      }
   }

   /**
    * Stop recording video.
    */
   private void stop() { d_mediator.session.set(VIDEO_RECORD, VideoRecState.STOPPED); }

   /**
    * Validates that we are not currently recording video.  If we are, warns the user.
    * @param parent the parent for the warning.
    * @return true if we are not recording, false if we are
    */
   private boolean validateNotRecordingVideo(Component parent) {
      // Any state other than STOPPED counts as recording, so a paused video also blocks movies and
      // screenshots.
      if (d_mediator.session.get(VIDEO_RECORD) != VideoRecState.STOPPED) {
         JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parent),
             intl("A video is currently being recorded.  Please stop video and try again."),
             intl("Recording Video"), JOptionPane.ERROR_MESSAGE);
         return false;
      }
      return true;
   }

   /**
    * Creates the record UI.
    * @return the UI.
    */
   public Component createRecordUI() {
      // The buttons are laid out in one row in the order record, stop, movie, screenshot, with 3
      // as the column spacing.
      JButton movieBtn = new JButton(createMovie);
      guiPanel panel = new guiPanel();
      GridBagHelper gb = new GridBagHelper(panel);
      gb.colSpace = 3;
      gb.addRow(d_record, d_stop, movieBtn, new JButton(createScreenshot));
      gb.finalizeRows();
      return panel;
   }

   /**
    * Sync button state with state of model.
    */
   private void sync() {
      // The stop button is enabled unless the state is STOPPED. The record button shows the pause
      // icon only while RECORDING and the record icon otherwise.
      VideoRecState vstate = d_mediator.session.get(VIDEO_RECORD);
      d_stop.setEnabled(vstate != VideoRecState.STOPPED);
      switch (vstate) {
      case PAUSED:
      case STOPPED:
         setMediaIcons(d_record, "Record");
         break;
      case RECORDING:
         setMediaIcons(d_record, "PauseRec");
         break;
      }
   }

   /* (non-Javadoc)
    * @see thunderheadeng.util.IEventObserver#update(thunderheadeng.util.Events)
    */
   @Override
   public void update(Events events) {
      // sync() runs only when results are attached or detached or when VIDEO_RECORD changes; all
      // other session events are ignored.
      Session session = d_mediator.getSession();
      IEventRecord<Session> sevts = events.getEvents(Session.class);
      if (sevts.isChanged(session, results.api.Events.PATHFINDER_RESULTS_ATTACHED) ||
          sevts.isChanged(session, results.api.Events.PATHFINDER_RESULTS_DETACHED) ||
          sevts.isChanged(session, VIDEO_RECORD))
         sync();
   }

   /**
    * The mediator supplies the session, preferences, filename manager and event bus used
    * throughout this class.
    */
   private final SessionMediator d_mediator;
   private final JButton d_record;
   private final JButton d_stop;
   /**
    * The two actions are public so other UI can reuse them beyond createRecordUI.
    */
   public final guiAction createMovie;
   public final guiAction createScreenshot;
}
