package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.BiFunction;
import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.PredefTags;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.value.IVariant;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.TriConsumer;

@SuppressWarnings({"unchecked", "rawtypes"})
public class SelectionEditorPanel
        extends APropEditPanel<MerlinProps>
        implements IEventObserver {

    public static interface IPropConnection extends IEventObserver {
        public void bind(Collection<ICompElement> s);

        public void release();

        public void commit();
    }

    public static class UDPropConnection
            extends NumberPropConn<UnitDouble> {
        public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop,
                guiUnitDoubleField control) {
            super(prop, control, UnitDouble.class);
        }
    }

    public static class DoublePropConn
            extends NumberPropConn<Double> {
        public DoublePropConn(CompElementActions.IObjectProp<ICompElement, Double> prop,
                guiDoubleField control) {
            super(prop, control, Double.class);
        }
    }

    private static class SpeedModifierTypeProp
            extends CompElementActions.DefProp<ICompElement, SpeedModifier.Type> {
        public SpeedModifierTypeProp() {
            super(IEgressOccupiable.SPEED_MODIFIER);
        }

        @Override
        protected Object get(MerlinData md, Object prop, ICompElement obj) {
            Object val = obj.getProperty(prop);
            if (val instanceof SpeedModifier mod) {
                return mod.type;
            }
            return null;
        }

        @Override
        protected void set(
                MerlinData md, Object prop,
                ICompElement obj, SpeedModifier.Type newVal
        ) {
            SpeedModifier newModifier = getNewSpeedModifier(md, prop, obj, newVal);
            obj.setProperty(prop, newModifier);
        }

        private SpeedModifier getNewSpeedModifier(
                MerlinData md, Object prop,
                ICompElement obj, SpeedModifier.Type newVal
        ) {
            // Choosing the type that is already set keeps the existing modifier and its value. Any
            // other type replaces it with the default value for the new type.
            Object currObj = obj.getProperty(prop);
            if (currObj instanceof SpeedModifier currModifier) {
                if (currModifier.type == newVal) {
                    return currModifier;
                }
            }

            return new SpeedModifier(newVal, SpeedModifier.newValForType(newVal));
        }
    }

    private static class SpeedModifierValProp
            extends CompElementActions.DefProp<ICompElement, IVariant<UnitDouble>> {
        private final SpeedModifier.Type d_type;

        public SpeedModifierValProp(SpeedModifier.Type type) {
            super(IEgressOccupiable.SPEED_MODIFIER);
            d_type = type;
        }

        @Override
        protected Object get(MerlinData md, Object prop, ICompElement obj) {
            Object val = obj.getProperty(prop);
            if (val instanceof SpeedModifier sm) {
                // The value is shown only for the field matching the modifier's current type.
                // Fields for other types see null.
                return sm.type == d_type ? sm.value : null;
            }
            return null;
        }

        @Override
        protected void set(
                MerlinData md, Object prop,
                ICompElement obj, IVariant<UnitDouble> newVal
        ) {
            // Setting a value also forces the modifier's type to this field's type.
            SpeedModifier newModifier = new SpeedModifier(d_type, newVal);
            obj.setProperty(prop, newModifier);
        }
    }

    private static class RampSect
            extends EditorPanel {
        private static final long serialVersionUID = 8041411753500460637L;

        public RampSect() {
            guiDoubleField fldSlope = new guiDoubleField();
            fldSlope.setEditable(false);
            addConnection(
                    new DoublePropConn(
                            new CompElementActions.DefProp<>(EgressCorridor.SLOPE),
                            fldSlope));

            guiUnitDoubleField fldSlopeAngle = new MerlinUDF(7);
            fldSlopeAngle.setEditable(false);
            addConnection(new SlopeAngleConn(fldSlopeAngle));

            guiUnitDoubleField fldLen = new MerlinUDF(0);
            fldLen.setEditable(false);
            addConnection(
                    new UDPropConnection(
                            new CompElementActions.DefProp<>(EgressCorridor.LENGTH),
                            fldLen));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(Intl.intl("Incline Angle:"), fldSlopeAngle);
            gb.addRow(Intl.intl("Incline (rise/run):"), fldSlope);
            gb.addRow(Intl.intl("Length:"), fldLen);
        }

        private static class SlopeAngleConn
                extends UDPropConnection {
            public SlopeAngleConn(guiUnitDoubleField field) {
                super(new CompElementActions.DefProp<>(EgressCorridor.SLOPE), field);
            }

            @Override
            public void initFromVal(
                    Object val,
                    guiValueField<UnitDouble> comp
            ) {
                // The slope is stored as rise/run, and this field shows it converted to an angle.
                // For example, a slope of 1.0 gives atan(1), about 0.785 radians.
                if (val instanceof Double) {
                    val = getSlopeAngle(((Double) val).doubleValue());
                }
                super.initFromVal(val, comp);
            }
        }

        public static UnitDouble getSlopeAngle(double slope) {
            // NaN passes through unchanged. For a mixed selection it stays NaN rather than being
            // run through atan.
            if (Double.isNaN(slope)) {
                return new UnitDouble(slope, SI.RADIAN);
            }

            double slopeAngle = Math.atan(slope);
            return new UnitDouble(slopeAngle, SI.RADIAN);
        }
    }

    private static class StairSect
            extends EditorPanel {
        private static final long serialVersionUID = -5785590882396541290L;

        public StairSect() {
            guiUnitDoubleField fldRiser = new MerlinUDF(6);
            IPropConnection connRiser =
                    new UDPropConnection(
                            new CompElementActions.DefProp<>(EgressStair.TREAD_RISE),
                            fldRiser);

            addConnection(connRiser);

            guiUnitDoubleField fldTread = new MerlinUDF(6);
            IPropConnection connTread =
                    new UDPropConnection(
                            new CompElementActions.DefProp<>(EgressStair.TREAD_RUN),
                            fldTread);

            addConnection(connTread);

            guiUnitDoubleField fldLen = new MerlinUDF(0);
            fldLen.setEditable(false);
            addConnection(
                    new UDPropConnection(
                            new CompElementActions.DefProp<>(EgressCorridor.LENGTH),
                            fldLen));

            GridBagHelper gb = new GridBagHelper(this);

            gb.rowSpace = 1;
            gb.addRow(Intl.intl("Riser:"), fldRiser);
            gb.addRow(Intl.intl("Tread:"), fldTread);
            gb.addRow(Intl.intl("Length:"), fldLen);
        }
    }

    private static class BoundsSect
            extends EditorPanel {
        private static final long serialVersionUID = -6736958249381526284L;

        private guiTextField d_xBoundsFld;
        private guiTextField d_yBoundsFld;
        private guiTextField d_zBoundsFld;

        private volatile Thread d_lastUpdaterThread = null;

        public BoundsSect() {
            setPreferredSize(new Dimension(150, 70));

            d_xBoundsFld = new guiTextField();
            d_yBoundsFld = new guiTextField();
            d_zBoundsFld = new guiTextField();

            d_xBoundsFld.setEditable(false);
            d_yBoundsFld.setEditable(false);
            d_zBoundsFld.setEditable(false);

            Dimension preferredSize = d_xBoundsFld.getPreferredSize();
            // Widened by 30% so that two formatted numbers with units fit in one field.
            preferredSize.width *= 1.3;

            d_xBoundsFld.setPreferredSize(preferredSize);
            d_yBoundsFld.setPreferredSize(preferredSize);
            d_zBoundsFld.setPreferredSize(preferredSize);

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 3;
            gb.addRow(Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0);

            addConnection(new Updater());
        }

        public void addToLayout(GridBagHelper gb) {
            // Row spacing is temporarily set to 3 and restored by popSpacing, so the caller's
            // layout spacing is left unchanged.
            gb.pushSpacing(gb.colSpace, 3);
            gb.addRow(Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0);
            gb.popSpacing();
        }

        private void updateMinMax(Set<ICompElement> objs) {
            AABox bb = new AABox();

            if (objs != null) {
                for (ICompElement ice : objs) {
                    if (ice instanceof IMerlinGeomSrc) {
                        AABox box = ((IMerlinGeomSrc) ice).getBounds();
                        bb.add(box);
                    }
                }
            }

            final Unit u = Geometry.LENGTH_UNIT;

            Point3d boundsMin = bb.getMin();
            Point3d boundsMax = bb.getMax();
			
			// Show "Xmin" "Xmax" etc. in app length units
			UnitSystem us = MerlinApp.getApp().getUnitSystem();
			final Unit length = us.getLength();

            // Formats a min/max pair as text in the app length unit.
            BiFunction<Double, Double, String> formatBounds = (min, max) -> {
                // AABox reports empty bounds with min greater than max, so this is shown as
                // unknown rather than as reversed numbers.
                if (min > max) { // empty bounds
                    return Intl.intl("<unknown>");
                }
                else if (max - min >= Double.MAX_VALUE) {
                    return Intl.intl("<infinite>");
                }

                // Bounds are stored in Geometry.LENGTH_UNIT and converted to the user's display
                // length unit.
                return (String.format("%1.2f %s, %1.2f %s",
                        UnitDouble.convert(min, u, length), length,
                        UnitDouble.convert(max, u, length), length));

            };

            TriConsumer<guiTextField, Double, Double> updateFld =
                    (fld, min, max) -> {
                        String boundsStr = formatBounds.apply(min, max);
                        fld.setText(boundsStr);
                        fld.setToolTipText(boundsStr);
                        // The caret is moved to the start so long text shows its beginning in the
                        // narrow field.
                        fld.setCaretPosition(0);
                    };

            updateFld.accept(d_xBoundsFld, boundsMin.x, boundsMax.x);
            updateFld.accept(d_yBoundsFld, boundsMin.y, boundsMax.y);
            updateFld.accept(d_zBoundsFld, boundsMin.z, boundsMax.z);

            // The whole section is hidden when no selected element contributed geometry.
            setVisible(bb.isValid());
        }

        private class Updater
                implements IPropConnection {
            @Override
            public void bind(Collection<ICompElement> objs) {
                // The bound collection is ignored; bounds are always read from the application's
                // current selection.
                update(null);
            }

            @Override
            public void commit() {
                // nop
            }

            @Override
            public void release() {
                d_lastUpdaterThread = null;
            }

            @Override
            public void update(Events events) {
                // The starting thread is recorded before start(), so the new thread's own identity
                // check passes.
                d_lastUpdaterThread = new Thread(new PropUpdater());
                d_lastUpdaterThread.start();
            }
        }

        private class PropUpdater
                implements Runnable {
            public PropUpdater() {
            }

            @Override
            public void run() {
                // Only the most recently started updater may continue. A newer update() or a
                // release() replaces or clears the field, so older threads exit here instead of
                // overwriting the fields with a stale selection.
                if (d_lastUpdaterThread != Thread.currentThread()) {
                    return;
                }

                // Swing components and the selection are touched only on the event dispatch
                // thread, so the bounds are recomputed there rather than on this worker thread.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MerlinSelectionModel sel = MerlinApp.getApp().getData().selection;
                        Set<ICompElement> objs = sel.getSelected(ICompElement.class);
                        updateMinMax(objs);
                    }
                });
            }
        }
    }

    private static class RegionInfoSect
            extends EditorPanel {
        private static final long serialVersionUID = 1L;

        private MerlinUDF d_regionArea;

        public RegionInfoSect() {
            d_regionArea = new MerlinUDF(4);
            d_regionArea.setEditable(false);

            addConnection(new UDPropConnection(new MsrRegionAreaProp(), d_regionArea));

            guiPanel p = new guiPanel(new GridBagLayout());
            GridBagUtil.add(p, new guiLabel(Intl.intl("Area:")), 0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_regionArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);

            setLayout(new BorderLayout());
            add(p, BorderLayout.CENTER);
        }
    }

    private static class MsrRegionAreaProp
            implements CompElementActions.IObjectProp<ICompElement, UnitDouble> {
        @Override
        public void set(
			MerlinData md, Collection<? extends ICompElement> objs, UnitDouble newVal
        ) {
            // nop
        }

        @Override
        public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
            Collection<MeasurementRegionObj> regions =
				MerlinUtil.flatten(objs, MeasurementRegionObj.class);

            // NOT_SUPPORTED, rather than zero, is returned when the selection holds no measurement
            // regions.
            if (regions.isEmpty()) {
                return ICompElement.NOT_SUPPORTED;
            }

            // Each region's XY area is summed, starting from zero in the geometry area unit.
            UnitDouble totArea = new UnitDouble(0.0, Geometry.AREA_UNIT);
            for (MeasurementRegionObj obj : regions) {
                totArea = totArea.add(obj.getXYArea());
            }
            return totArea;
        }
    }


    private static class RoomPropSect
            extends EditorPanel {
        private static final long serialVersionUID = -7690179246229293050L;

        public RoomPropSect() {
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;

            addTagCheckBox(this, gb, IEgressComp.OCC_TAGS, PredefTags.SAFE.name);

            addSpeedModifier(this, gb);
            addCapacityEditor(this, gb);
        }
    }

    private static class RoomInfoSect
            extends EditorPanel {
        private static final long serialVersionUID = -7471856652914712994L;

        private guiUnitDoubleField d_fldArea;
        private guiIntField d_fldOccs;
        private guiUnitDoubleField d_fldDens;

        private volatile Thread d_lastUpdaterThread = null;

        private guiLabel d_labArea;
        private guiLabel d_labOccs;
        private guiLabel d_labDens;

        public RoomInfoSect() {
            d_labArea = new guiLabel(Intl.intl("Area:"));

            d_fldArea = new MerlinUDF(4);
            d_fldArea.setEditable(false);

            d_labOccs = new guiLabel(Intl.intl("Pers:"));

            d_fldOccs = new guiIntField(0);
            d_fldOccs.setEditable(false);

            d_labDens = new guiLabel(Intl.intl("Density:"));

            d_fldDens = new MerlinUDF(3);
            d_fldDens.setEditable(false);

            Dimension preferredSize = d_fldArea.getPreferredSize();
            // All three info fields share this widened size so they line up in the grid.
            preferredSize.width *= 1.15;

            d_fldArea.setPreferredSize(preferredSize);
            d_fldOccs.setPreferredSize(preferredSize);
            d_fldDens.setPreferredSize(preferredSize);

            guiPanel p = new guiPanel(new GridBagLayout());

            GridBagUtil.add(p, d_labArea, 0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);

            GridBagUtil.add(p, d_labOccs, 0, 1, 1, 1, 3, 6, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldOccs, 1, 1, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, 17);

            GridBagUtil.add(p, d_labDens, 0, 2, 1, 1, 3, 6, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldDens, 1, 2, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, 17);


            setLayout(new BorderLayout());
            add(p, BorderLayout.CENTER);

            addConnection(new Updater());
        }

        public void addToLayout(GridBagHelper gb) {
            gb.pushSpacing(gb.colSpace, 3);
            gb.addRow(d_labArea, d_fldArea, 1.0, 0);
            gb.addRow(d_labOccs, d_fldOccs, 1.0, 0);
            gb.addRow(d_labDens, d_fldDens, 1.0, 0);
            gb.popSpacing();
        }

        private class Updater
                implements IPropConnection {
            private Collection<ICompElement> d_objs;

            @Override
            public void bind(Collection<ICompElement> objs) {
                d_objs = objs;
                update(null);
            }

            @Override
            public void commit() {
            }

            @Override
            public void release() {
                // After release, a late update() accumulates over an empty list rather than the
                // previously bound objects.
                d_objs = Collections.EMPTY_LIST;
                d_lastUpdaterThread = null;
            }

            @Override
            public void update(Events events) {
                // Each update starts a fresh thread on a snapshot of the bound objects. Earlier
                // threads are not interrupted; they notice the changed field and stop on their
                // own.
                d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
                d_lastUpdaterThread.start();
            }
        }

        private UnitDouble accumulateUD(Object prop,
                                        Collection<ICompElement> objs,
                                        Unit defUnit) {
            UnitDouble udSum = null;

            Collection<ICompElement> dColl = MerlinUtil.flattenComposites(objs);
            for (ICompElement leaf : dColl) {
                // The leaf list can be long, so supersession is checked per element. The null
                // return is ignored by the caller only because of the check that follows the
                // accumulation.
                if (d_lastUpdaterThread != Thread.currentThread()) {
                    return null;
                }

                Object property = leaf.getProperty(prop);
                if (property != null && property != ICompElement.NOT_SUPPORTED) {
                    UnitDouble ud = (UnitDouble) property;
                    // The first found value becomes the running sum, so it keeps that element's
                    // unit. Elements that are missing or NOT_SUPPORTED are skipped.
                    if (udSum == null) {
                        udSum = ud;
                    }
                    else {
                        udSum = udSum.add(ud);
                    }
                }
            }

            // With no contributing elements, the area is zero in the caller's unit, never null.
            if (udSum == null) {
                udSum = new UnitDouble(0, defUnit);
            }
            return udSum;
        }

        private int accumulateInt(Object prop,
                                  Collection<ICompElement> objs) {
            int sum = 0;

            Collection<ICompElement> dColl = MerlinUtil.flattenComposites(objs);
            for (ICompElement leaf : dColl) {
                // The per-element supersession check matches accumulateUD. The 0 returned here is
                // discarded by the caller's own check.
                if (d_lastUpdaterThread != Thread.currentThread()) {
                    return 0;
                }

                Object property = leaf.getProperty(prop);
                if (property != null && property != ICompElement.NOT_SUPPORTED) {
                    Integer i = (Integer) property;
                    if (i != null) {
                        sum += i.intValue();
                    }
                }
            }

            return sum;
        }

        private class PropUpdater
                implements Runnable {
            private final Collection<ICompElement> d_elements;

            public PropUpdater(Collection<ICompElement> elements) {
                d_elements = elements;
            }

            @Override
            public void run() {
                MerlinData md = MerlinApp.getAppData();
                // The read lock is held for the whole accumulation, so element properties cannot
                // change between the area pass and the occupant pass.
                try (MerlinData.ReadLock lock = md.lockRead()) {
                    UnitSystem us = MerlinApp.getApp().getUnitSystem();
                    Unit areaUnit = us.getUnit(4);

                    UnitDouble area = accumulateUD(IEgressOccupiable.AREA, d_elements, areaUnit);
                    int occs = accumulateInt(IEgressOccupiable.OCC_COUNT, d_elements);

                    // A newer update() or release() may have started while the sums were being
                    // built. The accumulators return null or 0 when superseded, so this check must
                    // come before area is dereferenced or results are posted.
                    if (d_lastUpdaterThread != Thread.currentThread()) {
                        return;
                    }

                    double a = area.getValue(areaUnit);
                    // Density is occupants per area in the area unit. For example, 12 persons over
                    // 48 area units gives 0.25. Zero area gives infinity, or NaN when there are
                    // also zero occupants.
                    UnitDouble dens = new UnitDouble(occs / a, us.getUnit(3));

                    EventQueue.invokeLater(() -> {
						d_fldArea.setValue(area);
						d_fldOccs.setValue(occs);
						d_fldDens.setValue(dens);
					});
                }
            }
        }

    }
}
