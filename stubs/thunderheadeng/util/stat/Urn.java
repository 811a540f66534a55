// Small replacement of the vendor class thunderheadeng.util.stat.Urn, written from its callers.
package thunderheadeng.util.stat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** An urn of balls, each equally likely; a value put in several times is that much more likely. */
public class Urn<T> implements IUrn<T> {
    private static final long serialVersionUID = 1L;

    private final ArrayList<T> d_balls;

    public Urn() {
        d_balls = new ArrayList<>();
    }

    public Urn(T ball) {
        d_balls = new ArrayList<>(1);
        d_balls.add(ball);
    }

    public Urn(T[] balls) {
        d_balls = new ArrayList<>(Arrays.asList(balls));
    }

    public Urn(Collection<? extends T> balls) {
        d_balls = new ArrayList<>(balls);
    }

    /** The balls, in order. */
    public List<T> getBalls() {
        return Collections.unmodifiableList(d_balls);
    }

    @Override
    public T getValue(Random rand) {
        if (d_balls.isEmpty())
            return null;
        return d_balls.get(rand.nextInt(d_balls.size()));
    }

    @Override
    public Map<T, Double> getWeights() {
        Map<T, Double> w = new LinkedHashMap<>();
        for (T t : d_balls)
            w.merge(t, 1.0, Double::sum);
        return w;
    }

    /** Draws the balls without putting them back, in a random order; when all are drawn, starts again. */
    public IUrnSampler<T> getSampler(Random rand) {
        return new IUrnSampler<T>() {
            private final List<T> d_left = new ArrayList<>();

            @Override
            public T sampleNext() {
                if (d_balls.isEmpty())
                    return null;
                if (d_left.isEmpty()) {
                    d_left.addAll(d_balls);
                    Collections.shuffle(d_left, rand);
                }
                return d_left.remove(d_left.size() - 1);
            }
        };
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Urn && ((Urn<?>) obj).getWeights().equals(getWeights());
    }

    @Override
    public int hashCode() {
        return getWeights().hashCode();
    }

    @Override
    public String toString() {
        return format2(String::valueOf);
    }
}
