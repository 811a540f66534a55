/*
 * Builds a Wait action from a distributed wait time, which defaults to a constant 10 seconds.
 * setWaitTime replaces the value under the builder's lock and fires WAIT_TIME_CHANGED.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

public class WaitActionBuilder extends ABehaviorActionBuilder
{
	 public static final Object WAIT_TIME_CHANGED = "WaitActionBuilder.WAIT_TIME_CHANGED";
	 
	 /**
	  * Because of this default, create works before setWaitTime is ever called.
	  */
	 private IDistributedVal<UnitDouble> d_waitTime = new ConstantCurve(new UnitDouble(10.0,
				SI.SECOND));
	 
	 public WaitActionBuilder(MerlinData md)
	 {
		super(md);
	 }
	 
	 public void setWaitTime(IDistributedVal<UnitDouble> waitTime)
	 {
		// When the lock is not obtained, the new value is dropped silently and no event fires.
		if(!lock())
			return;
		d_waitTime = waitTime;
		// The event is fired before release, so listeners run while the lock is still held.
		firePropChanged(WAIT_TIME_CHANGED);
		release();
	 }
	 public IDistributedVal<UnitDouble> getWaitTime() {return d_waitTime;}
	 
	 @Override
	public boolean isValid()
	 {
		 return true;
	 }
	 
	 @Override
	protected IBehaviorAction create(MerlinData md)
	 {
		 return new Wait(d_waitTime);
	 }
	 
	 @Override
	public void reset()
	 {
		 
	 }
	 
	 @Override
	protected String getName(MerlinData md)
	 {
		 // The name comes from a fresh Wait built from the current wait time, so it follows each
		 // setWaitTime.
		 return create(md).getName();
	 }
	 
	 @Override
	protected boolean mustBeLast(MerlinData md)
	 {
		 return create(md).mustBeLast();
	 }
}
