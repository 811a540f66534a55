package inferno.data2.ai;

import inferno.sim.KB;

/**
 * A note of an agent's progress towards its goal, compared with the previous note to find
 * agents that are stuck.
 */
public interface IProgressNote
{
    /** Always making progress. */
    IProgressNote PROGRESSING = new Fixed(true);
    /** Never making progress. */
    IProgressNote NOT_PROGRESSING = new Fixed(false);

    /**
     * Whether src (the agent) has made progress since prevProgress, the note taken before this
     * one (null if there was none).
     */
    boolean isMakingProgress(KB kb, Object src, IProgressNote prevProgress);

    /** A note with a fixed answer. */
    final class Fixed implements IProgressNote
    {
        private final boolean d_progressing;

        /**
         * The private constructor limits fixed notes to PROGRESSING and NOT_PROGRESSING.
         */
        private Fixed(boolean progressing)
        {
            d_progressing = progressing;
        }

        @Override
        public boolean isMakingProgress(KB kb, Object src, IProgressNote prevProgress)
        {
            // The answer ignores both the agent and the previous note.
            return d_progressing;
        }

        @Override
        public String toString()
        {
            return d_progressing ? "PROGRESSING" : "NOT_PROGRESSING";
        }
    }
}
