/*
 * Edits the list of vehicle shapes through the shared manager dialog. The constructor creates the
 * shape editor panel and the new, rename and delete actions. init must be called before the dialog
 * is shown; it binds the data and the manager, hands the editor and actions to the base dialog,
 * and selects the starting shape.
 */
package merlin.gui;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;

/**
 * The VehicleShapesDlg displays the vehicle shapes list editor. In init, mgr is the manager object
 * that knows how to add and delete list items, and init is the item that is selected when the
 * dialog opens; null if nothing is selected.
 */

public class VehicleShapesDlg extends ManagerDlg<VehicleShape, ManagerDlg.IManager<VehicleShape>>
{
    private static final long serialVersionUID = -4469014429891811236L;

    // panel (upper)
    private final IEditor<VehicleShape> d_editor;

    /**
     * Not final because it is set in init rather than in the constructor.
     */
    private IManager<VehicleShape> d_mgr;

    public VehicleShapesDlg(JFrame parent, MerlinData data, UnitSystem units)
    {
        super(parent, Intl.intl("Edit Vehicle Shapes"), VehicleShape.class);
        d_editor = new VehicleShapesPanel(data);

        String newMsg = Intl.intl("New Vehicle Shape");
        // The new action's NewObject receives the shape collection, the name generator, a NewDlg
        // constructor, a callback, the name property, a comparator class, a factory for a fresh
        // shape, and a copy-by-clone function.
        d_actions = new Action[] {
                newAction(new NewActionListener<VehicleShape>(new NewObject<VehicleShape>(
                        VehicleShape.class, md -> md.vehicleShapes, md -> md.vehicleShapeNameGen,
                        NewDlg<VehicleShape>::new, (mgr, obj) -> {
                            // The callback opens a second dialog on the application's data and
                            // selects the newly created shape in it.
                            VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp()
                                    .getMainFrame(), MerlinApp.getApp().getData(), MerlinApp.getApp()
                                    .getUnitSystem());
                            dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                            dlg.doModal();
                        }, newMsg, VehicleShape.PROP_NAME, VehicleShapeComp.class,
                        md -> new VehicleShape(), (md, base) -> base.clone(), true))),
                new ManagerDlg.RenameAction(VehicleShape.PROP_NAME, newMsg,
                        md -> md.vehicleShapes), new ManagerDlg.DeleteAction() };
        // Called again in init, after the manager and actions are handed to the base dialog.
        updateActions();
    }

    public void init(MerlinData md, IManager<VehicleShape> mgr, VehicleShape init)
    {
        d_mgr = mgr;
        super.init(md, d_mgr, d_editor, d_actions);
        updateActions();
        // A null init leaves the list selection as it is.
        if (init != null)
            getList().select(init);
    }

}
