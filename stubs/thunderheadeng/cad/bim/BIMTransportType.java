// Plain stand-in for the host program's CAD/BIM import library (thunderheadeng.cad.bim.BIMTransportType), written from its callers.
package thunderheadeng.cad.bim;

/** Kinds of BIM transport elements (IFC transport element types). */
public enum BIMTransportType {
    UNKNOWN, ELEVATOR, ESCALATOR, MOVINGWALKWAY, CRANEWAY, LIFTINGGEAR
}
