/*
 * Holds one imported piece of geometry with its display-props source, a real-world BIM type,
 * visible and enabled flags, an options bit set and an open-ended typed property set. Generic
 * access goes through getProperty/setProperty, which send fixed keys to dedicated setters, CAD
 * geometry keys to GeomUtil and any other Prop to the property set, while PROP_BIM_TYPE is kept in
 * its own field. Setters that change state fire change events, and updates that touch several
 * fields are wrapped in pauseUpdates/resumeUpdates. Deserialization upgrades older saved models:
 * it wraps raw geometry in a node, applies legacy UVs and derives the import type.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.geom.GeomUtil;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.cad.bim.BIMCoveringType;
import thunderheadeng.cad.bim.BIMTransportType;
import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

/**
 * Stores a single display geom.
 */
public class ImportedGeom extends NamedMerlinObj implements IMerlinGeomSrc, ICompElement, IRestorable, IDirectDependent<MerlinData>
{


   static final long serialVersionUID   = 1L;

   /**
    * @deprecated kept here for loading old models that set this via a flag bit in the options.
    */
   @Deprecated private static final int OPT_EXCLUDE_FROM_ROOM_EXTRACTION = 0x01;

   /** property type for the options bit set */
   public static final Object PROP_OPTIONS                  = "OPTIONS";

   /** property type for material MaterialObj */
   public static final Object PROP_MATERIAL                 = MerlinData.MATERIAL;
   /** property type for display props IPropsSrc */
   public static final Object PROP_DISPLAY_PROPS            = "DISPLAY_PROPS";
   /** property type for geometry ( IGeomNode ) */
   public static final Object PROP_GEOM                     = "GEOM";
   /** BIMType indicates the "Real world" object type of the imported geom */
   public static final Prop<BIMType> PROP_BIM_TYPE          = new Prop<>( "BIM_TYPE", BIMType.UNKNOWN );
   /** object type string */
   public static final Prop<String>   PROP_OBJECT_TYPE          = new Prop( "OBJECT_TYPE", "" );
   /** imported type used for model generation */
   public static final Prop<ImportType> PROP_IMPORTED_TYPE      = new Prop<>( "IMPORTED_TYPE", ImportType.OBSTRUCTION );
   
   /**
    * Door-specific properties, each defaulting to null rather than a real value.
    */
   public static final Prop<UnitDouble> PROP_DOOR_WIDTH         = new Prop<>( "DOOR_WIDTH", null );
   public static final Prop<UnitDouble> PROP_DOOR_HEIGHT        = new Prop<>( "DOOR_HEIGHT", null );
   public static final Prop<IGeomNode>  PROP_DOOR_VOID          = new Prop<>( "DOOR_VOID", null );
   public static final Prop<Vector3d>   PROP_DOOR_DIR           = new Prop<>( "DOOR_DIR", null );
   public static final Prop<Boolean>    PROP_DOOR_IS_ACCESSIBLE = new Prop<>( "DOOR_IS_ACCESSIBLE", null );
   public static final Prop<UnitDouble> PROP_DOOR_FLOWRATE      = new Prop<>( "DOOR_FLOWRATE", null );
   /** BIMCoveringType, used to tell floor coverings (flooring) from obstructions */ 
   public static final Prop<BIMCoveringType> PROP_COVERING_TYPE  = new Prop<>( "PROP_COVERING_TYPE", BIMCoveringType.UNKNOWN );
   /**
    * Consulted by getImportedTypeFromBIMType for TransportElement to tell escalators and moving
    * walkways from plain obstructions.
    */
   public static final Prop<BIMTransportType> PROP_TRANSPORT_TYPE = new Prop<>( "PROP_TRANSPORT_TYPE", BIMTransportType.UNKNOWN );
   
