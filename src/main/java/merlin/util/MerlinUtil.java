package merlin.util;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.tag.Tag;
import merlin.geom.Geometry;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

public class MerlinUtil extends theUtil
{
	/**
	 *  If true, then use AStar search; if false, just use brute force search.
	 */
	public static final boolean USE_ASTAR_SEARCH = false;
	
	public static UnitPoint3D getUPoint3D(Point3d p)
	{
		Unit curlu = MerlinApp.getApp().getUnitSystem().getLength();
		return UnitPoint3D.convert(p, Geometry.LENGTH_UNIT, curlu);
	}
	
	public static String format(double v, Unit from, Unit to)
	{	return Global.format(UnitDouble.convert(v,from,to), to); }
	

	public static String format(double v, Unit from, int unitType)
	{
		return format(v, from, MerlinApp.getApp().getUnitSystem().getUnit(unitType));
	}
		
	public static String format(double v, Unit from, IUnitSrc unitType)
	{	return format(v, from, unitType.getUnit()); }
	
	public static String format(UnitDouble v, Unit to)
	{	return format(v.getValueNoUnit(), v.getUnit(), to); }
	
	public static String format(UnitDouble v, IUnitSrc unitType)
	{	return format(v.getValueNoUnit(), v.getUnit(), unitType.getUnit()); }
	
	public static String format(UnitDouble v, int unitType)
	{	return format(v.getValueNoUnit(), v.getUnit(), unitType); }
	
	/**
	 * Falls back in order: empty string for null, then the app's data when the object has no
	 * domain, then the plain name or toString when there is no data at all.
	 */
	public static String getName(IMerlinObj obj)
	{
		if(obj == null) return "";
		
		MerlinData domain = (MerlinData)obj.getDomain();
		if(domain == null)
		{
			domain = MerlinApp.getAppData();
			if(domain == null)
			{
				if(obj instanceof INamed) return ((INamed)obj).getName();
				else return obj.toString();
			}
		}
		return EntryPointFactory.get(obj).tvEntryPoint.getName(domain, obj);
	}
	
	public static String getName(Object obj)
	{
		if(obj instanceof IMerlinObj) return getName((IMerlinObj)obj);
		if(obj instanceof INamed) return ((INamed)obj).getName();
		// A null input gives an empty string, never null.
		return obj == null ? "" : obj.toString();
	}
	
	public static String getNameWithBreadcrumbs(Object root, IMerlinObj mobj)
	{
		MerlinData md = MerlinApp.getApp().getData();
		Object path[] = md.hierarchy.getPath(mobj, root, false);
		
		StringBuilder desc = new StringBuilder();
		
		// Path elements with empty names are left out, and "->" is added only between names that
		// were written.
		for(int m=0; m<path.length; m++)
		{
			Object obj = path[m];
			if(obj instanceof IMerlinObj)
			{
				String name = getName((IMerlinObj)obj);
				if(name != null && !name.isEmpty())
				{
					if(desc.length() != 0) desc.append("->");
					desc.append(name);
				}
			}
		}
		return desc.toString();
	}
	
	public static <T> Collection<T> getEnabledMembers(MerlinData md, Composite<? extends ICompElement> root, 
			Class<T> type, boolean deep)
	{
		Collection<T> base = deep ? root.getDeepMembers(type) : root.getMembers(type);
		return getEnabledMembers(md, base, type);
	}
	
	public static <T> Collection<T> getEnabledMembers(MerlinData md, Collection<?> objs, Class<T> type)
	{
		return theUtil.filter(objs, type, (Predicate<T>)(o -> EntryPointFactory.get(o).tvEntryPoint.isEnabled(md, o)));
	}
	
	/**
	 * Converts a file to a path relative to the MerlinData file
	 * (in other words, a mod-relative path).
	 * @param md
	 * @param targetPath
	 * @return
	 */
	public static Path relativizeFile(MerlinData md, Path targetPath)
	{
		// When no model file is set, paths are returned unchanged.
		if(md.filename == null)
		{
			//No model file set, so don't support relative paths.
			return targetPath;
		}
		
		try
		{
			//Compute mod-relative path.
			Path pthDirPath = new File(md.filename).getParentFile().toPath();
			// relativize throws IllegalArgumentException when the two paths cannot be related, for
			// example when they have different roots; the input is then returned as given.
			return pthDirPath.relativize(targetPath);
		}
		catch(IllegalArgumentException e)
		{
			//Paths not in the same domain.
			//  Converting to rel-paths isn't supported, return the absolute path.
			return targetPath;
		}
	}
	
