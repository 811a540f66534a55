// Plain stand-in for the host program's CAD/BIM import library (thunderheadeng.cad.bim.BIMCoveringType), written from its callers.
package thunderheadeng.cad.bim;

/** Kinds of BIM coverings (IFC covering types). */
public enum BIMCoveringType {
    UNKNOWN, CEILING, FLOORING, CLADDING, ROOFING, MOLDING, SKIRTINGBOARD, INSULATION, MEMBRANE, SLEEVING, WRAPPING
}
