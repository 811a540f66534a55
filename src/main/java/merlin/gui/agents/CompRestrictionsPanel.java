/*
 * Builds one restriction editor per component kind and moves restriction data between them and a
 * CompRestrictions value. All editors sit in a single list, so init, validation, commit and layout
 * each loop over it in the same order. init loads each editor from the shared value. commit has
 * each editor write its mode info, and for list mode its objects, into a fresh value. The
 * constructor also equalises the widths of the mode combos so the rows line up.
 */
package merlin.gui.agents;

import static merlin.Intl.intl;
import static merlin.data.egress.agents.OccProfile.CompRestrictions.Mode.ALL;
import static merlin.data.egress.agents.OccProfile.CompRestrictions.Mode.DOWN_ONLY;
import static merlin.data.egress.agents.OccProfile.CompRestrictions.Mode.FROM_BEHAVIOR;
import static merlin.data.egress.agents.OccProfile.CompRestrictions.Mode.FROM_LIST;
import static merlin.data.egress.agents.OccProfile.CompRestrictions.Mode.NONE;
import static merlin.data.egress.agents.OccProfile.CompRestrictions.Mode.UP_ONLY;
import static thunderheadeng.util.Predicates.alwaysTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.agents.OccProfile.CompRestrictions.CompRestrictionsInfo;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.gui.filter.ObjRestrictionEditorComponents;
import merlin.gui.guiUtil;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.theUtil;

/**
 * Holds no Swing component of its own. Callers put the editors into their own panel through
 * addToLayout.
 */
public class CompRestrictionsPanel
{
    private CompRestriction<EgressDoor> d_doorChooser;
    private CompRestriction<EgressRoom> d_roomChooser;
    private CompRestriction<EgressStair> d_stairChooser;
    private CompRestriction<EgressStair> d_escalatorChooser;
    private CompRestriction<EgressCorridor> d_rampChooser;
    private CompRestriction<EgressCorridor> d_movingWalkwayChooser;
    private CompRestriction<Elevator> d_elevatorChooser;

    /**
     * Raw-typed list of all seven editors in build order. This order sets both the row order in
     * the layout and the order in which editors are validated and committed.
     */
    private final List<CompRestriction> d_allRestrictions = new ArrayList<>();
    
