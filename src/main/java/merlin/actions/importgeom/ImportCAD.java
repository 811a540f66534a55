/*
 * Imports CAD and BIM files as model geometry through a CAD import wizard. getCard puts
 * destination and source length units, a material factory and the chosen file into the shared
 * option set, and cleanup removes those keys again. read finalizes the wizard's node tree with
 * element subtractions included and collects their world-space geometry by node id as door
 * openings. It then filters those nodes out and converts each remaining node recursively into
 * ImportedGeom leaves and GeomComposite groups. These go under a root named after the file, with
 * an optional background quad placed first.
 */
package merlin.actions.importgeom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.stage.FileChooser;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.data.material.MaterialCache;
import merlin.geom.Geometry;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.cad.in.CadImporter;
import thunderheadeng.cad.in.IGeomImportSession;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.theUtil;

public class ImportCAD implements IImporter
{
	@Override
	public FileChooser.ExtensionFilter[] getFileFilters()
	{
		return CadImporter.getSupportedFileFormats();
	}

	@Override
	public void initDefaultOptions(MerlinData md, String ext, IPropertySet options)
	{
	}

	@Override
	public boolean getAllowNewFile(MerlinData md, String ext, IPropertySet options)
	{
		return true;
	}

	@Override
	public void update(MerlinData md, Events events, IPropertySet options)
	{
		// nothing to do
	}

	@Override
	public AWizardCard<IPropertySet> getCard(IPropertySet options)
	{
		options.setIfNotDefault(IGeomImportSession.DST_LENGTH_UNIT, Geometry.LENGTH_UNIT);
		options.setIfNotDefault(CadImportUI.LENGTH_UNIT_SRC, UnitSystem.getType(0, false));
		// The factory wraps each CAD material name and attributes in a Material and returns the
		// result of the cache's add, not the new Material itself. The cache supplier is fetched
		// from the options on every call, so it picks up whichever cache ImportOptions currently
		// holds.
		options.setIfNotDefault(CadImportUI.MAT_FACTORY, (BiFunction<String, IMatAttrs, IMaterial>) (name,attrs) ->
		{
			Material mat = new Material(name, attrs);
			return ((MaterialCache) ((Supplier) options.get(ImportOptions.MAT_CACHE)).get()).add(mat);
		});
		// The CAD wizard reads its file from its own key, so the importer's file option is copied
		// across before the first card is built.
		options.set(CadImportUI.FILE, options.get(ImportOptions.FILE));
		return CadImportUI.getFirstWizardCard(options);
	}

	@Override
	public void cleanup(IPropertySet options)
	{
		options.remove(IGeomImportSession.DST_LENGTH_UNIT);
		options.remove(CadImportUI.FILE);
		options.remove(CadImportUI.LENGTH_UNIT_SRC);
		options.remove(CadImportUI.DEF_OFFSET);
		options.remove(CadImportUI.MAT_FACTORY);
		options.remove(CadImportUI.WARNINGS);
		// The keys set in getCard plus DEF_OFFSET and WARNINGS are removed here, and CadImportUI
		// then clears whatever else it stored.
		CadImportUI.cleanup(options);
	}


