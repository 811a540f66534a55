/*
 * Edits an occupant spacing value through a button whose text shows the formatted spacing, or a
 * mixed marker for null. Pressing the button opens a modal dialog whose panel offers three
 * radio-button choices, each tied to a curve editor. The panel is loaded from the current value
 * and, when the dialog is accepted, saved back. Only a changed result is applied, after which the
 * editor marks itself modified and touches the shared Comm. Because setValue clears the modified
 * flag, those two calls must stay in that order.
 */
package merlin.gui.agents;

import static merlin.Intl.intl;

import java.util.Objects;
import java.util.function.BiFunction;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import merlin.data.egress.agents.OccProfile.Spacing;
import merlin.data.egress.agents.OccProfile.SpacingType;
import merlin.gui.guiUtil;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

public class PersonalDistanceEditor
    extends HTMLBtn
    implements Modifiable, IValEditor<Spacing>
{
    private static final long serialVersionUID = 1L;

    private final Comm d_comm;
    private Spacing d_spacing;
    private boolean d_modified;

    public PersonalDistanceEditor(Comm comm) {
        // Passes 15 as the curve options handed to each curve editor in the dialog.
        this(comm, 15);
    }
    
    public PersonalDistanceEditor(Comm comm, int options) {
        super("");
        d_comm = comm;
        d_modified = false;
        // Each press builds a new dialog and panel, so the panel starts from its defaults and then
        // from the current value.
        addActionListener(
            e -> {
                guiDialog dlg = new guiDialog(
                    SwingUtilities.getWindowAncestor(this),
                    intl("Personal Distance"), 9);
                SpacingPnl pnl = new SpacingPnl(options);
                pnl.load(d_spacing);
                dlg.getDialogPane().add(pnl);
                // A result of 1 is taken as acceptance, and any other result leaves the value
                // unchanged.
                if (dlg.doModal() == 1) {
                    Spacing newSpacing = pnl.save();
                    // If the dialog is accepted with an equal result, nothing changes and no
                    // notification fires.
                    if (!Objects.equals(newSpacing, d_spacing)) {
                        setValue(newSpacing);
                        // This must come after setValue, because setValue resets the modified flag
                        // to false.
                        setModified(true);
                        // The Comm is touched only for edits made in the dialog, not when setValue
                        // is called from code.
                        d_comm.touch(e);
                    }
                }
            });
        update();
    }

    @Override
    public void add(GridBagHelper gb) {
        gb.add(this, 1.0);
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public Class<Spacing> getType() {
        return Spacing.class;
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    @Override
    public void setValue(Spacing spacing) {
        // Equal values, including two nulls, return early. No property change fires and the
        // modified flag stays as it was.
        if (Objects.equals(spacing, d_spacing)) {
            return;
        }
        Spacing oldVal = d_spacing;
        d_spacing = spacing;
        update();
        // A value set from outside is treated as the saved state, so the modified flag is cleared.
        // The dialog handler sets it again afterwards.
        setModified(false);
        firePropertyChange("value", oldVal, d_spacing);
    }

    @Override
    public Spacing getValue() {
        return d_spacing;
    }

    /**
     * Refreshes the button text, using the escaped mixed marker when there is no value.
     */
    private void update() {
        setText(d_spacing != null ? format(d_spacing) : intl("&lt;mixed&gt;"));
    }

    private static String format(Spacing spacing) {
        return spacing.format();
    }

    /**
     * Wraps a non-empty tooltip in HTML and turns newlines into line breaks so multi-line text
     * shows. An empty tooltip is set unchanged.
     */
    private static <T extends JComponent> T setTooltip(T c, String tt) {
        if (!tt.isEmpty()) {
            tt = tt.replace("\n", "<br>");
            tt = "<html>" + tt + "</html>";
        }
        c.setToolTipText(tt);
        return c;
    }
    
    /**
     * Panel of three grouped radio buttons, each paired with its own curve editor. The selected
     * button decides which spacing type and curve save returns.
     */
    private static class SpacingPnl
        extends guiPanel
    {
        private static final long serialVersionUID = 1L;

        private final IValEditor<ICurve> d_personalDist;
        private final IValEditor<ICurve> d_queueDensity;
        private final IValEditor<ICurve> d_queueArea;

        private final guiRadioButton d_comfortDistRB;
        private final guiRadioButton d_queueDensityRB;
        private final guiRadioButton d_queueAreaRB;
        
        public SpacingPnl(int curveOpts) {
            BiFunction<String, String, guiRadioButton> newRB =
                (lbl, tt) -> setTooltip(new guiRadioButton(lbl), tt);
            // Helper that wraps a number and unit in a constant curve, used for each editor's
            // default value.
            BiFunction<Double, Unit, ConstantCurve> cc =
                (val, unit) -> new ConstantCurve(
                    new UnitDouble(val, unit));
            
            d_comfortDistRB = newRB.apply(
                intl("Personal Distance:"),
                intl("The desired separation distance to maintain with other occupants."));
            // Each curve editor starts with a constant default: 0.08 m for personal distance, 4.0
            // in occupant-density units, and 0.25 in area-per-occupant units. load overwrites only
            // the editor for the stored type.
            d_personalDist = new VerboseCurveEditor(
                UnitSystem.LENGTH, false, curveOpts);
            d_personalDist.setValue(
                cc.apply(0.08, SI.METER));
            LinkStatus.link(d_comfortDistRB, d_personalDist.getComponent());

            d_queueDensityRB = newRB.apply(
                intl("From Queue Density:"),
                intl("An approximate occupant density to maintain."));
            d_queueDensity = new VerboseCurveEditor(
                UnitSystem.OCC_DENSITY, false, curveOpts);
            d_queueDensity.setValue(
                cc.apply(4.0, SIUS.unit(UnitSystem.OCC_DENSITY)));
            LinkStatus.link(d_queueDensityRB, d_queueDensity.getComponent());

            d_queueAreaRB = newRB.apply(
                intl("From Queue Area:"),
                intl("An approximate amount of area to maintain around the occupant."));
            d_queueArea = new VerboseCurveEditor(
                UnitSystem.AREA_PER_OCC, false, curveOpts);
            d_queueArea.setValue(
                cc.apply(0.25, SIUS.unit(UnitSystem.AREA_PER_OCC)));
            LinkStatus.link(d_queueAreaRB, d_queueArea.getComponent());

            guiUtil.group(d_comfortDistRB, d_queueDensityRB, d_queueAreaRB);

            GridBagHelper gb = new GridBagHelper(this);
            gb.addIdentRow(d_comfortDistRB, d_personalDist, 1.0, 0);
            gb.addIdentRow(d_queueDensityRB, d_queueDensity, 1.0, 0);
            gb.addIdentRow(d_queueAreaRB, d_queueArea, 1.0, 0);
            gb.finalizeRows();
        }

        public void load(Spacing spacing) {
            // Null clears all three buttons so none is selected, and save turns that back into
            // null.
            if (spacing == null) {
                d_queueAreaRB.setSelected(false);
                d_queueDensityRB.setSelected(false);
                d_comfortDistRB.setSelected(false);
            } else {
                // Only the editor for the stored type receives the curve, while the other two keep
                // their defaults.
                switch (spacing.type) {
                    case AREA:
                        d_queueAreaRB.setSelected(true);
                        d_queueArea.setValue(spacing.val);
                        break;

                    case DENSITY:
                        d_queueDensityRB.setSelected(true);
                        d_queueDensity.setValue(spacing.val);
                        break;

                    case COMFORT_DIST:
                        d_comfortDistRB.setSelected(true);
                        d_personalDist.setValue(spacing.val);
                        break;

                    // A type not listed here selects no button and loads no curve.
                    default:
                        break;
                }
            }
        }

        /**
         * Checks the buttons in a fixed order: personal distance, then area, then density. The
         * first selected one gives the type, paired with its editor's current curve.
         */
        public Spacing save() {
            SpacingType type;
            ICurve val;
            if (d_comfortDistRB.isSelected()) {
                type = SpacingType.COMFORT_DIST;
                val = d_personalDist.getValue();
            } else if (d_queueAreaRB.isSelected()) {
                type = SpacingType.AREA;
                val =
                    d_queueArea.getValue();
            } else if (d_queueDensityRB.isSelected()) {
                type = SpacingType.DENSITY;
                val =
                    d_queueDensity.getValue();
            } else {
                // No selection yields null, matching the mixed state that load shows for a null
                // value. Accepting with nothing selected when the value was already null therefore
                // changes nothing.
                return null;
            }
            return new Spacing(type, val);
        }
    }
}
