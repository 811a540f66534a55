// Plain stand-in for the host program's CAD/BIM import library (thunderheadeng.cad.bim.BIMType), written from its callers.
package thunderheadeng.cad.bim;

/** Kinds of BIM objects, in the IFC class hierarchy (each type knows its parent). */
public enum BIMType {
    UNKNOWN(null),
    Product(null),
    Element(Product),
    BuildingElement(Element),
    Wall(BuildingElement),
    Slab(BuildingElement),
    Roof(BuildingElement),
    Door(BuildingElement),
    Window(BuildingElement),
    Stair(BuildingElement),
    StairFlight(BuildingElement),
    Ramp(BuildingElement),
    RampFlight(BuildingElement),
    Column(BuildingElement),
    Beam(BuildingElement),
    Railing(BuildingElement),
    Covering(BuildingElement),
    BuildingElementProxy(BuildingElement),
    FurnishingElement(Element),
    TransportElement(Element),
    FeatureElement(Element),
    FeatureElementSubtraction(FeatureElement),
    OpeningElement(FeatureElementSubtraction),
    SpatialStructureElement(Product),
    Site(SpatialStructureElement),
    Building(SpatialStructureElement),
    BuildingStorey(SpatialStructureElement),
    Space(SpatialStructureElement);

    public final BIMType parent;

    BIMType(BIMType parent) {
        this.parent = parent;
    }

    /** Whether this type is t or a kind of t. */
    public boolean isDescendentOf(BIMType t) {
        for (BIMType p = this; p != null; p = p.parent)
            if (p == t)
                return true;
        return false;
    }

    /** Whether t is this type or a kind of it. */
    public boolean isAncestorOf(BIMType t) {
        return t != null && t.isDescendentOf(this);
    }
}