	/**
	 * Converts an absolute file path to a path relative to the MerlinData file
	 * (in other words, a mod-relative path).
	 * @param md
	 * @param targetPath
	 * @return
	 */
	public static Path relativizeFile(MerlinData md, String targetPath)
	{ return relativizeFile(md, new File(targetPath).toPath()); }
	
	/**
	 * Converts a file to a path relative to the current Mod.
	 * (This does not search compiled mods, only the currently loaded Mod.)
	 * @param targetPath
	 * @return
	 */
	public static Path relativizeFile(Path targetPath)
	{
		MerlinData md = MerlinApp.getAppData();
		return relativizeFile(md, targetPath);
	}
	
	/**
	 * Converts an absolute file path to a path relative to the current Mod.
	 * (This does not search compiled mods, only the currently loaded Mod.)
	 * @param absolutePath
	 * @return
	 */
	public static Path relativizeFile(String absolutePath)
	{ return relativizeFile(new File(absolutePath).toPath()); }
	
	/**
	 * Converts a mod-relative file to an absolute path relative to the MerlinData file
	 * @param md
	 * @param relativePath
	 * @return
	 */
	public static Path resolveFile(MerlinData md, Path relativePath)
	{
		try
		{
			if(md.filename == null)
			{
				//No model file set, so don't support relative paths.
				return relativePath;
			}
			
			//Compute absolute path based on mod-relative path.
			Path pthDirPath = new File(md.filename).getParentFile().toPath();
			// Any failure, including a model file with no parent directory, returns the input
			// unchanged.
			return pthDirPath.resolve(relativePath).toAbsolutePath();
		}
		catch(Exception e)
		{ return relativePath; }
	}
	
	/**
	 * Converts a mod-relative file to an absolute path relative to the MerlinData file
	 * @param md
	 * @param relativePath
	 * @return
	 */
	public static Path resolveFile(MerlinData md, String relativePath)
	{ return resolveFile(md, new File(relativePath).toPath()); }
	
	/**
	 * Converts a mod-relative file to an absolute path relative to the currently loaded Mod.
	 * @param relativePath
	 * @return
	 */
	public static Path resolveFile(Path relativePath)
	{
		MerlinData md = MerlinApp.getAppData();
		return resolveFile(md, relativePath);
	}

	/**
	 * Converts a mod-relative file path to an absolute path relative to the currently loaded Mod.
	 * @param relativePath
	 * @return
	 */
	public static Path resolveFile(String relativePath)
	{ return resolveFile(new File(relativePath).toPath()); }
	
	public static class DeepCollection<T> extends AbstractCollection<T>
	{
		private int d_size = -1;
		private final Class<T> d_typeFilter;
		private final Predicate<? super T> d_filter;
		private final Collection<?> d_objs;
		
		public DeepCollection(Object root, Class<T> typeFilter, Predicate<? super T> filter)
		{
			this(Collections.singleton(root), typeFilter, filter);
		}
		
		public DeepCollection(Collection<?> objs, Class<T> typeFilter, Predicate<? super T> filter)
		{
			d_typeFilter = typeFilter;
			d_filter = filter;
			d_objs = objs;
		}
		
		@Override
		public Iterator<T> iterator()
		{
			return new DeepIterator<>(d_objs, d_typeFilter, d_filter);
		}

		/**
		 * The count is computed by a full traversal on the first call and then cached. Later
		 * changes to the source objects are not reflected in size, although iterator() still walks
		 * the live data.
		 */
		@Override
		public int size()
		{
			if(d_size == -1)
			{
				d_size = 0;
				Iterator<?> it = iterator();
				while(it.hasNext()) { d_size++; it.next(); }
			}
			return d_size;
		}
		
		@Override
		public boolean isEmpty()
		{
			// A fresh iterator stops at the first match instead of walking the whole tree.
			return !iterator().hasNext(); //Faster than checking size and then iterating.
		}
	}
	
	private static class DeepIterator<T> implements Iterator<T>
	{
		private final Class<T> d_typeFilter;
		private final Predicate<? super T> d_filter;
		private final Stack<Iterator<?>> d_iteratorStack;
		private T d_nextObj;
		
