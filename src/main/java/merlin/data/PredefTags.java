package merlin.data;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Some predefined tags with known interpretations that can be programmed to.
 */
public enum PredefTags
{
    /**
     * Tag uses its name as its description; it is not included when unused.
     */
    SAFE( "safe", false ),
    /** A tag indicating the particular goal that was last started */
    LAST_GOAL_STARTED( "last_goal_started", "Last goal started", true );
    
    public final String name;
    public final String desc;
    public final boolean includeIfUnused;
    
    private PredefTags( String tag, boolean includeIfUnused )
    {
        this( tag, tag, includeIfUnused );
    }
    
    private PredefTags( String tag, String desc, boolean includeIfUnused )
    {
        this.name = tag;
        this.desc = desc;
        this.includeIfUnused = includeIfUnused;
    }
    
    /**
     * A linked set keeps the names in declaration order.
     */
    public static final Set<String> NAMES = Stream.of( PredefTags.values() )
            .map( t -> t.name )
            .collect( Collectors.toCollection( () -> new LinkedHashSet<>() ) );
}
