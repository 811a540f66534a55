// Small replacement of the vendor class thunderheadeng.util.ResultsIdGen, written from its callers.
package thunderheadeng.util;

import java.security.SecureRandom;
import java.util.Random;

/** Makes the ids that tie model objects to their results: random positive longs. */
public class ResultsIdGen {
    /** Ids from an unpredictable seed. */
    public static final ResultsIdGen INSTANCE = new ResultsIdGen(new SecureRandom().nextLong());

    private final Random d_rand;

    /** Ids from the seed: the same seed gives the same ids. */
    public ResultsIdGen(long seed) {
        d_rand = new Random(seed);
    }

    public synchronized long nextId() {
        long id;
        do {
            id = d_rand.nextLong() & Long.MAX_VALUE;
        } while (id == 0);
        return id;
    }
}