    public CompRestrictionsPanel() {
        // Every chooser draws its candidate objects from the application's current data.
        MerlinData md = MerlinApp.getApp().getData();

        d_doorChooser = new CompRestriction<>(
            md,
            intl("Use Doors:"), intl("Restricted Doors"),
            md.floors,
            EgressDoor.class,
            alwaysTrue(),
            cr -> cr.doorInfo,
            (cr, info) -> cr.doorInfo = info,
            ALL, NONE, FROM_LIST);
        d_allRestrictions.add(d_doorChooser);
        
        d_roomChooser = new CompRestriction<>(
            md, intl("Use Rooms:"), intl("Restricted Rooms"),
            md.floors,
            EgressRoom.class,
            alwaysTrue(),
            cr -> cr.roomInfo,
            (cr, info) -> cr.roomInfo = info,
            ALL, NONE, FROM_LIST);
        d_allRestrictions.add(d_roomChooser);
        
        // Stairs and escalators share the EgressStair type, so each chooser filters on isEscalator
        // to keep the two lists apart. Only escalators also offer the up-only and down-only modes.
        d_stairChooser = new CompRestriction<>(
            md, intl("Use Stairs:"), intl("Restricted Stairs"),
            md.floors,
            EgressStair.class,
            stair -> !stair.isEscalator(),
            cr -> cr.stairInfo,
            (cr, info) -> cr.stairInfo = info,
            ALL, NONE, FROM_LIST);
        d_allRestrictions.add(d_stairChooser);

        d_escalatorChooser = new CompRestriction<>(
            md,
            intl("Use Escalators:"), intl("Restricted Escalators"),
            md.floors,
            EgressStair.class,
            stair -> stair.isEscalator(),
            cr -> cr.escalatorInfo,
            (cr, info) -> cr.escalatorInfo = info,
            ALL, NONE, UP_ONLY, DOWN_ONLY, FROM_LIST);
        d_allRestrictions.add(d_escalatorChooser);

        // Ramps and moving walkways are EgressCorridor objects that are not stairs, split by
        // isMovingWalkway. The instanceof check keeps out stairs, which the EgressCorridor type
        // can also match.
        d_rampChooser = new CompRestriction<>(
            md,
            intl("Use Ramps:"), intl("Restricted Ramps"),
            md.floors,
            EgressCorridor.class,
            comp -> !(comp instanceof EgressStair) &&
                    !comp.isMovingWalkway(),
            cr -> cr.rampInfo,
            (cr, info) -> cr.rampInfo = info,
            ALL, NONE, FROM_LIST);
        d_allRestrictions.add(d_rampChooser);

        d_movingWalkwayChooser = new CompRestriction<>(
            md,
            intl("Use Moving Walkways:"), intl("Restricted Moving Walkways"),
            md.floors,
            EgressCorridor.class,
            comp -> !(comp instanceof EgressStair) &&
                comp.isMovingWalkway(),
            cr -> cr.movingWalkwayInfo,
            (cr, info) -> cr.movingWalkwayInfo = info,
            ALL, NONE, FROM_LIST);
        d_allRestrictions.add(d_movingWalkwayChooser);
        
        // Elevators are drawn from the elevators collection rather than the floors. They are the
        // only kind that offers the from-behavior mode.
        d_elevatorChooser = new CompRestriction<>(
            md, intl("Use Elevators:"), intl("Restricted Elevators"),
            md.elevators,
            Elevator.class,
            alwaysTrue(),
            cr -> cr.elevatorInfo,
            (cr, info) -> cr.elevatorInfo = info,
            ALL, NONE, FROM_LIST, FROM_BEHAVIOR);
        d_allRestrictions.add(d_elevatorChooser);

        // Widens every mode combo to the widest combo's preferred width, keeping each combo's
        // height, so the choosers line up in one column. getAsInt cannot fail here because the
        // constructor always adds seven editors.
        int maxModeWidth = d_allRestrictions.stream()
            .mapToInt(r -> r.d_modeCB.getPreferredSize().width)
            .max().getAsInt();
        d_allRestrictions.stream()
            .forEach(
                r -> r.d_modeCB.setPreferredSize(
                    new Dimension(
                        maxModeWidth,
                        r.d_modeCB.getPreferredSize().height)));
    }

    /**
     * allMatch stops at the first editor that fails, so the editors after it are not validated.
     */
    public boolean validateData(Component parent, boolean allowWarn, boolean allowEdit) {
        return d_allRestrictions.stream()
            .allMatch(
                r -> r.validateData(parent, allowWarn, allowEdit));
    }

    /**
     * Reads the restrictions stored on the profile and loads them the same way as a value passed
     * in directly.
     */
    public void init(OccProfile dataObj) {
        CompRestrictions compRestrictions = dataObj.getProperty(
            OccProfile.PROP_RESTRICTED_COMPONENTS);
        init(compRestrictions);
    }

    /**
     * With a null value, each editor is loaded with a null mode, accepted set to true and no
     * objects.
     */
    public void init(CompRestrictions compRestrictions) {
        for (CompRestriction<?> restr : d_allRestrictions) {
            restr.initCompRestrictions(compRestrictions);
        }
    }

    /**
     * Builds a fresh value on each call. Every editor sets its own info field, and list-mode
     * editors also add their objects, so objects of all kinds end up in one shared collection.
     */
    public CompRestrictions commit() {
        CompRestrictions restrictions = new CompRestrictions();
        for (CompRestriction<?> restr : d_allRestrictions) {
            restr.commitRestrictions(restrictions);
        }
        return restrictions;
    }

    public void addToLayout(guiPanel basePanel) {
        for (CompRestriction<?> restr : d_allRestrictions) {
            restr.addToLayout(basePanel);
        }
    }

