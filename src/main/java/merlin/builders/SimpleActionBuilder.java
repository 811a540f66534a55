/*
 * Builds one of four parameterless behavior actions, chosen by the Type given at construction. The
 * name and the must-be-last flag are not stored here; each is read from a freshly created action.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.LookAhead;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.WaitUntilEnd;

public class SimpleActionBuilder extends ABehaviorActionBuilder
{
	 public static enum Type
	 {
		 RESUME_PRIOR,
		 REMOVE_OCC,
		 WAIT_UNTIL_END,
		 LOOK_AHEAD;
	 }
	 
	 /**
	  * There is no setter, so the action kind stays fixed for the builder's lifetime and reset()
	  * has nothing to clear.
	  */
	 private Type d_type;
	 
	 public SimpleActionBuilder(MerlinData md, Type initialType)
	 {
		 super(md);
		 d_type = initialType;
	 }
	 
	 public Type getType()
	 {
		 return d_type;
	 }
	 
	 @Override
	public boolean isValid()
	 {
		 return true;
	 }
	 
	 @Override
	protected IBehaviorAction create(MerlinData md)
	 {
		 // Each of the four constants returns, so the assert and the null return are reached only
		 // if a constant is added without a case.
		 switch (d_type)
		 {
			case RESUME_PRIOR:
				return new ResumePrior();
			case REMOVE_OCC:
				return new RemoveOcc();
			case WAIT_UNTIL_END:
				return new WaitUntilEnd();
			case LOOK_AHEAD:
				return new LookAhead();
		 }
		 assert false;
		 return null;
	 }
	 
	 @Override
	public void reset()
	 {
		 
	 }
	 
	 @Override
	protected String getName(MerlinData md)
	 {
		 // Each call builds a new action of the current type just to read its name; mustBeLast
		 // below does the same.
		 return create(md).getName();
	 }
	 
	 @Override
	protected boolean mustBeLast(MerlinData md)
	 {
		 return create(md).mustBeLast();
	 }
}
