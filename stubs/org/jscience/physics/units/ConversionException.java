// Small working replacement of the old JScience class org.jscience.physics.units.ConversionException.
package org.jscience.physics.units;

/** Thrown when a value is converted between units that are not compatible. */
public class ConversionException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public ConversionException(String message) {
        super(message);
    }
}