		public DeepIterator(Collection<?> objs, Class<T> typeFilter, Predicate<? super T> filter)
		{
			d_typeFilter = typeFilter;
			d_filter = filter;
			d_iteratorStack = new Stack<>();
			d_iteratorStack.push(objs.iterator());
			
			prefetchNext();
		}
		
		/**
		 * Pre-order walk. A matching object is returned before its children are visited, but the
		 * children's iterator is already pushed so the next call continues inside them. The stack
		 * ends empty only when nothing further matches, which is what hasNext relies on. Null
		 * elements fail both isInstance and instanceof, so they are skipped and never descended
		 * into.
		 */
		private void prefetchNext()
		{
			while(!d_iteratorStack.isEmpty())
			{
				Iterator<?> curIt = d_iteratorStack.peek();
				
				while(curIt.hasNext())
				{
					boolean found = false;
					Object next = curIt.next();
					
					if(d_typeFilter.isInstance(next) && d_filter.test(d_typeFilter.cast(next)))
					{
						d_nextObj = d_typeFilter.cast(next);;
						found = true;
					}
					
					//TODO Deal with connections and overlays.
					if(next instanceof IMerlinObj)
					{
						Collection<? extends IMerlinObj> children = ((IMerlinObj)next).getChildren();
						// Empty child lists are not pushed, so every iterator on the stack belongs
						// to a node that has children.
						if(!children.isEmpty())
						{
							curIt = children.iterator();
							d_iteratorStack.push(curIt);
						}
					}
					
					if(found) return; //We found a match the user wants, return it.
				}
				d_iteratorStack.pop(); //Done examining this iterator and its children, goto parent branch.
			}
		}
		
		@Override
		public boolean hasNext()
		{
			return !d_iteratorStack.isEmpty();
		}

		@Override
		public T next()
		{
			T next = d_nextObj;
			prefetchNext();
			return next;
		}
		
		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Returns a collection that contains all elements in objs and all of their 
	 * descendants, recursively.
	 * The returned collection is lazily computed and supports live updates of the
	 * source objects (although changes to Composites may cause invalidation issues).
	 * Null objects are skipped.
	 * @param objs
	 * @return
	 */
	public static Collection<Object> flatten(Collection<?> objs)
	{ return new DeepCollection<>(objs, Object.class, Filters.acceptAll()); }

	/**
	 * Returns a collection that contains all elements in objs and all of their 
	 * descendants, recursively, that also match the specified type filter.
	 * The returned collection is lazily computed and supports live updates of the
	 * source objects (although changes to Composites may cause invalidation issues).
	 * Null objects and non-type elements are skipped.
	 * @param objs
	 * @return
	 * @see Class#cast(Object)
	 */
	public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type)
	{ return new DeepCollection<>(objs, type, Filters.acceptAll()); }
	
	/**
	 * Returns a collection that contains all elements in objs and all of their 
	 * descendants, recursively, that also match specified type and predicate filters.
	 * The returned collection is lazily computed and supports live updates of the
	 * source objects (although changes to Composites may cause invalidation issues).
	 * Null objects and non-type elements are skipped and will not be tested with
	 * the predicate; non-null elements that satisfy the type filter are then tested
	 * with the predicate.
	 * @param objs
	 * @return
	 * @see Class#cast(Object)
	 */
	public static <T> Collection<T> flatten(Collection<?> objs, Class<T> type, Predicate<? super T> filter)
	{ return new DeepCollection<>(objs, type, filter); }
	
	/**
	 * Composites are walked through for their descendants but are never returned themselves.
	 */
	public static Collection<ICompElement> flattenComposites(Collection<? extends IMerlinObj> objs)
	{ return flatten(objs, ICompElement.class, CompositeFilter.INSTANCE); }
	
	public static class CompositeFilter<T> implements Predicate<T>
	{
		public static final CompositeFilter<Object> INSTANCE = new CompositeFilter<>();
		@Override
		public boolean test(T o) { return !(o instanceof Composite); }
	}
	
	/**
	 * True only when every bit of option is set in options. Example: options 0b0110 with option
	 * 0b0100 gives true, and with 0b0101 gives false. An option of 0 is always true.
	 */
	public static boolean test(int options, int option)
	{
		return (options & option) == option;
	}
	
	public static boolean isConnected(IEgressComp source, IEgressObj...targets)
	{ return isConnected(source, Arrays.asList(targets)); }
	
