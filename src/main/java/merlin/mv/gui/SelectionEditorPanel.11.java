package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Delete;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.OccupancyPanel;
import merlin.gui.UnitUpdator;
import merlin.gui.guiUtil;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.VariantButton;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;
import merlin.unitsystem.UnitUpdatableComponent;
import merlin.util.MerlinProps;
import merlin.util.OccAreaListCellRenderer;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * The editor for Merlin ({@link ICompElement}) selected objects.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
   {
   public static class CapacityEditor extends HTMLBtn implements Modifiable,
                                                                 IValEditor<IOccCount>,
                                                                 UnitUpdatableComponent
      {
      private static final long serialVersionUID = -8981797637304025722L;
      private IOccCount d_count;
      private boolean d_modified = false;
      private guiPanel d_pnl = null;
   
      public CapacityEditor()
         {
         super("");
   
         UnitUpdator.addComp(this);
         addActionListener(e ->
            {
            guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this),
                                          Intl.intl("Capacity"),
                                          9);
   
            MerlinApp app = MerlinApp.getApp();
            MerlinData md = app.getData();
            OccupancyPanel occupancyPnl = new OccupancyPanel(app, md);
            occupancyPnl.set(d_count, md);
   
            d_pnl = occupancyPnl.getCountPanel();
            dlg.getDialogPane().add(d_pnl);
   
            boolean ok = (dlg.doModal() == 1);
            if (ok)
               {
               IOccCount newCount = occupancyPnl.getCount();
               // A value equal to the current one fires no change and leaves the modified flag
               // untouched.
               if (Objects.equals(newCount, d_count) == false)
                  {
                  IOccCount oldVal = d_count;
                  // setValue clears the modified flag, so setModified(true) has to come after it.
                  // Reversing the order would lose the edit.
                  setValue(newCount);
                  setModified(true);
                  firePropertyChange("value", oldVal, newCount);
                  }
               }
            });
   
         update();
         }
   
      /***********************************************************************************************
       * {@inheritDoc}
       */
      @Override
      public void add(GridBagHelper gb)
         {
         gb.add(this, 1.0);
         }
      
      @Override
      public JComponent getComponent()
         {
         return this;
         }
   
      @Override
      public Class<IOccCount> getType()
         {
         return IOccCount.class;
         }
   
      @Override
      public boolean isModified()
         {
         return d_modified;
         }
   
      @Override
      public void setModified(boolean modified)
         {
         d_modified = modified;
         }
   
      @Override
      public void setValue(IOccCount count)
         {
         // Setting an equal value is a no-op and does not reset the modified flag.
         if (Objects.equals(count, d_count))
            return;
         
         d_count = count;
         update();
         setModified(false);
         }
   
      @Override
      public IOccCount getValue()
         {
         return d_count;
         }
      
      public void update()
         {
         // A null count is shown as mixed. This is what initFromProp produces when the selection
         // holds differing values.
         setText(d_count != null ?
                  format(d_count) :
                  Intl.intl("&lt;mixed&gt;"));
         }
   
      public static String format(IOccCount count)
         {
         if (count instanceof ConstOccCount)
            return String.format(Intl.intl("%d pers"), ((ConstOccCount)count).count);
   
         if (count instanceof IOccArea)
            return OccAreaListCellRenderer.getOccAreaString((IOccArea)count, MerlinApp.getApp().getUnitSystem());
   
         return count.toString();
         }
   
      @Override
      public void update(Unit newUnit)
         {
         update();
         }
   
      @Override
      public Unit getDisplayUnit()
         {
         // The unit is fixed to metres, while update(Unit) only re-renders the text. The area
         // formatting reads the app's unit system directly.
         return SI.METER;
         }
      }

   /**
    * A property connection which sets a property to the value from a specified editor control.
    * 
    * @param <T> the property and editor value type.
    * @param <CompT> the editor component type.
    * @see ASinglePropConnection
    */
   public static class ValEditorConn<T, CompT extends JComponent> extends
      ASinglePropConnection<JComponent> implements Observer
      {
      private final IValEditor<T> d_editor;

      public ValEditorConn(CompElementActions.IObjectProp<ICompElement, T> prop, IValEditor<T> editor)
         {
         this(prop, editor, true);
         }

      public ValEditorConn(CompElementActions.IObjectProp<ICompElement, T> prop, IValEditor<T> editor, boolean overrideEnter)
         {
         super(prop, editor.getComponent(), overrideEnter);
         d_editor = editor;

         d_editor.addValueListener(e -> onControlChanged());
         // The connection listens to every data event and re-reads the editor value each time, not
         // just on editor changes.
         MerlinApp.getApp().getData().getEvents().addObserver(this);
         }

      /**
       * {@inheritDoc}
       */
      @Override
      public void update(Observable o, Object arg)
         {
         onControlChanged();
         }

      /**
       * {@inheritDoc}
       */
      @Override
      public void initFromProp(Object propObj,
                               Collection<? extends ICompElement> objs,
                               JComponent comp)
         {
         CompElementActions.IObjectProp objProp = (CompElementActions.IObjectProp)propObj;
         Object obj = objProp.get(MerlinApp.getApp().getData(), objs);
         Class<T> type = d_editor.getType();
         // A value that is not of the editor's type, such as a mixed-selection result, is shown as
         // null.
         d_editor.setValue(type.isInstance(obj) ? type.cast(obj) : null);
         if (!(comp instanceof Modifiable))
            return;
         ((Modifiable)comp).setModified(false);
         }

      public void setProp(Object propObj,
          Collection<? extends ICompElement> objs,
          Object val)
         {
         CompElementActions.IObjectProp objProp = (CompElementActions.IObjectProp)propObj;
         // A null value, meaning mixed or unset, is never written, so applying it leaves each
         // object's own value in place.
         if (val != null)
            {
            setPropRecursive(Intl.intl("Edit Property"), objProp, objs, val);
            }
         }

      @Override
      public void setProp(Object propObj,
                          Collection<? extends ICompElement> objs,
                          JComponent comp)
         {
         setProp(propObj, objs, (Object)d_editor.getValue());
         }
      }


   private static void addCapacityEditor(EditorPanel panel, GridBagHelper gb)
      {
      CapacityEditor editor = new CapacityEditor();
      CompElementActions.DefProp<ICompElement, IOccCount> prop = new CompElementActions.DefProp<>(AEgressComp.PROP_CAPACITY);
      ValEditorConn<IOccCount, ?> connection = new ValEditorConn<IOccCount, CapacityEditor>(prop, editor);
      panel.addConnection(connection);

      guiMultiStateCheckBox enableCapacityCb = new guiMultiStateCheckBox(Intl.intl("Capacity:"));
      final String enableCapacityTT =
         "<html>"
         + Intl.intl("If checked, sets a custom capacity limit for selected components.<br>"
                     + "If unchecked, no capacity limit is used for selected components.")
         + "</html>";
      enableCapacityCb.setToolTipText(enableCapacityTT);
      // Toggling the enable checkbox can change the effective capacity, so the capacity editor is
      // reloaded after the property is applied.
      panel.addConnection(new BoolPropConnection(new CompElementActions.DefProp<>(AEgressComp.PROP_CAPACITY_ENABLED), enableCapacityCb)
         {
         @Override
         public void apply(CompElementActions.IObjectProp<ICompElement, Boolean> prop,
             Collection<? extends ICompElement> objs,
             Boolean val)
            {
            super.apply(prop, objs, val); 
         
            // refresh the capacity editor from the property
            connection.initFromProp();
            }
         });
      // The editor's enabled state follows the checkbox.
      LinkStatus.link(enableCapacityCb, editor);

      gb.addRow(enableCapacityCb, editor, 0, 1.0);
      }

   private static void addCorridorDoorState(EditorPanel pnl, GridBagHelper gb)
      {
      VariantButton<Boolean> stateBtn =
            new VariantButton<>(Intl.intl("Door State"),
                                new DiscreteVarEditor<>(true, Intl.intl("Open"),
                                                        false, Intl.intl("Closed")));
      pnl.addConnection(new VariantProp<>(new CompElementActions.DefProp<>(IEgressConnector.STATE), stateBtn));
      gb.addRow(Intl.intl("State:"), stateBtn, 1.0, 0);
      }

   private static void addConnectorState(EditorPanel pnl, GridBagHelper gb)
   {
   VariantButton<EgressDoorDir> stateBtn =
         new VariantButton<>(Intl.intl("Door State"),
                             new DiscreteVarEditor<>(EgressDoorDir.getMap(cs -> true)));
   pnl.addConnection(new VariantProp<>(new CompElementActions.DefProp<>(IEgressConnector.STATE), stateBtn));
   gb.addRow(Intl.intl("State:"), stateBtn, 1.0, 0);
   }
   
   private static class BlockageSect extends EditorPanel
      {
      private static final long serialVersionUID = -5590512196812592313L;

      public BlockageSect()
         {
         guiPanel p = new guiPanel(new GridBagLayout());
         GridBagHelper gb = new GridBagHelper(p);
         gb.rowSpace = 1;

         addSpeedModifier(this, gb);
         
         setLayout(new BorderLayout());
         add(p, BorderLayout.CENTER);
         }
      }
   
   private static class BlockageVisSect extends EditorPanel
      {
      private static final long serialVersionUID = -1690783360723324239L;
      private final Runnable d_updateControls;

      public BlockageVisSect()
         {
         guiComboBox<EgressBlockage.DisplayType> displayType = guiUtil.newCombo(type ->
            type == null ? new Pair<>(Intl.intl("<mixed>"), "") : new Pair<>(type.name, type.desc),
                                                                 EgressBlockage.DisplayType.values());
         // Edits go through newRestoreProp so that undo restores the full object state instead of
         // only the single property.
         CompElementActions.DefProp<ICompElement, EgressBlockage.DisplayType> dtProp = newRestoreProp(EgressBlockage.DISPLAY_TYPE);
         addConnection(new ComboPropConn<>(dtProp, displayType));

         guiLabel importLbl = new guiLabel(Intl.intl("Imported geometry:"));
         JButton pickImportBtn = new JButton(Intl.intl("Pick"));
         pickImportBtn.setToolTipText(Intl.intl("Picks the imported geometry from the scene."));
         pickImportBtn.addActionListener(e -> pickImportGeom());
         
         guiMultiStateCheckBox linkSearchGeom = new guiMultiStateCheckBox(Intl.intl("Link shape to CAD geometry"));
         linkSearchGeom.setToolTipText(
               "<html>" + Intl.intl("If checked, the shape of the obstacle is defined by the CAD geometry.<br>"
                                  + "If unchecked, the shape of the obstacle must be defined explicitly."));
         addConnection(new BoolPropConnection(newRestoreProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH),
                                              linkSearchGeom));
         
         GridBagHelper gb = new GridBagHelper(this);
         gb.rowSpace = 1;
         gb.addRow(guiUtil.lbl(Intl.intl("Results display:"),
                               Intl.intl("Controls the appearance of the obstacle in Results.")),
                   displayType);
         gb.addRow(importLbl, pickImportBtn, 1.0);
         gb.addRow(linkSearchGeom, 0);
         gb.addRow();
         
         // Visibility depends on the display type of the current selection, so it is recomputed
         // after every event in update. The import controls show only when every selected value is
         // CAD_GEOM. A mixed value does not match that single type, so they stay hidden.
         d_updateControls = () -> 
            {
            Object val = dtProp.get(MerlinApp.getApp().getData(), getObjects());
            // The instanceof check lets a null or non-enum mixed result be treated as not
            // imported.
            boolean imported = (val instanceof EgressBlockage.DisplayType && val == EgressBlockage.DisplayType.CAD_GEOM);
            linkSearchGeom.setVisible(imported);
            importLbl.setVisible(imported);
            pickImportBtn.setVisible(imported);
            };
         }

      @Override
      public void update(Events events)
         {
         super.update(events);
         
         d_updateControls.run();
         }

      public void pickImportGeom()
         {
         ModelView mv = MerlinApp.getApp().getModelView();
         // With no model view there is nothing to pick from, so the action is silently ignored.
         if (mv == null)
            return;
         
         // The selection is copied when picking starts, so later selection changes do not affect
         // which blockages receive the geometry.
         List<ICompElement> objs = new ArrayList<>(getObjects());
         List<EgressBlockage> blockages = new ArrayList<>(theUtil.filter(objs, EgressBlockage.class));
         mv.startChoosingPoints(new IPointPickListener()
            {
            @Override
            public void stopPicking()
               {
               }

            @Override
            public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
               {
               // Only imported geometry can be hit while picking. Other sources are also rejected
               // in pointPicked.
               return new Pair<>(SnapMode.FILTERED_ONE_PASS, (IIsectFilter)new DefaultFilter(ImportedGeom.class));
               }

            @Override
            public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p)
               {
               if (!(source instanceof ImportedGeom))
                  return; 
               ImportedGeom ig = (ImportedGeom)source;
               
               // The whole operation runs inside a MerlinOpImpl, so dialogs are raised through
               // md.ui rather than called directly. The finally block ends point picking on every
               // path, including each early return for a cancelled dialog.
               MerlinOpImpl op = new MerlinOpImpl((app,md) ->
                  {
                  try
                     {
                     List<Pair<EgressBlockage, DisplayGeom>> newBlkgGeoms = new ArrayList<>();

                     Runnable deleteSource = () -> {};
                     final boolean moveToObjs;
                     final boolean overwriteExisting;
                     Predicate<EgressBlockage> testHasCadGeom =
                        o -> o.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM &&
                               !((DisplayGeom)o.getProp(EgressBlockage.CAD_GEOM).get()).node.isGeomEmpty(false);

                     // Only YES and NO count as answers. CANCEL and closing the dialog both return
                     // early, so nothing is changed and no undo entry is recorded.
                     IntPredicate testYesNoResult = option -> (option == JOptionPane.YES_OPTION || option == JOptionPane.NO_OPTION);

                     // ask about overwriting imported geom on existing blockages
                     if (blockages.stream().anyMatch(testHasCadGeom))
                        {
                        int option = (Integer)md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                                                                        Intl.intl("Do you want to overwrite the existing imported geometry in the selected obstacles?"),
                                                                                        Intl.intl("Overwrite Existing Imported Geometry?"),
                                                                                        JOptionPane.YES_NO_CANCEL_OPTION,
                                                                                        JOptionPane.QUESTION_MESSAGE));
                        if (!testYesNoResult.test(option))
                           return;
                        overwriteExisting = (option == JOptionPane.YES_OPTION);
                        // Declining to overwrite when every selected blockage already has CAD
                        // geometry would leave nothing to update, so the operation stops before
                        // asking the remaining questions.
                        if (overwriteExisting == false && theUtil.filter(blockages, testHasCadGeom).isExclusive())
                           return;  // not overwriting any blockages, so do nothing
                        }
                     else
                        overwriteExisting = false;
                     
                     // This uses the blockage's current search geometry bounds when they are
                     // valid. Otherwise it falls back to the explicitly set search geometry, if
                     // that is a different object. The result may still be invalid, and callers
                     // check isValid.
                     Function<EgressBlockage, AABox> getUsefulSearchBounds = (EgressBlockage blkg) ->
                        {
                        AABox bounds = blkg.getSearchGeom().getBoundingBox(new AABox());
                        if (bounds.isValid())
                           return bounds;
                        if (blkg.getSetSearchGeom() != blkg.getSearchGeom())
                           bounds = blkg.getSetSearchGeom().getBoundingBox(new AABox());
                        return bounds;
                        };
                     Predicate<EgressBlockage> testHasValidSearchGeom =
                           o -> getUsefulSearchBounds.apply(o).isValid();

                     // ask about moving geometry
                     if (blockages.stream().anyMatch(testHasValidSearchGeom))
                        {
                        int option = (Integer)md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                                                                        Intl.intl("Would you like to move the imported geometry to the selected obstacle's location?"),
                                                                                        Intl.intl("Move Imported Geometry?"),
                                                                                        JOptionPane.YES_NO_CANCEL_OPTION,
                                                                                        JOptionPane.QUESTION_MESSAGE));
                        if (!testYesNoResult.test(option))
                           return;
                        moveToObjs = (option == JOptionPane.YES_OPTION);
                        }
                     else
                        moveToObjs = false;

                     // ask about deleting
                     int deleteOption = (Integer)md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
                           String.format(Intl.intl("Do you want to delete the source object, \"%s\"?"), ig.getName()),
                           Intl.intl("Delete Imported Object?"),
                           JOptionPane.YES_NO_CANCEL_OPTION,
                           JOptionPane.QUESTION_MESSAGE));
                     if (!testYesNoResult.test(deleteOption))
                        return;
                     boolean delSource = (deleteOption == JOptionPane.YES_OPTION);
                     if (delSource)
                        {
                        // Deletion is only prepared here. The returned Runnable is run later,
                        // inside the write lock and undo block, so the delete is undone together
                        // with the geometry change.
                        Pair<Delete.DelStatus, Runnable> delResult = Delete.startUiDelete(app, md, Collections.singleton(ig), false);
                        if (delResult.v1 == Delete.DelStatus.CANCELLED)
                           return;
                        deleteSource = delResult.v2;
                        }
                     
                     // When not moving, igBounds is an empty box and igCenter is unused. It is
                     // only read inside the moveToObjs branch.
                     final AABox igBounds = (moveToObjs) ? ig.getBounds() : new AABox();
                     Point3d igCenter = new Point3d(igBounds.getCenter());
                     // The anchor is the bottom-centre of the imported geometry, so it sits on the
                     // floor of the destination rather than being centred vertically. For example,
                     // bounds from z=2 to z=6 centred at (5,5,4) give an anchor of (5,5,2).
                     igCenter.z = igBounds.getMinZ();
                     for (EgressBlockage blkg : blockages)
                        {
                        // Blockages that already have CAD geometry are skipped unless the user
                        // chose to overwrite.
                        if (overwriteExisting == false && testHasCadGeom.test(blkg))
                           continue;

                        // Blockages with no valid search bounds have no location to move to, so
                        // they receive the untransformed source geometry in the else branch.
                        if (moveToObjs == true && testHasValidSearchGeom.test(blkg))
                           {
                           Supplier<Point3d> getMoveDest = () ->
                              {
                              // When the existing CAD geometry is linked and non-empty, its own
                              // bottom-centre becomes the destination. This makes a replacement
                              // land where the old geometry was.
                              if ((blkg.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM) &&
                                  (Boolean)blkg.getProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH).get())
                                 {
                                 // if linked CAD geometry exists, keep its location
                                 DisplayGeom dg = (DisplayGeom)blkg.getProp(EgressBlockage.CAD_GEOM).get();
                                 AABox bounds = dg.node.getBoundingBox(new AABox());
                                 if (bounds.isValid())
                                    {
                                    Point3d c = bounds.getCenter();
                                    c.z = bounds.getMinZ();
                                    return c;
                                    }
                                 }
                              // The fallback destination is the full 3D centre of the search
                              // bounds, not the bottom-centre.
                              return getUsefulSearchBounds.apply(blkg).getCenter();
                              };

                           Point3d moveDest = getMoveDest.get();
                           // The translation vector runs from the imported anchor to the
                           // destination. For example, an anchor of (5,5,2) and a destination of
                           // (10,0,2) give a translation of (5,-5,0).
                           ITransform xform = TransformUtil.translate(Util3D.vector(igCenter, moveDest));
                           IGeomNode blkgCad = ig.getGeom().quickTransform(xform.getInfo());
                           newBlkgGeoms.add(new Pair<>(blkg, new DisplayGeom(blkgCad, ig.getDisplayProps())));
                           }
                        else
                           newBlkgGeoms.add(new Pair<>(blkg, ig.getDisplayGeom()));
                        }

                     // The restore entry must be inserted before any setProp so that undo can
                     // return every affected blockage to its prior CAD geometry. The source delete
                     // runs inside the same undo block.
                     try (MerlinData.WriteLock l = md.lockWrite())
                        {
                        Undo.begin(Intl.intl("Set obstacle imported geometry"));
                        // The undo list holds only blockages that are actually modified, because
                        // skipped ones were never added to newBlkgGeoms.
                        Undo.insertUndoEntry_restore(md, newBlkgGeoms.stream()
                                                                     .map(e -> e.v1)
                                                                     .collect(Collectors.toList()));
                        for (Pair<EgressBlockage, DisplayGeom> entry : newBlkgGeoms)
                           entry.v1.setProp(EgressBlockage.CAD_GEOM, entry.v2);
                        deleteSource.run();
                        Undo.end(md);
                        }
                     }
                  finally
                     {
                     mv.stopChoosingPoints();
                     stopPicking();
                     }
                  });
               UIHook.run(MerlinApp.getApp().getActiveFrame(), "Set obstacle imported geometry",
                          op, 4);
               }
            });
         }
      }
   
   private static <ObjT extends ICompElement, PropT> CompElementActions.DefProp<ObjT, PropT> newRestoreProp(Object prop)
      {
      return new CompElementActions.DefProp<ObjT, PropT>(prop)
         {
         @Override
         protected void saveState(MerlinData md, Object prop, Collection<? extends ObjT> objs, PropT newVal)
            {
            // Only objects that locally define the property are modified. Among those, only the
            // IRestorable ones receive a restore undo entry.
            List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
            Undo.insertUndoEntry_restore(md, theUtil.filter(modObjs, IRestorable.class));
            }
         };
      }
   
   }
