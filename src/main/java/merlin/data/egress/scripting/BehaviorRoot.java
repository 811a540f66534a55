/*
 * Holds the model's list of behaviors, and its filter also admits nested BehaviorRoot groups. It
 * keeps two public references. NO_CHANGE stands for leaving a property as it is and is not added
 * as a member here. DEFAULT, a "Goto Any Exit" behavior built around GotoExits, is added as an
 * ordinary member. The default is added again on reset and when loading leaves the root empty.
 */
package merlin.data.egress.scripting;

import java.util.Random;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.TypeFilter;

public class BehaviorRoot extends GeomComposite<Behavior> {

    private static final long serialVersionUID = 1L;

    /** indicates that the corresponding property should not be changed
     */
    @SkipDep
    public Behavior NO_CHANGE;

    /** we have one default to get started, but it is not processed specially.
     * it is just a regular behavior, so it is initialized as a member of the root list
     */
    @SkipDep
    public Behavior DEFAULT;

    /**
     * Only this constructor adds the default; the named one, used by newGroup, creates an empty
     * group.
     */
    public BehaviorRoot() {
        this(Intl.intl("Behaviors"));
        this.addDefault();
    }

    public BehaviorRoot(final String name) {
        super(name);
        this.initNoChangeBehavior();
    }

    public void addDefault() {
        this.DEFAULT = new Behavior(Intl.intl("Goto Any Exit"), new GotoExits());
        // A fixed seed gives the default the same color each time it is created.
        this.DEFAULT.setColor(MerlinUtil.newRandomOccColor(new Random(4930185321171587L)));
        this.add(this.DEFAULT);
    }

    private void initNoChangeBehavior() {
        this.NO_CHANGE = new Behavior(Intl.intl("No Change"));
        // Same fixed-seed scheme as the default, so NO_CHANGE gets a repeatable color.
        this.NO_CHANGE.setColor(MerlinUtil.newRandomOccColor(new Random(38529902911L)));
    }

    /**
     * NO_CHANGE is taken from the source root by reference and created anew only when the source
     * has none. DEFAULT is recreated only when loading leaves no members.
     */
    public void loadFrom(final BehaviorRoot root) {
        this.pauseUpdates();
        super.loadFrom(root);
        if (this.isEmpty()) {
            this.addDefault();
        }
        this.NO_CHANGE = root.NO_CHANGE;
        if (this.NO_CHANGE == null) {
            this.initNoChangeBehavior();
        }
        this.resumeUpdates();
    }

    @Override
    public void loadFrom(final Composite<Behavior> obj) {
        assert obj instanceof BehaviorRoot;
        this.loadFrom((BehaviorRoot) obj);
    }

    private static final Predicate<ICompElement> s_filter = new TypeFilter<ICompElement>(
            new Class[]{Behavior.class, BehaviorRoot.class});

    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(final String name) {
        return new BehaviorRoot(name);
    }

    @Override
    public void reset() {
        this.pauseUpdates();
        super.reset();
        this.addDefault();
        this.resumeUpdates();
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("Behavior Group");
    }
}
