/*
 * Configures the dependency snapshot for application data. One shared callback tells the walker
 * how to reach an object's children and which value classes to skip. The three constructors differ
 * only in how the interesting dependency targets are given: not at all, as a collection, or as a
 * predicate.
 */
package merlin.util;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import merlin.data.IMerlinObj;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.geometry.nmt.AModelObj;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.units.UnitDouble;

public class MerlinDepSnapshot extends DepSnapshot
	{
	public MerlinDepSnapshot()
		{
		super(CALLBACK);
		}
	@SuppressWarnings({"unchecked", "rawtypes"})
	public MerlinDepSnapshot(final Collection<?> interestingDepOns)
		{
		super(CALLBACK, (Collection)interestingDepOns);
		}
	public MerlinDepSnapshot(final Predicate<Object> interestingDepOns)
		{
		super(CALLBACK, interestingDepOns);
		}

	private static final DepSnapshot.ICallback CALLBACK = new DepSnapshot.ICallback()
		{
		// Only IMerlinObj has children; any other object yields an empty list, so the walk stops
		// there.
		@Override
		public Iterable<?> getChildren(final Object obj)
			{
			if (obj instanceof IMerlinObj)
				return ((IMerlinObj)obj).getChildren();
			return Collections.<IMerlinObj>emptyList();
			}
		@Override
		public boolean isSkippable(final Class<?> clazz)
			{
			// Quantities, units and geometry or model classes, including their subclasses, are
			// reported as skippable.
			return
				UnitDouble.class.isAssignableFrom(clazz) ||
				Unit.class.isAssignableFrom(clazz) ||
				IGeom.class.isAssignableFrom(clazz) ||
				IGeomNode.class.isAssignableFrom(clazz) ||
				IElemSource.class.isAssignableFrom(clazz) ||
				IPropsSrc.class.isAssignableFrom(clazz) ||
				Model.class.isAssignableFrom(clazz) ||
				AModelObj.class.isAssignableFrom(clazz);
			}
		};
	}
