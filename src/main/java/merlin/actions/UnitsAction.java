/*
 * Two shared toggle actions choose SI or English units, and a static observer keeps their
 * selection matching the data's unit system when it changes elsewhere. A single-permit semaphore
 * shared by the observer and stateChanged stops feedback between them. While the observer updates
 * a selection, stateChanged ignores the events this causes, and while a toggle is being handled
 * the observer skips. Selecting an action sets the data's unit system and stores its name in
 * preferences. The app and its data must exist when the class loads.
 */
package merlin.actions;

import java.util.concurrent.Semaphore;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class UnitsAction extends AMerlinBoolAction {

    private static final long serialVersionUID = 1664063778508194962L;

    public static final Icon ICON_EN = UIHook.loadIcon("merlin/icons/en16.png");
    public static final Icon ICON_SI = UIHook.loadIcon("merlin/icons/si16.png");

    public static final UnitsAction SI_ACTION = new UnitsAction(SIUS.getInstance(),
            Intl.intl("SI"), ICON_SI);
    public static final UnitsAction ENGLISH_ACTION = new UnitsAction(EnglishUS.getInstance(),
            Intl.intl("English"), ICON_EN);
    /**
     * The permit is taken with tryAcquire on both sides, so a change already in progress makes the
     * other side return instead of blocking.
     */
    private static Semaphore d_lock = new Semaphore(1);

    // keeps the selected action in sync with the data's unit system
    private static final IEventObserver s_actionUpdator = new IEventObserver() {
        @Override
        public void update(Events events) {
            for (EventChannel<? extends MerlinData> channel : events.getAffectedChannels(MerlinData.class)) {
                if (channel.hasChangedObjs(MerlinData.UNITSYSTEM_CHANGED)) {
                    
                    // Returning here leaves the toggles as they are while a user toggle is being
                    // processed.
                    if (!d_lock.tryAcquire())
                        return;

                    MerlinApp app = MerlinApp.getApp();
                    if (app.getUnitSystem() == SIUS.getInstance()) {
                        SI_ACTION.setSelected(true);
                    } else {
                        // Any unit system other than SI selects the English toggle.
                        ENGLISH_ACTION.setSelected(true);
                    }
                    
                    d_lock.release();
                    break;
                }
            }
        }
    };

    static {
        // The observer is added once, when the class loads.
        MerlinApp.getApp().getData().getEvents().addObserver(s_actionUpdator);
    }

    // members
    public UnitSystem d_unitSys;

    public UnitsAction(final UnitSystem unitSystem, final String menuStr, final Icon ico) {
        // Starts selected only if this action's unit system is the data's current one.
        super(menuStr, MerlinApp.getApp().getData().getUnitSystem() == unitSystem, ico);

        putValue(SHORT_DESCRIPTION, String.format(Intl.intl("Show values in %s units"),
                unitSystem.getSystemName()));

        d_unitSys = unitSystem;
    }

    @Override
    protected void stateChanged() {

        // ignore change events caused while the selection is being updated
        if (!d_lock.tryAcquire())
            return;

        super.stateChanged();
        d_lock.release();
    }

    @Override
    protected void work(MerlinData data, boolean selected) {
        // Deselection is ignored; only the action becoming selected writes the unit system and the
        // preference.
        if (selected) {
            MerlinApp.getApp().getData().setUnitSystem(d_unitSys);
            MerlinApp.getApp().getPrefs().set(MerlinPrefs.KEY_UNITSYSTEM_PROP,
                    d_unitSys.getSystemName());
        }
    }
}
