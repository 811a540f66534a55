/*
 * Opens a dialog that edits the model's simulation parameters in place, then announces the change.
 * The dialog is built once and reused. Its values are written back under a write lock, and change
 * events fire only after that, while updates are paused.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.gui.EditSimParamsDlg;

/** opens a dialog for editing the simulation parameters
 * @see SimParams
 * @see MerlinData#simParams
 */
public class EditSimParams extends AMerlinOp
{
    /** singleton instance. */
    public static final UIHook UI_HOOK = new UIHook(
        new EditSimParams(),                                 
        Intl.intl("Simulation &Parameters...,-,Edit Simulation Parameters")) ;

    private EditSimParamsDlg d_dlg = null ;
    
    @Override public void run(MerlinApp app, MerlinData md)
    {
        if (d_dlg == null) {
            d_dlg = new EditSimParamsDlg(app.getMainFrame());
        }
        SimParams p = md.simParams ;
        d_dlg.load(p);
        
        // Stops unless the dialog returns 1 and reports an edit, so a cancel or an unchanged
        // dialog stores nothing and raises no event.
        if (d_dlg.doModal() != 1 || !d_dlg.isModified()) {
            return;
        }
        
        // Captured before store overwrites the parameters, so a mesh event is raised only when the
        // mesh-builder settings actually differ afterwards.
        InfernoGeomBuilder.Param oldRefOpt = p.getMeshBuilderParams();
        try (MerlinData.WriteLock lock = md.lockWrite()) { 
            d_dlg.store(p);
        }
        
        md.pauseUpdates();
        md.getEvents().changed(md, MerlinData.SIM_PARAMS_CHANGED) ;
        if (!oldRefOpt.equals(p.getMeshBuilderParams())) {
            md.getEvents().changed(md, MerlinData.MESH_CHANGED);
        }
        md.resumeUpdates();
    }
}
