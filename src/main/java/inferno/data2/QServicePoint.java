/*
 * Serves one occupant at a time at a fixed location for a service time drawn from a distribution.
 * The parent queue assigns the occupant and the ready flag. Each update checks whether the
 * occupant has come within the parent's end-point radius, then counts time up to the drawn
 * duration, then asks the parent to discharge it. State resets only if the parent accepts the
 * discharge.
 */
package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Map;
import java.util.Random;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

public class QServicePoint implements Serializable
{
	static final long serialVersionUID = 1;
	
	private final String d_name;
	private QBaseQueue d_parent;
	private final IDistributedVal<UnitDouble> d_waitTimeDist;
	private final TriPoint d_location;
	private OccAgent d_curOcc; //Occ the servicepoint is waiting for
	private boolean d_ready; //Waiting for an Occ?
	private boolean d_serviceWaiting; //Occ present?
	private double d_currentOccRequiredTime; //Service time drawn from the distribution when the Occ arrives
	private double d_currentOccServiceTimer; //When Occ is present, increments up to required time
	
	public QServicePoint(String name, TriPoint loc, IDistributedVal<UnitDouble> dist)
	{
		d_ready = true;
		d_serviceWaiting = false;
		// Placeholder value, overwritten by a draw in arriveOccupant before the timer is ever
		// compared.
		d_currentOccRequiredTime = 4;
		d_currentOccServiceTimer = 0;
		
		d_name = name;
		d_location = loc;
		d_waitTimeDist = dist;
	}
	
	public String getName()
	{
		return d_name;
	}
	
	protected void setParent(QBaseQueue parent)
	{
		d_parent = parent;
	}
	
	public boolean isReady()
	{
		return d_ready;
	}
	
	protected void setReady(boolean ready)
	{
		d_ready = ready;
	}
	
	public OccAgent getServicingOcc()
	{
		return d_curOcc;
	}
	
	protected void setServicingOcc(OccAgent occ)
	{
		d_curOcc = occ;
	}
	
	public double getAvgWaitTime() {
		// Distributions that are neither curves nor urns report 1.0 second.
		double time = 1.0;

		if (this.d_waitTimeDist instanceof ICurve) {
			ICurve d_waitCurve = (ICurve) this.d_waitTimeDist;
			time = d_waitCurve.getAvg().getValue(SI.SECOND);
		} else if (this.d_waitTimeDist instanceof IUrn<?>) {
			IUrn<UnitDouble> d_waitUrn;
			d_waitUrn = (IUrn<UnitDouble>) this.d_waitTimeDist;
			double avg = 0.0;
			// The urn's value is the sum of value times weight, e.g. 2 s and 4 s at weight 0.5
			// each give 3 s; this is the mean only when the weights sum to one.
			Map<UnitDouble, Double> weights = d_waitUrn.getWeights();
			for (UnitDouble dub : weights.keySet()) {
				avg += dub.getValue(SI.SECOND)*weights.get(dub);
			}
			time = avg;
		}

		return time;
	}
	
	private void dischargeOccupant()
	{
		// If the parent refuses, nothing resets, so the finished check passes again and discharge
		// is retried on every later update.
		if (d_parent.tryDischargeOccupant(d_curOcc))
		{
			d_currentOccServiceTimer = 0;
			d_serviceWaiting = false;
			d_ready = true;
			d_curOcc = null;
		}
	}
	
	public void arriveOccupant(KB kb, Occupant occ)
	{
		d_serviceWaiting = true;
		// A random stream tied to this occupant makes the drawn service time repeatable.
		Random rnd = kb.getTimeBasedRandom(occ, 547786162991L);
		d_currentOccRequiredTime = d_waitTimeDist.getValue(rnd).getValue(SI.SECOND);
	}
	
	public TriPoint getLocation()
	{
		return d_location;
	}
	
	public void update(KB kb, double dt)
	{
		if (getIsOccupantWaiting())
		{
			if (isOccupantFinished())
			{
				dischargeOccupant();
			}
			else
			{
				// Time only accumulates while an occupant is present and not yet finished.
				d_currentOccServiceTimer += dt;
			}
		}
		else if (d_curOcc != null && d_curOcc.getLoc().p.distance(d_location.p) <= d_parent.getEndPointRadius(d_curOcc))
		{
			arriveOccupant(kb, d_curOcc.getOcc());
		}
	}
	
	public IDistributedVal<?> getServiceTimeDistribution() {
		return this.d_waitTimeDist;
	}
	
	protected IDistributedVal<UnitDouble> getWaitTimeDist()
	{
		return d_waitTimeDist;
	}
	
	public boolean getIsOccupantWaiting()
	{
		return d_serviceWaiting;
	}
	
	private boolean isOccupantFinished()
	{
		// Strictly greater, so a 4 s service with 1 s steps finishes on the update after the timer
		// first reaches 4.
		return d_currentOccServiceTimer > d_currentOccRequiredTime;
	}
}
