/*
 * Sets one-way travel directions on doors and corridors that lead into or out of the selected
 * rooms. run splits the selected rooms' connectors into two sets: those with both ends in the
 * selection, which are left alone, and those with one end in it. It then asks through a reused
 * dialog whether travel should be exit-only or enter-only and whether existing one-way settings
 * may be replaced. Each direction comes from the edge on the selected room's side. All TRAVEL_DIR
 * changes are applied under the write lock as one undo step, with the previous values recorded
 * first.
 */
package merlin.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class MakeDoorsOneway extends AMerlinOp implements IEventObserver
{
   public static final UIHook UI_HOOK = new UIHook(
      new MakeDoorsOneway(), Intl.intl("Make Doors One-way..."));

   // kept to remember the dialog options
   private OptionsDlg d_dlg;

   public MakeDoorsOneway()
   {
      SelectionObserver.add(this, EgressRoom.class);
      // Sets the initial enabled state before any selection event has arrived.
      update(null);
   }

   @Override
   public void update(Events events)
   {
      Collection<EgressRoom> rooms = MerlinApp.getApp().getData().selection.getSelected(EgressRoom.class);
      setEnabled(!rooms.isEmpty());
   }

   @Override
   public void run(MerlinApp app, MerlinData md)
   {
      Set<EgressRoom> rooms = md.selection.getSelected(EgressRoom.class);
      Set<IEgressComp> shared = new LinkedIdentityHashSet<IEgressComp>();  // components that are shared by two selected rooms
      Set<IEgressComp> nonShared = new LinkedIdentityHashSet<IEgressComp>(); // components that are only incident with a single selected room
      // The shared set only marks connectors already classified; only nonShared components are
      // changed below.
      getPotentialOnewayComponents(rooms, nonShared, shared);
      if (nonShared.isEmpty())
      {
         String msg = Intl.intl("There are no doors/stairs that can be made one-way with the current selection.");
         String title = Intl.intl("Cannot Make One-way");
         JOptionPane.showMessageDialog(app.getActiveFrame(), msg, title, JOptionPane.WARNING_MESSAGE);
         return;
      }

      // These are candidates that already have a one-way direction; the overwrite checkbox is
      // shown only when there are some.
      Collection<IEgressComp> onewayComps = theUtil.filter(nonShared, new OnewayFilter());
      boolean showOverwrite = !onewayComps.isEmpty();

      if (d_dlg == null)
         d_dlg = new OptionsDlg(app.getMainFrame());
      d_dlg.setOnewayVisible(showOverwrite);
      // Any dialog result other than 1 is treated as cancel, and nothing changes.
      if (d_dlg.doModal() != 1)
         return;

      // Without overwrite, connectors that already have a one-way direction keep it. If that
      // leaves none, the undo step below changes nothing.
      if (!d_dlg.getOverwrite())
         nonShared.removeAll(new ArrayList<IEgressComp>(onewayComps));

      // calculate the oneway direction for nonShared components
      Map<IEgressComp, EgressDoorDir> toMakeOneway = calcDirections(rooms, nonShared, d_dlg.getEnter());

      try (MerlinData.WriteLock lock = md.lockWrite())
      {
         Undo.begin(Intl.intl("Make Doors One-way"));

         // All old TRAVEL_DIR values are recorded before any is set, so one undo restores them
         // together.
         Undo.insertUndoEntry_propRestore(md, toMakeOneway.keySet(), IEgressConnector.TRAVEL_DIR);

         for (Map.Entry<IEgressComp, EgressDoorDir> entry : toMakeOneway.entrySet())
            entry.getKey().setProperty(IEgressConnector.TRAVEL_DIR, entry.getValue());

         Undo.end(md);
      }
   }

   /**
    * Each selected room contributes its doors and corridors. A connector reached from two selected
    * rooms is classified only the first time.
    */
   private static void getPotentialOnewayComponents(Set<EgressRoom> rooms, Set<IEgressComp> nonShared, Set<IEgressComp> shared)
   {
      for (EgressRoom room : rooms)
      {
         classifyConnections(rooms, room.getDoors(), nonShared, shared);

         // some corridors may span two selected rooms
         classifyConnections(rooms, room.getCorridors(), nonShared, shared);
      }
   }

   private static void classifyConnections(Set<EgressRoom> rooms, Collection<? extends IEgressComp> comps,
      Set<IEgressComp> nonShared, Set<IEgressComp> shared)
   {
      for (IEgressComp comp : comps)
      {
         if (comp instanceof EgressDoor && ((EgressDoor)comp).isExit())
            continue; // ignore exit doors

         if (nonShared.contains(comp) || shared.contains(comp))
            continue; // already processed this connecting component

         // find the rooms at both ends of the component
         IEgressOccupiable room1, room2;
         if (comp instanceof EgressDoor)
         {
            EgressDoor door = (EgressDoor)comp;
            room1 = door.getRoom1();
            room2 = door.getRoom2();
         }
         else if (comp instanceof EgressCorridor)
         {
            EgressCorridor corr = (EgressCorridor)comp;
            room1 = corr.getDoor1().getRoom();
            room2 = corr.getDoor2().getRoom();
         }
         else
            continue;

         // Since comp came from a selected room's list, at least one end is selected; both ends
         // selected means shared.
         if (rooms.contains(room1) && rooms.contains(room2)) // if both ends are in the selected rooms
            shared.add(comp);
         else // comp connects exactly once to a selected room
            nonShared.add(comp);
      }
   }


   /**
    * For each connector, picks the edge on the selected room's side: edge1 or edge2 of a door, or
    * the edge of the corridor end door whose room is selected. That edge becomes an EgressDoorDir,
    * with into choosing entering over leaving. Components of any other type are skipped.
    */
   private static Map<IEgressComp, EgressDoorDir> calcDirections(Set<EgressRoom> rooms, Collection<IEgressComp> objs, boolean into)
   {
      Map<IEgressComp, EgressDoorDir> result = new LinkedIdentityHashMap<IEgressComp, EgressDoorDir>();
      for (IEgressComp comp : objs)
      {
         LineSeg edge = null;
         if (comp instanceof EgressDoor)
         {
            EgressDoor door = (EgressDoor)comp;
            // If room1 is not selected, the door's other side is, because only single-ended
            // connectors reach here.
            if (rooms.contains(door.getRoom1()))
               edge = convert(door.getEdge1());
            else
               edge = convert(door.getEdge2());
         }
         else if (comp instanceof EgressCorridor)
         {
            EgressCorridor corr = (EgressCorridor)comp;
            if (rooms.contains(corr.getDoor1().getRoom()))
               edge = corr.getDoor1().getEdge();
            else
               edge = corr.getDoor2().getEdge();
         }

         if (edge == null)
            continue;

         result.put(comp, EgressDoorDir.toDir(edge, into));
      }
      return result;
   }

   private static LineSeg convert(LineSeg3D seg)
   {
      // Rebuilds the door edge as a LineSeg from its end points p1 and p2, the type
      // EgressDoorDir.toDir takes.
      return new LineSeg(seg.p1, seg.p2);
   }

   /**
    * Matches connectors whose TRAVEL_DIR is an EgressDoorDir other than ALL, so they already
    * restrict travel.
    */
   private static class OnewayFilter implements Predicate<IEgressComp>
   {
      @Override
      public boolean test(IEgressComp o)
      {
         Object travelDir = o.getProperty(IEgressConnector.TRAVEL_DIR);
         return travelDir instanceof EgressDoorDir && (EgressDoorDir)travelDir != EgressDoorDir.ALL;
      }
   }

   private static class OptionsDlg extends guiDialog
   {
      private static final long serialVersionUID = 9013033535555899384L;

      private final guiRadioButton     d_exitRB;
      private final guiRadioButton     d_enterRB;
      private final guiCheckBox        d_overwriteExistingOnewayCB;

      public OptionsDlg(Window parent)
      {
         super(parent, Intl.intl("Make Doors One-way"), 9);

         d_exitRB = new guiRadioButton(Intl.intl("Exit only"));
         d_exitRB.setToolTipText(Intl.intl("Occupants will only be able to exit the selected rooms."));

         d_enterRB = new guiRadioButton(Intl.intl("Enter only"));
         d_enterRB.setToolTipText(Intl.intl("Occupants will only be able to enter the selected rooms."));

         // Grouping the two radio buttons makes them mutually exclusive; exit is preselected at
         // the end of the constructor.
         new guiButtonGroup(new AbstractButton[] { d_exitRB, d_enterRB });

         d_overwriteExistingOnewayCB = new guiCheckBox(Intl.intl("Overwrite existing one-way directions."));
         d_overwriteExistingOnewayCB.setToolTipText(Intl.intl(
            "If selected, doors that are already have one-way markings will be overwritten."));

         GridBagHelper gb = new GridBagHelper(getDialogPane());
         gb.addRow(new TitleSeparator(Intl.intl("Direction:")), 0, 1.0);
         gb.indent();
         gb.addRow(d_exitRB, 0);
         gb.addRow(d_enterRB, 0);
         gb.unindent();
         gb.addRow(d_overwriteExistingOnewayCB);

         gb.finalizeRows();

         d_exitRB.setSelected(true);
      }

      public void setOnewayVisible(boolean vis)
      {
         // Repacks so the dialog resizes when the checkbox is shown or hidden.
         d_overwriteExistingOnewayCB.setVisible(vis);
         pack();
      }

      public boolean getEnter()
      {
         // true means enter-only; false means the default, exit-only.
         return d_enterRB.isSelected();
      }

      public boolean getOverwrite()
      {
         return d_overwriteExistingOnewayCB.isSelected();
      }
   }
}
