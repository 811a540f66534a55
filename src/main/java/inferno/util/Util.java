/*
 * Static helpers used across the simulation code. binarySearch searches an inclusive index range
 * of a sorted list and encodes misses as an insertion point. The two R-tree routines time
 * rebuilding an agent tree from scratch against removing and reinserting agents; one returns their
 * ratio and one prints averages. createBins groups value-sorted items into runs of near-equal
 * values. isOrdered reports whether a collection or map has a fixed iteration order, and
 * reverseStream streams a random-access list from its end.
 */
package inferno.util;

import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.RandomAccess;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import thunderheadeng.geometry.RTree;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.ListSet;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Various static methods that don't belong anywhere better
 *
 *
 */

public class Util {
  public static <T> int binarySearch(List<T> a, T key, Comparator<? super T> c ) {
    return binarySearch(a, 0, a.size()-1, key, c);
  }

  /**
   * Searches only indices beginIx through endIx inclusive; the list must be sorted by c over that
   * range. A hit returns its index; a miss returns -(insertion point + 1), always negative.
   * Example: [1, 3, 5] with key 4: mid 1 holds 3 so low becomes 2, mid 2 holds 5 so high becomes
   * 1, and the result is -(2 + 1) = -3. An empty list passes endIx = -1, skips the loop and
   * returns -1.
   */
  public static <T> int binarySearch(List<T> a, int beginIx, int endIx, T key, Comparator<? super T> c) {
    assert (beginIx >= 0 && endIx < a.size());
    int low = beginIx;
    int high = endIx;

    while (low <= high) {
      int mid = (low + high) >> 1;
      T midVal = a.get(mid);
      int cmp = c.compare(midVal, key);
      if (cmp < 0) {
        low = mid+1;
      } else if (cmp > 0) {
        high = mid-1;
      } else {
        return mid;
      }
    }

    return -(low+1);
  }


  public static double calcRTreeRebuildFactor(List<OccAgent> agents) {
    return calcRTreeRebuildFactor(agents, 20, new RTree<>());
  }

  /**
   * Estimates which share of agents can be moved in the tree for the cost of one full rebuild.
   * Each of averagingCount rounds times inserting every agent into the cleared tree, then removing
   * and reinserting all agents in shuffled order. The factor reduces to insertTime / updateTime,
   * so timer units cancel: an average insert of 2 and update of 8 gives 0.25. It is clamped to [0,
   * 1]; an empty list yields 0/0 = NaN, which passes both comparisons unchanged.
   */
  public static double calcRTreeRebuildFactor(List<OccAgent> agents, int averagingCount, RTree<OccAgent> occFinder) {
    theTimer timer = new theTimer();
    double insertTime = 0;
    double updateTime = 0;
    List<OccAgent> updateAgents = new ArrayList<>(agents);

    for (int m = 0; m < averagingCount; ++m) {
      // insertion time
      occFinder.clear();
      timer.reset();
      for (OccAgent occ : agents) {
        occFinder.insert(occ.getOcc().getBoundingBox(false), occ);
      }
      insertTime += timer.curr();

      // update time on all agents, in shuffled order
      Collections.shuffle(updateAgents);
      timer.reset();
      for (OccAgent occ : updateAgents) {
        occFinder.remove(occ);
        occFinder.insert(occ.getOcc().getBoundingBox(false), occ);
      }
      updateTime += timer.curr();
    }

    insertTime /= averagingCount;
    updateTime /= averagingCount;
    double updatePerOcc = updateTime / agents.size();

    double factor = insertTime /updatePerOcc/ agents.size();
    if (factor < 0.0) {
      factor = 0.0;
    } else if (factor > 1.0) {
      factor = 1.0;
    }
    return factor;
  }

  public static void profileRTreeRebuild(List<OccAgent> agents, double updateFactor) {
    profileRTreeRebuild(agents, updateFactor, 20, new RTree<>());
  }