   /** users can input IfcSpace that have a user defined occupancy, the parsed value is stored here     */
   public static final Prop<Integer>     PROP_SPACE_OCCUPANCY_NUMBER               = new Prop<>( "SPACE_OCCUPANCY_NUMBER" , null);
   /** alternatively, users can input IfcSpace area per occpant, the parsed value is stored here     */
   public static final Prop<UnitDouble>  PROP_SPACE_AREA_PER_OCCUPANT              = new Prop<>( "SPACE_AREA_PER_OCCUPANT", null );
   /** users can input IfcSpace # of peak occupants -> used to create different occupancy profiles     */
   public static final Prop<Integer>     PROP_SPACE_OCCUPANCY_NUMBER_PEAK          = new Prop<>( "SPACE_OCCUPANCY_NUMBER_PEAK" , null);
   /** users can input IfcSpace pre evacuation time for IfcBuilding     */
   public static final Prop<String>      PROP_BUILDING_PRE_EVACUATION_TIME         = new Prop<>( "BUILDING_PRE_EVACUATION_TIME" , null);
   /** users can input IfcSpace occupancy profiles list for IfcBuilding     */
   public static final Prop<String>      PROP_BUILDING_OCC_PROFILES_LIST           = new Prop<>( "BUILDING_OCC_PROFILES_LIST" , null);
   /** holds data for visibility in the results. */
   public static final Prop<IVariant<Boolean>> PROP_RESULTS_VISIBILITY           = new Prop<>( "RESULTS_VISIBILITY", new ConstVariant<Boolean>( true ) );


   /** property types for ICompElement */
   public static final Set<Object> PROP_TYPES               = Sets.fromArrayLHS( MerlinData.VISIBILITY, NamedMerlinObj.NAME, MerlinData.ENABLED, PROP_OPTIONS, PROP_MATERIAL, PROP_GEOM, 
         PROP_BIM_TYPE, PROP_OBJECT_TYPE, PROP_IMPORTED_TYPE, PROP_DOOR_WIDTH, PROP_DOOR_HEIGHT, PROP_DOOR_VOID, PROP_DOOR_IS_ACCESSIBLE, PROP_DOOR_FLOWRATE, 
         PROP_COVERING_TYPE, PROP_TRANSPORT_TYPE, PROP_SPACE_OCCUPANCY_NUMBER, PROP_SPACE_AREA_PER_OCCUPANT, PROP_SPACE_OCCUPANCY_NUMBER_PEAK, PROP_BUILDING_PRE_EVACUATION_TIME, 
         PROP_BUILDING_OCC_PROFILES_LIST, PROP_RESULTS_VISIBILITY, MerlinData.COLOR, MerlinData.OPACITY );

   

   /** the source geom */
   private  Object         d_geom;
   /** the display props  PropsSorc */
   private  IPropsSrc      d_propsSrc;
   /**  UV wrapping data. if NO_UV, then geom has no UVs */
   @Deprecated  private  Object   d_uv;
   /** options bit set, reserved */
   private  int            d_options;
   /**
    * User visibility flag; isVisible also requires d_enabled, so the object shows only when both
    * are true.
    */
   private  boolean        d_visible;
   /** the real world object type this geometry represents */
   private  BIMType        d_bimType;
   /** contains props indexed by type */
   private  PropertySet    d_props;



   /**
    * Field initializers do not run during deserialization, so readObject sets this to true itself
    * before reading the stream.
    */
   private boolean        d_enabled = true;

   public ImportedGeom( final String name )
   {
      // Starts with DisplayGeom.EMPTY's node and props; getImportedTypeFromBIMType compares
      // against that same node to spot a Space without geometry.
      this( name, DisplayGeom.EMPTY );
   }

   /**
    * Creates an ImportedGeomObj.
    */
   public ImportedGeom( final String name, final DisplayGeom dg )
   {
      // Unpacks the display geom into its node and props source.
      this( name, dg.node, dg.props );
   }

   /**
    * Constructor. General purpose. Sole constructor which
    * sets up all fields.
    *
    * @param name      object name
    * @param geom      source geometry
    * @param propsSrc  display props source
    */
   public ImportedGeom( final String name, final IGeomNode geom, final IPropsSrc propsSrc )
   {
      super( name );
      d_geom         = geom;
      d_propsSrc     = propsSrc;
      d_visible      = true;
      d_options      = 0;
      d_bimType      = BIMType.UNKNOWN;
      // Each object gets its own property set; clone copies it so clones do not share it.
      d_props        = new PropertySet();
   }

