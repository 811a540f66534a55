package merlin.legacy.v0023.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;

import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;

public interface IPropsSrc
{
	static class Flattened implements Serializable
	{
		static final long serialVersionUID = 1L;
		
		private IPrimProps[] d_props;

		@SuppressWarnings("unused") // found via reflection
		private Object readResolve() throws ObjectStreamException 
		{
			// Deserialization swaps this legacy wrapper for the current FlattenedProps built from
			// the same array.
			return new FlattenedProps(d_props);
		}
	}//end class: Flattened

	/** This is used for legacy uniform props. It wraps a single IPrimProps. */
	static class Uniform implements Serializable
	{
		static final long serialVersionUID = 1L;

		private IPrimProps d_props;
		
		@SuppressWarnings("unused") // found via reflection
		private Object readResolve() throws ObjectStreamException 
		{
			// The wrapped single IPrimProps becomes a UniformProps of the current type.
			return new UniformProps(d_props);
		}
	}//end class: Uniform
	
	/** This class saves the rebuild commands used by a PropsBuilder, then rebuilds one on
	 *  deserialization. */
	static class Builder implements Serializable
	{	
		static final long serialVersionUID = 1L;
		
		/** May be an IPrimProps or a RangeEntry. */
		private ArrayList<Object> d_props;
		/**
		 * Still declared so that older streams that contain this field keep reading without error.
		 */
		private ArrayList<RangeEntry> d_ranges; // never used on read
		
		@SuppressWarnings("unused") // found via reflection
		private Object readResolve() throws ObjectStreamException 
		{
			final PropsBuilder pb = new PropsBuilder();
			// Entries are replayed in stored order, because the order decides the layout of the
			// rebuilt props.
			for (int i=0; i<d_props.size(); i++) {
				final Object obj = d_props.get(i);
				if (obj instanceof RangeEntry) {
					final RangeEntry re = (RangeEntry)obj;
					// The count is inclusive at both ends, so gmin=3 and gmax=7 give five entries.
					pb.add(re.props, re.gmax-re.gmin+1);
				} else {
					assert (obj instanceof IPrimProps);
					pb.add((IPrimProps)obj);
				}
			}
			return pb.finalizeProps();
		}
		
		static public class RangeEntry implements Serializable
		{
			static final long serialVersionUID = 1L;
			
			public IPrimProps props;
			/**
			 * Both ends of the range are inclusive; lix is not used on read.
			 */
			public int gmin, gmax;
			public int lix;
		} // end class: RangeEntry
		
	} // end class: Builder
} // end interface: IPropsSrc
