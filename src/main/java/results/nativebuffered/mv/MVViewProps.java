/*
 * Builds Swing widgets for display settings: a view-mode combo box and two length fields, one for
 * floor separation and one for wall height. Each widget is bound both ways to a Session property.
 * User edits are written to the session by the widgets' listeners. After connect(), session events
 * push values back into the widgets with those listeners temporarily stripped, so a programmatic
 * update is not written back as a new edit. Each view mode is an enum entry that holds a setter
 * for three draw flags and a predicate matching the same flag combination. The toolbar factories
 * place the shared widgets into newly created toolbars.
 */
package results.nativebuffered.mv;

import static results.Intl.intl;
import static results.api.Events.PATHFINDER_RESULTS_ATTACHED;
import static results.api.Events.PATHFINDER_RESULTS_DETACHED;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;

import results.api.UnitType;
import results.nativebuffered.Geometry;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IBindable;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;
import thunderheadeng.util.RWProp;

/**
 * Simple toolbars that hold the various display settings widgets used in the MV interface.
 */
public class MVViewProps  implements IEventObserver, IBindable {

    /**
     * Passed to sceneView.animateFloors whenever the floor separation field commits a value.
     */
    private static final double FLOOR_ANIMATE_TIME = 1.3;

    private final SessionMediator d_mediator;
    private final guiComboBox<ViewMode> d_viewCombo;
    private final ValueField<UnitDouble> d_wallHeightFld;
    private final ValueField<UnitDouble> d_floorSepFld;

