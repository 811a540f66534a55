package merlin.data;

/**
 * A generic interface to anything with a name and the ability to set the
 * name.
 */
public interface INamed {
    
    String getName();
    
    /**
     * Callers should check isSetNameSupported before renaming.
     */
    void setName(String newName);
    
    /** Returns true if this object supports re-naming, false if names are
     * fixed for it. */
    boolean isSetNameSupported();
    
}
