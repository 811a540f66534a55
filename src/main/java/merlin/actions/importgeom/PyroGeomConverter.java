/*
 * Converts the surfaces and geometry objects of an IPyroDataStore into Merlin materials and into
 * composites of ImportedGeom display geometry. The constructor converts every surface first, so
 * d_matMap is filled before any primitive property that refers to a surface is converted.
 * convertObjects walks the object tree: groups become nested composites, and each eligible object
 * goes through convertGeomSrc, which converts its node tree while tracking an offset into that
 * object's per-primitive property array. convertGrids takes a separate path: grid boxes are merged
 * into one solid model, vent faces are cut out of it, and each grid's remaining faces are
 * triangulated. Identity maps and value pools on the instance persist across calls, so repeated
 * source points, geometries, transforms, normals, UVs and properties resolve to one converted
 * object.
 */
package merlin.actions.importgeom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.material.Material;
import merlin.data.material.MaterialCache;

import org.jscience.physics.units.SI;

import pyroloader.IPyroDataStore;
import pyroloader.IPyroGeom;
import pyroloader.IPyroGeomNode;
import pyroloader.IPyroGeomSrc;
import pyroloader.IPyroPrimProps;
import pyroloader.IPyroSurface;
import pyroloader.PyroPoint2d;
import pyroloader.PyroPoint3d;
import pyroloader.PyroTexture;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.elem.ElementBuilder;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.ElementPoly;
import thunderheadeng.geometry.objs.elem.ElementUniform;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.image.HashableImage;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FileSystem;
import thunderheadeng.io.streamsrc.ByteArrayStreamSrc;
import thunderheadeng.io.streamsrc.DecryptStreamSrc;
import thunderheadeng.io.streamsrc.IStreamSrc;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class PyroGeomConverter {
	/**
	 * Surface name that marks a type 2 object as an open vent; isOpenVent compares it,
	 * case-sensitively, against the first surface only.
	 */
	private static final String OPEN_NAME = "OPEN";

	//Maps point data to unique objects
	private final Map<PyroPoint3d, Point3d> d_pointMap = new IdentityHashMap<>();
	//Maps geoms to converted ones: the converted geom and a list of (geom, prims per geom)
	private final Map<IPyroGeom, Pair<IGeom, List<Pair<IGeom, Integer>>>> d_geomMap = new IdentityHashMap<>();

	/**
	 * Shared by convertObjects and getGridMeta so that equal IPrimProps resolve through
	 * getExisting; vent subtraction passes null instead and so gets s_defProps.
	 */
	private final HashPool<IPrimProps> d_propsPool = new HashPool<>();
	/**
	 * Every converted normal goes through getExisting on this pool, and d_uvPool does the same for
	 * UVs; this is by value, unlike points, which d_pointMap keys by source object identity.
	 */
	private final HashPool<Vector3d> d_normalPool;
	private final HashPool<Point2d> d_uvPool;

	/**
	 * Keyed by Matrix4d value, so nodes whose transform arrays hold equal numbers get the same
	 * ITransform.
	 */
	private final Map<Matrix4d, ITransform> d_transformPool = new HashMap<>();
	/**
	 * Filled once in the constructor; convertPrimProps reads it, so a surface that is not in the
	 * store's surface list gives a null material.
	 */
	private final Map<IPyroSurface, Material> d_matMap;
	/**
	 * Fallback props: used when no props pool is given and by getGridMeta when a grid has no
	 * primitive properties.
	 */
	private static IPropsSrc s_defProps = new UniformProps(new IPrimProps.GenericProps(Color.WHITE, null, 1, IPrimProps.DEF_STIPPLE, 1, 0));
	private final Collection<IPyroGeomSrc> d_geomObjs;

	/**
	 * ioptions must hold a Supplier<MaterialCache> under ImportOptions.MAT_CACHE, or the cast
	 * fails with a ClassCastException.
	 */
	public PyroGeomConverter(IPropertySet ioptions, IPyroDataStore data) {
		d_normalPool = new HashPool<>();
		d_uvPool = new HashPool<>();
		// Seeds the pool so that a transform equal to GeomConstants.IDENTITY4d resolves to
		// TransformUtil.IDENTITY instead of a new MatrixXform.
		d_transformPool.put(GeomConstants.IDENTITY4d, TransformUtil.IDENTITY);
		MaterialCache matCache = ((Supplier<MaterialCache>)ioptions.get(ImportOptions.MAT_CACHE)).get();
		// Must run before any geometry conversion, because convertPrimProps looks materials up in
		// d_matMap.
		d_matMap = convertMaterials(matCache, data.getSurfaces());
		d_geomObjs = data.getGeomObjs();
	}

	/**
	 * Values come back in the order the store listed its surfaces, because convertMaterials fills
	 * a LinkedHashMap.
	 */
	public Collection<Material> getMaterials() {
		return d_matMap.values();
	}

	/**
	 * The lookup is by identity: two distinct PyroPoint3d objects with equal coordinates give two
	 * Point3d instances, while every use of one source object shares a single Point3d, so changing
	 * a returned point would change every geometry that holds it.
	 */
	private Point3d getPoint(PyroPoint3d pp) {
		Point3d p = d_pointMap.get(pp);
		if(p == null) {
			p = convert(pp);
			d_pointMap.put(pp, p);
		}
		return p;
	}

	private Point3d[] getPoints(PyroPoint3d[] ppoints) {
		Point3d[] points = new Point3d[ppoints.length];
		for(int i = 0; i < points.length; ++i) {
			points[i] = getPoint(ppoints[i]);
		}
		return points;
	}

	private static Point3d convert(PyroPoint3d pp) {
		return new Point3d(pp.x, pp.y, pp.z);
	}

	/**
	 * A new array is built on each call, so a caller can modify it freely.
	 */
	public static int[] getSupportedPyroGeomTypes() {
		return new int[] { 4, 1, 3, 7, 5, 6 };
	}

	/**
	 * Grid i in grids, box i in gridBBs and index i passed to PyroUtil.getGridFaces all refer to
	 * the same grid, so the three must stay in the same order. A grid whose faces were all removed
	 * or are all degenerate adds no entry to the result.
	 */
	public List<ICompElement> convertGrids() {
		List<IPyroGeomSrc> vents = getVents();
		List<IPyroGeomSrc> grids = getGrids();

		// First extract the bounding boxes
		ArrayList<AABox> gridBBs = new ArrayList<>(grids.size());
		for(IPyroGeomSrc grid : grids) {
			IPyroGeomNode node = grid.getGeomRoot();
			// Assertions run only with -ea; without them a grid whose root is not a childless type
			// 4 box is still read through getCorners.
			assert node.getChildren().length == 0 && node.getGeom().getType() == 4;
			IPyroGeom geom = node.getGeom();
			PyroPoint3d[] corners = geom.getCorners();
			// The first two corners give the box's opposite corners, and going through getPoint
			// shares them with any other use of the same source points.
			gridBBs.add(new AABox(getPoint(corners[0]), getPoint(corners[1])));
		}

		// Next merge the bounding boxes and subtract the vents
		Model mergedGrids = PyroUtil.mergeGrids(gridBBs);
		// Vents are cut out before faces are extracted, so the vent regions never become grid
		// meshes.
		subtractGridVents(mergedGrids, vents);

		// Now, re-convert each face of merged grids to meshes
		List<ICompElement> result = new ArrayList<>(grids.size());
		for(int i = 0; i < gridBBs.size(); ++i) {
			List<Face> faces = PyroUtil.getGridFaces(mergedGrids, i);
			if(!faces.isEmpty()) {
				IPyroGeomSrc grid = grids.get(i);
				GeomComposite<ImportedGeom> gridGroup = new GeomComposite<>(grid.getName());

				Pair<IPrimProps, IElemSource<Point2d>> props = getGridMeta(grid, d_propsPool);
				Map<String, IElemSource<Point2d>> uvs = Collections.emptyMap();
				// UVs are attached only when the grid has primitive properties (v2 is not NO_UV)
				// and a material; each UV set named by the material then gets the same default UV
				// source.
				if(props.v1.getMaterial() != null && props.v2 != Elements.NO_UV) {
					uvs = new ListMap<>();
					for(String uvset : props.v1.getMaterial().getAttributes().getUVSets()) {
						uvs.put(uvset, props.v2);
					}
				}
				Point3d gridCenter = gridBBs.get(i).getCenter();
				IPropsSrc propsSrc = new UniformProps(props.v1);
				// The counter advances only for faces that triangulate, so names stay consecutive
				// ("face 1", "face 2", ...) even when degenerate faces are skipped.
				int faceix = 1;
				for(Face face : faces) {
					Triangulation tri = face.triangulate(Face.NO_REFINEMENT);
					if(tri == null) {
						//Degenerate face - just skip it
						continue;
					}

					Mesh mesh = new Mesh(tri.verts, tri.tris, (byte)2);
					// The sign of the face plane evaluated at this grid's own box center picks the
					// winding: a negative value gives CW, while zero or positive gives CCW.
					IElemSource<Elements.Orient> orient = face.plane.dot(gridCenter) < 0 ? Elements.CW : Elements.CCW;
					// Creases are derived from the triangle facets using the winding just chosen,
					// so both steps must use the same orient.
					IElemSource<Boolean> creases = Elements.generateCreasesFromFacets(mesh, orient);

					// setIfNotDefault leaves default-valued entries unset, so an empty UV map adds
					// nothing.
					IPropertySet elements = Elements.newElements();
					elements.setIfNotDefault(Elements.UV, uvs);
					elements.setIfNotDefault(Elements.CREASE, creases);
					elements.setIfNotDefault(Elements.ORIENT, orient);
					elements = Elements.finalizeElements(elements);

					// The format string goes through Intl, so a translation must keep one %s and
					// one %d in that order.
					ImportedGeom ig = new ImportedGeom(String.format(Intl.intl("%s face %d"), grid.getName(), faceix++), new DisplayGeom(
						GeomNodeUtil.newNode(mesh, elements), propsSrc));
					gridGroup.add(ig);
				}
				if(!gridGroup.isEmpty()) {
					result.add(gridGroup);
				}
			}
		}
		return result;
	}

	/**
	 * Each vent's faces are added to the model under group id Integer.MAX_VALUE, using the display
	 * edge and face tolerances from MerlinPrefs, and then every face in that group is deleted.
	 * This removes the vent regions from the merged grid surfaces. getVents returns all type 2
	 * objects, so open and closed vents are both cut out.
	 */
	private void subtractGridVents(Model model, List<IPyroGeomSrc> vents) {
		for(IPyroGeomSrc vent : vents) {
			// A null pool makes convertPrimProps return s_defProps, because only the vent's shape
			// matters here.
			DisplayGeom dg = convertGeomSrc(vent, null);
			for(IFace face : GeomUtil.explode(dg.node.flatten().getLocalGeom(), new Class[] { IFace.class })) {
				merlin.geom.GeomUtil.addFaceToModel(face, model, Integer.MAX_VALUE, MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR),
					MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
			}
		}
		Model.Group delGroup = model.getGroup(Integer.MAX_VALUE, true, false, false);
		for(Face delFace : delGroup.faces) {
			model.deleteFace(delFace, true, true);
		}

	}

	/**
	 * Only the first primitive property is used for the whole grid. With none, the result is white
	 * default props and NO_UV; otherwise it is the converted, pooled props with the default UV
	 * source.
	 */
	private Pair<IPrimProps, IElemSource<Point2d>> getGridMeta(IPyroGeomSrc grid, HashPool<IPrimProps> propsPool) {
		IPyroPrimProps[] pprops = grid.getPrimProps();
		if(pprops.length == 0) {
			return new Pair<>(s_defProps.get(0), Elements.NO_UV);
		} else {
			IPrimProps props = convertPrimProps(pprops[0]);
			props = props.setOptions(2);
			props = propsPool.getExisting(props);
			return new Pair<>(props, merlin.geom.GeomUtil.DEFUV);
		}

	}

	/**
	 * Depth-first and order-preserving; a type 1 object is never tested itself, only its children.
	 * Example: [G(type 1: [B, C]), D] with a filter that accepts everything gives [B, C, D].
	 */
	public static List<IPyroGeomSrc> filterObjs(Collection<IPyroGeomSrc> allObjs, Predicate<IPyroGeomSrc> filter) {
		ArrayList<IPyroGeomSrc> result = new ArrayList<>();
		filterObjs(allObjs, filter, result);
		return result;
	}

	private static void filterObjs(Collection<IPyroGeomSrc> objs, Predicate<IPyroGeomSrc> filter, List<IPyroGeomSrc> result) {
		for(IPyroGeomSrc geom : objs) {
			if(geom.getType() == 1) {
				filterObjs(geom.getChildren(), filter, result);
			} else if(filter.test(geom)) {
				result.add(geom);
			}
		}
	}

	/**
	 * Appends a key then a value, so nprops always alternates key and value; a missing attribute
	 * still appends its key, with a null value.
	 */
	private static <PyroT, NatT> void convert(IPyroSurface surf, List<Object> nprops, IPyroSurface.Prop<PyroT> pprop, IPropertySet.Prop<NatT> nprop,
		Function<PyroT, NatT> mapper) {
		PyroT pval = surf.getAttribute(pprop);
		NatT nval = pval != null ? mapper.apply(pval) : null;
		nprops.add(nprop);
		nprops.add(nval);
	}

	private static <T extends Enum<T>> void enumConvert(IPyroSurface surf, List<Object> nprops, IPyroSurface.Prop<String> pprop,
		IPropertySet.Prop<T> nprop, Class<T> type) {
		// Enum.valueOf throws IllegalArgumentException when the stored string is not exactly a
		// constant name of type.
		convert(surf, nprops, pprop, nprop, i -> Enum.valueOf(type, i));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <PyroT, NatT> MatAttrs convert(IPyroSurface surf, Function<PyroTexture, Texture> texMapper) {
		// The identity mappers pass values through unchanged; they exist only to fit the generic
		// convert signature.
		Function<Double, Double> dmapper = d -> d;
		Function<Color, Color> cmapper = c -> c;
		Function<Integer, Integer> imapper = i -> i;

		List<Object> nprops = new ArrayList<>();
		for(IMatAttrs.MatProp prop : IMatAttrs.ALL) {
			if(Texture.class.isAssignableFrom(prop.type)) {
				convert(surf, nprops, new IPyroSurface.Prop<>(prop.strKey), prop, texMapper);
			} else if(Color.class.isAssignableFrom(prop.type)) {
				convert(surf, nprops, new IPyroSurface.Prop<>(prop.strKey), prop, cmapper);
			} else if(Enum.class.isAssignableFrom(prop.type)) {
				enumConvert(surf, nprops, new IPyroSurface.Prop<>(prop.strKey), prop, prop.type);
			} else if(Double.class.isAssignableFrom(prop.type)) {
				convert(surf, nprops, new IPyroSurface.Prop<>(prop.strKey), prop, dmapper);
			} else if(Integer.class.isAssignableFrom(prop.type)) {
				convert(surf, nprops, new IPyroSurface.Prop<>(prop.strKey), prop, imapper);
			} else {
				assert false;
			}
		}

		return new MatAttrs(nprops);
	}

	/**
	 * Maps by matching name; any constant not listed trips the assert or, with assertions off,
	 * becomes MODULATE.
	 */
	private static Texture.Mode convert(PyroTexture.Mode mode) {
		switch(mode) {
		case BLEND:
			return Texture.Mode.BLEND;
		case DECAL:
			return Texture.Mode.DECAL;
		case MODULATE:
			return Texture.Mode.MODULATE;
		case REPLACE:
			return Texture.Mode.REPLACE;
		default:
			assert false;
			return Texture.Mode.MODULATE;
		}
	}

	/**
	 * Maps by matching name; any constant not listed trips the assert or, with assertions off,
	 * becomes REPEAT.
	 */
	private static Texture.Wrap convert(PyroTexture.Wrap wrap) {
		switch(wrap) {
		case CLAMP:
			return Texture.Wrap.CLAMP;
		case CLAMP_TO_EDGE:
			return Texture.Wrap.CLAMP_TO_EDGE;
		case REPEAT:
			return Texture.Wrap.REPEAT;
		case MIRRORED_REPEAT:
			return Texture.Wrap.MIRRORED_REPEAT;
		default:
			assert false;
			return Texture.Wrap.REPEAT;
		}
	}

	protected static Map<IPyroSurface, Material> convertMaterials(MaterialCache matCache, Collection<IPyroSurface> surfaces) {
		// This image cache lives for one call, so textures that share a file name and data array
		// among these surfaces load once.
		Map<Pair<String, byte[]>, IImage> imgCache = new HashMap<>();
		Map<IPyroSurface, Material> materials = new LinkedHashMap<>();
		// A texture whose image cannot be resolved becomes null, which leaves that material
		// attribute unset.
		Function<PyroTexture, Texture> texCvt = ptex -> {
			IImage img = getImage(imgCache, ptex.filename, ptex.data);
			if(img == null)
				return null;
			return new Texture(img, convert(ptex.mode), convert(ptex.wrapS), convert(ptex.wrapT), ptex.borderColor, ptex.uvset);
		};

		for(IPyroSurface surface : surfaces) {
			MatAttrs matAttrs = convert(surface, texCvt);
			double[] dim = surface.getDimensions();
			if(dim == null) {
				// A surface without dimensions gets a 1 m by 1 m size, so width 1 m and height 1
				// m.
				dim = new double[] { 1, 1 };
			}
			UnitDouble width = new UnitDouble(dim[0], SI.METER);
			UnitDouble height = new UnitDouble(dim[1], SI.METER);
			Material mat = new Material(surface.getName(), matAttrs, width, height);
			// The Material returned by the cache, not the one just built, is what gets stored and
			// later referenced.
			mat = matCache.add(mat);
			materials.put(surface, mat);
		}
		return materials;
	}

	/**
	 * Embedded data is decrypted and loaded first. It is returned when no file of that name exists
	 * on disk or when the disk copy differs from it. Otherwise (a matching disk copy, no embedded
	 * data, or an IOException) the image is loaded from the file system. computeIfAbsent stores no
	 * null result, so a failed load is retried on the next request for the same key.
	 */
	private static IImage getImage(Map<Pair<String, byte[]>, IImage> cache, String filename, byte[] imgData) {
		return cache.computeIfAbsent(new Pair<>(filename, imgData), p -> {
			if(imgData != null) {
				try {
					IStreamSrc src = new DecryptStreamSrc(new ByteArrayStreamSrc(imgData));
					Image img = Image.load(filename, src);
					assert img != null;
					if(!new File(filename).exists()) {
						// No such file, so it can only be an embedded image
						return img;
					}

					IStreamSrc existingSrc = FileSystem.INSTANCE.getStreamSrc(filename, 3);
					Image existing = Image.loadUnchecked(filename, existingSrc);
					// Wrapping in HashableImage makes the comparison with the disk copy go through
					// that class's equals.
					if(!new HashableImage(img).equals(existing)) {
						// File exists but on-disk copy does not match
						return img;
					}
				} catch(IOException e) {
					// The error is only printed, and control falls through to the file-system load
					// below.
					e.printStackTrace();
				}
			}
			// If all other cases fail, try to load from filesystem
			return ImageManager.getImage(filename, 3, 0);
		});
	}

	public List<IPyroGeomSrc> getGrids() {
		// Type 5 objects nested inside groups are included, because filterObjs descends into type
		// 1 objects.
		return filterObjs(d_geomObjs, o -> o.getType() == 5);
	}

	public List<IPyroGeomSrc> getOpenVents() {
		return filterObjs(d_geomObjs, o -> isOpenVent(o));
	}

	public List<IPyroGeomSrc> getVents() {
		return filterObjs(d_geomObjs, o -> o.getType() == 2);
	}

	public List<IPyroGeomSrc> getObstructions(Collection<IPyroGeomSrc> allObjs) {
		return filterObjs(d_geomObjs, o -> o.getType() == 3);
	}

	public static boolean isHole(IPyroGeomSrc obj) {
		return obj.getType() == 4;
	}

	/**
	 * An object with no surface array or an empty one is never an open vent, and only the first
	 * surface's name counts.
	 */
	public static boolean isOpenVent(IPyroGeomSrc obj) {
		if(obj.getType() != 2) {
			return false;
		}
		IPyroSurface[] surfs = obj.getSurfaces();
		if(surfs == null || surfs.length == 0) {
			return false;
		}
		return surfs[0].getName().equals(OPEN_NAME);
	}

	public ICompElement convertObjects(String name) {
		return convertObjects(name, d_geomObjs);
	}

	/**
	 * Recurses into type 1 objects, and each one becomes a nested composite even if it ends up
	 * empty. Only type 3 objects and type 2 objects that are not open vents are converted; every
	 * other type is ignored here, and conversions that isEmpty rejects are dropped.
	 */
	private ICompElement convertObjects(String name, Collection<IPyroGeomSrc> allObjs) {
		GeomComposite<ICompElement> merGroup = new GeomComposite<>(name);
		for(IPyroGeomSrc obj : allObjs) {
			if(obj.getType() == 1) {
				merGroup.add(convertObjects(obj.getName(), obj.getChildren()));
			} else if(obj.getType() == 3 ||
				(obj.getType() == 2 && !isOpenVent(obj))) {
				DisplayGeom dg = convertGeomSrc(obj, d_propsPool);
				if(!isEmpty(dg)) {
					ImportedGeom ig = new ImportedGeom(obj.getName(), dg);
					merGroup.add(ig);
				}
			}
		}
		return merGroup;
	}

	private IGeom convertAABox(IPyroGeom obj) {
		PyroPoint3d[] corners = obj.getCorners();
		// The face swizzle and the clockwise flag pass through unchanged, and the corners are
		// shared through getPoint.
		return new AABoxGeom(getPoint(corners[0]), getPoint(corners[1]), obj.getFaceSwizzle(), obj.isCW());
	}

	/**
	 * Builds one indexed source for a run of primitives that all have the same vertex count,
	 * storing each distinct value once in first-seen order. Example: triangles with UVs [a,b,c]
	 * and [a,c,d] give values [a,b,c,d] and indices [0,1,2,0,2,3] with 3 vertices per primitive.
	 * elemIxes is sized from the first array's length, which convertElements guarantees holds for
	 * every array in the run.
	 */
	private static <PType, NType> IElemSource<NType> getElemMesh(Class<NType> nclazz, List<PType[]> pelems, Function<PType, NType> mapper) {
		assert !pelems.isEmpty();
		int vertsPerPrim = pelems.get(0).length;
		assert vertsPerPrim > 0 && vertsPerPrim <= 4;
		Map<NType, Integer> elemIxMap = new LinkedHashMap<>();
		// computeIfAbsent calls this before inserting, so the current map size is exactly the
		// index of the new value.
		Function<NType, Integer> newIx = n -> elemIxMap.size();
		int[] elemIxes = new int[vertsPerPrim * pelems.size()];
		int uvix = 0;
		for(PType[] pelem : pelems) {
			for(int i = 0; i < pelem.length; ++i) {
				NType nval = mapper.apply(pelem[i]);
				elemIxes[uvix++] = elemIxMap.computeIfAbsent(nval, newIx);
			}
		}
		@SuppressWarnings("unchecked")
		ElementMesh<NType> mesh = new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, theUtil.toArray(elemIxMap.keySet(), nclazz), elemIxes, vertsPerPrim);
		return mesh.optimize(nclazz);
	}

	/**
	 * Used for a single primitive with more than four entries; if every mapped value is equal, it
	 * collapses to one uniform source.
	 */
	private static <PType, NType> IElemSource<NType> getElemPoly(Class<NType> nclazz, PType[] ppoly, Function<PType, NType> mapper) {
		@SuppressWarnings("unchecked")
		NType[] nelems = (NType[])Array.newInstance(nclazz, ppoly.length);
		for(int i = 0; i < ppoly.length; ++i) {
			nelems[i] = mapper.apply(ppoly[i]);
		}
		if(theUtil.isUniform(nelems)) {
			return new ElementUniform<>(nelems[0]);
		}
		return new ElementPoly<>(nelems);
	}

	/**
	 * With a null pool the given properties are ignored and s_defProps is returned. Otherwise
	 * props are added in array order, so entry i still belongs to primitive i.
	 */
	private IPropsSrc convertPrimProps(HashPool<IPrimProps> propsPool, IPyroPrimProps[] pprops) {
		if(propsPool != null) {
			PropsBuilder src = new PropsBuilder();
			for(int i = 0; i < pprops.length; ++i) {
				IPrimProps props = convertPrimProps(pprops[i]);
				props = propsPool.getExisting(props);
				src.add(props);
			}
			return src.finalizeProps();
		}
		return s_defProps;
	}

	private IPrimProps convertPrimProps(IPyroPrimProps pprops) {
		IPyroPrimProps.Type type = pprops.getType();
		switch(type) {
		case VERTEX:
			return new IPrimProps.Vertex(pprops.getColor(), pprops.getPointSize());
		case EDGE: {
			return new IPrimProps.Edge(pprops.getColor(), pprops.getEdgeWidth(), pprops.getEdgeStipple(), 0);
		}
		default:
			IPyroSurface surf = pprops.getMaterial();
			// A null surface, or one missing from d_matMap, leaves the face without a material.
			IMaterial mat = surf != null ? d_matMap.get(surf) : null;
			if(type == IPyroPrimProps.Type.FACE) {
				return new IPrimProps.Face(pprops.getColor(), mat, 0);
			} else {
				return new IPrimProps.GenericProps(pprops.getColor(), mat, pprops.getEdgeWidth(), pprops.getEdgeStipple(), pprops.getPointSize(), 0);
			}
		}
	}

	private IGeom convertPolygon(IPyroGeom pgeom) {
		PyroPoint3d[][] ploops = pgeom.getLoops();
		// No loops, or a first loop with fewer than three points, gives EmptyGeom; later loops are
		// not checked here.
		if(ploops.length == 0 || ploops[0].length < 3) {
			return EmptyGeom.INSTANCE;
		}
		Point3d[][] loops = new Point3d[ploops.length][];
		for(int i = 0; i < ploops.length; ++i) {
			loops[i] = getPoints(ploops[i]);
		}
		return PolyUtil.newPoly(loops);
	}

	/**
	 * The span list concatenates each child's (geometry, primitive count) entries in order,
	 * including entries whose geometry is null, so every primitive stays accounted for. EmptyGeom
	 * children are left out of the group, while their spans remain.
	 */
	private Pair<IGeom, List<Pair<IGeom, Integer>>> convertComposite(IPyroGeom pgeom) {
		Collection<? extends IPyroGeom> pchildren = pgeom.getChildren();
		List<Pair<IGeom, Integer>> children = new ArrayList<>(pchildren.size());
		ArrayList<IGeom> geoms = new ArrayList<>(pchildren.size());
		for(IPyroGeom child : pchildren) {
			Pair<IGeom, List<Pair<IGeom, Integer>>> converted = convert(child);
			children.addAll(converted.v2);
			if(converted.v1 != EmptyGeom.INSTANCE) {
				geoms.add(converted.v1);
			}
		}
		geoms.trimToSize();
		return new Pair<>(GeomUtil.group(geoms), children);
	}

	private IGeom convertMesh(IPyroGeom pgeom) {
		byte type;
		// Subtypes 1 to 4 map to mesh types 0 to 3 (subtype 3 gives type 2); any other subtype
		// gives EmptyGeom, whose span still counts its primitives.
		switch(pgeom.getSubType()) {
		case 1:
			type = 0;
			break;
		case 2:
			type = 1;
			break;
		case 3:
			type = 2;
			break;
		case 4:
			type = 3;
			break;
		default:
			return EmptyGeom.INSTANCE;
		}

		Point3d[] points = getPoints(pgeom.getVerts());
		int[] indices = pgeom.getIndices();
		return new Mesh(points, indices, type);
	}

	private Pair<IGeom, List<Pair<IGeom, Integer>>> convert(IPyroGeom pgeom) {
		// Cached by identity, so a geometry shared by several nodes is converted once and the same
		// IGeom is reused.
		return d_geomMap.computeIfAbsent(pgeom, pg -> {
			int numPrims = pg.getNumPrims();
			IGeom geom = null;
			switch(pg.getType()) {
			case 1:
				return convertComposite(pg);
			case 3:
				geom = convertMesh(pg);
				break;
			case 4:
				geom = convertAABox(pg);
				break;
			case 5:
				geom = convertPolygon(pg);
				break;
			}
			// The span keeps the raw geometry, which is null for unhandled types, while v1
			// substitutes EmptyGeom. The node converter depends on that null to drop those
			// primitives' elements and props.
			return new Pair<>(geom == null ? EmptyGeom.INSTANCE : geom, Collections.singletonList(new Pair<>(geom, numPrims)));
		});
	}

	private ITransform convertTransform(double[] xform) {
		// Matrix4d(double[]) reads the 16 values in row-major order, which matches getElements
		// below.
		Matrix4d pxform = new Matrix4d(xform);
		return d_transformPool.computeIfAbsent(pxform, p -> new MatrixXform(pxform));
	}

	/**
	 * Groups consecutive primitives by how many entries each has (a null array counts as zero). A
	 * run of zeros takes the default, a run of 1 to 4 shares one indexed mesh, and each primitive
	 * with more than 4 gets its own poly source. Example: lengths [3,3,0,5,3] give mesh(2),
	 * default(1), poly(1), mesh(1).
	 */
	private <PType, NType> IElemSource<NType> convertElements(PType[][] pelems, IElemSource<NType> defElems, Class<NType> nclazz,
		Function<PType, NType> mapper) {
		List<PType[]> elemList = Arrays.asList(pelems);
		Function<PType[], Integer> lenFunc = arr -> arr == null ? 0 : arr.length;
		ElementBuilder<NType> builder = new ElementBuilder<>(defElems);
		theUtil.groupSequentialMatches(elemList, lenFunc, (items, offset, count) -> {
			int len = lenFunc.apply(items.get(0));
			if(len == 0) {
				builder.add(defElems, items.size());
			} else if(len >= 1 && len <= 4) {
				builder.add(getElemMesh(nclazz, items, mapper), items.size());
			} else {
				for(PType[] pelem : items) {
					builder.add(getElemPoly(nclazz, pelem, mapper), 1);
				}
			}
		});
		return builder.finish();
	}

	private <PType, NType> void convertElements(double[] parentXform, IPropertySet elems, IPyroGeomNode node, IPyroGeomNode.Elem<PType> pelem,
		Elements.ElemProp<NType> nelem, Function<PType, NType> mapper, List<IPyroPrimProps> props) {
		// Element data is requested with the parent's world transform and the props list for
		// exactly this node's primitives.
		PType[][] pelems = node.getElements(parentXform, pelem, props);
		IElemSource<NType> result = convertElements(pelems, nelem.defVal, nelem.type, mapper);
		elems.setIfNotDefault(nelem, result);
	}

	/**
	 * Produces one element source per UV set name; a set that resolves to NO_UV is dropped, and a
	 * node with no UV sets gives an empty map.
	 */
	private Map<String, IElemSource<Point2d>> convertUVElements(double[] parentXform, IPyroGeomNode node, List<IPyroPrimProps> pprops,
		IPropsSrc nprops) {
		Function<PyroPoint2d, Point2d> uvMapper = puv -> {
			Point2d p = new Point2d(puv.x, puv.y);
			return d_uvPool.getExisting(p);
		};
		Map<String, PyroPoint2d[][]> puvs = node.getUVElements(parentXform, pprops);
		if(puvs.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, IElemSource<Point2d>> uvs = new ListMap<>();
		for(Map.Entry<String, PyroPoint2d[][]> entry : puvs.entrySet()) {
			String uvsetName = entry.getKey();
			IElemSource<Point2d> uv = convertElements(entry.getValue(), merlin.geom.GeomUtil.DEFUV, Point2d.class, uvMapper);
			if(!uv.equals(Elements.NO_UV)) {
				uvs.put(uvsetName, uv);
			}
		}
		return uvs;
	}

	private IPropertySet convertElements(double[] parentXform, IPyroGeomNode node, List<IPyroPrimProps> pprops, IPropsSrc nprops) {
		// true maps to CCW and false to CW.
		Function<Boolean, Elements.Orient> ccwMapper = b -> b ? Elements.Orient.CCW : Elements.Orient.CW;
		Function<PyroPoint3d, Vector3d> normMapper = pnorm -> {
			Vector3d n = new Vector3d(pnorm.x, pnorm.y, pnorm.z);
			return d_normalPool.getExisting(n);
		};
		IPropertySet elements = Elements.newElements();
		convertElements(parentXform, elements, node, IPyroGeomNode.CREASE, Elements.CREASE, b -> b, pprops);
		convertElements(parentXform, elements, node, IPyroGeomNode.CCW, Elements.ORIENT, ccwMapper, pprops);
		convertElements(parentXform, elements, node, IPyroGeomNode.NORMAL, Elements.NORMAL, normMapper, pprops);
		elements.setIfNotDefault(Elements.UV, convertUVElements(parentXform, node, pprops, nprops));
		return Elements.finalizeElements(elements);
	}

	/**
	 * Flattens row by row: elems[i*4+j] holds row i, column j, so entries 3, 7 and 11 hold the
	 * translation column and the result round-trips through Matrix4d(double[]).
	 */
	private static double[] getElements(Matrix4d xform) {
		double[] elems = new double[16];
		for(int i = 0; i < 4; ++i) {
			for(int j = 0; j < 4; ++j) {
				elems[i * 4 + j] = xform.getElement(i, j);
			}
		}
		return elems;
	}

	/**
	 * propOffset indexes the primitive property arrays: this node's geometry uses numPrims entries
	 * starting there, then each child's subtree follows in order. Example: a root with 2
	 * primitives, child A with 3 and child B with 1 use entries 0-1, 2-4 and 5. propsBuilder
	 * collects, in that same order, only the props of primitives that are kept.
	 */
	private IGeomNode convert(double[] parentXform, IPyroGeomNode pnode, IPyroPrimProps[] pprops, IPropsSrc nprops, int propOffset,
		PropsBuilder propsBuilder) {
		ITransform xform = convertTransform(pnode.getTransform());
		Pair<IGeom, List<Pair<IGeom, Integer>>> geoms = convert(pnode.getGeom());
		int numPrims = pnode.getGeom().getNumPrims();
		// A single property entry is repeated for every primitive; otherwise pprops must hold at
		// least propOffset + numPrims entries, or subList throws.
		List<IPyroPrimProps> propsList = pprops.length == 1 ? Collections.nCopies(numPrims, pprops[0]) : Arrays.asList(pprops).subList(propOffset,
			propOffset + numPrims);
		IPropertySet elems = convertElements(parentXform, pnode, propsList, nprops.subset(propOffset, numPrims));
		IGeom geom = geoms.v1;
		// When every span has a geometry, all elements and props are kept. Otherwise null-geometry
		// spans are skipped while both offsets still advance. Example: spans
		// [(g,2),(null,3),(h,1)] keep entries 0-1 and 5, and the offset advances by 6.
		if(geoms.v2.stream().noneMatch(p -> p.v1 == null)) {
			propsBuilder.add(nprops.subset(propOffset, numPrims), numPrims);
			propOffset += numPrims;
		} else {
			ElementsBuilder elemBuilder = new ElementsBuilder();
			int eoffset = 0;
			int poffset = propOffset;
			for(Pair<IGeom, Integer> entry : geoms.v2) {
				if(entry.v1 != null) {
					elemBuilder.add(Elements.subset(elems, eoffset, entry.v2), entry.v2);
					propsBuilder.add(nprops.subset(poffset, entry.v2), entry.v2);
				}
				eoffset += entry.v2;
				poffset += entry.v2;
			}
			assert poffset == propOffset + numPrims;
			propOffset = poffset;
			elems = elemBuilder.finish();
		}

		// This node's world transform, the parent's multiplied by its local one, is passed down so
		// each child reads its elements relative to it.
		Matrix4d wlxform = new Matrix4d(parentXform);
		wlxform.mul(new Matrix4d(pnode.getTransform()));
		double[] wlxformArr = getElements(wlxform);
		IPyroGeomNode[] pchildren = pnode.getChildren();
		List<IGeomNode> children = new ArrayList<>(pchildren.length);
		for(int i = 0; i < pchildren.length; ++i) {
			IPyroGeomNode pchild = pchildren[i];
			IGeomNode cnode = convert(wlxformArr, pchild, pprops, nprops, propOffset, propsBuilder);
			// Empty children are dropped, but the next line still advances the offset so later
			// siblings read their own props.
			if(cnode != GeomNodeUtil.EMPTY_NODE) {
				children.add(cnode);
			}
			// The whole subtree is counted, matching how many entries the recursive call consumed.
			propOffset += getNumPrims(pchild);
		}

		return GeomNodeUtil.newNode(xform, geom, elems, children);
	}

	private static int getNumPrims(IPyroGeomNode node) {
		int count = node.getGeom().getNumPrims();
		for(IPyroGeomNode child : node.getChildren()) {
			count += getNumPrims(child);
		}
		return count;
	}

	/**
	 * Starts from the identity transform at offset 0. The final props come from propsBuilder
	 * rather than from props, so they line up with the primitives that survived conversion.
	 */
	private DisplayGeom convertDisplay(IPyroGeomNode pgeom, IPyroPrimProps[] pprops, HashPool<IPrimProps> propsPool) {
		IPropsSrc props = convertPrimProps(propsPool, pprops);
		PropsBuilder propsBuilder = new PropsBuilder();
		IGeomNode node = convert(getElements(GeomConstants.IDENTITY4d), pgeom, pprops, props, 0, propsBuilder);
		return new DisplayGeom(node, propsBuilder.finalizeProps());
	}

	private DisplayGeom convertGeomSrc(IPyroGeomSrc obj, HashPool<IPrimProps> propsPool) {
		return convertDisplay(obj.getGeomRoot(), obj.getPrimProps(), propsPool);
	}

	private static boolean isEmpty(DisplayGeom dg) {
		return dg == DisplayGeom.EMPTY || dg.node == GeomNodeUtil.EMPTY_NODE || dg.node.getNumPrims(7) == 0;
	}
}
