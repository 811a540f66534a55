package merlin.actions.copypaste;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.material.MaterialDB;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.io.MerlinIO;
import merlin.mv.gui.LocationPanel;
import merlin.util.MerlinDepSnapshot;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

/**
 * Paste operation: read the clipboard payload, settle dependencies, choose a handler per object,
 * then apply every paste inside one write lock and one undo step.
 */
public class Paste extends AMerlinOp {

    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Paste16.gif");
    public static final UIHook UI_HOOK = new UIHook(
        new Paste(),
        Intl.intl("&Paste...,V,Paste selected objects"),
        ICON
    );

    public Paste() {
    }

    /**
     * An empty payload, or one where no entry has a handler, cannot be pasted. If any entry is
     * supported, the paste goes ahead and the unsupported entries only produce warnings.
     */
    public boolean canPaste(Map<IDomainObject,String> payload) {
        return !payload.isEmpty()
            && !payload.entrySet().stream().allMatch( entry -> isUnsupported( entry.getKey(), entry.getValue() ) );
    }
    
    /**
     * True when no handler claims the object and root pair. A fresh handler array is built on each
     * call.
     */
    public static boolean isUnsupported(IDomainObject obj, String mdRootClassName) {
        for (PasteHandler handler : getPasteHandlers()) {
            if (handler.isHandlerFor(obj, mdRootClassName)) return false;
        }
        return true;
    }

    /**
     * get the other PTH objs (floors, geoms etc.) from the clipboard (may return empty if data not available or an IOException was caught)
     */
    private Map<IDomainObject, String> getClipboardPayload(MerlinApp app, MerlinData md) {

        // get the clipboard and try to get the data flavor
        final Toolkit toolkit = Toolkit.getDefaultToolkit();
        final Clipboard clipboard = toolkit.getSystemClipboard();
        try {
            if (clipboard.isDataFlavorAvailable(PthCopyDataContainer.DATAFLAVOR_BINARY)) {
                try {
                    // Data written under any other file version is dropped and an empty map is
                    // returned.
                    final PthCopyDataContainer pasteData = (PthCopyDataContainer) clipboard.getData(PthCopyDataContainer.DATAFLAVOR_BINARY);
                    // check versions
                    if (pasteData.getVersion() == MerlinIO.Version.curr().num) {
                        return pasteData.getObjs();
                    }
                } catch (UnsupportedFlavorException | IOException e) {
                    // catch and ignore; paste nothing
                    e.printStackTrace();
                }
            }
            // if it doesn't fit, it won't be pasted!
        } catch (final IllegalStateException e) {
            // ignore failure to open the system clipboard
            if (!"cannot open system clipboard".equals(e.getMessage())) {
                // Only clipboard failures other than the known open failure are printed.
                e.printStackTrace();
            }
        }
        return Collections.emptyMap();
    }

    /**
     * get the paste handlers. After creation, these may be performed multiple times but shouldn't mutate
     * @return array of PasteHandlers
     */
    public static PasteHandler[] getPasteHandlers() {
        // Order matters: preparePasteHandlers takes the first handler that matches.
        // GeomPasteHandler also claims OccSourceComp roots, so OccSourceObjPasteHandler must come
        // before it.
        return new PasteHandler[] {
            new OccSourceObjPasteHandler(), // should go first so dependent geometry can go
            new GeomPasteHandler(),
            new FloorPasteHandler(),
            new BehaviorPasteHandler(),
            new AttractorPasteHandler(),
            new DefaultPasteHandler(OccProfileComp.class, Collections.singleton(OccProfile.class), CopyPasteUtil.DEFAULT_NAME_GEN),
            new DefaultPasteHandler(VehicleShapeComp.class),
            new DefaultPasteHandler(OccGroupTypeObj.OccGroupTypeComp.class),
            new DefaultPasteHandler(AssistedEvacTeamComp.class),
            new DefaultPasteHandler(MeasurementRegions.class),
            new DefaultPasteHandler(QueueObjectComp.class),
            new DefaultPasteHandler(OccTargetComp.class),
            new DefaultPasteHandler(MaterialDB.class),
            new DefaultPasteHandler(EgressBlockageComp.class),
            new DefaultPasteHandler(TagsComp.class, Collections.singleton(Tag.class), new TagNameGen())
        };
    }

