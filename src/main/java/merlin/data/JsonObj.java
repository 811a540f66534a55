/*
 * Holds a single JSON string as a model object with a fixed name, exposed through one property
 * key; setting it fires a change event, and restore copies the string from a clone.
 */
package merlin.data;

import java.util.Set;

import thunderheadeng.util.Sets;

public class JsonObj extends AMerlinObj implements ICompElement, Cloneable, IRestorable, IGetJson
{
    static final long serialVersionUID = 1L;

    public static final  Object          PROP_JSON  = "JsonObj.JSON";
    public static final  Set<Object>     PROP_TYPES = Sets.fromArrayHS(  PROP_JSON );
  
    private String                       d_json     = "";
    

    @Override
    public void restoreFrom( final Object obj )
    {
       // Any other object type throws ClassCastException here.
       final JsonObj c = (JsonObj) obj;

       setJson( c.d_json );
    }

    @Override
    public Object getRestoreObj()
    {
       return clone();
    }

    @Override
    public JsonObj clone()
    {
       // A shallow clone is enough because the only state is an immutable String.
       return (JsonObj) super.clone();
    }
    
    
    /** fixed name; renaming is not supported.  */
    @Override
    public String getName()       { return "Json"; }
    /** renaming is not supported, does nothing.  */
    @Override
    public void setName(String name) {}

    @Override
    public boolean isSetNameSupported()
    {
         return false;
    }

    /**
     * Sets the json string
     */
    public void setJson( String json )
    {
        d_json = json;
        // An event fires on every call, even when the string is unchanged.
        changedEvt();
    }
    
    
    /**
     * Gets the json
     */
    @Override
    public String getJson()
    {
        return d_json;
    }
    
    
    @Override
    public Set<Object>    getPropTypes( final int options )
    {
       return  PROP_TYPES;
    }
    
    @Override
    public <T> void setProperty( final Object property, final T value )
    {
        // Other keys are silently ignored.
        if( property == PROP_JSON ) 
           setJson( (String) value );
    }

    @Override
    public Object getProperty( final Object property )
    {
        if( property == PROP_JSON ) 
            return getJson();
        return NOT_SUPPORTED;
    }
    

}
