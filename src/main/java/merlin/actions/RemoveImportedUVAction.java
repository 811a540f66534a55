/*
 * Resets the texture coordinates of every deep-selected imported geometry to the default set, as a
 * single undoable step. The deep selection supplies the candidates and also decides whether the
 * action is enabled. run first computes the replacement nodes, then applies them only after
 * recording the old values for undo.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.GeomUtil;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

public class RemoveImportedUVAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new RemoveImportedUVAction(), 
                                                    Intl.intl("Remove Imported Texture Coordinates,-,Removes the imported texture coordinates attached to the object and uses default texture coordinates instead."));
    
    public RemoveImportedUVAction()
    {
        SelectionObserver.add(this, ImportedGeom.class);
        update(null);
    }
    
    protected Collection<ImportedGeom> getObjs(MerlinData md)
    {
        return md.selection.getDeepSelected(ImportedGeom.class);
    }
    
    @Override
    public void update(Events events) {
        setEnabled(!getObjs(MerlinApp.getApp().getData()).isEmpty());
    }
    
    @Override
    public void run(MerlinApp app, MerlinData md) {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Remove Imported Texture Coordinates"));
            
            Collection<ImportedGeom> geoms = getObjs(md);
            // Keyed by identity and kept in insertion order, so each object is updated once, in
            // the order it was met.
            final Map<ImportedGeom,IGeomNode> changes = new LinkedIdentityHashMap<>();
            for (ImportedGeom obj : geoms) {
                IGeomNode geom = obj.getGeom();
                IGeomNode newGeom = geom.initUVElements(GeomUtil.DEFUV);
                // A node returned unchanged means nothing needs replacing, so that object stays
                // out of the undo record.
                if (geom != newGeom) {
                    changes.put(obj, newGeom);
                }
            }
            
            if (!changes.isEmpty()) {
                // The property-restore entry is inserted before any setGeom call so that it
                // captures the geometry being replaced.
                Undo.insertUndoEntry_propRestore(md, new ArrayList<>(changes.keySet()), ImportedGeom.PROP_GEOM);
                for (Map.Entry<ImportedGeom, IGeomNode> change : changes.entrySet())
                    change.getKey().setGeom(change.getValue());
            }
            
            Undo.end(md);
        }
    }

}
