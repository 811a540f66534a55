package merlin.actions;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.GotoExits;
import merlin.gui.NewDlg;

/**
 * Helper class to group the actions to add a new behavior.
 *
 */
public class NewBehavior {
   /** UI hook for the "New Behavior..." menu item. */
   public static final UIHook MENU_HOOK    = newHook(false);

   /** UI hook for the "New Behavior..." context menu item. */
   public static final UIHook CONTEXT_HOOK = newHook(true);

   private static UIHook newHook(final boolean context) {
      // The context flag separates the context-menu instance from the main-menu one. The last
      // factory builds a behavior from a given base; the one before it starts a new behavior with
      // exit-goal steps.
      return new UIHook(new NewObject<>(Behavior.class, md -> md.behaviors, md -> md.behaviorNameGen,
            NewDlg::new, (mgr, uiObj) -> {}, Intl.intl("New Behavior"), Behavior.NAME,
            BehaviorRoot.class, md -> new Behavior("", new GotoExits()),
            (md, base) -> new Behavior("", base), context), Intl.intl("New Behavior..."), EntryPointFactory.behaviorIcon);
   }
}