  public static void profileRTreeRebuild(List<OccAgent> agents, double updateFactor, int count, RTree<OccAgent> occFinder) {
    theTimer timer = new theTimer();
    // Truncates, e.g. 0.25 with 10 agents gives 2; a factor above 1 would index past the end of
    // removeAgents, so it must stay within [0, 1].
    int updateCount = (int) (updateFactor * agents.size());
    double insertTime = 0;
    double updateTime = 0;
    List<OccAgent> removeAgents = new ArrayList<>(agents);
    for (int m = 0; m < count; ++m) {
      occFinder.clear();

      // insert all agents
      timer.reset();
      for (OccAgent occ : agents) {
        occFinder.insert(occ.getOcc().getBoundingBox(false), occ);
      }
      insertTime += timer.curr();

      // update a set number of agents
      Collections.shuffle(removeAgents);
      timer.reset();
      for (int n = 0; n < updateCount; ++n) {
        OccAgent occ = removeAgents.get(n);
        occFinder.remove(occ);
        occFinder.insert(occ.getOcc().getBoundingBox(false), occ);
      }
      updateTime += timer.curr();
    }
    double avgInsert = insertTime / count;
    double avgUpdate = updateTime / count;
    System.out.printf("avg insert all: %g%n", avgInsert);
    System.out.printf("avg update %d: %g%n", updateCount, avgUpdate);
  }

  public static class MapValueSorter<T> implements Comparator<T> {
    private Map<T, Double> d_values;

    public MapValueSorter(Map<T, Double> values) {
      d_values = values;
    }

    @Override
    public int compare(T e1, T e2) {
      // Both elements must have a value in the map; a missing key unboxes null and throws
      // NullPointerException.
      return Double.compare(d_values.get(e1), d_values.get(e2));
    }
  }

  /**
   * Sorts items in place by their mapped values and returns the sizes of runs whose values lie
   * within tolerance of the run's first value, where tolerance is max(binFrac × first value,
   * minBinSize). Members' map values are overwritten with that first value. Example with binFrac
   * 0.1, minBinSize 1 and values 10, 10.5, 12, 30: 10.5 joins the bin of 10, 12 starts a new bin,
   * 30 starts another, giving [2, 1, 1]. Zero or one item returns [1].
   */
  private static <T> int[] createBins(List<T> items, Map<T, Double> valMap, double binFrac, double minBinSize) {
    if (items.size() <= 1) {
      return new int[]{1};
    }

    Collections.sort(items, new MapValueSorter<>(valMap));

    double minTol = minBinSize;
    int binSize = 1;
    double currDist = valMap.get(items.get(0));
    List<Integer> binSizes = new ArrayList<>();
    for (int m = 1; m < items.size(); ++m) {
      T door = items.get(m);
      double dist = valMap.get(door);
      double tol = Math.max(binFrac * currDist, minTol);
      if (theUtil.eq(currDist, dist, tol)) {
        ++binSize;
        valMap.put(door, currDist); // overwrite actual distance so future comparisons work better
      } else {
        currDist = dist;
        binSizes.add(binSize);
        binSize = 1;
      }
    }
    binSizes.add(binSize);
    return theUtil.toIntArray(binSizes);
  }

  /**
   * True for empty or single-element collections and for types whose iteration order is fixed by
   * insertion, index or sort order; any other type returns false even if its order happens to be
   * stable.
   */
  public static boolean isOrdered(Collection<?> c) {
    return c.isEmpty() || c.size() == 1 ||
      c instanceof List || c instanceof LinkedHashSet || c instanceof LinkedIdentityHashSet ||
      c instanceof Queue || c instanceof SortedSet || c instanceof ListSet;
  }

  public static boolean isOrdered(Map<?,?> m) {
    return m.isEmpty() || m.size() == 1 ||
      m instanceof LinkedHashMap || m instanceof LinkedIdentityHashMap ||
      m instanceof SortedMap || m instanceof ListMap;
  }

  public static <T> Stream<T> reverseStream(List<T> items) {
    // Each element is read with get, which is only cheap on random-access lists.
    assert items instanceof RandomAccess;
    // The size is captured now but elements are read lazily, so the list must not shrink before
    // the stream is consumed. For size 3, i = 0, 1, 2 maps to indices 2, 1, 0; an empty list gives
    // rangeClosed(0, -1), an empty stream.
    final int num = items.size()-1;
    return IntStream.rangeClosed(0,num).mapToObj(i -> items.get(num - i));
  }
}
