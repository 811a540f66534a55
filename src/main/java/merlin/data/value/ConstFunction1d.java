/*
 * A one-dimensional function that gives the same unit-bearing value at every x. It converts itself
 * into the other forms: a two-point piecewise function at x = 0 and 1, an impulse that starts at 0
 * and never ends, and a simulation-side constant read in the requested y unit.
 */
package merlin.data.value;

import inferno.sim.occsource.AUCOccSourceFlowrate;
import inferno.sim.occsource.IOccSourceFlowrate;

import java.io.Serializable;
import java.util.Collections;
import java.util.function.UnaryOperator;

import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class ConstFunction1d implements IFunction1d, Serializable
   {
   static final long serialVersionUID = 1;

   public final UnitDouble val;

   public ConstFunction1d(UnitDouble val)
      {
      this.val = val;
      }

   @Override
   public boolean equals(Object obj)
      {
      return obj == this || obj instanceof ConstFunction1d
         && ((ConstFunction1d)obj).val.equals(val);
      }

   @Override
   public int hashCode()
      {
      // The hash is built only from val, which matches equals comparing only val.
      return 0xf88d83ef ^ val.hashCode();
      }

   @Override
   public String format(UnaryOperator<Unit> getDisplayUnit)
      {
      return Global.format(val, getDisplayUnit.apply(val.getUnit()), 3);
      }

   @Override
   public inferno.data2.value.IFunction1d toInfernoFunction(Unit xUnit, Unit yUnit)
      {
      ConstFunction1d cfunc = this;
      // Only the y unit matters here, because a constant has no x dependence. For example, a value
      // of 2 per second read in per-second units gives 2.
      double val = cfunc.val.get(yUnit);
      return new inferno.data2.value.ConstFunction1d(val);
      }

   @Override
   public IOccSourceFlowrate toInfernoOccSourceFlowrate(long occSourceSeed)
      {
      return new AUCOccSourceFlowrate(
         toInfernoFunction(SI.SECOND, Unit.ONE.divide(SI.SECOND)));
      }

   @Override
   public PiecewiseFunction1d toPiecewise(Function1dProp prop)
      {
      Unit xUnit = SIUS.unit(prop.x.unitType);
      // Both points carry the same value, in the x unit taken from the property.
      return PiecewiseFunction1d.newFunction(
         new UnitDouble(0, xUnit), val,
         new UnitDouble(1, xUnit), val);
      }

   @Override
   public ConstFunction1d toConstant(Function1dProp prop)
      {
      return this;
      }

   @Override
   public ImpulseFunction1d toImpulse(Function1dProp prop)
      {
      Unit xUnit = SIUS.unit(prop.x.unitType);
      // The first argument is zero in val's unit. A single pulse starts at x = 0, lasts an
      // infinite duration, and has height val.
      return new ImpulseFunction1d(new UnitDouble(0, val.getUnit()),
         Collections.singletonList(new ImpulseFunction1d.Pulse(
            new UnitDouble(0, xUnit), new UnitDouble(Double.POSITIVE_INFINITY, xUnit), val)));
      }
   }
