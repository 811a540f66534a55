package merlin.mv.gui;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.EgressAgent;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.OccGroupsPanel;
import merlin.gui.guiUtil;
import merlin.util.MerlinProps;
import org.jscience.physics.units.SI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

    public static class UDPropConnection extends NumberPropConn<UnitDouble> {
        public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control) {
            super(prop, control, UnitDouble.class);
        }
    }



    public static class ComboPropConn<T> extends ASinglePropConnection<guiComboBox<T>> {
        private final String d_actionName;

        public ComboPropConn(CompElementActions.IObjectProp<ICompElement, T> prop, guiComboBox<T> control) {
            this(Intl.intl("Set Property"), prop, control);
        }
        public ComboPropConn(String actionName, CompElementActions.IObjectProp<ICompElement, T> prop, guiComboBox<T> control) {
            super(prop, control);
            d_actionName = actionName;
            control.addItemListener(this);
            // Sharing the combo box's own lock means that when it fills itself, this connection
            // sees the lock as held and ignores the selection events it fires.
            if(control instanceof MerlinComboBox)
                setUpdateLock(((MerlinComboBox) control).getUpdateLock());
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if(e.getStateChange() == ItemEvent.SELECTED) {
                // A held update lock means the selection change came from code, not from the user,
                // so it must not be written back as a property change.
                if(isLocked())
                    return;
                // The commit is deferred to a later event-dispatch turn, so the combo box finishes
                // its selection change before the property is written and the control is
                // re-initialised.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        onControlChanged();
                    }
                });
            }
        }

        @SuppressWarnings("unchecked")
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp) {
            // Listeners are removed while the combo box is filled so that setSelectedItem fires no
            // item event and does not commit.
            IListenerStripper ls = guiUtil.stripListeners(comp);
            Object val = ((CompElementActions.IObjectProp<ICompElement, ?>) prop).get(MerlinApp.getApp().getData(), objs);
            // A mixed or unsupported value across the selection shows as no selection instead of
            // picking one object's value.
            if(val == ICompElement.NON_UNIFORM || val == ICompElement.NOT_SUPPORTED)
                comp.setSelectedItem(null);
            else
                comp.setSelectedItem((T)val);
            comp.setModified(false);
            ls.restore();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp) {
            // A non-editable combo box with nothing selected has no value to write, so a cleared
            // selection never sets the property to null.
            if(!comp.isEditable() && comp.getSelectedIndex() < 0)
                return;
            setPropRecursive(d_actionName, (CompElementActions.IObjectProp) prop, objs, comp.getSelectedItem());
            // The control is re-read from the data after writing, so it shows the value as it was
            // really stored.
            initFromProp(prop, objs, comp);
        }
    }


    public static class FollowGroupLeaderPropConn extends BoolPropConnection {
        private CompElementActions.IObjectProp<ICompElement, EgressAgent> leaderProp;
        private MerlinData md;

        public FollowGroupLeaderPropConn(CompElementActions.IObjectProp<ICompElement, Boolean> prop, CompElementActions.IObjectProp<ICompElement, EgressAgent> leaderProp, guiMultiStateCheckBox control, MerlinData md) {
            super(prop, control);
            this.leaderProp = leaderProp;
            this.md = md;
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp) {
            // State 2 is the non-uniform (mixed) selection state
            if(comp.getState() != 2) {
                Boolean newval = comp.isSelected() ? Boolean.TRUE : Boolean.FALSE;
                // Turning off leader following also clears the leader, and both changes go in one
                // undo step so one undo restores both.
                if(!newval) {
                    Undo.begin(Intl.intl("Set Follow Movement Group Leader"));
                    setPropRecursive(Intl.intl("Set Movement Group Leader"), leaderProp, objs, null);
                    super.setProp(prop, objs, comp);
                    Undo.end(md);
                } else
                    super.setProp(prop, objs, comp);
            }
        }
    }


    public static class GroupLeaderPropConn<T extends ICompElement> extends ComboPropConn<T> {
        public GroupLeaderPropConn(CompElementActions.IObjectProp<ICompElement, T> prop, guiComboBox<T> control) {
            super(Intl.intl("Set Movement Group Leader"), prop, control);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp) {
            // The list is rebuilt on every refresh, and it stays empty unless exactly one group is
            // selected. With several objects or a non-group object, nothing is selected either.
            comp.setItems(new ICompElement[0]); // Clear the existing list of group members
            if(objs.size() == 1) {
                Object obj = objs.iterator().next();
                if(obj instanceof OccGroupObj) {
                    // Add all group members to the combo box
                    Collection<Proxy> proxies = ((OccGroupObj) obj).flatten(Proxy.class);
                    // The choices are the group's flattened members, so a leader can only be
                    // picked from agents inside the group.
                    for(Proxy p : proxies)
                        comp.add(p.getObj());
                    super.initFromProp(prop, objs, comp); // Set the group leader (if applicable)
                }
            }
        }
    }



    private static class FloorSortPnl extends EditorPanel {
        private static final long serialVersionUID = -1767295841240590359L;


        private final guiMultiStateCheckBox d_autoCreateFloorsCB =
                new guiMultiStateCheckBox(Intl.intl("Automatically create floors"));
        private final guiUnitDoubleField    d_autoFloorDistFld;
        private final guiMultiStateCheckBox d_autoSortCompsCB;


        public FloorSortPnl(MerlinData md) {
            guiUtil.setLongTooltip(d_autoCreateFloorsCB, Intl.intl
                    ("Automatically create new floors when adding/modifying egress\n" +
                     "components if they are outside the <b>Floor height</b> of the previous floor."));

            guiLabel distLbl = new guiLabel(Intl.intl("Floor height:"));
            distLbl.setToolTipText(Intl.intl("The minimum distance between floors to automatically create a new floor."));
            // The floor height must be strictly above zero.
            d_autoFloorDistFld = new MerlinUDF(0, DoubleVR.above(0., false));

            d_autoSortCompsCB = new guiMultiStateCheckBox(Intl.intl("Auto sort egress components"));
            guiUtil.setLongTooltip(d_autoSortCompsCB, Intl.intl
                    ("Automatically sort new and modified egress components (rooms, doors, etc.)\n" +
                     "into appropriate floors."));

            // The field is made 2 pixels shorter than the checkbox so the two rows line up in
            // height.
            d_autoFloorDistFld.setPreferredSize(new Dimension(
                    d_autoFloorDistFld.getPreferredSize().width, d_autoCreateFloorsCB.getPreferredSize().height-2));

            // The height label and field follow the create-floors checkbox, and all three follow
            // the auto-sort checkbox.
            LinkStatus.link2(d_autoCreateFloorsCB, distLbl, d_autoFloorDistFld);
            LinkStatus.link2(d_autoSortCompsCB, d_autoCreateFloorsCB, distLbl, d_autoFloorDistFld);

            addConnection(new BoolConn(FloorSort.AUTO_SELECT_FLOOR, d_autoSortCompsCB));
            addConnection(new UDConn(FloorSort.MIN_AUTO_FLOOR_DIST, d_autoFloorDistFld));
            addConnection(new BoolConn(FloorSort.AUTO_CREATE_FLOOR, d_autoCreateFloorsCB));

            guiLabel title = new guiLabel(Intl.intl("Floor Creation/Sorting"));
            title.setFont(title.getFont().deriveFont(Font.BOLD));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(title, 2);
            gb.indent();
            gb.addRow(d_autoSortCompsCB, GridBagHelper.REMAINING);
            gb.addRow(d_autoCreateFloorsCB, GridBagHelper.REMAINING);
            gb.indent();
            gb.addRow(distLbl, d_autoFloorDistFld);
            gb.finalizeRows();
        }


        @Override
        public void update(Events events) {
            // This panel edits model-wide floor options, not the selection, so only FloorSort
            // changes cause a refresh.
            if(!events.isAffected(FloorSort.class))
                return;
            super.update(events);
        }


        private static class FloorProp<ValT> implements CompElementActions.IObjectProp<ICompElement, ValT> {
            private final FloorSort.Prop<ValT> d_floorProp;

            public FloorProp(FloorSort.Prop<ValT> floorProp) {
                d_floorProp = floorProp;
            }

            @Override
            public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
                // The selected objects are ignored, because the value lives once in the model's
                // floor sort options.
                return md.floorSortOptions.get(d_floorProp);
            }
            @Override
            public void set(MerlinData md, Collection<? extends ICompElement> objs, ValT newVal) {
                Undo.begin(Intl.intl("Set Property"));
                // The options object's state is saved before it changes, so undo brings back the
                // earlier value.
                Undo.insertUndoEntry_restore(md, md.floorSortOptions);
                md.floorSortOptions.set(d_floorProp, newVal);
                Undo.end(md);
            }
        }

        private class UDConn extends UDPropConnection {
            public UDConn(FloorSort.Prop<UnitDouble> prop, guiUnitDoubleField fld) {
                super(new FloorProp<UnitDouble>(prop), fld);
            }

            @Override
            protected boolean isDataEmpty() {
                return false;
            }
        }

        private class BoolConn extends BoolPropConnection {
            public BoolConn(FloorSort.Prop<Boolean> prop, guiMultiStateCheckBox cb) {
                super(new FloorProp<Boolean>(prop), cb);
            }

            @Override
            protected boolean isDataEmpty() {
                return false;
            }
        }
    }
    


    private static class OccGroupPnl extends EditorPanel {
        private static final long serialVersionUID = 1328596925645869644L;


        private EditorPanel panel1;
        private EditorPanel panel2;


        public OccGroupPnl(MerlinData md) {
            String followLeaderLbl = Intl.intl("Follow Leader:");
            guiMultiStateCheckBox cbFollowLeader = new guiMultiStateCheckBox(followLeaderLbl);
            cbFollowLeader.setToolTipText(Intl.intl("Whether the group should follow a leader."));
            guiMultiStateCheckBox cbRespectSocialDist = new guiMultiStateCheckBox(OccGroupsPanel.SOCIAL_DIST_IN_GROUP_LBL.v1);
            cbRespectSocialDist.setToolTipText(OccGroupsPanel.SOCIAL_DIST_IN_GROUP_LBL.v2);
            MerlinComboBox<EgressAgent> leaderCb = new MerlinComboBox<EgressAgent>(md, EgressAgent.class, new EgressAgent[0]);
            // The leader combo box is linked to the follow-leader checkbox.
            LinkStatus.link2(cbFollowLeader, leaderCb);

            // The maximum distance must be above zero; the slowdown time is in seconds and also
            // bounded below by zero.
            MerlinUDF maxDistanceFld = new MerlinUDF(0, DoubleVR.above(0., true));
            MerlinUDF slowdownTimeFld = new MerlinUDF(SI.SECOND, UnitDoubleVR.above(0., SI.SECOND, true));
            guiLabel lMaxDist = new guiLabel(OccGroupsPanel.MAX_DIST_LBL.v1);
            lMaxDist.setToolTipText(OccGroupsPanel.MAX_DIST_LBL.v2);
            ColorButton colorBtn = newColorButton();
            int height = (int) colorBtn.getPreferredSize().getHeight();
            // The colour button is given a fixed width of 70 pixels and keeps its preferred
            // height.
            colorBtn.setPreferredSize(new Dimension(70, height));

            panel1 = new EditorPanel();
            panel2 = new EditorPanel();
            GridBagHelper gb = new GridBagHelper(panel1);
            gb.rowSpace = 2;
            gb.addRow(lMaxDist, maxDistanceFld, 1., GridBagHelper.REMAINING);
            guiLabel lSlowDown = new guiLabel(Intl.intl("Slowdown Time:"));
            lSlowDown.setToolTipText(Intl.intl("Time interval during which the group will keep slowing down after it is disconnected."));
            gb.addRow(lSlowDown, slowdownTimeFld, 1., GridBagHelper.REMAINING);
            gb.addRow(cbFollowLeader, leaderCb, 1., GridBagHelper.REMAINING);
            gb = new GridBagHelper(panel2);
            gb.rowSpace = 2;
            gb.addRow(cbRespectSocialDist, 1., GridBagHelper.REMAINING);
            gb.addRow(Intl.intl("Movement Group Color:"), colorBtn);
            gb.finalizeRows();

            CompElementActions.DefProp<ICompElement, EgressAgent> leaderProp = new CompElementActions.DefProp<>(OccGroupObj.PROP_GROUP_LEADER);
            panel1.addConnection(new FollowGroupLeaderPropConn(new CompElementActions.DefProp<>(OccGroupObj.PROP_REQUIRES_GROUP_LEADER), leaderProp, cbFollowLeader, md));
            panel1.addConnection(new GroupLeaderPropConn<>(leaderProp, leaderCb));
            panel1.addConnection(new UDPropConnection(new CompElementActions.DefProp<ICompElement, UnitDouble>(OccGroupObj.PROP_MAX_DISTANCE), maxDistanceFld));
            panel1.addConnection(new UDPropConnection(new CompElementActions.DefProp<ICompElement, UnitDouble>(OccGroupObj.PROP_SLOWDOWN_TIME), slowdownTimeFld));
            panel2.addConnection(new BoolPropConnection(new CompElementActions.DefProp<>(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP), cbRespectSocialDist));
            panel2.addConnection(new ColorConn(colorBtn, OccGroupObj.PROP_COLOR));
        }

        /**
         * The group settings are split into two panels, which are returned in order for the caller
         * to place.
         */
        public List<EditorPanel> getPanels() {
            return Arrays.asList(panel1, panel2);
        }
    }




    public interface IPropConnection extends IEventObserver {
        void bind(Collection<ICompElement> objs);
        void release();
        // Commits any changes to the properties
        void commit();
    }



    public abstract static class APropEditorListener implements ItemListener, FocusListener, KeyListener, ActionListener, IEventObserver {
        public abstract void onControlChanged();

        public void itemStateChanged(ItemEvent e) {
            onControlChanged();
        }

        public void focusGained(FocusEvent e) {}

        public void focusLost(FocusEvent e) {
            // Temporary focus loss, such as to a popup, does not commit; only a permanent move
            // away does.
            if(!e.isTemporary())
                onControlChanged();
        }

        public void keyPressed(KeyEvent e) {}

        public void keyReleased(KeyEvent e) {}

        public void keyTyped(KeyEvent e) {}

        public void actionPerformed(ActionEvent evt) {
            onControlChanged();
        }


    }

    public abstract static class APropConnection<T extends JComponent> extends APropEditorListener implements IPropConnection {
        protected T d_control;
        protected Collection<ICompElement> d_data;
        private Action d_listenerAction;
        protected Semaphore d_lock;

        protected boolean d_live;

        protected APropConnection(T control) {
            this(control, true);
        }
        protected APropConnection(T control, boolean commitOnEnter) {
            d_control = control;
            d_live = true;
            d_lock = new Semaphore(1);

            d_listenerAction = new AbstractAction() {
                private static final long serialVersionUID = 3563125676559170424L;
                public void actionPerformed(ActionEvent evt) {
                    onControlChanged();
                }
            };


            // Have the Enter key commit the control's value
            if(commitOnEnter) {
                KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
                d_control.getInputMap().put(enter, "enter");
                d_control.getActionMap().put("enter", d_listenerAction);
            }
        }

        public T getControl() {
            return d_control;
        }

        /**
         * Is used to prevent control events from being processed.
         * @param lock
         */

        public void setUpdateLock(Semaphore lock) {
            d_lock = lock;
        }

        public Semaphore getUpdateLock() {
            return d_lock;
        }

        protected boolean isLocked() {
            // The lock is treated as held only while its single permit is taken; it is never
            // acquired here, only tested.
            return d_lock.availablePermits() == 0;
        }

        public Collection<ICompElement> getObjs() {
            return d_data;
        }

        protected boolean isDataEmpty() {
            return d_data == null || d_data.isEmpty();
        }

        protected boolean isModified(T comp) {
            // This tests the bound control and not the comp argument. A control that cannot track
            // changes is always treated as modified.
            return !(d_control instanceof Modifiable) || ((Modifiable) d_control).isModified();
        }

        protected void setModified(T comp, boolean modified) {
            if(comp instanceof Modifiable)
                ((Modifiable) comp).setModified(modified);
        }


        public void update(Events events) {
            // Update values from selection changes

            if(!d_lock.tryAcquire())
                return;

            try {
                if(isDataEmpty())
                    return;

                initFromProp();
            }
            finally {
                d_lock.release();
            }
        }

        public void keyPressed(KeyEvent evt) {
        }

        public void setLive(boolean live) {
            d_live = live;
        }

        public boolean isLive() {
            return d_live;
        }

        @Override
        public void onControlChanged() {
            // While not live, control changes are ignored and nothing is committed.
            if(d_live)
                commit();
        }


        protected abstract void initFromProp();



        public void bind(Collection<ICompElement> objs) {
            d_data = objs;

            // This is the same refresh as update, run on the event-dispatch thread after the
            // current event, so binding is safe to call while other listeners are still running.
            Runnable r = () -> {
                if(!d_lock.tryAcquire())
                    return;
    
                try {
                    if(isDataEmpty())
                        return;
    
                    initFromProp();
                }
                finally {
                    d_lock.release();
                }
            };
            SwingUtilities.invokeLater(r);
        }

        @Override
        public void release() {
            // This swaps in an empty list rather than null, so a commit or refresh after release
            // finds no data and returns early.
            d_data = Collections.emptyList();
        }
    }




    public abstract static class ASinglePropConnection<T extends JComponent> extends APropConnection<T> {
        private Object d_prop;


        public ASinglePropConnection(Object prop, T control) {
            this(prop, control, true);
        }
        public ASinglePropConnection(Object prop, T control, boolean commitOnEnter) {
            super(control, commitOnEnter);
            d_prop = prop;
        }


        @Override
        public void commit() {
            // A failed acquire means a refresh or another commit is running on this connection,
            // and the value in the control does not come from the user.
            if(!d_lock.tryAcquire())
                return;

            try {
                if(isDataEmpty())
                    return;

                // Nothing is written when the control is unchanged, so focus loss or Enter on an
                // untouched field makes no undo entry.
                if(!isModified(d_control))
                    return;

                MerlinData md = MerlinApp.getApp().getData();
                // Updates stay paused while the properties are written, so observers are told once
                // after all selected objects change, not once per object. If setProp throws,
                // resumeUpdates is never reached, while the lock is still released.
                md.pauseUpdates();
                setProp(d_prop, d_data, d_control);
                md.resumeUpdates();
                setModified(d_control, false);
            }
            finally {
                d_lock.release();
            }
        }

        protected void initFromProp() {
            initFromProp(d_prop, d_data, d_control);
        }


        public abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T comp);

        public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T comp);
    }




    public abstract static class AMultiPropConnection<T extends JComponent> extends APropConnection<T> {
        private Collection<Object> d_props;


        public AMultiPropConnection(Collection<Object> props, T control) {
            this(props, control, true);
        }
        public AMultiPropConnection(Collection<Object> props, T control, boolean commitOnEnter) {
            super(control, commitOnEnter);
            d_props = props;
        }


        public void commit() {
            if(!d_lock.tryAcquire())
                return;

            try {
                if(isDataEmpty())
                    return;

                if(!isModified(d_control))
                    return;

                MerlinData md = MerlinApp.getApp().getData();
                md.pauseUpdates();
                setProps(d_props, d_data, d_control);
                md.resumeUpdates();
                setModified(d_control, false);
            }
            finally {
                d_lock.release();
            }
        }

        protected void initFromProp() {
            // Each property is loaded into the same control in turn, so for a property that
            // overwrites the control, the last one wins.
            for(Object prop : d_props)
                initFromProp(prop, d_data, d_control);
        }


        public abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T comp);

        public abstract void setProps(Collection<Object> props, Collection<? extends ICompElement> objs, T comp);
    }


}
