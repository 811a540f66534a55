package merlin.treeview;

import java.util.Comparator;

import javax.swing.tree.TreePath;

/**
 * Orders tree paths so that a path comes before the paths below it: shorter paths first, then
 * paths of equal length element by element. Used to expand parents before their children.
 */
public class DescendentComp implements Comparator<TreePath> {

	@Override
	public int compare(TreePath a, TreePath b) {
		// Path length decides first, so a parent, having the shorter path, always sorts before its
		// children.
		int c = Integer.compare(a.getPathCount(), b.getPathCount());
		for (int i = 0; c == 0 && i < a.getPathCount(); i++) {
			Object ea = a.getPathComponent(i), eb = b.getPathComponent(i);
			// Paths of equal length are ordered by the identity hash of their first differing
			// element. Equal elements leave the result at 0.
			if (ea != eb)
				c = Integer.compare(System.identityHashCode(ea), System.identityHashCode(eb));
		}
		return c;
	}
}
