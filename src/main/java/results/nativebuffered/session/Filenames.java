/*
 * Builds output paths for movie, live-video and screenshot files and remembers the last committed
 * path for each type in the preferences. The constructor gives each type a default extension and a
 * preference key, and loads any stored path. generatePath reuses the directory and extension of
 * the remembered path, or else uses the root directory and the default extension. It then names
 * the file after the root name, adding a timestamp and a counter when it is asked for a unique
 * name. commitPath stores a chosen path in memory and in preferences, so later calls start from
 * it.
 */
package results.nativebuffered.session;

import java.io.File;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import results.api.FileType;
import results.api.ICallbacks;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.TypedProp;

public class Filenames
{
    private final ICallbacks d_callbacks;
    private final Map<FileType, String> d_defExtensions = new HashMap<>();
    private final Map<FileType, TypedProp<String>> d_prefKeys = new HashMap<>();
    private final Map<FileType, String> d_prevPaths = new HashMap<>();

    public Filenames(ICallbacks callbacks)
    {
        d_callbacks = callbacks;

        registerType(FileType.MOVIE, "wmv", "VideoCreate.lastFile");
        registerType(FileType.LIVEVIDEO, "wmv", "VideoCreate.lastLiveFile");
        registerType(FileType.SCREENSHOT, "png", "SSCreate.lastFile");
    }

    private void registerType(FileType type, String ext, String prefKey)
    {
        d_defExtensions.put(type, ext);

        TypedProp<String> prefProp = new TypedProp<>(prefKey, "");
        d_prefKeys.put(type, prefProp);

        String lastPath = d_callbacks.getPreferences().get(prefProp);
        // A blank or whitespace-only stored value counts as no previous path, so generatePath
        // falls back to the defaults.
        if (!lastPath.trim().isEmpty()) {
            d_prevPaths.put(type, lastPath);
        }
    }

    public String generatePath(FileType fileType, boolean unique)
    {
        String prevName = d_prevPaths.get(fileType);

        File parent;
        String ext;

        if (prevName != null)
        {
            parent = new File(prevName).getAbsoluteFile().getParentFile();
            // Only the directory and extension of the remembered file are reused; the base name
            // always comes from the root name.
            ext = FilenameManager.splitFilename(prevName)[1];
        }
        else
        {
            parent = d_callbacks.getRootDir();
            ext = d_defExtensions.get(fileType);
            // A type that was never registered gets no extension at all.
            if (ext == null) { ext = ""; }
        }

        if (!ext.isEmpty()) {
            ext = "." + ext;
        }

        String baseName = parent.getAbsolutePath() + File.separator + d_callbacks.getRootName();

        if (!unique) {
            return baseName + ext;
        }

        baseName = baseName + " " + formatDate(Date.from(Instant.now()));

        // Append " (n)" until the name does not clash with an existing file
        String currName = baseName;
        int counter = 1;
        do
        {
            File f = new File(currName + ext);
            if (!f.exists()) {
                return f.getAbsolutePath();
            }
            currName = String.format("%s (%s)", baseName, counter++);
        } while (true);
    }

    private static String formatDate(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        try {
            // Calendar months start at zero, hence the +1. Milliseconds are padded to three
            // digits, so names made within the same second still differ.
            return String.format("%d.%02d.%02d - %02d.%02d.%02d.%03d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND),
                    calendar.get(Calendar.MILLISECOND));
        } catch (Throwable e) {
            // Fall back to the raw timestamp
            return Long.toString(calendar.getTimeInMillis());
        }
    }

    public void commitPath(FileType type, String path)
    {
        d_prevPaths.put(type, path);
        d_callbacks.getPreferences().set(d_prefKeys.get(type), path);
    }
}
