/*
 * Pastes into the floor hierarchy. The leaf geometry is moved by the hints' transform, and each
 * piece is assigned to the floor chosen from its lowest Z. Pasted rooms are then subtracted from
 * existing geometry, and the pieces are inserted floor by floor. A pasted GeomComposite becomes
 * one clone per floor holding that floor's pieces, while any other object has its pieces added
 * straight to the floor. All of this runs in one undo group under the model's write lock, and the
 * hints come from CopyPasteUtil's overlap test.
 */
package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.FloorSortActions;
import merlin.actions.SubtractAction;
import merlin.actions.TransformAction;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Warning;

public class FloorPasteHandler implements PasteHandler {
	
	@Override
	public boolean isHandlerFor(IDomainObject obj, String mdRootClassName) {
		return FloorComposite.class.getName().equals(mdRootClassName);
	}
	
	@Override
	public PasteHints getPasteHints(MerlinData md,
			Map<IDomainObject, String> pasteObjMap, IDomainObject pasteObj) {
		return CopyPasteUtil.getGeomPasteHints(md, pasteObjMap, pasteObj);
	}
	
	/**
	 * Matches the exact class only, so subclasses of Floor are not treated as floors.
	 */
	private boolean isFloor(IDomainObject<MerlinData> pasteObj) {
		return pasteObj.getClass().equals(Floor.class);
	}

	private boolean isGeomComposite(IDomainObject<MerlinData> pasteObj) {
		return pasteObj.getClass().equals(GeomComposite.class);
	}
	
	// Applies the transformation to all elements.
	// Creates map grouping the transformed elements by their floor.
	private HashMap<Floor, List<IMerlinGeomSrc>> transformPasteObjs(MerlinApp app,
			MerlinData md, Collection<IMerlinObj> geomObjs, TransformInfo xform)
	{
		List<EgressRoom> subtractors = new ArrayList<>();
		HashMap<Floor, List<IMerlinGeomSrc>> floorMap = new HashMap<>();
		for (IMerlinGeomSrc obj : TransformAction.getGeom(md, geomObjs)) {
			obj.transform(xform);
			if (obj instanceof EgressRoom) {
				subtractors.add((EgressRoom)obj);
			}
			// The floor is chosen from the bottom of the already transformed bounds, taken in
			// metres, so a moved piece lands on the floor matching its new height.
			double minZ = obj.getBounds().getMinZ();
			Floor floor = FloorSortActions.chooseFloor(md, new UnitDouble(minZ, SI.METER));
			if (floorMap.get(floor) == null) {
				floorMap.put(floor, new ArrayList<>());
			}
			floorMap.get(floor).add(obj);
		}
		
		// Subtraction runs once, after every piece is transformed, using options derived from the
		// transform; rooms it reports are then cleaned up.
		int subtractOptions = TransformAction.getSubtractOptions(xform);
		List<EgressRoom> toClean = new ArrayList<>();
		SubtractAction.subtract(app, md, subtractOptions, toClean::add, subtractors);
		EgressRoom.cleanup(md, toClean);
		
		return floorMap;
	}

	private void geomGroupPaste(MerlinData md, GeomComposite geomGroup,
			HashMap<Floor, List<IMerlinGeomSrc>> floorMap, Floor floor,
			Consumer<? super IDomainObject> allPastedObjs)
	{
		// Pieces are added to the group before the group is added to the floor; only the group is
		// reported as pasted, not its pieces.
		for (IMerlinGeomSrc obj : floorMap.get(floor)) {
			Undo.UndoOp op = new Undo.AddOp(geomGroup, Arrays.asList(obj));
			Undo.insertEntry(md, op.perform());
		}
		
		Undo.UndoOp op = new Undo.AddOp(floor, Arrays.asList(geomGroup));
		Undo.insertEntry(md, op.perform());
		allPastedObjs.accept(geomGroup);
	}

	private void floorPaste(MerlinData md,
			HashMap<Floor, List<IMerlinGeomSrc>> floorMap, Floor floor,
			IDomainObject<MerlinData> pasteObj,
			Consumer<? super IDomainObject> allPastedObjs)
	{
		// Each piece is added to the floor and reported individually.
		for (IMerlinGeomSrc obj : floorMap.get(floor)) {
			Undo.UndoOp op = new Undo.AddOp(floor, Arrays.asList(obj));
			Undo.insertEntry(md, op.perform());
			allPastedObjs.accept((IDomainObject)obj);
		}
		// When a Floor was pasted, the existing floor chosen from the map is reported, not the
		// pasted Floor object.
		if (isFloor(pasteObj)) {
			allPastedObjs.accept(floor);
		}
	}

	private void floorMapPasteApply(MerlinData md,
			HashMap<Floor, List<IMerlinGeomSrc>> floorMap,
			IDomainObject<MerlinData> pasteObj,
			Consumer<? super IDomainObject> allPastedObjs)
	{
		for (Floor floor : floorMap.keySet()) {
			if (isGeomComposite(pasteObj)) {
				// A fresh clone is made for each floor, so a group whose pieces span several
				// floors is split into one group per floor; the pasted object itself is never
				// inserted.
				GeomComposite geomGroup = (GeomComposite)((GeomComposite)pasteObj).clone();
				geomGroupPaste(md, geomGroup, floorMap, floor, allPastedObjs);
			}
			else {
				floorPaste(md, floorMap, floor, pasteObj, allPastedObjs);
			}
		}
	}

	@Override
	public void pasteApply(MerlinData md, MerlinApp app,
			Map<IDomainObject, String> pasteObjMap, Map.Entry<IDomainObject, String> pasteEntry,
			PasteHints hints, Collection<Composite<ICompElement>> selectedComposites,
			Collection<IMerlinObj> selectedLeaves,
			Consumer<? super IDomainObject> allPastedObjs,
			Consumer<? super Warning> warnings) {
		IDomainObject<MerlinData> pasteObj = pasteEntry.getKey();
		Collection<IMerlinObj> geomObjs = CopyPasteUtil.flattenToType(pasteObj, IMerlinObj.class);
		
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Set Offset"));
			
			// Composites are filtered out so that only leaf geometry is transformed and placed.
			HashMap<Floor, List<IMerlinGeomSrc>> floorMap = transformPasteObjs(app, md, geomObjs
					.stream().filter(o -> ! (o instanceof Composite))
					.collect(Collectors.toList()), hints.geomTransform);
			
			floorMapPasteApply(md, floorMap, pasteObj, allPastedObjs);
			Undo.end(md);
		}
	}
}
