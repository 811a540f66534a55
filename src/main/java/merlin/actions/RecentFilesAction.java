/*
 * Keeps a most-recently-used file list that is loaded from preferences and stored back to them,
 * and shows it as a menu. Choosing an entry runs an MRUEntry operation that opens the file. The
 * menu changes only through RecentFilesEntry add and remove events on the data's event channel. So
 * when an open fails and fires a removal, update takes the name off the menu.
 */
package merlin.actions;

import java.util.Properties;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;

import thunderheadeng.gui.MRUMenu;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.MRUFileList;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Class which creates a menu and contains functionality for storing and loading most recently used files.
 */
public class RecentFilesAction implements IEventObserver {
   //================================================================================================================================
   private static final int DEF_SIZE = 10;
   private final MerlinData d_md;
   private final MRUFileList d_mru;
   private final MRUMenu d_topMenu;

   public RecentFilesAction(final MerlinData md, final Properties prefs) {
      d_md = md;
      // Entries are read from preferences under the key prefix "MRU.", up to DEF_SIZE of them;
      // store writes them back the same way.
      d_mru = new MRUFileList("MRU.", "", DEF_SIZE);
      d_mru.load(prefs);

      // Each click builds a new MRUEntry for the chosen name and runs it through UIHook.
      d_topMenu = new MRUMenu(Intl.intl("Recent Files"), d_mru, (ix, name) -> {
         final MRUEntry op = new MRUEntry(name);
         UIHook.run(MerlinApp.getApp().getActiveFrame(), "MRUEntry.run", op, 0);
         return true;
      });
      // Observing the data events keeps the menu in step with RecentFilesEntry additions and
      // removals.
      d_md.getEvents().addObserver(this);
   }

   //================================================================================================================================
   /** {@inheritDoc} */
   @Override
   public void update(Events events) {
      @SuppressWarnings("unchecked")
      final Set<EventChannel<? extends RecentFilesEntry>> channels = events.getAffectedChannels(RecentFilesEntry.class);

      // Within each channel, additions are handled before removals.
      for (final EventChannel<? extends RecentFilesEntry> channel : channels) {
         final Set<? extends RecentFilesEntry> added = channel.getAddedObjs();
         for (final RecentFilesEntry e : added) {
            handleAdd(e);
         }

         final Set<? extends RecentFilesEntry> rem = channel.getRemovedObjs();
         for (final RecentFilesEntry e : rem) {
            handleRem(e);
         }
      }
   }

   private void handleAdd(final RecentFilesEntry e) {
      final String fn = e.fn;
      assert (fn != null);
      // An added entry is passed to usedFile; handleRem takes names off the menu through
      // removeFile.
      d_topMenu.usedFile(e.fn);
   }

   private void handleRem(final RecentFilesEntry e) {
      final String fn = e.fn;
      assert (fn != null);
      d_topMenu.removeFile(fn);
   }

   /** Stores the most recently used files into the given properties. */
   public void store(Properties p) {
      d_mru.store(p);
   }

   public MRUMenu getMenu() {
      return d_topMenu;
   }

   //================================================================================================================================
   /** Action which allows loading a file which has been used recently. */
   private static class MRUEntry extends AMerlinOp {
      private String d_fn;

      public MRUEntry(String fn) {
         d_fn = fn;
      }

      @Override
      public void run(MerlinApp app, MerlinData md) {
         // Only pth files are expected here; this is checked only when assertions are enabled.
         assert FilenameManager.getExtension(d_fn).equalsIgnoreCase("pth");
         // If the save prompt is declined, nothing is opened and the entry stays in the list.
         if (!app.promptSaveIfModified())
            return;

         // A successful open stores the name under the open-directory preference. A failure fires
         // a removed RecentFilesEntry, which reaches update and drops the name from the menu.
         if (Open.open(app, md, d_fn)) {
            MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, d_fn);
         } else {
            // couldn't open the file, remove from MRU
            md.getEvents().removed(new RecentFilesEntry(d_fn));
         }
      }
   }
}