    /**
     * Builds names for pasted tags. For source "a", a null n gives "a_copy" and n = 2 gives
     * "a_copy2".
     */
    private static final class TagNameGen implements CopyPasteUtil.INameGenerator {

        @Override
        public String generate(String srcName, Integer n) {
            return n == null ? String.format(Intl.intl("%s_copy"), srcName) : String.format(Intl.intl("%s_copy%d"), srcName, n);
        }
    }

    /**
     * do the paste, and return the warnings for display, or log
     * @param payload map of the objects to paste
     * @return collection of warnings
     */
    public Collection<Warning> performPaste(MerlinData md, MerlinApp app, Map<IDomainObject,String> payload) {
        // instances of PasteHandler that do the work
        final PasteHandler[] handlers = getPasteHandlers();

        final List<Warning> warnings = new ArrayList<>();
        
        // identify what will be pasted and set up those objects' dependency snapshots
        final DepSnapshot pasteDeps = new MerlinDepSnapshot();
        // Dependencies are snapshotted before any of the following steps replace them, so later
        // steps still see the original links.
        payload.keySet().forEach(obj -> pasteDeps.takeSnapshot(obj));
        
        // this call checks the unsupported deps and changes all the low hanging fruit where
        // the dependant can be successfully pasted with the dependee = null
        processUnsupportedDependencies(md, pasteDeps, warnings);
        
        // Floors must be added to the payload before handlers are chosen. resolvePasteDependencies
        // skips missing floors because of this.
        processFloorPasteDependencies(md, app.getMainFrame(), payload, pasteDeps);
        
        resolvePasteDependencies(md, payload, pasteDeps, warnings);
        
        // prepare the handlers; setup the transform info and get the handler for a given object
        // we do this in a read lock as we need the read lock in the handlers' getPasteHints()
        final Map<IDomainObject,Pair<PasteHandler,PasteHints>> handlerMap;
        // getPasteHints reads the model, so handler preparation runs under the read lock. Any
        // transform prompt also happens here, before the write lock is taken.
        try( MerlinData.ReadLock lock = md.lockRead() ) {
            handlerMap = preparePasteHandlers(md, app.getMainFrame(), handlers, payload, warnings);
        }

        // now with a write lock, it is time to actually perform the paste
        try( MerlinData.WriteLock lock = md.lockWrite() ) {
            // Undo.begin and Undo.end bracket the whole paste, so a single undo reverts every
            // pasted object.
            Undo.begin(Intl.intl("Paste"));
            processPasteObjs(md, app, handlerMap, payload, warnings);
            Undo.end(md);
        }
        
        return warnings;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // the paste is done in this order:
        //      1) get the payload from the clipboard
        //      2) check for unsupported paste objects
        //      3) do the paste, setup selection, etc. and collect warnings
        //      4) display warnings

        // obtain the pth payload
        final Map<IDomainObject, String> payload = getClipboardPayload(app, md);
        // A beep is the only feedback when nothing can be pasted.
        if (!canPaste(payload)) { Toolkit.getDefaultToolkit().beep(); return; }

        // this does all the work of the paste
        final Collection<Warning> warnings = performPaste(md, app, payload);

        // show the warnings dialog
        showWarnings(app, warnings);
    }

    public static void showWarnings(MerlinApp app, Collection<Warning> warnings) {
        if (warnings.isEmpty()) return;
        final WarningReport<Warning> rpt = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
        warnings.stream().forEachOrdered(rpt::addWarning);
        final WarningDlg warnDlg = WarningDlg.create(app.getMainFrame(), Intl.intl("Warnings"), "", rpt);
        warnDlg.doModal();
    }
    