   private void readObject( final ObjectInputStream in ) throws IOException, ClassNotFoundException
   {
      // Set before defaultReadObject so a stream without this field leaves it true, while a stream
      // that has it overwrites it.
      d_enabled = true; // as we are automatically visible (if d_visible ) old version are always enabled
      in.defaultReadObject();

      // Computed once because both the UV default and the geometry conversion depend on it.
      final boolean prior110 = MerlinOIS.isPrior( in, MerlinIO.Version.VER_0110 );
      
      // A pre-0110 stream with no UV data is treated as having the NO_UV sentinel, so the
      // conversion below skips the UV step.
      if( d_uv == null && prior110 )
         d_uv = Elements.NO_UV;

      if( prior110 )
      {
         // Takes the old UV source before clearing the deprecated field, so the field is null
         // after loading.
         @SuppressWarnings("unchecked")
         IElemSource<Point2d> uvSrc = (IElemSource<Point2d>) d_uv;
         d_uv           = null;
         
         // convert geom and set material
         if( d_geom instanceof IGeom )
            d_geom = GeomNodeUtil.newNode( (IGeom) d_geom, Elements.NONE );
         else
            assert d_geom instanceof IGeomNode;
         
         // Identity check against the sentinel; only real UV data is applied to the node.
         if( uvSrc != Elements.NO_UV )
         {
            final IElemSource<Point2d> uv = uvSrc; // capture for lambda
            // The lambda ignores the node's existing UV and takes each primitive's UV from the old
            // source by primitive index.
            d_geom = ((IGeomNode)d_geom).applyUVElements( "uvset", (pix,oldUV) -> uv.getPrimSource( pix ) );
         }
         d_geom         = ((IGeomNode)d_geom).prune(); // remove empty material groups		
      }
      // Streams that lack these fields leave them null; the defaults keep both non-null, which the
      // switch on d_bimType and the get/set calls rely on.
      if( d_bimType == null )
         d_bimType = BIMType.UNKNOWN;
      
      if( d_props == null )
         d_props = new PropertySet();

      
      // Before 0133, exclusion from room extraction was option bit 0x01. A set bit becomes
      // ImportType.IGNORED and is cleared; otherwise the type is derived from the BIM type.
      if( MerlinOIS.isPrior( in, MerlinIO.Version.VER_0133 ) )
      {
         // previously options was used for this
         if( (d_options & OPT_EXCLUDE_FROM_ROOM_EXTRACTION) == OPT_EXCLUDE_FROM_ROOM_EXTRACTION   )
         {
            setImportedType( ImportType.IGNORED );
            d_options &= ~OPT_EXCLUDE_FROM_ROOM_EXTRACTION;
         }
         else
            setImportedType( getImportedTypeFromBIMType() );
         
      }
   }
   
   /**
    * Maps the BIM type, plus the covering or transport subtype where needed, to the type used in
    * model generation. For example, Covering with FLOORING gives FLOOR, TransportElement with
    * ESCALATOR gives ESCALATOR, and Space with empty geometry gives IGNORED.
    */
   public ImportType getImportedTypeFromBIMType()
   {
      // Every branch below assigns its own value, so this initial value only documents the
      // fallback.
      ImportType type = ImportType.OBSTRUCTION;
      switch( d_bimType )
      {
         case Ramp:
         case RampFlight:
            type = ImportType.RAMP;
            break;
         case Slab:
            type = ImportType.FLOOR;
            break;
         case Covering:
            type = (get( PROP_COVERING_TYPE ) == BIMCoveringType.FLOORING) ? ImportType.FLOOR : ImportType.OBSTRUCTION;
            break;
         case StairFlight:
         case Stair:
            type = ImportType.STAIR;
            break;
         case Door:
            type = ImportType.DOOR;
            break;
         case TransportElement:
         {
            BIMTransportType tType = get( ImportedGeom.PROP_TRANSPORT_TYPE );
            
            switch( tType )
            {
               case ESCALATOR:
                  type = ImportType.ESCALATOR;
                  break;
               case MOVINGWALKWAY:
                  type = ImportType.MOVING_WALKWAY;
                  break;
               default:
                  type = ImportType.OBSTRUCTION;
            }
         }
            break;
         case Space:
            // Identity comparison with the empty node, so only a Space still holding
            // DisplayGeom.EMPTY's node is ignored.
            type = (getDisplayGeom().node == DisplayGeom.EMPTY.node) ? ImportType.IGNORED : ImportType.ROOM;
            break;
         case Building:
            type = ImportType.BUILDING;
            break;
         default:
            // isA tests ancestry, so any type below Element in the BIM hierarchy becomes an
            // obstruction; types outside Element and UNKNOWN are ignored.
            type = (isA( BIMType.Element ) || isA( BIMType.UNKNOWN )) ? ImportType.OBSTRUCTION : ImportType.IGNORED;
            break;
      }
      return type;
   }
   

   

 


   
   
   public void setBIMType( final BIMType type )
   {
      // No event is fired when the type is unchanged.
      if( d_bimType == type )
         return;

      d_bimType = type;

      changedEvt();

   }
   
   public BIMType  getBIMType()
   {
        return d_bimType;
   }
   
