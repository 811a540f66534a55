// Small replacement of the vendor class thunderheadeng.geometry.RTree, written from its callers.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * R-tree of objects keyed by their bounding boxes (Guttman, quadratic split). Objects are kept by
 * identity; an object inserted several times is found once per insertion and removed at once.
 */
public class RTree<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final class Node implements Serializable {
        private static final long serialVersionUID = 1L;
        final boolean leaf;
        final AABox box = new AABox();
        final List<Object> children = new ArrayList<>(); // Node, or Entry in a leaf
        Node parent;

        Node(boolean leaf) { this.leaf = leaf; }

        AABox boxOf(Object child) {
            return child instanceof Node ? ((Node) child).box : ((Entry) child).box;
        }

        void recalc() {
            box.reset();
            for (Object c : children) box.add(boxOf(c));
        }
    }

    private static final class Entry implements Serializable {
        private static final long serialVersionUID = 1L;
        final AABox box;
        final Object obj;
        Node leaf;

        Entry(AABox box, Object obj) { this.box = box; this.obj = obj; }
    }

    private final int d_min, d_max;
    private Node d_root = new Node(true);
    private final IdentityHashMap<Object, List<Entry>> d_entries = new IdentityHashMap<>();
    private int d_pauseCount = 0;

    public RTree() {
        this(2, 8);
    }

    public RTree(int minChildren, int maxChildren) {
        d_max = Math.max(maxChildren, 3);
        d_min = Math.max(1, Math.min(minChildren, d_max / 2));
    }

    public boolean isEmpty() {
        return d_entries.isEmpty();
    }

    /** The bounds the object was inserted with (its first insertion), or null when it is not in the tree. */
    public AABox getBounds(T obj) {
        List<Entry> es = d_entries.get(obj);
        return es == null || es.isEmpty() ? null : new AABox(es.get(0).box);
    }

    /** Marks every object in the tree (as INSIDE), in tree order. */
    public void getAll(IResult<? super T> result) {
        if (!d_root.children.isEmpty()) find(d_root, b -> Containment.INSIDE, result, true);
    }

    public void clear() {
        d_root = new Node(true);
        d_entries.clear();
    }

    /** Bounds of everything in the tree (invalid when empty). */
    public AABox getBoundingBox() {
        return new AABox(d_root.box);
    }

    /** Removing objects does not shrink or merge nodes until condensing resumes. */
    public void pauseCondensing() {
        d_pauseCount++;
    }

    public void resumeCondensing() {
        if (d_pauseCount > 0) d_pauseCount--;
        if (d_pauseCount == 0) condenseAll(d_root);
    }

    public void insert(AABox bounds, T obj) {
        Entry e = new Entry(new AABox(bounds), obj);
        d_entries.computeIfAbsent(obj, k -> new ArrayList<>(1)).add(e);
        place(e);
    }

    /** Puts an entry in the best leaf and updates the tree above it. */
    private void place(Entry e) {
        Node leaf = chooseLeaf(d_root, e.box);
        e.leaf = leaf;
        leaf.children.add(e);
        leaf.box.add(e.box);
        adjust(leaf);
    }

    /** Removes every insertion of obj; false when it was not in the tree. */
    public boolean remove(T obj) {
        List<Entry> es = d_entries.remove(obj);
        if (es == null) return false;
        for (Entry e : es) {
            Node n = e.leaf;
            n.children.remove(e);
            if (d_pauseCount == 0) condense(n);
        }
        return true;
    }

    /** Marks every object whose box the test does not reject, with its containment. */
    public void find(ITest<AABox> test, IResult<? super T> result) {
        if (d_root.children.isEmpty()) return;
        find(d_root, test, result, false);
    }

    @SuppressWarnings("unchecked")
    private void find(Node n, ITest<AABox> test, IResult<? super T> result, boolean inside) {
        result.validate();
        for (Object c : new ArrayList<>(n.children)) {
            AABox b = n.boxOf(c);
            Containment ct = inside ? Containment.INSIDE : test.test(b);
            if (ct == Containment.OUTSIDE) continue;
            if (c instanceof Node) find((Node) c, test, result, ct == Containment.INSIDE);
            else result.mark((T) ((Entry) c).obj, ct);
        }
    }

    private Node chooseLeaf(Node n, AABox b) {
        while (!n.leaf) {
            Node best = null;
            double bestGrow = Double.MAX_VALUE, bestVol = Double.MAX_VALUE;
            for (Object c : n.children) {
                Node cn = (Node) c;
                double vol = cn.box.volume(1e-9);
                double grow = new AABox(cn.box).add(b).volume(1e-9) - vol;
                if (grow < bestGrow || (grow == bestGrow && vol < bestVol)) {
                    best = cn;
                    bestGrow = grow;
                    bestVol = vol;
                }
            }
            n = best;
        }
        return n;
    }

    private void adjust(Node n) {
        while (n != null) {
            if (n.children.size() > d_max) split(n);
            n.recalc();
            n = n.parent;
        }
    }

    private void split(Node n) {
        List<Object> items = new ArrayList<>(n.children);
        // quadratic pick seeds: the pair wasting the most volume
        int s1 = 0, s2 = 1;
        double worst = -Double.MAX_VALUE;
        for (int i = 0; i < items.size(); i++) {
            for (int j = i + 1; j < items.size(); j++) {
                AABox bi = n.boxOf(items.get(i)), bj = n.boxOf(items.get(j));
                double d = new AABox(bi).add(bj).volume(1e-9) - bi.volume(1e-9) - bj.volume(1e-9);
                if (d > worst) { worst = d; s1 = i; s2 = j; }
            }
        }
        Node a = new Node(n.leaf), b = new Node(n.leaf);
        Object i1 = items.get(s1), i2 = items.get(s2);
        items.remove(s2);
        items.remove(s1);
        addTo(a, n, i1);
        addTo(b, n, i2);
        for (Object it : items) {
            int remaining = items.size();
            Node target;
            if (a.children.size() + remaining <= d_min && a.children.size() < d_min) target = a;
            else if (b.children.size() < d_min && b.children.size() + remaining <= d_min) target = b;
            else {
                AABox bb = n.boxOf(it);
                double ga = new AABox(a.box).add(bb).volume(1e-9) - a.box.volume(1e-9);
                double gb = new AABox(b.box).add(bb).volume(1e-9) - b.box.volume(1e-9);
                target = ga < gb || (ga == gb && a.children.size() <= b.children.size()) ? a : b;
            }
            addTo(target, n, it);
        }
        if (n.parent == null) {
            Node root = new Node(false);
            a.parent = root;
            b.parent = root;
            root.children.add(a);
            root.children.add(b);
            root.recalc();
            d_root = root;
        } else {
            Node p = n.parent;
            p.children.remove(n);
            a.parent = p;
            b.parent = p;
            p.children.add(a);
            p.children.add(b);
        }
    }

    private static void addTo(Node target, Node from, Object item) {
        target.children.add(item);
        target.box.add(from.boxOf(item));
        if (item instanceof Node) ((Node) item).parent = target;
        else ((Entry) item).leaf = target;
    }

    private void condense(Node n) {
        List<Entry> orphans = new ArrayList<>();
        while (n != null) {
            Node p = n.parent;
            if (p != null && n.children.size() < d_min) {
                p.children.remove(n);
                collect(n, orphans);
            } else {
                n.recalc();
            }
            n = p;
        }
        while (!d_root.leaf && d_root.children.size() == 1) {
            d_root = (Node) d_root.children.get(0);
            d_root.parent = null;
        }
        for (Entry e : orphans) place(e);
    }

    private void condenseAll(Node n) {
        if (!n.leaf) for (Object c : new ArrayList<>(n.children)) condenseAll((Node) c);
        if (n.leaf && n.children.size() < d_min) condense(n);
        else n.recalc();
    }

    private static void collect(Node n, List<Entry> out) {
        for (Object c : n.children) {
            if (c instanceof Node) collect((Node) c, out);
            else out.add((Entry) c);
        }
    }
}
