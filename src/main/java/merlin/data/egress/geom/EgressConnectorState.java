package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;

import javax.vecmath.Vector2d;

import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import thunderheadeng.util.theUtil;

public class EgressConnectorState implements Serializable
{
  static final long serialVersionUID=1L;
	/**
	 * Shared open and closed instances with no direction; getConnectorStateVariant returns these
	 * for ALL and NONE.
	 */
	public static EgressConnectorState CONNECTOR_OPEN =new EgressConnectorState(true ,false,null);
	public static EgressConnectorState CONNECTOR_CLOSED=new EgressConnectorState(false,true ,null);
	public final boolean        open;
	public final boolean        closed;
	public final Vector2d       openDir;

	public EgressConnectorState(boolean open, boolean closed, Vector2d openDir)
	{
		this.open   =open    ;
		this.closed =closed  ;
		this.openDir=openDir ;
		// Invariant, checked only with assertions enabled: with a direction both flags are false,
		// and without one exactly one flag is set.
		assert openDir!=null ? (!open && !closed): open^closed;
	}

////////////////////////////
//
// Get Door Dir
//
////////////////////////////

  public EgressDoorDir toDoorDir()
  {
    // Checks the flags first, so openDir is consulted only in the one-way case. A one-way
    // direction of (0.3,-0.9) normalizes to about (0.32,-0.95), passes no x or y test and snaps to
    // SOUTH.
    if  (open  ) { return EgressDoorDir.ALL ; }
    if  (closed) { return EgressDoorDir.NONE; }
    assert openDir!=null;
    return EgressDoorDir.toDir(openDir);
  }
  /**
   * Only ConstVariant and DiscreteVariant are handled; any other kind fails the assertion, or
   * returns null when assertions are off.
   */
  public static IVariant<EgressDoorDir>getDoorDirStateVariant(IVariant<EgressConnectorState> state)
  {
    if  (state instanceof ConstVariant) {
      return new ConstVariant<>(((ConstVariant<EgressConnectorState>)state).value.toDoorDir());
    }
    else
    if  (state instanceof DiscreteVariant<?>) {
      @SuppressWarnings("unchecked")//always <EgressConnectorState>
      DiscreteVariant<EgressConnectorState>discreteVarState=(DiscreteVariant<EgressConnectorState>)state;
      EgressDoorDir initVal=discreteVarState.initVal.toDoorDir();
      @SuppressWarnings("unchecked")
      DiscreteVariant.Entry<EgressDoorDir>[]entries=new DiscreteVariant.Entry[discreteVarState.entries.length];
      for(int i=0;i<discreteVarState.entries.length;++i){
        // Each entry keeps its time t and only its value is converted.
        entries[i]=new DiscreteVariant.Entry<>(discreteVarState.entries[i].t,((EgressConnectorState)discreteVarState.entries[i].val).toDoorDir());
      }
      return VariantUtil.newVariant(initVal,entries);
    }
    assert false;
    return null;
  }

////////////////////////////
//
// Get State
//
////////////////////////////

  public static IVariant<EgressConnectorState>getConnectorStateVariant(IVariant<EgressDoorDir>state,Function<EgressDoorDir, Vector2d>adjustForDoor)
  {
    // ALL and NONE map to the shared constants. Every one-way direction gets a new state whose
    // vector comes from adjustForDoor, typically the door-normal direction.
    Function<EgressDoorDir,EgressConnectorState>processDoorDir=doorDir->
    {
      switch(doorDir){
      default:return new EgressConnectorState(false,false,adjustForDoor.apply(doorDir));
      case  ALL:  return CONNECTOR_OPEN;
      case  NONE: return CONNECTOR_CLOSED;
      }
    };
    if  (state instanceof ConstVariant) {
      return new ConstVariant<>(processDoorDir.apply(((ConstVariant<EgressDoorDir>)state).value));
    }
    if  (state instanceof DiscreteVariant<?>) {
      @SuppressWarnings("unchecked") //always EgressDoorDir
      DiscreteVariant<EgressDoorDir>discreteVarState=(DiscreteVariant<EgressDoorDir>)state;
      EgressConnectorState initVal=processDoorDir.apply(discreteVarState.initVal);
      @SuppressWarnings("unchecked")
      DiscreteVariant.Entry<EgressConnectorState>[]entries=new DiscreteVariant.Entry[discreteVarState.entries.length];
      for(int i=0;i<discreteVarState.entries.length;++i){
        entries[i]=new DiscreteVariant.Entry<>(discreteVarState.entries[i].t,processDoorDir.apply(discreteVarState.entries[i].val));
      }
      return VariantUtil.newVariant(initVal,entries);
    }
    // As in the reverse conversion, an unhandled variant kind asserts or yields null.
    assert false;
    return null;
  }

////////////////////////////
//
// Misc
//
////////////////////////////

	@Override
  public int hashCode()
	{
		// Hashes the same three fields that equals compares, so equal states hash alike.
		int hash=7;
		hash=31*hash+theUtil.hashCode(closed);
		hash=31*hash+theUtil.hashCode(open);
		hash=31*hash+theUtil.hashCode(openDir);
		return hash;
	}
	@Override
  public boolean equals(Object obj)
	{
		if(obj==this)return true;
    if(!(obj instanceof EgressConnectorState state))return false;
		return state.closed==closed && state.open==open && Objects.equals(state.openDir,openDir);
	}
}