    public MVViewProps(SessionMediator mediator, ResultsSceneView sceneView) {
        d_mediator = mediator;

        // view combo box
        guiComboBox<ViewMode> cb = new guiComboBox<>(Arrays.asList(ViewMode.values()));
        // Shows each mode's desc text and icon instead of the enum constant's toString.
        cb.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 4628717168143122938L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                ViewMode mode= (ViewMode) value;
                setText(mode.desc);
                setIcon(mode.icon);
                return this;
            }
        });
        cb.addItemListener(e -> {
            // A selection change fires a DESELECTED event for the old item as well as a SELECTED
            // event for the new one. Filtering keeps apply to one call per change.
            if( e.getStateChange() != ItemEvent.SELECTED) return;
            ViewMode v= (ViewMode) cb.getSelectedItem();
            v.apply(d_mediator.getSession());
        });
        // Pins the maximum size to the preferred size so a toolbar layout does not stretch the
        // combo box.
        cb.setMaximumSize(cb.getPreferredSize());
        d_viewCombo= cb;

        // floor value fields
        Function<RWProp<Double>, ValueField<UnitDouble>> newField = prop -> {
            ValueField<UnitDouble> fld = ValueFields.udFld(mediator.getUnit(UnitType.LENGTH),
                    UnitDoubleVR.above(0, SI.METER, true));
            fld.setColumns(8);
            fld.setMaximumSize(fld.getPreferredSize());
            fld.addValueCommitListener(e -> {
                UnitDouble udval = fld.getValue();
                // an empty field is stored as Float.MAX_VALUE
                double dval = udval == null ? Float.MAX_VALUE : udval.get(Geometry.LU);
                d_mediator.getSession().set(prop, dval);
                // Deferred to a later event-queue task so the text is reselected after the commit
                // handling finishes, and the next typing replaces it.
                SwingUtilities.invokeLater(fld::selectAll);
            });
            return fld;
        };
        d_wallHeightFld = newField.apply(Session.WALL_HEIGHT);
        // Only the wall height field accepts an empty value, and only it has the null alias, so
        // floor separation always holds a number.
        d_wallHeightFld.setNullAllowed(true);
        ValueFields.getFormat(d_wallHeightFld).alias(null,intl("<full>"));
        d_floorSepFld = newField.apply(Session.FLOOR_SEP);
        // A second commit listener, added only to the floor separation field. It animates the
        // floors in addition to the session write made by the factory's listener.
        d_floorSepFld.addValueCommitListener(e -> sceneView.animateFloors(FLOOR_ANIMATE_TIME));

        // initialize
        sync();
    }

    @Override
    public void connect() {
        d_mediator.getEvents().addObserver(this);
    }

    @Override
    public void disconnect() {
        d_mediator.getEvents().removeObserver(this);
    }

    private void sync() {
        syncViewMode();
        syncFloorSettings();
    }

    private void syncViewMode() {
        // With the listeners removed, setSelectedItem does not fire the item listener, so apply is
        // not re-run on the session. If no mode matches the current flags, the combo keeps its
        // previous selection.
        IListenerStripper listeners = guiUtil.stripListeners(d_viewCombo);
        ViewMode mode= ViewMode.find(d_mediator.getSession());
        if( mode != null)
            d_viewCombo.setSelectedItem(mode);
        listeners.restore();
    }

    private void syncFloorSettings() {
        BiConsumer<ValueField<UnitDouble>, RWProp<Double>> sync = (f, prop) -> {
            // grab all value commit listeners
            IListenerStripper listeners = guiUtil.stripListeners(
                    f::addValueCommitListener, f::getValueCommitListeners, f::removeValueCommitListener);
            double dval = d_mediator.getSession().get(prop);
            // The MAX_VALUE-to-null mapping applies only to the wall height field. A floor
            // separation of that size would be shown as a number.
            UnitDouble udval = f == d_wallHeightFld && dval == Float.MAX_VALUE ?
                    null : new UnitDouble(dval, Geometry.LU);
            f.setValue(udval);
            listeners.restore();
        };
        sync.accept(d_wallHeightFld, Session.WALL_HEIGHT);
        sync.accept(d_floorSepFld, Session.FLOOR_SEP);
    }

    /**
     * Each call builds a new toolbar around the same combo instance. Because a Swing component has
     * only one parent, adding it to a second toolbar removes it from the first.
     */
    public guiToolBar createViewPropsToolBar() {
        guiToolBar tb = new guiToolBar();
        tb.add(new guiLabel(intl("View Mode:")));
        tb.addSpace(6);
        tb.add(d_viewCombo);
        return tb;
    }

    public guiToolBar createFloorSettingsToolBar() {
        guiToolBar tb = new guiToolBar();
        tb.add(new guiLabel(intl("Floor Separation:")));
        tb.addSpace(6);
        tb.add(d_floorSepFld);
        tb.addSpace(6);
        tb.add(new guiLabel(intl("Wall Height:")));
        tb.addSpace(6);
        tb.add(d_wallHeightFld);
        return tb;
    }

    @Override
    public void update(Events events) {
        IEventRecord<Session> sevts = events.getEvents(Session.class);
        Session session = d_mediator.getSession();
        // The flag check comes first, with else-if after it: if draw flags and floor values change
        // in the same batch, only the view mode is resynced.
        if (sevts.isChanged(session, PATHFINDER_RESULTS_ATTACHED) ||
                sevts.isChanged(session, PATHFINDER_RESULTS_DETACHED)) {
            // ensure everything up to date
            sync();
        } else {
            // check for changes
            if (sevts.isChanged(session, Session.DRAW_MATERIALS) ||
                    sevts.isChanged(session, Session.DRAW_OUTLINES) ||
                    sevts.isChanged(session, Session.DRAW_WIREFRAME))
                syncViewMode();
            else if (sevts.isChanged(session, Session.FLOOR_SEP) ||
                    sevts.isChanged(session, Session.WALL_HEIGHT))
                syncFloorSettings();
        }
    }

    /**
     * View modes define the rendering styles of the scene.
     */
    private enum ViewMode {
        //                                                       wire,  outlines, materials
        MATERIALS(intl("Textured"),            "merlin/icons/textures.png",          options(false,  false,   true)),
        MATERIALS_OUTLINE(intl("Textured+Outlines"), "merlin/icons/textures.png",    options(false,   true,   true)),
        NO_MATERIALS(intl("Colors Only"),      "merlin/icons/shaded.png",            options(false,  false,  false)),
        NO_MATERIALS_OUTLINE(intl("Colors+Outlines"),"merlin/icons/shaded.png",      options(false,   true,  false)),
        /**
         * Wireframe is set only together with both other flags off. A session whose wireframe flag
         * is on alongside outlines or materials matches no mode, and find returns null.
         */
        WIREFRAME(intl("Wireframe"),           "merlin/icons/wireframe.png",         options( true,  false,  false));

        // various properties
        public final String desc;
        public final Icon icon;
        /**
         * Both functions come from options(), built from the same three booleans, so applying a
         * mode always makes its own find predicate match afterwards.
         */
        public final Consumer<Session> apply;
        public final Predicate<Session> find;

        // ctor
        ViewMode(String desc, String iconLoc, Pair<Consumer<Session>,Predicate<Session>> options) {
            this(desc, guiUtil.loadIcon(iconLoc), options);
        }
        ViewMode(String desc, Icon icon, Pair<Consumer<Session>,Predicate<Session>> options) {
            this.desc = desc;
            this.icon = icon;
            this.apply = options.v1;
            this.find = options.v2;
        }

        // methods
        public void apply(Session session) {
            apply.accept(session);
        }
        /**
         * Scans in declaration order and returns the first match. Since all five flag combinations
         * are distinct, at most one mode can match.
         */
        public static ViewMode find(Session session) {
            for(ViewMode mode : values())
                if( mode.find.test(session))
                    return mode;
            return null;
        }

        // helpers
        private static Pair<Consumer<Session>, Predicate<Session>> options(boolean wireframe,
                                                                         boolean outlines, boolean materials) {
            Consumer<Session> apply= o-> {
                o.set(Session.DRAW_WIREFRAME, wireframe);
                o.set(Session.DRAW_MATERIALS, materials);
                o.set(Session.DRAW_OUTLINES, outlines);
            };
            // Requires all three flags to equal this mode's values exactly. One differing flag
            // makes the predicate fail.
            Predicate<Session> test= s->
                    s.get(Session.DRAW_MATERIALS).booleanValue() == materials &&
                            s.get(Session.DRAW_OUTLINES).booleanValue() == outlines &&
                            s.get(Session.DRAW_WIREFRAME).booleanValue() == wireframe;
            return new Pair<>(apply, test);
        }
    }

}
