/*
 * Generic creation action for named composite elements. Each instance is set up with functions
 * that supply the root composite, the name generator, the naming and edit dialogs, a factory and a
 * cloner. add prompts under a read lock for a name and an optional base object, asking again until
 * the name is non-empty and not already used by another object of the class under the root. Under
 * a write lock, newObj then clones the base or builds a fresh object, names it, advances the name
 * generator when its proposed name was kept, and appends the object to the parent as one undo
 * step. Afterwards the edit dialog can be opened. Static name-prompt helpers are shared with other
 * callers.
 */
package merlin.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.INewDlg;
import merlin.gui.NewDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;
import merlin.util.MerlinUtil;

import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.QuintFunction;

public class NewObject<T extends ICompElement> extends AMerlinOp implements IEventObserver
{
    /**
     * Replaces each backslash, slash, colon, asterisk, question mark, double quote, angle bracket
     * or pipe with an underscore. For example, "a/b:c" becomes "a_b_c".
     */
    public static final Function<String, String> FILENAME_FORMATTER = (final String t) ->
    {
        return t.replaceAll("[\\\\/:*?\"<>|]", "_"); 
    };
    
    /**
     * Creates profiles through newProfile and, when the dialog returns a base object, by cloning
     * it. requireSelection is true, so the parent comes from the selected composite.
     */
    public static final NewObject<OccProfile> NEW_PROFILE_OP = new NewObject<>(OccProfile.class,
            (md) -> { return md.profiles; }, (md) -> { return md.profNameGen; }, NewDlg::new, (mgr, obj) ->
            {
                final ProfilesDlg dlg = new ProfilesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                dlg.doModal();
            }, Intl.intl("New Profile"), OccProfile.PROP_NAME, OccProfileComp.class, (md) -> { return newProfile(md); }, (md, base) -> {
                return base.clone(); }
        , true);
    public static final UIHook UI_HOOK_PROFILE = new UIHook(NEW_PROFILE_OP, Intl.intl("Add a Profile..."));
    
    /**
     * Gives each new profile a random color from MerlinUtil, stored as a Point3f of three float
     * components.
     */
    public static OccProfile newProfile(MerlinData md)
    {
        final OccProfile prof = new OccProfile();
        
        final Color c = MerlinUtil.newRandomOccColor();
        final float[] cc = new float[3];
        // Fills cc with the color's three components in its own color space, each from 0 to 1.
        c.getColorComponents(cc);
        
        prof.setProperty(OccProfile.PROP_COLOR, new Point3f(cc));
        
        return prof;
        
    }
    