	/**
	 * Returns whether source is connected to any of the targets in the
	 * connection graph.
	 * @param source
	 * @param targets
	 * @return
	 */
	public static boolean isConnected(IEgressComp source, Collection<? extends IEgressObj> targets)
	{
		if(USE_ASTAR_SEARCH) return isConnectedAStar(source, targets);
		else return isConnectedBruteForce(source, targets);
	}
	
	private static boolean isConnectedAStar(IEgressComp obj1, Collection<? extends IEgressObj> objs2)
	{
		for(IEgressObj obj2 : objs2)
			if(isConnectedAStarImpl(obj1, Collections.singleton(obj2)))
				return true;
		return false;
	}
	
	private static boolean isConnectedAStarImpl(IEgressComp obj1, Collection<? extends IEgressObj> objs2)
	{
		// A Set argument keeps its own equality. Any other collection is matched by identity
		// through IdentityHashSet.
		Set<? extends IEgressObj> objs2set = toSet(objs2);
		AStarNode start = new AStarNode(obj1, obj1.astarGetTestPoint());
		Function<AStarNode,? extends Collection<? extends AStarNode>> getAdjNodes = node -> {
			if(!(node.v1 instanceof IEgressComp)) return Collections.emptyList();
			Collection<? extends IEgressObj> adj = ((IEgressComp)node.v1).getConnections();
			adj = theUtil.filter(adj, obj -> !(obj instanceof AEgressComp) || ((AEgressComp)obj).isEnabled());
			return theUtil.map(adj, obj -> new AStarNode(obj, obj.astarGetSharedPt(node.v1)));
		};
		ToDoubleFunction<AStarNode> heuristic = node -> {
			double minDistSq = Double.POSITIVE_INFINITY;
			for(IEgressObj obj2 : objs2)
			{
				Point3d p = obj2.astarProject(node.v1, node.v2);
				if(p == null) continue;
				double distsq = node.v2.distanceSquared(p);
				if(distsq < minDistSq) minDistSq = distsq;
			}
			// Infinity means no target gave a projection, which marks the node as hopeless.
			// Otherwise the value is a straight-line distance in the same units as the cost
			// function.
			return Double.isInfinite(minDistSq) ? minDistSq : Math.sqrt(minDistSq);
		};
		ToDoubleBiFunction<AStarNode,AStarNode> cost = (nsource, ntarget) -> {
			return nsource.v2.distance(ntarget.v2);
		};
		Predicate<AStarNode> goalReached = node -> {
			return objs2set.contains(node.v1);
		};
		
		AStar.IAStarResult result = AStar.getPath(start, getAdjNodes, heuristic, cost, goalReached);
		return result instanceof AStar.AStarSuccess;
	}
	
	private static Set<? extends IEgressObj> toSet(Collection<? extends IEgressObj> objs)
	{
		if(objs instanceof Set) return (Set<? extends IEgressObj>)objs;
		if(objs.isEmpty()) return Collections.emptySet();
		if(objs.size() == 1) return Collections.singleton(objs.iterator().next());
		
		return new IdentityHashSet<>(objs);
	}
	
	/**
	 * Nodes compare equal by egress object alone and ignore the point. A* therefore treats an
	 * object as a single node no matter which shared point it was reached through. hashCode uses
	 * only v1 to stay consistent with equals.
	 */
	private static class AStarNode extends Pair<IEgressObj,Point3d>
	{
		private static final long serialVersionUID = 9187455415920842323L;

		public AStarNode(IEgressObj obj, Point3d pt)
		{
			super(obj, pt);
		}
		
		@Override
		public int hashCode() { return 0x3298fa ^ v1.hashCode(); }
		
		@Override
		public boolean equals(Object obj)
		{
			return (obj == this) || (obj instanceof AStarNode && ((AStarNode)obj).v1.equals(v1));
		}
	}
	
	private static boolean isConnectedBruteForce(IEgressComp obj1, Collection<? extends IEgressObj> objs2)
	{
		for(IEgressObj obj2 : objs2)
			if(isConnectedBruteForce(obj1, obj2))
				return true;
		return false;
	}
	
