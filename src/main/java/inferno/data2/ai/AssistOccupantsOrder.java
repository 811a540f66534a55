package inferno.data2.ai;

/**
 * The order in which an assisted-evacuation team serves its clients (kept for reading old
 * models; teams now order clients by their assist order list, else by distance).
 */
public enum AssistOccupantsOrder
{
    /** The nearest client first. */
    DISTANCE,
    /** The order given in the input. */
    INPUT_PREFERENCE;
}