	/**
	 * Recursively converts one import node, composing the parent-to-world transform with the
	 * node's own so geometry is baked into world coordinates. A node with display geometry, or any
	 * building, becomes an ImportedGeom: a leaf returns it unwrapped, otherwise it is the first
	 * member of a group followed by the converted children. A node without geometry that is not a
	 * building yields only a group of its children, which is empty if it has none.
	 */
	private static IMerlinObj convert(IPropertySet options, Map<Long,IGeomNode> holeGeoms,
									  TransformInfo parentToWorldXform, IGeomImportSession.Node node)
	{
		List<IMerlinObj> objs = new ArrayList<>();
		TransformInfo nodeToWorld = parentToWorldXform.concatenate(node.transform);
		// EMPTY is compared by identity, so only that shared instance counts as no geometry.
		if (node.dg != DisplayGeom.EMPTY || node.props.getBIMType().isDescendentOf(BIMType.Building))
		{
			ImportedGeom obj = new ImportedGeom(node.name, node.dg.transform(nodeToWorld));
			obj.set(ImportedGeom.PROP_OBJECT_TYPE, node.props.nodeType);
			obj.setBIMType(node.props.getBIMType());

			if (node.props.getBIMType().isDescendentOf(BIMType.Door))
			{
				if (!Double.isNaN(node.props.doorWidth))
				{
					obj.set(ImportedGeom.PROP_DOOR_WIDTH, new UnitDouble(node.props.doorWidth, Geometry.LENGTH_UNIT));
				}
				if (!Double.isNaN(node.props.doorHeight))
				{
					obj.set(ImportedGeom.PROP_DOOR_HEIGHT, new UnitDouble(node.props.doorHeight, Geometry.LENGTH_UNIT));
				}
				// -1 marks a door without an opening id; the lookup can still miss when the
				// matching subtraction had no geometry.
				if (node.props.doorOpening != -1)
				{
					IGeomNode holeGeom = holeGeoms.get(node.props.doorOpening);
					if (holeGeom != null)
					{
						obj.set(ImportedGeom.PROP_DOOR_VOID, holeGeom);
					}
				}
				Vector3d doorDir = new Vector3d(node.props.getDoorDir());
				// The normalized direction is stored only when safeNormalize returns a nonzero
				// value, so a degenerate zero vector leaves the property unset.
				if (Util3D.safeNormalize(doorDir,0) != 0)
				{
					obj.set(ImportedGeom.PROP_DOOR_DIR, doorDir);
				}
				obj.set(ImportedGeom.PROP_DOOR_IS_ACCESSIBLE, node.props.doorIsAccessible);
				// NaN and non-positive flow rates are left unset; a value of 1.5 is stored as 1.5
				// per second.
				if (!Double.isNaN(node.props.doorFlowrate)
						&& node.props.doorFlowrate > 0)
				{
					obj.set(ImportedGeom.PROP_DOOR_FLOWRATE, new UnitDouble(node.props.doorFlowrate,
							Unit.ONE.divide(SI.SECOND)));
				}
			}
			if (node.props.getBIMType().isDescendentOf(BIMType.Covering))
			{
				obj.set(ImportedGeom.PROP_COVERING_TYPE, node.props.getBIMCoveringType());
			}
			if (node.props.getBIMType().isDescendentOf(BIMType.TransportElement))
			{
				obj.set(ImportedGeom.PROP_TRANSPORT_TYPE, node.props.getBIMTransportType());
			}
			if (node.props.getBIMType().isDescendentOf(BIMType.Space))
			{
				obj.set(ImportedGeom.PROP_SPACE_OCCUPANCY_NUMBER, node.props.spaceOccupancyNumber);
				if (!Double.isNaN(node.props.spaceAreaPerOccupant)
						&& node.props.spaceAreaPerOccupant > 0)
				{
					// For example, 9.3 is stored as 9.3 square metres per person.
					obj.set(ImportedGeom.PROP_SPACE_AREA_PER_OCCUPANT,
							new UnitDouble(node.props.spaceAreaPerOccupant,
									SI.METER.pow(2).divide(Unit.ONE.alternate("pers"))));
				}
				obj.set(ImportedGeom.PROP_SPACE_OCCUPANCY_NUMBER_PEAK, node.props.spaceOccupancyNumberPeak);
				// -1 marks an unset value; when all three are unset the space keeps its properties
				// but loses its display geometry. testFloorExtract still checks the node's own
				// geometry, not this cleared one.
				if (node.props.spaceAreaPerOccupant == -1 && node.props.spaceOccupancyNumber == -1 &&
						node.props.spaceOccupancyNumberPeak == -1)
				{
					obj.setDisplayGeom(DisplayGeom.EMPTY);
				}
			}
			if (node.props.getBIMType().isDescendentOf(BIMType.Building))
			{
				obj.set(ImportedGeom.PROP_BUILDING_PRE_EVACUATION_TIME, node.props.buildingPreEvacuationTime);
				obj.set(ImportedGeom.PROP_BUILDING_OCC_PROFILES_LIST, node.props.buildingOccProfilesList);
				// building only carries props, no display geom
				obj.setDisplayGeom(DisplayGeom.EMPTY);
			}
			// Rejected nodes stay in the tree but are marked IGNORED; the rest get a type derived
			// from their BIM type.
			if (!testFloorExtract(node))
			{
				obj.setImportedType(ImportType.IGNORED);
			}
			else
			{
				obj.setImportedType(obj.getImportedTypeFromBIMType());
			}

			objs.add(obj);
			if (node.children.isEmpty())
			{
				return objs.get(0);
			}
		}
		for (IGeomImportSession.Node child : node.children)
		{
			objs.add(convert(options, holeGeoms, nodeToWorld, child));
		}
		GeomComposite group = new GeomComposite(node.name);
		group.addAll(objs);
		return group;
	}


	/**
	 * Decides whether a node's object takes part in the model. It rejects spaces whose node
	 * geometry is empty and buildings whose pre-evacuation time and profile list are both the
	 * string "-1". It also rejects building element proxies whose name contains one of three
	 * marker strings; every other node is accepted, including proxies with an empty name.
	 */
	private static boolean testFloorExtract(IGeomImportSession.Node node)
	{
		BIMType type = node.props.getBIMType();
		if (type.isDescendentOf(BIMType.Space) && node.dg.node == DisplayGeom.EMPTY.node)
		{
			return false;
		}
		if (type.isDescendentOf(BIMType.Building) && node.props.buildingPreEvacuationTime.equals("-1") &&
				node.props.buildingOccProfilesList.equals("-1"))
		{
			return false;
		}
		if (!type.isDescendentOf(BIMType.BuildingElementProxy))
		{
			return true;
		}
		String name = node.name;
		if (name.isEmpty())
		{
			return true;
		}
		if (name.contains("Path of Travel") || name.contains("RPC Male") || name.contains("RPC Female"))
		{
			return false;
		}
		return true;
	}


