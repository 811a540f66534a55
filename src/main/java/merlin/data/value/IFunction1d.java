package merlin.data.value;

import inferno.sim.occsource.IOccSourceFlowrate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * The shared contract for one-dimensional functions: conversion to piecewise, constant and impulse
 * forms, formatting, and translation into simulation functions. The default methods build on
 * these. The randomized impulse copies each pulse into a uniformly distributed interval,
 * integration takes the area under the simulation function, and the maximum occurrence count comes
 * from the seeded flowrate.
 */
public interface IFunction1d
   {
   PiecewiseFunction1d toPiecewise(Function1dProp prop);

   ConstFunction1d toConstant(Function1dProp prop);

   ImpulseFunction1d toImpulse(Function1dProp prop);

   default RandomizedImpulseFunction1d toRandomizedImpulse(Function1dProp prop)
      {
      ImpulseFunction1d impulse = toImpulse(prop);
      List<RandomizedImpulseFunction1d.Interval> intervals = new ArrayList<>(impulse.entries.size());
      for (ImpulseFunction1d.Pulse pulse : impulse.entries)
         intervals.add(new RandomizedImpulseFunction1d.Interval(pulse.x, pulse.duration, pulse.y));
      return new RandomizedImpulseFunction1d(RandomizedImpulseFunction1d.Distribution.UNIFORM, intervals);
      }

   String format(UnaryOperator<Unit> getDisplayUnit);

   inferno.data2.value.IFunction1d toInfernoFunction(Unit xUnit, Unit yUnit);

   IOccSourceFlowrate toInfernoOccSourceFlowrate(long occSourceSeed);

   default UnitDouble integrate(Function1dProp fprop, UnitDouble xmin, UnitDouble xmax)
      {
      Unit xUnit = SIUS.unit(fprop.x.unitType);
      Unit yUnit = SIUS.unit(fprop.y.unitType);
      return integrate(xUnit, yUnit, xmin, xmax);
      }

   default UnitDouble integrate(Unit xUnit, Unit yUnit, UnitDouble xmin, UnitDouble xmax)
      {
      // The integral's unit is y times x. For example, a flow in persons per second integrated
      // over seconds gives persons.
      Unit resultUnit = yUnit.multiply(xUnit);
      inferno.data2.value.IFunction1d ifunc = toInfernoFunction(xUnit, yUnit);
      if (ifunc == null)
         {
         // no function to integrate: the integral is zero
         return new UnitDouble(0, resultUnit);
         }
      // Both bounds are converted to xUnit so they match the units the simulation function was
      // built with.
      double result = ifunc.getAUC(xmin.get(xUnit), xmax.get(xUnit));
      return new UnitDouble(result, resultUnit);
      }

   default int getMaxNumOccs(long occSourceSeed, UnitDouble maxTime)
      {
      IOccSourceFlowrate fr = toInfernoOccSourceFlowrate(occSourceSeed);
      // maxTime is converted to seconds before the flowrate is asked for its count.
      return fr.getMaxCount(maxTime.get(SI.SECOND));
      }
   }