    /**
     * Picks the first matching handler for each entry. The user is asked for an offset only if at
     * least one hints object requests it. That single offset is then written into every hints
     * object, geometry or not.
     */
    public static Map<IDomainObject,Pair<PasteHandler,PasteHints>> preparePasteHandlers(MerlinData md, Window dlgParent, PasteHandler[] handlers, Map<IDomainObject,String> pasteObjMap, Collection<Warning> warnings) {
        boolean shouldPromptForTransform = false;
        final Map<IDomainObject,Pair<PasteHandler,PasteHints>> handlerMap = new HashMap<>();
        for (Map.Entry<IDomainObject, String> mapEntry : pasteObjMap.entrySet()) {
            final IDomainObject obj = mapEntry.getKey();
            final String mdRootClassName = mapEntry.getValue();
            // Unsupported entries are reported and left out of handlerMap, so processPasteObjs
            // skips them.
            if (isUnsupported(obj, mdRootClassName)) {
                // process these separately, never including them with other objects (even if its dependencies are also included)
                warnings.add( CopyPasteUtil.getPasteSupportWarning(obj, false) );
            } else {
                Optional<PasteHandler> result = Optional.empty();
                for (PasteHandler ph : handlers) {
                    if (ph.isHandlerFor(obj, mdRootClassName)) { result = Optional.of(ph); break; }
                }
                if (result.isPresent()) {
                    final PasteHandler ph = result.get();
                    final PasteHints hints = ph.getPasteHints(md, pasteObjMap, obj);
                    shouldPromptForTransform |= hints.geomTransformShouldPrompt;
                    handlerMap.put(obj, new Pair<>(ph,hints));
                } else {
                    // Only reached when the handlers passed in differ from getPasteHandlers(),
                    // because isUnsupported already scans that list.
                    warnings.add( CopyPasteUtil.getPasteSupportWarning(obj, false) );
                }
            }
        }
        if (shouldPromptForTransform) {
            final TransformInfo moveInfo = promptForTransformParameter(dlgParent,md);
            handlerMap.values().forEach( pair -> pair.v2.geomTransform = moveInfo );
        }
        return handlerMap;
    }
    
    /**
     * The caller must hold the write lock and have an undo step open. This method iterates
     * pasteObjMap, not handlerMap, so entries without a handler are skipped.
     */
    public static void processPasteObjs(MerlinData md, MerlinApp app, Map<IDomainObject,Pair<PasteHandler,PasteHints>> handlerMap, Map<IDomainObject,String> pasteObjMap, Collection<Warning> warnings) {
        // a collection to capture all the pasted objects (used for setting up the selection)
        final Collection<IDomainObject> pastedObjs = new LinkedIdentityHashSet<IDomainObject>(); // looks like this can be set to selection at the end of the paste calls

        // we need the current selection for the PasteHandlers to do their magic
        @SuppressWarnings("unchecked")
        final Collection<Composite<ICompElement>> selectedComposites = (Collection<Composite<ICompElement>>)(Collection<?>)md.selection.getSelected(Composite.class);
        // Selection is read before any paste changes it, so every handler sees the user's original
        // selection.
        final Collection<IMerlinObj> selectedLeaves = md.selection.getSelected(IMerlinObj.class);

        // do the paste work in a write lock...
        for (Map.Entry<IDomainObject, String> pasteObjMapEntry : pasteObjMap.entrySet()) {
            // performs the paste and sets up the warnings as needed
            final Pair<PasteHandler,PasteHints> handlerPair = handlerMap.get(pasteObjMapEntry.getKey());
            if (handlerPair == null) { continue; } // was not included in the handler map, so don't process it
            final PasteHandler handler = handlerPair.v1;
            final PasteHints hints = handlerPair.v2;
            // Every handler adds its pasted objects to the same collection, which becomes the new
            // selection.
            handler.pasteApply(md, app, pasteObjMap, pasteObjMapEntry, hints, selectedComposites, selectedLeaves, pastedObjs::add, warnings::add);
        }

        // setup the action's undo entry
        Undo.insertUndoEntry_restoreSelection(md);

        // setup the selection
        md.selection.set(pastedObjs);
    }