    public static final UIHook UI_HOOK_VEHICLE_SHAPE = new UIHook(new NewObject<>(VehicleShape.class,
            (md) -> { return md.vehicleShapes; }, (md) -> { return md.vehicleShapeNameGen; }, NewDlg::new, (mgr, obj) ->
            {
                final VehicleShapesDlg dlg = new VehicleShapesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getData(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                dlg.doModal();
            }, Intl.intl("New Vehicle Shape"), VehicleShape.PROP_NAME, VehicleShapeComp.class, (md) -> { return new VehicleShape(); }, (md, base) -> {
                    return base.clone(); }
            , true), Intl.intl("Add a Vehicle Shape..."));
    
    public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM = new UIHook(new NewObject<>(AssistedEvacTeam.class,
            (md) -> { return md.assistedEvacTeams; }, (md) -> { return md.assistedEvacTeamNameGen; }, NewDlg::new, (mgr, obj) ->
            {
                final AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                dlg.doModal();
            }, Intl.intl("New Assisted Evacuation Team"), AssistedEvacTeam.PROP_NAME, AssistedEvacTeamComp.class, (md) -> { return new AssistedEvacTeam(); }, (md, base) -> {
                    return base.clone(); }
            , true), Intl.intl("Add an Assisted Evacuation Team..."));
    
    public static final UIHook UI_HOOK_OCCGROUP_TYPE = new UIHook(new NewObject<>(OccGroupTypeObj.class,
            (md) -> { return md.occGroupTypes; }, (md) -> { return md.occGroupTypeNameGen; }, NewDlg::new, (mgr, obj) ->
            {
                final OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                dlg.doModal();
            }, Intl.intl("New Movement Group Template"), OccGroupTypeObj.PROP_NAME, OccGroupTypeObj.OccGroupTypeComp.class, (md) -> { return new OccGroupTypeObj(); }, (md, base) -> {
                    return base.clone(); }
        , true), Intl.intl("Add a Movement Group Template..."));
    
    /**
     * NO_UNDO makes newObj insert a chain-breaking undo entry before the creation.
     */
    public static enum Option
    {
        NO_UNDO,
    }
    
    private final String d_newMsg;
    private final EnumSet<Option> d_options;
    private final Object d_propName;
    private final Class<T> d_clazz;
    /**
     * The composite class used for enablement: the action is enabled only when one object of this
     * class is the sole selection.
     */
    private final Class<? extends Composite<? super T>> d_compClass;
    private final Function<MerlinData, Composite<? super T>> d_getRoot;
    private final Function<MerlinData, INameGenerator> d_getNameGenerator;
    private final BiConsumer<EditObjects.CompositeManager<T>, T> d_createEditDlg;
    private final QuintFunction<Window, MerlinData, String, String, Class<T>, INewDlg<T>> d_createNewDlg;
    private final Function<MerlinData, T> d_getNewObject;
    private final BiFunction<MerlinData, T, T> d_fromExistingObject;
    /**
     * When true, the action tracks the selection, and add takes the parent from the selected
     * composite instead of the root.
     */
    private final boolean d_requireSelection;
    
    public NewObject(Class<T> clazz,
            Function<MerlinData, Composite<? super T>> getRoot,
            Function<MerlinData, INameGenerator> getNameGenerator,
            QuintFunction<Window, MerlinData, String, String, Class<T>, INewDlg<T>> createNewDlg,
            BiConsumer<EditObjects.CompositeManager<T>, T> createEditDlg,
            String newMsg,
            Object propName,
            Class<? extends Composite<? super T>> compClass,
            Function<MerlinData, T> getNewObject,
            BiFunction<MerlinData, T, T> fromExistingObject,
            boolean requireSelection)
    {
        // Delegates with an empty option set, so creation is undoable.
        this(clazz, getRoot, getNameGenerator, createNewDlg, createEditDlg, newMsg, propName, compClass, getNewObject,
                fromExistingObject, requireSelection, EnumSet.noneOf(Option.class));
    }
    
    public NewObject(Class<T> clazz,
            Function<MerlinData, Composite<? super T>> getRoot,
            Function<MerlinData, INameGenerator> getNameGenerator,
            QuintFunction<Window, MerlinData, String, String, Class<T>, INewDlg<T>> createNewDlg,
            BiConsumer<EditObjects.CompositeManager<T>, T> createEditDlg,
            String newMsg,
            Object propName,
            Class<? extends Composite<? super T>> compClass,
            Function<MerlinData, T> getNewObject,
            BiFunction<MerlinData, T, T> fromExistingObject,
            boolean requireSelection,
            EnumSet<Option> options)
    {
        d_clazz = clazz;
        d_getRoot = getRoot;
        d_getNameGenerator = getNameGenerator;
        d_createNewDlg = createNewDlg;
        d_createEditDlg = createEditDlg;
        d_newMsg = newMsg;
        d_propName = propName;
        d_compClass = compClass;
        d_getNewObject = getNewObject;
        d_fromExistingObject = fromExistingObject;
        d_requireSelection = requireSelection;
        d_options = options;
        
        // Only selection-bound instances are registered and given an initial enabled state. update
        // itself does not check this flag.
        if (d_requireSelection)
        {
            SelectionObserver.add(this, IMerlinObj.class);
            update(null);
        }
    }

    @Override
    public void update(Events events)
    {
        final MerlinData md = MerlinApp.getApp().getData();
        setEnabled(md.selection.isSingleExclusive(d_compClass));
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        add(app, md, true);
    }
    
    public void add(MerlinApp app, MerlinData md, boolean editAfter)
    {
        Pair<String, T> newObjInfo = null;
        
        // The prompt runs under a read lock that is released before the write lock is taken.
        // Uniqueness is therefore checked against the names present at prompt time.
        try (MerlinData.ReadLock lock = md.lockRead())
        {
            newObjInfo = promptForNewObject(app.getActiveFrame(), md,
                d_getNameGenerator.apply(md).getCurrentName(),
                d_getRoot.apply(md), d_clazz,
                d_newMsg, d_propName, d_createNewDlg);
            if (newObjInfo == null)
                return;
        }
        
        final T newObj;
        
        try (MerlinData.WriteLock lock = md.lockWrite())
        {
            // run always passes editAfter as true, so selection-bound instances use the selected
            // composite as parent. Calls with editAfter false always use the root.
            final Composite<? super T> parent = (editAfter && d_requireSelection) ? (Composite)md.selection.getSelected(Composite.class).iterator().next() : d_getRoot.apply(md);
            assert parent != null;
            
            // v2 is the base object chosen in the dialog and may be null; v1 is the accepted name.
            newObj = newObj(md, newObjInfo.v2, newObjInfo.v1, d_clazz, d_newMsg, parent, d_getNameGenerator, d_getNewObject, d_fromExistingObject, !d_options.contains(Option.NO_UNDO));
        }
        
        // The edit dialog opens after the write lock is released, on the root's manager.
        if (editAfter)
            EditObjects.editObject(app, md, newObj, d_propName, d_getRoot.apply(md), d_createEditDlg, d_clazz);
    }
    
    public static <T extends ICompElement> T newObj(
            MerlinData md,
            T objBase,
            String name,
            Class<T> clazz,
            String newMsg,
            final Composite<? super T> parent,
            Function<MerlinData, INameGenerator> getNameGenerator,
            Function<MerlinData, T> getNewObject,
            BiFunction<MerlinData, T, T> fromExisting,
            boolean undoSupported)
    {
        T objNew = null;
        // Undo.end in the finally block keeps every Undo.begin paired, even when creation throws.
        Undo.begin(Intl.intl(newMsg));

        try
        {
            if (!undoSupported)
                Undo.insertEntry_breakChain(md);
            
            // A non-null base object is passed to the cloner; otherwise the factory builds a fresh
            // object.
            objNew = (objBase != null) ? fromExisting.apply(md, objBase) : getNewObject.apply(md);
            objNew.setName(name);
            
            final INameGenerator nameGenerator = getNameGenerator.apply(md);
            if (name.equals(nameGenerator.getCurrentName()))
                nameGenerator.nextName();
            
            // Inserting at the current member count appends the object after all existing members.
            AddObject.add(md, parent, parent.getMembers().size(), objNew);
        }
        catch (Throwable e)
        {
            assert(false);
        }
        finally
        {
            Undo.end(md);
        }
        
        return objNew;

    }
    
    public static <T extends ICompElement> String promptForName(Component owner, MerlinData md,
            String initName, Composite<? extends ICompElement> group, Class<T> clazz, String newMsg,
            Object propName)
    {
        // Passes an identity formatter, so the typed text is used unchanged.
        return promptForName(owner, md, initName, group, clazz, newMsg, propName, n -> n);
    }
    
    public static <T extends ICompElement> String promptForName(Component owner, MerlinData md,
            String initName, Composite<? extends ICompElement> group, Class<T> clazz, String newMsg,
            Object propName, Function<String, String> formatName)
    {
        final Function<String, Pair<String, IMerlinObj>> getName = (name) ->
        {
            // Shows a plain input dialog prefilled with the current name. Cancel yields null,
            // which ends the prompt loop, and no base object is ever returned.
            final String result = JOptionPane.showInputDialog(owner, Intl.intl("Name"), name);
            return result == null ? null : new Pair<>(formatName.apply(result), null);
        };
        
        // Runs the whole prompt loop through md.ui and returns only the name, or null if
        // cancelled.
        final Pair<String, ?> result = md.ui(() -> promptForName(owner, initName, getInUseNames(md, group, clazz, propName), getName));
        return result != null ? result.v1 : null;
    }
    
    public static <T extends ICompElement> Pair<String, T> promptForNewObject(Component owner, MerlinData md,
            String initName, Composite<? extends ICompElement> group, Class<T> clazz, String newMsg,
            Object propName,
            QuintFunction<Window, MerlinData, String, String, Class<T>, INewDlg<T>> createNewDlg)
    {
        // The dialog is created on the first attempt and reused for every retry, so the same
        // dialog reappears after a rejected name.
        final CachedValue<INewDlg<T>> cdlg = new CachedValue<>();
        final Function<String, Pair<String, T>> getName = (name) ->
        {
            final INewDlg<T> dlg = cdlg.get(() -> 
            {
                // A Window owner is used directly; otherwise its enclosing window becomes the
                // dialog's parent.
                final Window wowner = (owner instanceof Window) ? (Window)owner : SwingUtilities.getWindowAncestor(owner);
                return createNewDlg.apply(wowner, MerlinApp.getApp().getData(), newMsg, name, clazz);
            });
            if (dlg.doModal() != 1)
                return null;

            return new Pair<>(dlg.getName(), dlg.getBaseObject());
        };
        
        return md.ui(() -> promptForName(owner, initName, getInUseNames(md, group, clazz, propName), getName));
    }
    
    /**
     * Prompts repeatedly until a name is accepted, or returns null on cancel. The first prompt
     * shows initName and later prompts show the last entered name. A name equal to initName passes
     * even when it is in use. For example, with in-use names {A, B} and initName A, entering B
     * shows an error and prompts again with B, while entering A is accepted.
     */
    private static <T extends IMerlinObj> Pair<String, T> promptForName(Component owner,
            String initName, Collection<String> inUse, Function<String, Pair<String, T>> getName)
    {
        String newName = null;
        T baseObject = null;
        boolean valid = false;
        boolean same = false;
        boolean contained = true;
        do
        {
            final Pair<String, T> result = getName.apply(newName != null ? newName : initName);
            if (result == null)
                return null;
            
            newName = result.v1;
            baseObject = result.v2;
            // Only an empty string is rejected as invalid; whitespace-only names pass this check.
            valid = newName.length() > 0;
            same = initName.equals(newName);
            contained = inUse.contains(newName);

            if (!valid)
            {
                final String msg = Intl.intl("Please provide a name.");
                JOptionPane.showMessageDialog(owner, msg, Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
            }
            else if (!same && contained)
            {
                final String msg = String.format(Intl.intl("The name \"%s\" is already in use."), newName);
                JOptionPane.showMessageDialog(owner, msg, Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
            }
        } while (!valid || (!same && contained));
            
        return new Pair<>(newName, baseObject);
    }
    
    /**
     * Collects the name property of every objType element in the flattened group. LinkedHashSet
     * drops duplicates and keeps traversal order. The cast requires the name property to hold a
     * String.
     */
    public static Set<String> getInUseNames(MerlinData md, Composite<? extends ICompElement> group, Class<? extends ICompElement> objType, Object nameProp)
    {
        final Set<String> inUse = new LinkedHashSet<>();
        for (final ICompElement ce : group.flatten(objType))
        {
            inUse.add((String)ce.getProperty(nameProp));
        }
        
        return inUse;
    }
}
