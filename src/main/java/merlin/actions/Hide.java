/*
 * Hides a collection of objects, by default the current selection, by passing them to
 * Visibility.setVisibility with an empty set. This happens inside a write lock and a single undo
 * step named Hide.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class Hide extends AVisibilityAction
{
   public static final UIHook UI_HOOK = new UIHook(new Hide(), Intl.intl("Hide"));

   @Override
   public void run(MerlinApp app, MerlinData md)
   {
      hide(app, md, getSelectedObjs(md));
   }

   public static void hide(MerlinApp app, MerlinData md, Collection<?> objs)
   {
      try (MerlinData.WriteLock lock = md.lockWrite())
      {
         Undo.begin(Intl.intl("Hide"));
         Visibility.setVisibility(md, Collections.emptySet(), objs, true);
         Undo.end(md);
      }
   }
}