    /**
     * uses gui to decide whether or not to include Floor dependencies in the paste
     */
    private static boolean promptForPasteFloorDeps(final MerlinData md, final Window dlgParent) {
        // Returns true only for Yes. Closing the dialog counts as No.
        final Callable<Boolean> uiFunc = () -> {
            final int option = JOptionPane.showConfirmDialog(
                dlgParent,
                Intl.intl("Geometry is referenced by pasted objects. Include the geometry in the paste?\n \"No\" will remove references of the geometry from paste objects."),
                Intl.intl("Paste Geometry"),
                JOptionPane.YES_NO_OPTION
            );
            return option == JOptionPane.YES_OPTION;
        };
        return (Boolean) md.ui(uiFunc);
    }

    /**
     * dep is a link from a pasted dependent; the field named dependency holds the floor that link
     * points at.
     */
    private static class DepPasteEntry {
        Dependency dep;
        IDomainObject dependency;
        String mdRootClassName;
        DepPasteEntry(Dependency dependency, IDomainObject dependent, String mdRootClassName) {
            dep = dependency;
            this.dependency = dependent;
            this.mdRootClassName = mdRootClassName;
        }
    }
    
    /**
     * Deals only with floors that are not already in the model. If any exist, the user is asked
     * once. On No, weak links are nulled, but strong links still pull the floor into the paste.
     * Floors that already exist are redirected later by resolvePasteDependencies.
     */
    private static void processFloorPasteDependencies(MerlinData md, Window dlgParent, Map<IDomainObject,String> pasteMap, DepSnapshot pasteDeps) {
        final List<DepPasteEntry> floorDeps = new ArrayList<>();
        
        final Set<IDomainObject> floorDependencies = theUtil.filter(
            pasteDeps.getAllDirectDependedOn(),
            d -> CopyPasteUtil.getRootString(md, d).equals( FloorComposite.class.getName() )
        );
        // find all the Floor objects not already in the model (and their dependents)
        for (IDomainObject floorDep : floorDependencies) {
            EntryPoint ep = EntryPointFactory.get(floorDep);
            Object existing = ep.getConflict(md, floorDep);
            final String mdRootClassName = FloorComposite.class.getName();
            if (existing == null) {
                // the Floor does not already exist in the model; so need to add Floors to the paste if necessary
                for (Dependency dep : pasteDeps.getDependents(floorDep)) {
                    floorDeps.add(new DepPasteEntry(dep, floorDep, mdRootClassName));
                }
            }
        }
        boolean pasteFloorDeps = false;
        // The dialog is shown only when at least one missing floor is depended on.
        if (floorDeps.size() > 0) pasteFloorDeps = promptForPasteFloorDeps(md, dlgParent);
        
        // now process the Floor dependencies (based on the above pasteFloorDeps value)
        for (DepPasteEntry entry : floorDeps) {
            // A strong link cannot be nulled, so its floor is pasted even when the user answered
            // No.
            if (!pasteFloorDeps && entry.dep.link == DLink.WEAK) {
                // replace the weak dependencies and remove the dependents from this pasteObj
                entry.dep.source.replaceDependency(md, entry.dependency, null);
            } else {
                // the floor dependencies can't be replaced or were accepted, so paste w/ the floor
                pasteMap.put(entry.dependency, entry.mdRootClassName);
            }
        }
    }

    /**
     * Runs first. Every link to an object that cannot be pasted is nulled, weak or strong, and one
     * warning is added per dependent.
     */
    private static void processUnsupportedDependencies(MerlinData md, DepSnapshot pasteDeps, List<Warning> warnings) {

        // create a filtered collection of the objects that cannot be pasted and are depended upon by other objects
        final Set<IDomainObject> unsupportedDeps = theUtil.filter(
            pasteDeps.getAllDirectDependedOn(),
            d -> isUnsupported(d, CopyPasteUtil.getRootString(md, d))
        );

        // go through and replace everything that depends on them w/ null and add their support info to warnings
        for (IDomainObject unsupportedDep : unsupportedDeps) {
            // these have all direct dependants
            // we can just get them and clear all dependencies
            for (Dependency dep : pasteDeps.getDependents(unsupportedDep)) {
                // add a warning for this including this instance of the unsupported dependency being pasted
                warnings.add( CopyPasteUtil.getPasteDependencySupportWarning(dep.source, unsupportedDep) );
                // replace this instance of the dependency
                dep.source.replaceDependency(md, unsupportedDep, null);
            }
        }

    }

