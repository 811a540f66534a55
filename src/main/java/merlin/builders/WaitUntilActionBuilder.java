/*
 * Builds a WaitUntil action from a wait source, which defaults to a constant 10 second curve.
 * setWaitSrc swaps the source under the builder's lock and fires TRIGGER_TIME_CHANGED.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.WaitUntil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

public class WaitUntilActionBuilder extends ABehaviorActionBuilder
{
	 public static final Object TRIGGER_TIME_CHANGED = "WaitUntilActionBuilder.TRIGGER_TIME_CHANGED";
	 
	 /**
	  * With this default, create always has a source to pass to WaitUntil before any setter call.
	  */
	 private IWaitUntilSrc d_waitSrc = new IWaitUntilSrc.SimpleWaitUntilSrc(new ConstantCurve(
				new UnitDouble(10.0, SI.SECOND)));
	 
	 public WaitUntilActionBuilder(MerlinData md)
	 {
		super(md);
	 }
	 public IWaitUntilSrc getWaitSrc() {return d_waitSrc;}
	 public void setWaitSrc(IWaitUntilSrc waitSrc)
	 {
			// When the lock is not obtained, the call returns without changing the source or
			// firing an event.
			if(!lock())
				return;
			d_waitSrc = waitSrc;
			// The event name mentions trigger time, but it is fired whenever the whole source
			// object is replaced.
			firePropChanged(TRIGGER_TIME_CHANGED);
			release();
	 }
	 
	 @Override
	protected IBehaviorAction create(MerlinData md)
	 {
		 return new WaitUntil(d_waitSrc);
	 }
	 
	 @Override
	protected void reset()
	 {
		 
	 }
	 
	 @Override
	public boolean isValid()
	 {
		 return true;
	 }
	 
	 @Override
	protected String getName(MerlinData md)
	 {
		 // A new WaitUntil is built on each call, so the name reflects the source currently set.
		 return create(md).getName();
	 }
	 
	 @Override
	protected boolean mustBeLast(MerlinData md)
	 {
		 return create(md).mustBeLast();
	 }
}
