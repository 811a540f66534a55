// Small replacement of the vendor class thunderheadeng.gui.ICrashHandler, written from its callers.
package thunderheadeng.gui;

import java.util.List;

/** The program's part in handling a crash (see {@link CrashCatcher}). */
public interface ICrashHandler {
    /** Where the crash log should go (null: the app-data folder). */
    String getLogFileDir();

    /** Saves what can be saved after a crash; adds lines for the user to messages. */
    void cleanup(Application app, List<String> messages);
}
