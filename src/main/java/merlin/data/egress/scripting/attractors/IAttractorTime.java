/*
 * Models when an occupant considers a trigger, as one of three serializable kinds: automatic,
 * after a delay distribution, or at a wait-until time. Each kind converts itself to a simulation
 * IEventTime through toSim. The Type enum ties each kind's class to its label, description, editor
 * factory and default-value factory. newEditor walks Type in declaration order and builds a
 * MultiValEditor with one entry per kind, each backed by the matching AutoEditor, DelayEditor or
 * TimeEditor.
 */
package merlin.data.egress.scripting.attractors;

import inferno.data2.ai.IEventTime;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.stat.VerboseDistributedValEditor;
import merlin.gui.value.MultiValEditor;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.MappedValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

public interface IAttractorTime extends Serializable
{
    /**
     * One constant per kind; newEditor reads the constants in declaration order, so reordering
     * them reorders the editor's entries.
     */
    public enum Type
    {
        AUTO(Auto.class,
             Intl.intl("Automatic"),
             "<html>" +
             Intl.intl("The <b>Decision Time</b> is chosen based on the occupant's current movement state:<br>" +
                       "<b>Idling:</b> The occupant considers the trigger at a random time in the future<br>before " +
                       "their current idle period is over. <br>" +
                       "<b>Seeking:</b> The occupant considers the trigger immediately."),
             (md,compact) -> new AutoEditor(),
             md -> Auto.INSTANCE) ,

        /**
         * Default is a constant zero-second delay. Only this editor factory uses the compact flag,
         * which picks the DelayEditor panel.
         */
        DELAY(Delay.class,
              Intl.intl("Delay"),
              Intl.intl("The occupant considers the trigger after a delay."),
              (md,compact) -> new DelayEditor(compact),
              md -> new Delay(new ConstantCurve(new UnitDouble(0,SI.SECOND)))) ,

        /**
         * Default wraps a constant zero-second curve in a SimpleWaitUntilSrc.
         */
        TIME(Time.class,
             Intl.intl("Specific Time"),
             Intl.intl("The occupant considers the trigger at a specific time."),
             (md,compact) -> new TimeEditor(),
             md -> new Time(new IWaitUntilSrc.SimpleWaitUntilSrc(new ConstantCurve(new UnitDouble(0,SI.SECOND))))) ;

        public final Class<? extends IAttractorTime> type;
        public final String name;
        public final String desc;
        public final BiFunction<MerlinData,Boolean,? extends IValEditor<? extends IAttractorTime>> newEditor;
        public final Function<MerlinData,? extends IAttractorTime> getDefaultValue;

        /**
         * The type parameter T makes each constant's class and editor factory agree on the value
         * type; the fields then hold them under wildcards.
         */
        private <T extends IAttractorTime> Type(Class<T> type,
                                                String name,
                                                String desc,
                                                BiFunction<MerlinData,Boolean,IValEditor<T>> newEditor,
                                                Function<MerlinData,? extends IAttractorTime> getDefaultValue)
        {
            this.type = type;
            this.name = name;
            this.desc = desc;
            this.newEditor = newEditor;
            this.getDefaultValue = getDefaultValue;
        }

    }

    /** Converts this into a simulation event time. */
    public IEventTime toSim();

    /** Creates a new editor for IAttractorTime values. */
    public static IValEditor<IAttractorTime> newEditor(MerlinData md, boolean compact)
    {
        List<MultiValEditor.Entry<IAttractorTime,? extends IAttractorTime>> entries = new ArrayList<>();
        // Each entry gets its own editor, created here, and the raw cast fits the wildcard editor
        // into the entry's type. A null value is rejected. The last function keeps a value that is
        // already this entry's kind and maps any other value to the kind's default. Example: given
        // a Delay, the TIME entry's function returns a new zero-second Time, while the DELAY
        // entry's returns the same Delay.
        for(Type type : Type.values())
            entries.add(new MultiValEditor.Entry<>(type.name,
                                                   type.desc,
                                                   (IValEditor)type.newEditor.apply(md,compact),
                                                   v -> (v != null),
                                                   () -> true,
                                                   v -> (type.type.isInstance(v)) ? v : type.getDefaultValue.apply(md)));

        return new MultiValEditor<>(IAttractorTime.class, entries, !compact);
    }