	private static boolean isConnectedBruteForce(IEgressComp obj1, IEgressObj obj2)
	{
		if(obj1 == obj2) return true;
		
		Set<IEgressObj> closed = new IdentityHashSet<>(); //Not needed for trees
		Deque<IEgressObj> open = new ArrayDeque<>();
		open.push(obj1);
		closed.add(obj1);
		
		while(!open.isEmpty())
		{
			IEgressObj comp = open.pop();
			for(IEgressObj adj : comp.getConnections())
			{
				if(adj instanceof AEgressComp)
				{
					AEgressComp aadj = (AEgressComp)adj;
					if(!aadj.isEnabled()) continue;
				}
				
				// This check must come before the IEgressComp test so that a non-component target
				// is still detected.
				if(adj == obj2) return true;
				if(adj instanceof IEgressComp && closed.add(adj))
					open.push(adj);
			}
		}
		
		return false;
	}
	
	public static Color newRandomOccColor()
	{ return newRandomOccColor(new Random()); }
	
	public static Color newRandomOccColor(Random r)
	{ return new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256)); }
	
	/**
	 * Hierarchy order is used only when some item has an ancestor that is also among the items;
	 * otherwise items sort by display name. The ancestor check walks each item up to the root, so
	 * its cost grows with item count times depth.
	 */
	public static <T extends IMerlinObj> Comparator<T> getSorter(MerlinData md, Collection<? extends T> items)
	{
		Set<? extends T> itemSet = items instanceof Set ? 
				(Set<? extends T>)items : new IdentityHashSet<>(items);
		
		boolean containsHierarchy = items.stream().anyMatch(item -> {
			Object parent = item;
			while(parent != null)
			{
				parent = md.hierarchy.getParent(parent);
				if(itemSet.contains(parent))
					return true;
			}
			return false;
		});
		
		if(containsHierarchy)
			return new MerlinHierarchy.FlattenedComparator<>(md.hierarchy);
		else
			return new SortByName<>();
	}
	
	public static class SortByName<T extends IMerlinObj> implements Comparator<T>
	{
		@Override
		public int compare(T o1, T o2)
		{
			String name1 = MerlinUtil.getName(o1);
			String name2 = MerlinUtil.getName(o2);
			return name1.compareToIgnoreCase(name2);
		}
	}
	
	/**
	 * Returns true if there are no scripting simulation paths that can be
	 * followed out of the start behavior (and all behaviors in its ChangeBehavior 
	 * network).
	 * @param seed
	 * @return
	 */
	public static boolean isBehaviorTerminal(Behavior seed)
	{
		Set<Behavior> visited = new IdentityHashSet<>();
		visited.add(seed);
		Deque<Behavior> open = new ArrayDeque<>();
		open.push(seed);

		while(!open.isEmpty())
		{
			Behavior behavior = open.removeFirst();
			
			//A behavior is terminal only if its last action is terminal, or is a
			//   ChangeBehavior whose target behaviors are all terminal.
			Optional<IBehaviorAction> lastAction = theUtil.getLast(behavior.getMembers(IBehaviorAction.class));
			if(!lastAction.isPresent()) //No actions
				return false;
			
			if(lastAction.get() instanceof ChangeBehavior)
			{
				ChangeBehavior cb = (ChangeBehavior)lastAction.get();
				for(Behavior target : cb.getAllTargetBehaviors())
				{
					if(visited.add(target))
						open.add(target);
				}
			}
			else if(lastAction.get().isTerminal())
			{
				//This action is terminal, do nothing (branch failed to hit non-terminal
				//  condition.)
			}
			else //No target, but this action is not terminal
			{
				return false;
			}
		}
		return true;
	}
	
	//TODO These aren't util methods, but they fit the category.
	//     Find a new place to define them?
	private static final Random s_curveSeedGen = new Random();
	public static boolean canRandomize(ICompElement obj)
	{ return obj.getPropTypes(1).contains(MerlinData.SEED); }
	public static long newSeed()
	{ return theUtil.randomSeed(s_curveSeedGen); }
	
	/**
	 * True when the object has no domain or its parent is not the domain itself.
	 */
	public static boolean isNonRoot(IMerlinObj obj)
	{ return obj.getDomain() == null || obj.getParent() != obj.getDomain(); }
	
	//TODO This and unit system wiget should probably all have the same class.
	//If not, we should at least share constants.
	
	/**
	 * Get a preview of what the display supplier in use is. Optionally provide unit
	 * type hints. Warning: This operation may be costly!  You may want to call
	 * as rarely as possible.
	 * @param unitTypeHints
	 * @return Supplier to map a unit to a display unit.
	 */
	public static UnaryOperator<Unit> getDisplayUnitSupplier(int... unitTypeHints)
	{
		// With no loaded data or unit system, units are passed through unchanged.
		UnitSystem unitSystem = (UnitSystem)Optional.ofNullable(MerlinApp.getAppData())
				.map(d -> d.getUnitSystem()).orElse(null);
		if(unitSystem == null) return u -> u;
		
		if(unitTypeHints.length == 0)
		{
			//No optimization possible.  Just use the unit type.
			return unit -> {
				int type = UnitSystem.getType(unit);
				return type != -1 ? unitSystem.getUnit(type) : unit;
			};
		}
		else
		{
			//Check against unit hints, then fallback to preview.
			List<Unit> unitHints = IntStream.of(unitTypeHints)
					.mapToObj(unitSystem::getUnit)
					.collect(Collectors.toList());
			
			return unit -> {
				Optional<Unit> compUnit = unitHints.stream()
						.filter(u -> UnitDouble.areCompatible(unit, u))
						.findFirst();
				if(compUnit.isPresent()) return compUnit.get();
				
				int type = UnitSystem.getType(unit);
				return type != -1 ? unitSystem.getUnit(type) : unit;
			};
		}
	}

	/**
	 * Formats a set of tag names.
	 * @param tags Tags to format.
	 * @param sep Separator between tags.
	 * @param maxLen Maximum length of the tag string.
	 * TODO Use a formatter to avoid hit-or-miss substring.
	 * @return
	 */
	public static String formatStrTags(Set<String> tags, String sep, int maxLen)
	{
		StringBuilder sb = new StringBuilder();
		sb.append('<');
		String text = String.join(sep, tags);
		String elipses = "...";
		if(text.length() > maxLen)
		{
			sb.append(text.substring(0, maxLen-elipses.length())); //Hit or miss elipses. :(
			sb.append("...");
		}
		else
		{
			sb.append(text);
		}
		sb.append('>');
		return sb.toString();
	}
	
	/**
	 * Formats a set of tags.
	 * @param tags Tags to format.
	 * @param sep Separator between tags.
	 * @param maxLen Maximum length of the tag string.
	 * @return
	 */
	public static String formatTags(Set<Tag> tags, String sep, int maxLen)
	{ return formatStrTags(theUtil.map(tags, NamedMerlinObj::getName), sep, maxLen); }
	
	public static PropertySet clone(PropertySet props,
			Function<Object,IPropertySet.Prop<?>> getProp, BiFunction<IPropertySet.Prop<?>,Object,Object> cloneValue)
	{
		return props.clone((key,val) -> {
			IPropertySet.Prop<?> prop = getProp.apply(key);
			return prop != null ? cloneValue.apply(prop, val) : val;
		});
	}

	/**
	 * Runs a read-lock task on MerlinData.
	 * @param <T>
	 * @param parent
	 * @param md
	 * @param title
	 * @param progress
	 * @param task
	 * @return
	 * @throws ExecutionException
	 * @see guiProgressMonitor#exec(java.util.concurrent.Callable)
	 * @see MerlinData#lockRead()
	 */
	public static <T> T execLongReadTask(Window parent, MerlinData md,
			String title, TaskProgress progress, Callable<T> task) throws ExecutionException
	{
		//TODO If parent null, automatically pick parent window?
		guiProgressMonitor pm = new guiProgressMonitor(parent, 
				title, true, progress, 500, true);
		// The read lock is taken inside the monitored task and released by try-with-resources,
		// even when the task throws.
		return (T)pm.exec((Callable<Object>)() -> {
			try(MerlinData.ReadLock lock = md.lockRead())
			{
				return task.call();
			}
		});
	}

	/**
	 * Like {@link #execLongReadTask(Window, MerlinData, String, TaskProgress, Callable)},
	 * but translates the ExecutionException to a runtime exception.
	 * @param <T>
	 * @param parent
	 * @param md
	 * @param title
	 * @param progress
	 * @param task
	 * @return
	 */
	public static <T> T execLongReadTaskNoThrow(Window parent, MerlinData md, String title,
			TaskProgress progress, Callable<T> task)
	{
		try { return execLongReadTask(parent, md, title, progress, task); }
		catch(ExecutionException e)
		{
			// Runtime causes are rethrown unwrapped so callers see the original exception type;
			// checked causes are wrapped.
			if(e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
			else throw new RuntimeException(e.getCause());
		}
	}
}
