/*
 * Reads and writes one property across a set of composite elements with undo support. DefProp.set
 * first records restore entries for the elements where the property is locally defined, then
 * assigns the value to each given object. DefProp.get folds the values of all objects into one, or
 * a NOT_SUPPORTED or NON_UNIFORM marker. The protected per-object hooks let subclasses change how
 * values are stored, read and compared.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.theUtil;

public class CompElementActions
{
	public interface IObjectProp<ObjT,PropT>
	{
		void set(MerlinData md, Collection<? extends ObjT> objs, PropT newVal);
		Object get(MerlinData md, Collection<? extends ObjT> objs);
	}
	
	public static class DefProp<ObjT extends ICompElement, PropT> implements IObjectProp<ObjT, PropT>
	{
		private final Object d_prop;
		
		public DefProp(Object prop)
		{
			d_prop = prop;
		}
		
		public Object getProp() { return d_prop; }
		
		protected void saveState(MerlinData md, Object prop, Collection<? extends ObjT> objs, PropT newVal)
		{
			// Undo is recorded on the elements found by flattening, not only the objects passed
			// in.
			List<ICompElement> modObjs = flattenToLocallyDefined(d_prop, objs);
			Undo.insertUndoEntry_propRestore(md, modObjs, d_prop);
		}
		
		protected void set(MerlinData md, Object prop, ObjT obj, PropT newVal)
		{
			obj.setProperty(d_prop, newVal);
		}
		
		protected Object get(MerlinData md, Object prop, ObjT obj)
		{
			return obj.getProperty(d_prop);
		}
		
		protected boolean equal(MerlinData md, PropT obj1, PropT obj2)
		{
			return Objects.equals(obj1, obj2);
		}
		
		@Override
		public void set(MerlinData md, Collection<? extends ObjT> objs, PropT newVal)
		{
			// State is saved before any object changes, so the undo entry holds the old values.
			saveState(md, d_prop, objs, newVal);
			for (ObjT obj : objs) set(md, d_prop, obj, newVal);
		}
		
		@Override
		public Object get(MerlinData md, Collection<? extends ObjT> objs)
		{
			// The loop skips unsupported values, keeps the first real one and compares the rest to
			// it: NOT_SUPPORTED, 5, 5 gives 5; 5, 7 gives NON_UNIFORM; all unsupported gives
			// NOT_SUPPORTED.
			if (objs.isEmpty()) return ICompElement.NOT_SUPPORTED;
			
			Object val = ICompElement.NOT_SUPPORTED;
			for (ObjT obj : objs)
			{
				Object val2 = get(md, d_prop, obj);
				if (val2 == ICompElement.NON_UNIFORM) return ICompElement.NON_UNIFORM;
				if (val2 == ICompElement.NOT_SUPPORTED) continue;
				
				if (val == ICompElement.NOT_SUPPORTED) val = val2;
				else if (!equal(md, (PropT)val, (PropT)val2)) return ICompElement.NON_UNIFORM;
			}
			
			return val;
		}
	}
	
	public static void setProperty(Object prop, Collection<? extends ICompElement> objs, Object newVal)
	{
		MerlinData md = Composite.getDomain(objs);
		new DefProp<>(prop).set(md, objs, newVal);
	}
	
	public static List<ICompElement> flattenToLocallyDefined(Object prop, Collection<? extends ICompElement> objs)
	{
		List<ICompElement> modObjs = new ArrayList<>();
		flattenToLocallyDefined(prop, objs, modObjs);
		return modObjs;
	}
	
	private static void flattenToLocallyDefined(Object prop, Collection<? extends ICompElement> objs, List<ICompElement> result)
	{
		for (ICompElement obj : objs)
		{
			// An element that defines the property locally is taken and its children are not
			// visited; otherwise the search descends into its ICompElement children.
			if (obj.getPropTypes(1).contains(prop))
			{
				result.add(obj);
				continue;
			}
			
			flattenToLocallyDefined(prop, theUtil.filter(obj.getChildren(), ICompElement.class), result);
		}
	}
}