    /** Automatic event time. */
    public class Auto implements IAttractorTime
    {
        private static final long serialVersionUID = 1L;
        public static final Auto INSTANCE = new Auto();

        /**
         * Deserialization returns the shared INSTANCE instead of a new copy. Because Auto does not
         * override equals, this keeps a loaded value identical, and so equal, to INSTANCE.
         */
        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }

        @Override
        public String toString()
        {
            return "Automatic";
        }

        @Override
        public IEventTime toSim()
        {
            return IEventTime.Auto.INSTANCE;
        }
    }

    /**
     * Has no inputs: add places nothing, loading ignores the value, and saving always yields
     * Auto.INSTANCE.
     */
    public class AutoEditor extends AValEditor<Auto>
    {
        private static final long serialVersionUID = 1L;


        public AutoEditor()
        {
            super(Auto.class);
        }

        @Override
        public void add(GridBagHelper gb) {}
        @Override
        protected void loadValue(Auto value) {}
        @Override
        protected Auto saveValue()
        {
            return Auto.INSTANCE;
        }
    }

    /** A delay. */
    public class Delay implements IAttractorTime
    {
        private static final long serialVersionUID = 1L;

        /**
         * Must be non-null, because equals and hashCode dereference it.
         */
        public final IDistributedVal<UnitDouble> value;

        public Delay(IDistributedVal<UnitDouble> value)
        {
            this.value = value;
        }

        @Override
        public boolean equals(Object obj)
        {
            if(obj == this) return true;
            // Requires an exact class match rather than instanceof, so a subclass instance never
            // equals a Delay.
            if(obj == null ||
               !obj.getClass().equals(getClass())) return false;

            Delay v = (Delay)obj;
            return v.value.equals(value);
        }
        @Override
        public int hashCode()
        {
            // Derived from value alone, so Delays that are equal under equals hash alike.
            return 0x7f89234 ^ value.hashCode();
        }
        @Override
        public String toString()
        {
            return String.format("Delay: %s", value.toString());
        }
        @Override
        public IEventTime toSim()
        {
            // Passes this Delay's distribution to the simulation's delay type.
            return new IEventTime.Delay(value);
        }
    }

    public class DelayEditor extends MappedValEditor<Delay,IDistributedVal<UnitDouble>>
    {
        public DelayEditor(boolean compact)
        {
            // Loading unwraps value, and saving wraps the edited distribution in a new Delay.
            // Compact mode uses a compact panel bounded by UnitDoubleVR.above(0, SI.SECOND, true);
            // otherwise a verbose editor in UnitSystem.TIME is used.
            super(Delay.class,
                  (compact) ?
                  new CompactDistributedValPnl(Intl.intl("Delay"),1,UnitDoubleVR.above(0, SI.SECOND,true)) :
                  new VerboseDistributedValEditor(UnitSystem.TIME,false),
                  val -> new Delay(val),
                  val -> val.value);
        }
    }

    /** A specific occupant event time. */
    public class Time implements IAttractorTime
    {
        private static final long serialVersionUID = 1L;

        /**
         * Must be non-null, because equals, hashCode and toSim dereference it.
         */
        public final IWaitUntilSrc value;

        public Time(IWaitUntilSrc value)
        {
            this.value = value;
        }

        @Override
        public boolean equals(Object obj)
        {
            if(obj == this) return true;
            if(obj == null ||
               !obj.getClass().equals(getClass())) return false;

            Time v = (Time)obj;
            return v.value.equals(value);
        }
        @Override
        public int hashCode()
        {
            return 0xaf7893 ^ value.hashCode();
        }
        @Override
        public String toString()
        {
            return String.format("Time: %s", value.toString());
        }
        @Override
        public IEventTime toSim()
        {
            // Conversion is delegated wholly to the wait-until source.
            return value.toSim();
        }
    }

    public class TimeEditor extends MappedValEditor<Time,IWaitUntilSrc>
    {
        public TimeEditor()
        {
            // Loading unwraps the IWaitUntilSrc, and saving wraps the edited source in a new Time.
            super(Time.class,
                  new WaitUntilSrcPnl(Intl.intl("Time")),
                  val -> new Time(val),
                  val -> val.value);
        }
    }
}