    /**
     * For each depended-on object: if it is missing from the model and supported, it is added to
     * the paste. If it already exists, every dependent is pointed at the existing object. If it is
     * missing and unsupported, only weak links are nulled.
     */
    private static void resolvePasteDependencies(MerlinData md, Map<IDomainObject,String> pasteMap, DepSnapshot pasteDeps, List<Warning> warnings) {

        
        // this loop checks if the paste dependencies conflict or need to be included
        //  then it either adds them to the paste or replaces the specified dependencies
        for (IDomainObject dependedOn : pasteDeps.getAllDirectDependedOn()) {
            
            
            // this gets the EntryPoint and then checks to see if there is a conflict of the dependency
            final EntryPoint ep = EntryPointFactory.get(dependedOn);
            // A non-null result is the matching object already in the model.
            final Object existing = ep.getConflict(md, dependedOn);

            if (existing == null) {
                // get the MerlinData root class
                final String mdRootClassName = CopyPasteUtil.getRootString(md, dependedOn);
                
                // floors are handled by processFloorPasteDependencies
                if (mdRootClassName.equals( FloorComposite.class.getName() )) {
                    // Missing floors were already either added or nulled by
                    // processFloorPasteDependencies.
                    continue; 

                } else if (!isUnsupported(dependedOn, mdRootClassName)) {
                    // the dependency doesn't already exist in the model; add a standalone paste..., then continue
                    pasteMap.put(dependedOn, mdRootClassName);
                    continue;
                }
            }

            // need to replace unsupported and conflicting objects
            for (Dependency dep : pasteDeps.getDependents(dependedOn)) {
                // with conflicting objects always replace
                // with unsupported objects only replace weak dependencies (but support info already in warnings from processUnsupportedDependencies)
                if (existing != null || dep.link == DLink.WEAK) {
                    // replace existing
                    dep.source.replaceDependency(md, dependedOn, existing);
                }
            }
        }
    }
        
    /**
     * use the gui to find the xform information for pasted geometry
     * @param dlgParent the main frame
     * @return TransformInfo for the paste geometry
     */
    private static TransformInfo promptForTransformParameter(Window dlgParent, MerlinData md) {
        // Answering No, or leaving the offset dialog with any result other than 1, gives the
        // identity transform.
        final Callable<TransformInfo> uiFunc = () -> {
            final int option = JOptionPane.showConfirmDialog(
                dlgParent,
                Intl.intl("Geometry intersection detected.\nOffset pasted geometry?"),
                Intl.intl("Paste Offset"),
                JOptionPane.YES_NO_OPTION
            );

            if (option != JOptionPane.YES_OPTION) return TransformUtil.IDENTITY_INFO;

            // get the 3 value vector
            final guiDialog dlg = new guiDialog(dlgParent, Intl.intl("Offset"), 1
            );
            final LocationPanel panel = new LocationPanel();
            dlg.getDialogPane().add(panel, BorderLayout.CENTER);

            if (dlg.doModal() == 1) {
                final UnitPoint3D xformUpt3d = panel.getValue_2();
                // The panel value is converted to metres because the translation is built from
                // plain doubles.
                final Point3d xformMeters = xformUpt3d.getValue(SI.METER);
                final ITransform xform = TransformUtil.translate(xformMeters.x, xformMeters.y, xformMeters.z);
                return xform.getInfo();
            }
            return TransformUtil.IDENTITY_INFO;
        };
        return (TransformInfo) md.ui( uiFunc );
    }
}
