package results.nativebuffered.mv;

import java.awt.Dimension;
import java.util.List;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import results.nativebuffered.gui.MovieDlg;
import results.nativebuffered.gui.ScreenshotDlg;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.video.IVideoCompressor;

/**
 * Movie and screenshot preferences.
 */
public class MVPrefs {
   /**
    * The compressor for recorded video.
    */
   public static final VideoCompressorPrefs LIVEVIDEO_COMPRESSOR = new VideoCompressorPrefs("RTVideo");

   /**
    * The compressor for movies.
    */
   public static final VideoCompressorPrefs MOVIE_COMPRESSOR = new VideoCompressorPrefs("VideoCreate");

   /**
    * The general video width.
    */
   public static final TypedProp<Integer> MOVIE_WIDTH = new TypedProp<>("VideoCreate.width", 1920);

   /**
    * The general video height.
    */
   public static final TypedProp<Integer> MOVIE_HEIGHT = new TypedProp<>("VideoCreate.height", 1080);

   /**
    * The general frame rate.
    */
   public static final TypedProp<Double> MOVIE_FRAMERATE = new TypedProp<>("VideoCreate.framerate", 30.0);

   /**
    * The general video LOD flag.
    */
   public static final TypedProp<Boolean> MOVIE_LOD = new TypedProp<>("VideoCreate.enableLOD", false);

   /**
    * The general "watch the movie when it is finished" flag.
    */
   public static final TypedProp<Boolean> MOVIE_WATCH_WHEN_FINISHED = new TypedProp<>("VideoCreate.watchWhenFinished", true);

   /**
    * The general screenshot width.
    */
   public static final TypedProp<Integer> SCREENSHOT_WIDTH = new TypedProp<>("SSCreate.width", 1920);

   /**
    * The general screenshot height.
    */
   public static final TypedProp<Integer> SCREENSHOT_HEIGHT = new TypedProp<>("SSCreate.height", 1080);

   /**
    * The general screenshot LOD flag.
    */
   public static final TypedProp<Boolean> SCREENSHOT_LOD = new TypedProp<>("SSCreate.enableLOD", false);

   /**
    * The general "view the screenshot when it is finished" flag.
    */
   public static final TypedProp<Boolean> SCREENSHOT_VIEW_WHEN_FINISHED = new TypedProp<>("SSCreate.viewWhenFinished", true);

   /**
    * Loads the movie preferences.
    * @param prefs the preferences
    * @param compressors the list of compressors of appropriate type for the selected file
    * @return the movie properties
    */
   public static IPropertySet loadMoviePrefs(TeciProps prefs, List<IVideoCompressor> compressors) {
      // Only values that differ from the property defaults are set, so the dialogs keep their own
      // defaults for the rest.
      PropertySet props = new PropertySet();
      // The stored compressor is looked up in the list supplied for the chosen file type; when it
      // is absent, the caller picks a default.
      props.setIfNotDefault(MovieDlg.MoviePnl.COMPRESSOR, MOVIE_COMPRESSOR.load(prefs, compressors));
      // The frame rate is stored as a plain number in frames per second, e.g. 30.0 becomes 30 per
      // second.
      props.setIfNotDefault(MovieDlg.MoviePnl.FRAMERATE, new UnitDouble(prefs.get(MOVIE_FRAMERATE), FPS_UNIT));
      props.setIfNotDefault(MovieDlg.MoviePnl.SIZE, new Dimension(prefs.get(MOVIE_WIDTH), prefs.get(MOVIE_HEIGHT)));
      props.setIfNotDefault(MovieDlg.MoviePnl.LOD, prefs.get(MOVIE_LOD));
      props.setIfNotDefault(MovieDlg.MoviePnl.WATCH_WHEN_FINISHED, prefs.get(MOVIE_WATCH_WHEN_FINISHED));
      return props;
   }

   /**
    * Saves the movie preferences.
    * @param prefs the preferences
    * @param props the properties to save
    */
   public static void saveMoviePrefs(TeciProps prefs, IPropertySet props) {
      // The width and height are stored as separate keys, e.g. 1920 and 1080 for a Dimension of
      // 1920 by 1080.
      MOVIE_COMPRESSOR.save(prefs, props.get(MovieDlg.MoviePnl.COMPRESSOR));
      prefs.setIfNotDefault(MOVIE_WIDTH, props.get(MovieDlg.MoviePnl.SIZE).width);
      prefs.setIfNotDefault(MOVIE_HEIGHT, props.get(MovieDlg.MoviePnl.SIZE).height);
      // The frame rate is turned back into a plain per-second number, so load and save round-trip
      // through FPS_UNIT.
      prefs.setIfNotDefault(MOVIE_FRAMERATE, props.get(MovieDlg.MoviePnl.FRAMERATE).get(FPS_UNIT));
      prefs.setIfNotDefault(MOVIE_LOD, props.get(MovieDlg.MoviePnl.LOD));
      prefs.setIfNotDefault(MOVIE_WATCH_WHEN_FINISHED, props.get(MovieDlg.MoviePnl.WATCH_WHEN_FINISHED));
   }

   /**
    * Loads the screenshot preferences.
    * @param prefs the preferences
    * @return the screenshot preferences
    */
   public static IPropertySet loadScreenshotPrefs(TeciProps prefs) {
      PropertySet props = new PropertySet();
      props.setIfNotDefault(ScreenshotDlg.ScreenshotPnl.SIZE, new Dimension(prefs.get(SCREENSHOT_WIDTH), prefs.get(SCREENSHOT_HEIGHT)));
      props.setIfNotDefault(ScreenshotDlg.ScreenshotPnl.LOD, prefs.get(SCREENSHOT_LOD));
      props.setIfNotDefault(ScreenshotDlg.ScreenshotPnl.VIEW_WHEN_FINISHED, prefs.get(SCREENSHOT_VIEW_WHEN_FINISHED));
      return props;
   }

   /**
    * Saves the screenshot preferences.
    * @param prefs the preferences
    * @param props the properties to save
    */
   public static void saveScreenshotPrefs(TeciProps prefs, IPropertySet props) {
      prefs.setIfNotDefault(SCREENSHOT_WIDTH, props.get(ScreenshotDlg.ScreenshotPnl.SIZE).width);
      prefs.setIfNotDefault(SCREENSHOT_HEIGHT, props.get(ScreenshotDlg.ScreenshotPnl.SIZE).height);
      prefs.setIfNotDefault(SCREENSHOT_LOD, props.get(ScreenshotDlg.ScreenshotPnl.LOD));
      prefs.setIfNotDefault(SCREENSHOT_VIEW_WHEN_FINISHED, props.get(ScreenshotDlg.ScreenshotPnl.VIEW_WHEN_FINISHED));
   }

   /**
    * FPS units.
    */
   private static final Unit FPS_UNIT = Unit.ONE.divide(SI.SECOND);
}
