package merlin.builders;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

/**
 * Corridor builder that produces stairs, carrying a tread rise and run whose signs encode the
 * stair's direction.
 */
public class StairBuilder extends CorridorBuilder
{
	public static final Object TRISE_CHANGED = "StairBuilder.TRISE_CHANGED";
	public static final Object TRUN_CHANGED = "StairBuilder.TRUN_CHANGED";
	/**
	 * Changes that can alter validity: width, rise, run, a placed point or the termination
	 * criteria.
	 */
	public static final Object[] VALIDITY_CHANGES = new Object[] { WIDTH_CHANGED,
		TRISE_CHANGED, TRUN_CHANGED, POINT_SET, TERM_CRITERIA_CHANGED };
	
	public UnitDouble d_treadRise = getDefaultRise();
	public UnitDouble d_treadRun = new UnitDouble(11.0, NonSI.INCH);
	
	public StairBuilder(MerlinData data, CorridorBuilder.Mode mode)
	{
		// The default criteria end the stair after 17 steps of the default 7 inch rise, so a stair
		// needs 119 inches of height change.
		super(data, mode, new StairUtil.StepCountTermCrit(17.0, getDefaultRise().
				getValue(Geometry.LENGTH_UNIT)));
	}
	
	/**
	 * A method rather than a field, because the superclass constructor call needs the value before
	 * instance fields exist.
	 */
	private static UnitDouble getDefaultRise()
	{
		return new UnitDouble(7.0, NonSI.INCH);
	}
	
	@Override
	protected EgressCorridor build(EgressCorridor.CorridorGeom geom, IEgressOccupiable room1,
			IEgressOccupiable room2)
	{
		EgressStair stair = new EgressStair(Intl.intl("Stair"), room1, room2, geom);
		stair.setTreadRise(d_treadRise);
		stair.setTreadRun(d_treadRun);
		return stair;
	}
	
	@Override
	protected String generateNextName(MerlinData md)
	{
		return md.stairNameGen.nextName();
	}
	
	@Override
	protected String getActionName()
	{
		return Intl.intl("New Stair");
	}
	
	@Override
	protected CorridorUtil.IBoundaryGen getBoundaryGen()
	{
		// Boundaries are built from the current signed rise and run, converted to the geometry
		// length unit.
		return new EgressStair.BoundaryGen(
				getTreadRise().getValue(Geometry.LENGTH_UNIT),
				getTreadRun().getValue(Geometry.LENGTH_UNIT));
	}

	public UnitDouble getTreadRise()
	{
		return d_treadRise;
	}
	public void setTreadRise(UnitDouble treadRise)
	{
		setProperty(StairBuilder.class, "d_treadRise", treadRise, true,
				TRISE_CHANGED);
		// A step-count criterion stores the rise it measures against, so it is rebuilt with the
		// same step count and the new rise; any other criterion is left as is.
		CorridorUtil.ITermCriteria criteria = getTermCriteria();
		if(criteria instanceof StairUtil.StepCountTermCrit)
		{
			StairUtil.StepCountTermCrit steps = (StairUtil.StepCountTermCrit) criteria;
			steps = new StairUtil.StepCountTermCrit(steps.d_numSteps, 
					treadRise. getValue(Geometry.LENGTH_UNIT));
			setTermCriteria(steps);
		}
	}

	public UnitDouble getTreadRun()
	{
		return d_treadRun;
	}
	public void setTreadRun(UnitDouble treadRun)
	{
		setProperty(StairBuilder.class, "d_treadRun", treadRun, true, TRUN_CHANGED);
	}
	
	/**<P><B>Purpose:</B> reset the transient shifts after the superclass
	 * reset, making tread run and rise positive again.</P>
	 */
	@Override
	protected void resetShifts()
	{
		// Run and rise go back to positive after the superclass reset so a new stair starts in the
		// default direction.
		super.resetShifts();
		shiftRun(false);
		shiftRise(false);
	}
	
	/**<P><B>Purpose:</B> change the direction of the rise (negate iff desired).
	 * </P>
	 * 
	 * <P><B>Detailed Description:</B> the rise is first made positive, then
	 * negated when requested.</P>
	 * 
	 * @param makeNegative true to reverse; false to keep positive.
	 */
	public void shiftRise(boolean makeNegative)
	{
		// The variable holds the rise despite its name. Taking the absolute value first makes
		// repeated calls idempotent instead of flipping the sign each time.
		UnitDouble run = getTreadRise().abs();
		if(makeNegative)
			run = run.negate();
		setTreadRise(run);
	}
	
	/**<P><B>Purpose:</B> change the direction of the run (negate iff desired).
	 * </P>
	 * 
	 * <P><B>Detailed Description:</B> See shiftRise() for more details.</P>
	 * 
	 * @param makeNegative true to reverse; false to keep positive.
	 */
	public void shiftRun(boolean makeNegative)
	{
		UnitDouble run = getTreadRun().abs();
		if(makeNegative)
			run = run.negate();
		setTreadRun(run);
	}
}