	/**
	 * Walks the tree depth-first, accumulating transforms, and records the world-space geometry of
	 * each subtraction node with geometry under its node id. Children of every node are visited,
	 * subtraction nodes included.
	 */
	private void getHoleGeom(TransformInfo parentXform,
							 Collection<IGeomImportSession.Node> nodes, Map<Long,ArrayList<IGeomNode>> geoms)
	{
		for (IGeomImportSession.Node node : nodes)
		{
			TransformInfo nxform = parentXform.concatenate(node.transform);
			if (node.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction)
					&& node.dg.node != DisplayGeom.EMPTY.node)
			{
				// Several nodes sharing one id add to the same list instead of replacing each
				// other.
				List<IGeomNode> holeGeom = geoms.computeIfAbsent(node.id, id -> new ArrayList<>());
				holeGeom.add(node.dg.node.transform(nxform));
			}
			getHoleGeom(nxform, node.children, geoms);
		}
	}

	/**
	 * A single piece is stored as is, while several pieces are merged into one node. For example,
	 * id 42 with two recorded pieces maps to one combined node holding both.
	 */
	private Map<Long,IGeomNode> getHoleGeom(Collection<IGeomImportSession.Node> nodes)
	{
		Map<Long,ArrayList<IGeomNode>> geoms = new HashMap<>();
		getHoleGeom(TransformUtil.IDENTITY_INFO, nodes, geoms);

		Map<Long,IGeomNode> hgeoms = new HashMap<>();
		for (Map.Entry<Long,ArrayList<IGeomNode>> entry : geoms.entrySet())
		{
			if (entry.getValue().size() == 1)
			{
				hgeoms.put(entry.getKey(), entry.getValue().get(0));
			}
			else
			{
				entry.getValue().trimToSize();
				hgeoms.put(entry.getKey(), GeomNodeUtil.newNode(entry.getValue()));
			}
		}
		return hgeoms;
	}

	/**
	 * Order matters here: subtractions must be included before finalizeResult so their geometry
	 * can be collected, and they are filtered out afterwards so they never become imported objects
	 * themselves.
	 */
	@Override
	public Result read(MerlinApp app, String fn, IPropertySet options) throws IOException, CancelledException
	{
		System.out.println("Converting CAD file: " + fn);
		List<IMerlinObj> newGeoms = new ArrayList<>();

		// include element subtractions so we can find door openings
		options.set(CadImportUI.INCLUDE_ELEMENT_SUBTRACTIONS, true);
		Collection<IGeomImportSession.Node> nodes = CadImportUI.finalizeResult(options);

		Map<Long,IGeomNode> holeGeom = getHoleGeom(nodes);

		// remove element subtraction nodes
		Predicate<IGeomImportSession.Node> nodeFilter = n -> !n.props.getBIMType().isDescendentOf(BIMType.FeatureElementSubtraction);
		nodes = CadImportUI.filter(nodes, nodeFilter);

		for (IGeomImportSession.Node node : nodes)
		{
			newGeoms.add(convert(options, holeGeom, TransformUtil.IDENTITY_INFO, node));
		}
		// The bounds supplier covers only ImportedGeom objects reached through top-level groups;
		// its box grows with each bounding box it visits.
		DisplayGeom bgquad = CadImportUI.createBackgroundQuad(options, () ->
		{
			AABox importBounds = new AABox();
			for (GeomComposite<? extends IMerlinObj> group : theUtil.filter(newGeoms, GeomComposite.class))
			for (ImportedGeom ig : group.getDeepMembers(ImportedGeom.class))
			{
				ig.getGeom().getBoundingBox(importBounds);
			}
			return importBounds;
		});
		if (bgquad != null)
		{
			ImportedGeom ig = createBackgroundQuad(bgquad);
			// A quad with infinite bounds is dropped; otherwise index 0 puts it ahead of the
			// imported objects in the root.
			if (!ig.getBounds().isInfinite())
			{
				newGeoms.add(0, ig);
			}
		}
		String name = new File(fn).getName();
		GeomComposite root = new GeomComposite(name);
		root.addAll(newGeoms);

		return new Result(root);
	}


	/**
	 * Builds the quad display geometry from explicit bounds and color, then wraps it like the
	 * DisplayGeom overload.
	 */
	public static ImportedGeom createBackgroundQuad(AABox geomBounds, Color color)
	{
		DisplayGeom dg = CadImportUI.createBackgroundQuad(geomBounds, color);
		return createBackgroundQuad(dg);
	}


	/**
	 * The localized name identifies the quad, and the IGNORED type keeps it as display geometry
	 * only.
	 */
	public static ImportedGeom createBackgroundQuad(DisplayGeom dg)
	{
		String name = Intl.intl("background");
		ImportedGeom ig = new ImportedGeom(name, dg);
		ig.setImportedType(ImportType.IGNORED);
		return ig;
	}
}