   public ImportType      getImportedType()
   {
      // Stored in the property set rather than a field, so it is also reachable through get/set
      // and setProperty.
      return get( PROP_IMPORTED_TYPE );
    
   }
   
   public void       setImportedType( ImportType type )
   {
      set( PROP_IMPORTED_TYPE, type );    
   }
   
 
   public <T> void set( final Prop<T> prop, final T val )
   {
      // The BIM type lives in d_bimType, so this key is redirected to setBIMType and never stored
      // in the property set.
      if( prop == PROP_BIM_TYPE  )
      {
          setBIMType( (BIMType) val );
          return;
      }
      
      d_props.set( prop, val );
      
      // There is no equality check here, so an event fires on every call, even when the value is
      // the same.
      changedEvt( prop );
   }
   
   
   public <T> T get( Prop<T> prop )
   {
      // Mirrors set: the BIM type is read from its field, every other prop from the property set.
      if( prop == PROP_BIM_TYPE  )
          return (T) getBIMType();
      return d_props.get( prop );
   }
  
   /**
    * return true if this GeomObj is of the specified "Real World" type
    * (e.g. isA( BIMType.Door ))
    */
   public boolean  isA( final BIMType type )
   {
      // True for the given type's descendants, e.g. isA(BIMType.Element) holds for any element
      // subtype.
      return type.isAncestorOf( getBIMType() );
   }
   
   public boolean       isA( final ImportType type )
   {
      return (getImportedType() == type);
   }

   /**
    * return true if the imported type of this GeomObj is IGNORED
    */
   public boolean        isIgnoredInModelGeneration()
   {
      return (getImportedType() == ImportType.IGNORED);
   }

   public void setOptions( final boolean state, final int options )
   {
      // Sets or clears the given bits. From d_options 0b01, setOptions(true, 0b10) gives 0b11, and
      // setOptions(false, 0b01) then gives 0b10.
      final int newOpts = ( state ) ? d_options | options: d_options &~options;

      if( newOpts == d_options )
         return;

      d_options = newOpts;
      changedEvt();
   }

   public boolean getOptions( final int options )
   {
      // True only if every requested bit is set; asking with 0 always returns true.
      return ( d_options & options ) == options;
   }

   @Override
   public ImportedGeom clone()
   {
      // super.clone is shallow: geometry and props source are shared, but the property set is
      // cloned so set calls on the clone stay separate.
      final ImportedGeom clone = (ImportedGeom) super.clone();
      
      clone.d_props = d_props.clone();
      
      return clone;
   }

   @Override
   public void restoreFrom( final Object obj )
   {
      // Objects of any other type are ignored without error.
      if( ! ( obj instanceof ImportedGeom ) )
         return;

      final ImportedGeom ig = (ImportedGeom) obj;

      // Pausing batches the field changes into one update; the fields are assigned directly, and
      // the restored object's property set is taken by reference.
      pauseUpdates();
      
      setName( ig.getName() );
      d_geom = ig.d_geom;
      d_propsSrc = ig.d_propsSrc;
      d_visible = ig.d_visible;
      d_bimType = ig.d_bimType;
      d_props = ig.d_props;
      d_enabled = ig.d_enabled;
      
      resumeUpdates();
   }

   @Override
   public Object getRestoreObj()
   {
      // The snapshot is a clone with its own property set, so later edits to this object do not
      // alter it.
      return clone();
   }


   public boolean isEnabled()
   {
      return d_enabled;
   }

   public void setEnabled( final boolean enabled )
   {
      if( enabled != d_enabled )
      {
         d_enabled = enabled;
         // Both VISIBILITY and ENABLED are announced because isVisible depends on d_enabled.
         changedEvt( MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL );
      }
   }

   /**
    * A new DisplayGeom wrapping the current node and props source is built on each call.
    */
   @Override
   public DisplayGeom  getDisplayGeom( final IDisplayProps props )
   {
      // TODO : look at props.isWireframe( this )
      return new DisplayGeom( (IGeomNode) d_geom, d_propsSrc );
   }
   
   public DisplayGeom  getDisplayGeom()
   {
      return getDisplayGeom( null );
   }
   
   public   void setDisplayGeom( final DisplayGeom dg )
   {
      pauseUpdates();
      // setGeom and setDisplayProps would each fire an event; the pause groups them into one
      // update.
      setGeom( dg.node );
      setDisplayProps( dg.props );
      resumeUpdates();
   }

