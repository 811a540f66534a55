package inferno.data2;

import java.util.EnumSet;
import java.util.function.Supplier;

/**
 * Tags that the engine itself sets on occupants. Completed tags mark occupants that count as
 * having finished their evacuation (their tag time is their completion time).
 */
public enum PredefTag
{
    /** Left the model through an exit. */
    EXITED("exited", "Exited the model", true),
    /** Finished all of its behavior, whether or not it left the model. */
    FINISHED("finished", "Finished", false),
    /** Removed from the model at the end of its behavior. */
    REMOVED("removed", "Removed from the model", false),
    /** Reached a refuge room and waits there. */
    REPORT_REFUGE_REACHED("refuge_reached", "Reached a refuge area", true),
    /** Waits in place until the simulation ends. */
    REPORT_WAITING_UNTIL_END("waiting_until_end", "Waiting until the simulation ends", false);

    public final String name;
    public final String desc;
    /** Whether occupants with this tag count as completed. */
    public final boolean isCompleted;
    /** Makes the tag for a new simulation. */
    public final Supplier<Tag> newTag;

    private PredefTag(String name, String desc, boolean isCompleted)
    {
        this.name = name;
        this.desc = desc;
        this.isCompleted = isCompleted;
        // Each call builds a new Tag, so every simulation gets its own tag object rather than
        // sharing one across runs.
        this.newTag = () -> new Tag(name, desc, EnumSet.of(Tag.Options.PREDEFINED));
    }
}
