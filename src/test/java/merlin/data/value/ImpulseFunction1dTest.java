package merlin.data.value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import merlin.data.OccSourceObj;
import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;

import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitDouble;

/** Converting an occupant source's flow rate pulses to a piecewise-linear function. */
public class ImpulseFunction1dTest {

    @Test
    public void lastEndlessPulseAfterZeroGivesAnIncreasingFunction() {
        Function1dProp prop = OccSourceObj.PROP_FLOW_RATE;
        // Units come from the property's axes in SI, so the raw values below are SI values.
        UnitDouble zeroRate = new UnitDouble(0.0, SIUS.unit(prop.y.unitType));
        UnitDouble rate = new UnitDouble(2.0, SIUS.unit(prop.y.unitType));
        UnitDouble start = new UnitDouble(5.0, SIUS.unit(prop.x.unitType));
        // An infinite end: the pulse never stops.
        UnitDouble endless = new UnitDouble(Double.POSITIVE_INFINITY, SIUS.unit(prop.x.unitType));
        ImpulseFunction1d impulse = new ImpulseFunction1d(zeroRate,
                List.of(new ImpulseFunction1d.Pulse(start, endless, rate)));

        PiecewiseFunction1d.Entry[] entries = impulse.toPiecewise(prop).entries;

        // x must rise by more than 1e-9 at each entry, so no two entries share an x.
        for (int i = 1; i < entries.length; i++)
            assertTrue(entries[i].x.gt(entries[i - 1].x, 1.0e-9), "x must increase at entry " + i);
        // Rises from zero around x=5 and keeps the pulse's rate to the end.
        assertEquals(2, entries.length);
        assertEquals(0.0, entries[0].y.getRawValue(), 1e-12);
        // The first entry lies before 5 and the second after it: the rise is spread around the
        // start, not a vertical step at 5.
        assertTrue(start.gt(entries[0].x, 1e-12));
        assertTrue(entries[1].x.gt(start, 1e-12));
        assertEquals(2.0, entries[1].y.getRawValue(), 1e-12);
    }
}
