/*
 * Builds a Swing form for one occupant group: an optional group name, profile and behavior
 * distributions, a uniform-or-random placement choice, and an occupant count given one of three
 * ways (a fixed number, an area-per-occupant density, or a predefined room type). The constructor
 * creates and lays out the widgets, then loads a default spec so the form starts in a consistent
 * state. The set overloads push model values into the widgets, and get, getCount and getSpacing
 * read them back. Spacing is coded as 0 for uniform and 1 for random, with null or -1 meaning
 * neither is selected.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.scripting.Behavior;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.OccAreaListCellRenderer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ValueRange;
import thunderheadeng.util.stat.IUrn;

public class OccupancyPanel extends guiPanel
{
    private static final long serialVersionUID = -4547773031638606074L;

    private static OccupancyPanel d_panel;

    // Occupancy
    private final guiRadioButton d_constOccCountRB = new guiRadioButton(Intl.intl("By Number:"));
    private final guiRadioButton d_predefOccAreaRB = new guiRadioButton(Intl.intl("By Room Type:"));
    private final guiRadioButton d_customOccAreaRB = new guiRadioButton(Intl.intl("By Density:"));
    /**
     * Holds the "By Number" count; it starts at 50 and is limited by the range from IntVR.above(0,
     * true).
     */
    private final guiIntField d_constOccCountFld = new guiIntField(50, IntVR.above(0, true));
    private final OccTypeCB d_occAreaCB;
    private final guiLabel d_exitsLbl;
    private final MerlinUDF d_densityFld;

    private final DistributionEditor<OccProfile> d_profileDistEd;
    private final DistributionEditor<Behavior> d_behaviorDistEd;
    private final guiRadioButton d_spacingUniform;
    private final guiRadioButton d_spacingRandom;
    private final guiTextField d_groupName;

    private final guiPanel d_countPnl;

    //--------------------------------------------------------------------------------------------
    public OccupancyPanel(MerlinApp merApp, MerlinData md)
    {
        this(merApp, md, false);
    }

    public OccupancyPanel(MerlinApp merApp, MerlinData md, boolean groupNameRequired)
    {
        super(new GridBagLayout());

        // Lists the room types from md.occAreas; a selected entry is returned as the count itself
        // by getCount.
        d_occAreaCB = new OccTypeCB(md.occAreas);

        d_exitsLbl = new guiLabel(Intl.intl("Exits:"));

        d_densityFld = new MerlinUDF(2);
        // The density must be above zero in area-per-occupant units; the raw cast lets the
        // UnitDouble range be assigned to a ValueRange<UnitDouble> variable.
        ValueRange<UnitDouble> vr = (ValueRange) UnitDoubleVR.above(new UnitDouble(0,
                SIUS.unit(UnitSystem.AREA_PER_OCC)), false);
        d_densityFld.setValueRange(vr);
        d_densityFld.setHorizontalAlignment(SwingConstants.RIGHT);

        // The first button of the pair is uniform and the second is random, matching the 0 and 1
        // codes used by set(Integer) and getSpacing.
        Pair<guiRadioButton, guiRadioButton> placementBtns = guiUtil.createPlacementButtons();
        d_spacingUniform = placementBtns.v1;
        d_spacingRandom = placementBtns.v2;

        // Groups the three count radio buttons so choosing one deselects the others; the local
        // itself is never read again.
        @SuppressWarnings("unused")
        guiButtonGroup bgTotalArea = new guiButtonGroup(new AbstractButton[]{ d_constOccCountRB, d_predefOccAreaRB,
                d_customOccAreaRB});

        d_groupName = new guiTextField();

        guiLabel groupLabel = new guiLabel(Intl.intl("Group Name:"));
        d_profileDistEd = new DistributionEditor<OccProfile>(md, Intl.intl("Profile"), md.profiles,
                OccProfile.class, null);
        d_behaviorDistEd = new DistributionEditor<Behavior>(md, Intl.intl("Behavior"), md.behaviors,
                Behavior.class, null);

        TitleSeparator tSepCount = new TitleSeparator(Intl.intl("Occupant Count"));

        d_countPnl = createCountPanel(merApp);

        GridBagHelper gb = new GridBagHelper(this);

        // The name row is hidden but still laid out, and getGroupName still returns whatever the
        // field holds.
        if (!groupNameRequired)
        {
            d_groupName.setVisible(false);
            groupLabel.setVisible(false);
        }

        gb.addRow(new Object[]{ groupLabel, d_groupName, GridBagHelper.REMAINING, 1.0 });
        gb.addRow(new Object[]{ Intl.intl("Profile:"), d_profileDistEd, GridBagHelper.REMAINING, 1.0 });
        gb.addRow(new Object[]{ Intl.intl("Behavior:"), d_behaviorDistEd, GridBagHelper.REMAINING, 1.0 });
        gb.addRow(new Object[]{ Intl.intl("Placement:"), d_spacingUniform, d_spacingRandom });

        gb.addFilledRow(tSepCount);
        gb.addIdentRow(new Object[]{ d_countPnl, new double[]{ 1, 1 }, GridBagHelper.REMAINING });

        gb.finalizeRows();

        // Set all fields and update enable of all fields based on current selections
        OccupancySpec defOcc = md.getDefaultOccupancySpec();
        // Overrides the default spec's count so the form always opens with "By Number" selected
        // and 50 entered, while spacing still comes from the default spec.
        defOcc.setOccCount(new ConstOccCount(50));
        set(defOcc, md);
    }

    /**
     * Lays out three rows in the order number, density, room type; row starts at 0 and is
     * pre-incremented, so the first row is 1, and the room type combo spans three columns.
     */
    private guiPanel createCountPanel(MerlinApp merApp)
    {
        guiPanel p = new guiPanel(new GridBagLayout());

        ListCellRenderer<?> rend = new OccAreaListCellRenderer.RendWithPreview(merApp);
        d_occAreaCB.setRenderer(rend);

        guiLabel occLbl = new guiLabel(Intl.intl("pers"));

        int row = 0;
        GridBagUtil.add(p, d_constOccCountRB, 0, ++row, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(p, d_constOccCountFld, 1, row, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(p, occLbl, 2, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);

        GridBagUtil.add(p, d_customOccAreaRB, 0, ++row, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(p, d_densityFld, 1, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);

        GridBagUtil.add(p, d_predefOccAreaRB, 0, ++row, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(p, d_occAreaCB, 1, row, 3, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);

        // Ties each count radio button to the components it controls, so only the active option's
        // inputs follow its state.
        LinkStatus.link(d_constOccCountRB, new Component[]{ d_constOccCountFld, occLbl});
        LinkStatus.link(d_predefOccAreaRB, new Component[]{ d_occAreaCB});
        LinkStatus.link(d_customOccAreaRB, new Component[]{ d_densityFld});

        return p;
    }

    public guiPanel getCountPanel()
    {
        return d_countPnl;
    }

    /**
     * Fills the combo, density and count fields from an existing occupancy and sets spacing, but
     * leaves the selected count radio button unchanged. The room type is added to the combo first
     * so it can be selected even if it was not listed yet.
     */
    public void loadFrom(Occupancy occ, MerlinData md)
    {
        IOccArea type = occ.getOccDensity(md.occAreas);
        d_occAreaCB.add(type);
        d_occAreaCB.setSelectedItem(type);

        d_densityFld.setValue(type.getArea());

        int count = occ.getNumOccupants();
        d_constOccCountFld.setValue(count);

        set(Integer.valueOf(occ.getSpacing()));
    }

    //--------------------------------------------------------------------------------------------
    public void set(OccupancySpec occ, MerlinData md)
    {
        set(Integer.valueOf(occ.getSpacing()));
        set(occ.getOccCount(), md);
    }

    /**
     * Returns a new spec with only count and spacing; either may be null when nothing is selected.
     * Profile, behavior and group name are read through their own getters.
     */
    public OccupancySpec get()
    {
        OccupancySpec occ = new OccupancySpec();
        occ.setOccCount(getCount());
        occ.setSpacing(getSpacing());
        return occ;
    }

    //--------------------------------------------------------------------------------------------
    public IUrn<OccProfile> getProfileDist()
    {
        // The editor's value is cast without a check; it is assumed to hold profiles because the
        // editor was built with OccProfile.class.
        return (IUrn<OccProfile>) d_profileDistEd.getValue();
    }

    public void setProfileDist(IUrn<OccProfile> dist)
    {
        d_profileDistEd.setValue(dist);
    }

    public IUrn<Behavior> getBehaviorDist()
    {
        return (IUrn<Behavior>) d_behaviorDistEd.getValue();
    }

    public void setBehaviorDist(IUrn<Behavior> dist)
    {
        d_behaviorDistEd.setValue(dist);
    }

    //--------------------------------------------------------------------------------------------
    private void showErrorMessage(String title, String message)
    {
        JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean validateData(boolean interactive, boolean modify)
    {
        if (!super.validateData(interactive, modify))
        { return false; }
        return true;
    }

    /**
     * Applies spacing before the count, the same order used by set(OccupancySpec, MerlinData).
     */
    public void set(IOccCount type, int spacing, MerlinData md)
    {
        set(Integer.valueOf(spacing));
        set(type, md);
    }

    public void set(Integer spacing)
    {
        // Any non-null value other than -1 selects a button: 0 gives uniform, and every other
        // value, for example 1 or 2, gives random.
        if (spacing != null && spacing != -1)
        {
            if (spacing == 0)
                d_spacingUniform.setSelected(true);
            else
                d_spacingRandom.setSelected(true);
        }
        else
        {
            // Null or -1 asks for no placement choice, so both buttons are cleared.
            d_spacingRandom.setSelected(false);
            d_spacingUniform.setSelected(false);
        }
    }

    /**
     * Selects the count option that matches the type of the given count and fills its input. A
     * count that is neither ConstOccCount nor IOccArea leaves the form unchanged.
     */
    public void set(IOccCount count, MerlinData md)
    {
        // null means nothing is set
        if (count == null)
        {
            d_constOccCountRB.setSelected(false);
            d_customOccAreaRB.setSelected(false);
            d_predefOccAreaRB.setSelected(false);
        }
        // ConstOccCount means const number is set
        else if (count instanceof ConstOccCount)
        {
            d_constOccCountRB.setSelected(true);

            ConstOccCount constVal = (ConstOccCount) count;
            d_constOccCountFld.setValue(constVal.count);
        }
        // OccArea means custom or predef set
        else if (count instanceof IOccArea)
        {
            IOccArea type = (IOccArea) count;
            // Custom areas are shown by their numeric density, and predefined areas by selecting
            // the same object in the combo.
            if (md.occAreas.isCustom(type))
            {
                d_customOccAreaRB.setSelected(true);
                d_densityFld.setValue(type.getArea());
            }
            else
            {
                d_predefOccAreaRB.setSelected(true);
                d_occAreaCB.setSelectedItem(type);
            }
        }
    }

    public IOccCount getCount()
    {
        // Checks the buttons in a fixed order and returns on the first one selected; predefined
        // returns the combo's own object, while number and density create new count objects.
        if (d_constOccCountRB.isSelected())
            return new ConstOccCount((Integer) d_constOccCountFld.getValue());

        if (d_predefOccAreaRB.isSelected())
            return (IOccCount) d_occAreaCB.getSelectedItem();

        if (d_customOccAreaRB.isSelected())
            return new OccArea((UnitDouble) d_densityFld.getValue());

        // Reached when no count option is selected, for example after set(null, md).
        return null;
    }

    public Integer getSpacing()
    {
        // The reverse of set(Integer): random gives 1, uniform gives 0, and no selection gives
        // null, so a value read here and passed back to set restores the same buttons.
        if (d_spacingRandom.isSelected())
            return 1;
        if (d_spacingUniform.isSelected())
            return 0;
        return null;
    }

    public String getGroupName()
    {
        return d_groupName.getValue();
    }

    public void setGroupName(String name)
    {
        d_groupName.setValue(name);
    }
}