   @Override
   public DisplayGeom getPickGeom( final IDisplayProps dispProps, final Runnable validateProgress )
   {

      // dispProps must be non-null because its wireframe flag decides what geometry is pickable.
      final IGeomNode pickable = getGeom().getPickable( validateProgress, dispProps.isWireframe( this ) );

      return new DisplayGeom( pickable, d_propsSrc );    
   }
   

   @Override
   public IGeomNode getGeom()
   {
      // The cast holds because the constructors store an IGeomNode and readObject converts legacy
      // IGeom values into nodes.
      return (IGeomNode) d_geom;
   }

   @Override
   public void setGeom( final IGeomNode geom )
   {
      // Identity check: only a different node object fires an event.
      if( d_geom == geom )
         return;

      d_geom = geom;
      
      changedEvt();

   }

   public void setDisplayProps( final IPropsSrc props )
   {
      if( d_propsSrc == props )
         return;

      d_propsSrc = props;

      changedEvt();
   }

   public IPropsSrc getDisplayProps()
   {
      return d_propsSrc;
   }

   @Override
   public boolean isVisible()
   {
      return d_visible && d_enabled;
   }

   @Override
   public void setVisible( final boolean visible )
   {
      // Unlike setEnabled, this fires an event even if the value is unchanged.
      d_visible = visible;

      changedEvt( MerlinData.VISIBILITY );
   }


   @Override
   public Set<Object> getPropTypes( final int options )
   {
      // The same set is returned regardless of options.
      return PROP_TYPES;
   }
   
   @Override
   public    Object   getProperty(Object property) 
   {
      // Fixed keys are checked first, then CAD geometry keys, then any Prop; VISIBILITY reports
      // the combined visible-and-enabled state.
      if( property == MerlinData.VISIBILITY ) 
         return isVisible();
      if( property == NAME ) 
           return getName();
      if( property == MerlinData.ENABLED ) 
         return isEnabled();
      if( property == PROP_OPTIONS )
         return d_options;
      if( property == PROP_DISPLAY_PROPS )
         return getDisplayProps();
      if( property == PROP_GEOM )
         return getGeom();
      
      // These values are computed from the geometry and props source rather than stored here.
      if( GeomUtil.CAD_GEOM_PROPS.contains( property ) )
         return GeomUtil.getCadGeomProp( getGeom(), d_propsSrc, property );
      if( property instanceof Prop )
         return get( (Prop) property );
      
      // Returned for any key that none of the branches above handles.
      return NOT_SUPPORTED;
   }
   

   
   @Override
   public <T> void setProperty( final Object property,  final T value)
   {
      
      // Each branch casts the value to the type that key expects; a value of the wrong type throws
      // ClassCastException.
      if( property == MerlinData.VISIBILITY ) 
         setVisible( ((Boolean) value).booleanValue() );
      else if( property == NAME ) 
         setName( (String) value );
      else if( property == PROP_OPTIONS )
      {
         // Replaces the whole bit set, unlike setOptions, which only sets or clears the given
         // bits.
         final int options = (Integer) value;
         if( options != d_options )
         {
            d_options = options;
            changedEvt();
         }
      }
      else if( property == PROP_DISPLAY_PROPS )
      {
         setDisplayProps((IPropsSrc) value  );
      }
      else if( property == PROP_GEOM )
      { 
         setGeom( (IGeomNode) value );
      }
      else if( GeomUtil.CAD_GEOM_PROPS.contains( property ) )
      {
         // GeomUtil returns a new display geom with the property applied, which replaces geometry
         // and props in one batched update.
         final DisplayGeom dg = GeomUtil.setCadGeomProp( getGeom(), d_propsSrc, property, value );
         assert( dg != null );
         setDisplayGeom( dg );
      }
      else if( property == MerlinData.ENABLED ) 
         setEnabled( (Boolean) value  );
      else if( property instanceof Prop ) 
      {
         @SuppressWarnings("unchecked")
         Prop<T> p = (Prop<T>) property;
         set( p, value  );
      }

   }
   
   
   public void takeDepSnapshot( final DepList deps )
   {
      // Dependencies are recorded from both the geometry and the props source.
      GeomUtil.takeDepSnapshotCadGeom( deps, getGeom(), d_propsSrc );
   }

   @Override
   public void replaceDependency( final MerlinData md, final Object old, final Object replacement )
   {
      // A null result means nothing was replaced, so the current geometry is kept.
      final DisplayGeom dg = GeomUtil.replaceDependency( md, old, replacement, getGeom(), d_propsSrc );

      if( dg != null )
         setDisplayGeom( dg );
   
   }

 


   
   
}