    /**
     * One row of the panel, made of a mode combo and an object chooser for type T. It is bound to
     * one info field of CompRestrictions through a getter and setter pair.
     */
    private static class CompRestriction<T extends IMerlinObj>
        extends ObjRestrictionEditorComponents<CompRestrictions.Mode, T>
    {
        /**
         * The getter and setter pick which info field this editor reads and writes, which lets one
         * class serve all seven component kinds.
         */
        private final Function<CompRestrictions, CompRestrictions.CompRestrictionsInfo>
            d_getInfo;
        private final BiConsumer<CompRestrictions, CompRestrictions.CompRestrictionsInfo>
            d_setInfo;
        /**
         * Kept so that objects can be filtered again on load. Stored objects are looked up by
         * class, and two kinds can share a class, such as stairs and escalators.
         */
        private final Predicate<? super T> d_allowedObjs;
        
        public CompRestriction(MerlinData md,
                               String compLbl, String chooserLbl,
                               Composite<?> objRoot, Class<T> objType,
                               Predicate<? super T> allowedObjs,
                               Function<CompRestrictions,
                               CompRestrictionsInfo> getInfo,
                               BiConsumer<CompRestrictions,
                               CompRestrictionsInfo> setInfo,
                               CompRestrictions.Mode... allowedModes)
        {
            // Each mode is shown as an HTML label built from its name and description.
            super(compLbl, objType,
                  newChooser(md, chooserLbl, objType,
                             objRoot, allowedObjs),
                  mode -> guiUtil.encodeToHtmlLabel(mode.name, mode.desc),
                  FROM_LIST, allowedModes);
            d_allowedObjs = allowedObjs;
            d_getInfo = getInfo;
            d_setInfo = setInfo;
        }

        public void initCompRestrictions(CompRestrictions restrictions) {
            MerlinData md = MerlinApp.getApp().getData();

            // Null means there is no single shared value. The editor gets a null mode, accepted
            // set to true, and an empty object set.
            if (restrictions == null) {
                load(null, true, Collections.emptySet());
                return;
            }

            CompRestrictionsInfo compInfo =
                d_getInfo.apply(restrictions);
            // Objects are fetched from the shared value by class. Each is kept only if it passes
            // this kind's filter and is an AMerlinObj whose domain is the current data. So an
            // escalator stored alongside stairs loads only in the escalator row, and objects from
            // other data are dropped.
            load(
                compInfo.mode, !compInfo.rejected,
                theUtil.filter(
                    restrictions.getObjs(clazz),
                    d_allowedObjs.and(
                        obj ->
                        ((obj instanceof AMerlinObj) &&
                         ((AMerlinObj)obj).getDomain() == md))));
        }

        public void commitRestrictions(CompRestrictions restrictions) {
            Data data = save();
            boolean rejected = true;
            // Only FROM_LIST stores objects and takes the rejected flag from the editor's accepted
            // state. The other modes store a fixed flag: true for ALL, UP_ONLY and DOWN_ONLY, and
            // false for NONE and FROM_BEHAVIOR.
            switch (data.mode) {
                case ALL:
                case UP_ONLY:
                case DOWN_ONLY:
                    rejected = true;
                    break;

                case NONE:
                case FROM_BEHAVIOR:
                    rejected = false;
                    break;

                case FROM_LIST:
                    // Example: a door list marked accepted stores rejected as false and adds the
                    // chosen doors. The same list marked not accepted stores rejected as true with
                    // the same doors.
                    rejected = !data.accepted;
                    restrictions.addAll(data.objs);
                    break;

                // A mode not listed above keeps the initial rejected value of true.
                default:
                    break;
            }
            // The info is set for every mode, so each commit fills every editor's field, even for
            // modes that add no objects.
            CompRestrictionsInfo info = new CompRestrictionsInfo(
                rejected, data.mode);
            d_setInfo.accept(restrictions, info);
        }
    }
}
