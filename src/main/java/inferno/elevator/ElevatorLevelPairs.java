/*
 * ElevatorLevelPairs keeps two maps, lower to upper and upper to lower, so a double-deck level can
 * be looked up from either side of its pair. Lookups return the given level itself when it has no
 * partner. For this reason, a single-deck level acts as its own lower and upper level.
 */
package inferno.elevator;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * container used to keep track of levels for double deck elevators, where two
 * physically discrete doors open near the same levels vertical position
 */
public class ElevatorLevelPairs implements
    Serializable
{
    private static final long serialVersionUID = 1L;
    private final Map<ElevatorLevel, ElevatorLevel> lowerToUpper;
    private final Map<ElevatorLevel, ElevatorLevel> upperToLower;

    public ElevatorLevelPairs()
    {
        lowerToUpper = new LinkedHashMap<>();
        upperToLower = new LinkedHashMap<>();
    }

    /**
     * Writes both directions so the two maps stay in step for this pair.
     */
    public void put(ElevatorLevel lowerLevel, ElevatorLevel upperLevel)
    {
        lowerToUpper.put(lowerLevel, upperLevel);
        upperToLower.put(upperLevel, lowerLevel);
    }

    public ElevatorLevel getLowerLevel(ElevatorLevel level)
    {
        // A level that is not an upper level, including any unpaired level, maps to itself.
        return upperToLower.getOrDefault(level, level);
    }

    public ElevatorLevel getUpperLevel(ElevatorLevel level)
    {
        return lowerToUpper.getOrDefault(level, level);
    }

    public boolean isLowerLevel(ElevatorLevel level)
    {
        return lowerToUpper.containsKey(level);
    }

    public boolean isUpperLevel(ElevatorLevel level)
    {
        return upperToLower.containsKey(level);
    }
}
